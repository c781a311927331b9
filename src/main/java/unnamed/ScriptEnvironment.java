/*
 * invoke only queues, so the callback never runs on the calling thread, and with delay 0 it runs
 * after the tasks already due. It behaves like EventDispatcher.dispatch.
 */
package unnamed;

import org.luaj.vm2.LuaValue;

/**
 * The runtime that script callbacks run in: each call is queued on the scheduler, whose thread
 * holds the script lock while it runs.
 */
public class ScriptEnvironment {

    final ScriptLock lock;
    final Scheduler scheduler;

    public ScriptEnvironment(ScriptLock lock, Scheduler scheduler) {
        this.lock = lock;
        this.scheduler = scheduler;
    }

    /** Calls a script callback with the given arguments after delay milliseconds. */
    public void invoke(Callback callback, LuaValue[] args, long delay) {
        scheduler.post(callback, args, delay);
    }
}
