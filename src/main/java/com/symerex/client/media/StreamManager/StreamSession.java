/*
 * Session contract: acquire and checkAuthorization report through AuthCallback, and
 * getHeartbeatIntervalSecs sets the heartbeat period in seconds.
 */
package com.symerex.client.media.StreamManager;

import com.symerex.client.media.PlayableParams;

public interface StreamSession {
    interface AuthCallback {
        void callback(boolean isAuthorized);
    }

    void acquire(PlayableParams mParams, AuthCallback callback);

    void release();

    void checkAuthorization(AuthCallback callback);

    void sendHeartbeat();

    int getHeartbeatIntervalSecs();
}
