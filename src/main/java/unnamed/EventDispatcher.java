/*
 * Turns platform callbacks into tasks on the Scheduler. Each dispatch method converts its Java
 * arguments to Lua values on the calling thread, then queues a task that looks up the named global
 * handler on the script thread and invokes it. The lookup happens when the task runs, not when it
 * is queued, so a handler the script defines or replaces in between is the one called. Until
 * attach is called, lookups go to an empty table and events are dropped.
 */
package unnamed;

import android.view.KeyEvent;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * Hands platform events to the script on the script thread. Events go to the handler functions
 * the script defines as globals: onevent(type, arg, time[, extra]) for lifecycle, launch and
 * message events, onkey(action, keyCode, repeat, screen), onorientation(name, time) and
 * onrender(context, width, height). An event the script has no handler for is dropped.
 */
public class EventDispatcher implements TaskRunner {

    private final Scheduler scheduler;
    /**
     * volatile so that the script thread sees the table that attach stores from another thread;
     * the starting empty table makes every handler lookup nil.
     */
    private volatile LuaValue globals = new LuaTable();

    public EventDispatcher(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /** Connects the dispatcher to the globals of the running script (ScriptRunner.run). */
    public void attach(LuaValue globals) {
        this.globals = globals;
    }

    /**
     * Registers the task as a scheduler component whose closer calls it with the captured args.
     * The task therefore runs when the scheduler ends its components, not now, and the given
     * thread is interrupted at that time as well.
     */
    public void execute(final Callback task, Thread thread, final Object[] args) {
        scheduler.register(task, thread, new Callback() {
            public void call(Object[] unused) {
                task.call(args);
            }
        });
    }

    /** Calls a script listener with the given arguments after delay milliseconds. */
    public void dispatch(Callback listener, LuaValue[] args, long delay) {
        // Unlike post, this calls the listener directly with args and does no global lookup.
        scheduler.post(listener, args, delay);
    }

    public void dispatchEvent(int type, String arg, long time) {
        post("onevent", LuaValue.valueOf(type), string(arg), LuaValue.valueOf(time));
    }

    public void dispatchEventWithArg(int type, String arg, long time, int extra) {
        post("onevent", LuaValue.valueOf(type), string(arg), LuaValue.valueOf(time), LuaValue.valueOf(extra));
    }

    /** A push or SMS message: the event argument is a table with header and body. */
    public void dispatchMessage(int type, String header, String body, long time) {
        LuaTable message = LuaValue.tableOf();
        message.set("header", string(header));
        message.set("body", string(body));
        post("onevent", LuaValue.valueOf(type), message, LuaValue.valueOf(time));
    }

    public void dispatchOrientation(String orientation, long time) {
        post("onorientation", string(orientation), LuaValue.valueOf(time));
    }

    /**
     * @return true when the script handles keys, so the key is taken from the platform
     */
    public boolean dispatchKey(int action, int keyCode, KeyEvent event, int screen) {
        // Checked on the calling thread against the current globals, so the answer reflects the
        // handler as it is now; the queued task checks again before calling it.
        if (!globals.get("onkey").isfunction()) {
            return false;
        }
        post("onkey", LuaValue.valueOf(action), LuaValue.valueOf(keyCode),
                LuaValue.valueOf(event.getRepeatCount()), LuaValue.valueOf(screen));
        return true;
    }

    /** Asks the script to draw its screen into the request's context. */
    public void postRender(RenderRequest request) {
        post("onrender", LuaValue.userdataOf(request.context), LuaValue.valueOf(request.width),
                LuaValue.valueOf(request.height));
    }

    private static LuaValue string(String s) {
        // A null Java string becomes nil in the script.
        return s != null ? LuaValue.valueOf(s) : LuaValue.NIL;
    }

    private void post(final String handler, final LuaValue... args) {
        // Queued with no delay, so it runs after every task already due.
        scheduler.post(new Callback() {
            public void call(Object[] unused) {
                LuaValue f = globals.get(handler);
                if (f.isfunction()) {
                    // Runs under the script lock held by the scheduler. An error from the handler
                    // reaches Scheduler.run, which logs a RuntimeException and stops the loop on
                    // an Error.
                    f.invoke(args);
                }
            }
        }, null, 0L);
    }
}
