/*
 * A delayed task queue with a single consumer. Any thread may post or register under the object's
 * monitor. run waits until the earliest task is due, takes it, and runs it while holding the
 * ScriptLock outside the monitor, so posting never waits for script code. The queue stays sorted
 * by due time, with equal times in posting order. The loop ends on an interrupt or on an Error,
 * which is passed to the host, and the registered components are then ended once.
 */
package unnamed;

import com.symerex.client.sys.media.AndroidMediaPlayerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The script thread. Tasks are queued with a delay and run in time order, each one while holding
 * the script lock. When the thread is stopped (interrupted) the registered components are ended:
 * their closer is called, a media manager closes its playback, a host is finished through its
 * Callback, and their other threads are interrupted.
 */
public class Scheduler implements Runnable {

    private static final class Task {
        final Callback callback;
        final Object[] args;
        final long when;

        Task(Callback callback, Object[] args, long when) {
            this.callback = callback;
            this.args = args;
            this.when = when;
        }
    }

    private final ScriptLock lock;
    private final Callback host;
    private final List<Task> queue = new ArrayList<Task>();
    /**
     * Each entry is {component, thread, closer}, and endComponents reads the three slots by
     * position.
     */
    private final List<Object[]> components = new ArrayList<Object[]>();

    public Scheduler(ScriptLock lock, Callback host) {
        this.lock = lock;
        this.host = host;
    }

    /** Event times are wall-clock milliseconds. */
    public long now() {
        return System.currentTimeMillis();
    }

    /** A time read from an intent extra, where 0 means none was given: the event is then stamped now. */
    public static long convertTime(long time) {
        return time > 0 ? time : System.currentTimeMillis();
    }

    /** Registers a component to end with the runtime; thread and closer may be null. */
    public synchronized void register(Object component, Thread thread, Callback closer) {
        components.add(new Object[] {component, thread, closer});
    }

    /** Queues a task to run on the script thread after delay milliseconds. */
    public synchronized void post(Callback task, Object[] args, long delay) {
        // A negative delay counts as 0; for example, posting at 1000 with delay 250 gives a due
        // time of 1250.
        long when = now() + Math.max(0L, delay);
        int i = queue.size();
        // Scans back from the tail past later tasks only, so a task with an equal time goes after
        // the existing ones. For example, posting 1250 into [1000, 1250, 1500] inserts at index 2.
        while (i > 0 && queue.get(i - 1).when > when) {
            i--;
        }
        queue.add(i, new Task(task, args, when));
        // Wakes run so it recomputes its wait in case the new task is now the earliest.
        notifyAll();
    }

    /** Wakes the script thread, so tasks that fell due while the host was away run at once. */
    public synchronized void resume() {
        notifyAll();
    }

    public void run() {
        try {
            for (;;) {
                Task task;
                synchronized (this) {
                    // Loops because wait can return early or spuriously, so the head is checked
                    // again each time.
                    while (queue.isEmpty() || queue.get(0).when > now()) {
                        if (queue.isEmpty()) {
                            wait();
                        } else {
                            // Waits at least 1 ms, because wait(0) would wait with no time limit.
                            wait(Math.max(1L, queue.get(0).when - now()));
                        }
                    }
                    task = queue.remove(0);
                }
                // Taken after leaving the monitor, because holding both would block posters while
                // script code runs.
                lock.lock();
                try {
                    task.callback.call(task.args);
                } catch (RuntimeException e) {
                    // A RuntimeException is logged, and the loop goes on to the next task.
                    lock.logError("Scheduler: task failed", e);
                } catch (Error e) {
                    lock.logError("Scheduler: fatal error", e);
                    host.call(new Object[] {e});
                    // The finally block still releases the lock before components are ended.
                    break;
                } finally {
                    lock.unlock();
                }
            }
        } catch (InterruptedException e) {
            // The interrupt surfaces only from wait, so an interrupt that arrives during a task is
            // seen at the next wait.
            lock.log("Scheduler: stopped");
        }
        endComponents();
    }

    private void endComponents() {
        List<Object[]> ended;
        synchronized (this) {
            // Copied and cleared under the monitor, so the closers run without holding it and each
            // component is ended only once.
            ended = new ArrayList<Object[]>(components);
            components.clear();
        }
        for (Object[] c : ended) {
            try {
                // Each component ends one way, in this order of priority: its explicit closer,
                // then its media playback, then a host that is both a LifecycleListener and a
                // Callback.
                if (c[2] != null) {
                    ((Callback) c[2]).call(null);
                } else if (c[0] instanceof AndroidMediaPlayerManager) {
                    AndroidMediaPlayerManager media = (AndroidMediaPlayerManager) c[0];
                    if (media.getPlaybackWrapper() != null) {
                        media.getPlaybackWrapper().close();
                    }
                } else if (c[0] instanceof LifecycleListener && c[0] instanceof Callback) {
                    ((Callback) c[0]).call(null);
                }
                // Skips the current thread, which is the script thread doing the ending.
                if (c[1] != null && c[1] != Thread.currentThread()) {
                    ((Thread) c[1]).interrupt();
                }
            } catch (RuntimeException e) {
                // A failing component does not stop the others from being ended.
                lock.logError("Scheduler: ending " + c[0] + " failed", e);
            }
        }
    }
}
