package unnamed;

/**
 * Takes clean-up work for when the script runtime ends.
 */
public interface TaskRunner {
    /**
     * Runs task with args when the runtime ends, as the last work done for the given thread of
     * the platform (which may be null).
     */
    void execute(Callback task, Thread thread, Object[] args);
}
