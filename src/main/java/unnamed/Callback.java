/*
 * args may be null: the Scheduler calls closers and hosts with null.
 */
package unnamed;

/**
 * A piece of work passed between the script runtime and the platform code: a script listener, a
 * task for the script thread, or the host told that the runtime has ended.
 */
public interface Callback {
    void call(Object[] args);
}
