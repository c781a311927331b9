package unnamed;

/**
 * Marks the activity that hosts a script runtime. When the Scheduler stops, it ends each
 * registered LifecycleListener through its Callback.
 */
public interface LifecycleListener {
}
