/*
 * As a ReentrantLock, it lets code that already holds it take it again without deadlock. The
 * logging methods write under the MobiLog tag at info, error and warning level.
 */
package unnamed;

import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock that guards the Lua state: the scheduler holds it while any script code runs. It is
 * also the runtime's log.
 */
public class ScriptLock extends ReentrantLock {
    private static final String TAG = "MobiLog";

    public ScriptLock(boolean fair) {
        super(fair);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void logError(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    /** Records a failure that was caught and lived through, named by where it happened. */
    public void record(String where, Throwable t) {
        Log.w(TAG, where + " failed", t);
    }
}
