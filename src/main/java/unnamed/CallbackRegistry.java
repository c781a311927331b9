/*
 * Keeps a single static callback. register is synchronized, so when registrations race, the last
 * one to take the lock is the one kept.
 */
package unnamed;

/**
 * Holds the callback through which code outside the player activity reaches the running script
 * (the player registers a ScriptRunnable). A later registration replaces the earlier one.
 */
public final class CallbackRegistry {

    private static Callback callback;

    private CallbackRegistry() {
    }

    public static synchronized void register(Callback c) {
        callback = c;
    }
}
