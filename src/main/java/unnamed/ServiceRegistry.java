/*
 * Three final references set once at construction, so the script sees the same activity, scheduler
 * and lock for the whole life of the runtime.
 */
package unnamed;

import android.app.Activity;

/**
 * The platform services the script runtime was started with: the host activity, the scheduler
 * and the script lock. The script reaches it as sys.services.
 */
public class ServiceRegistry {
    public final Activity activity;
    public final Scheduler scheduler;
    public final ScriptLock lock;

    public ServiceRegistry(Activity activity, Scheduler scheduler, ScriptLock lock) {
        this.activity = activity;
        this.scheduler = scheduler;
        this.lock = lock;
    }
}
