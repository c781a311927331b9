/*
 * pause stores the keyguard state that the host passes in. resume reads the live keyguard state,
 * clears the stored flag once the lock screen has gone, and returns the live state for the host to
 * pass to the next pause.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Follows the host's pause and resume for the UI bundles. A resume behind the lock screen is not
 * a return to the app: resume reports whether the keyguard is locked, and the host hands that
 * back to the next pause, which records it.
 */
public class BundleLoader {

    final EventDispatcher dispatcher;
    private final KeyguardManager keyguard;
    /**
     * Set only by pause and only ever lowered by resume. For example, pause(true) followed by a
     * resume with the keyguard gone leaves it false.
     */
    private boolean pausedLocked;

    public BundleLoader(EventDispatcher dispatcher, Context context) {
        this.dispatcher = dispatcher;
        this.keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public void pause(boolean wasKeyguardLocked) {
        pausedLocked = wasKeyguardLocked;
    }

    /**
     * @return true while the keyguard is locked
     */
    public boolean resume() {
        // Queried on every resume, so the result is the keyguard state now, not at pause time.
        boolean locked = keyguard.inKeyguardRestrictedInputMode();
        // A pause behind the keyguard is over once the keyguard has gone.
        pausedLocked = pausedLocked && locked;
        return locked;
    }
}
