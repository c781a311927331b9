package com.symerex.client.media.StreamManager.timers;

import com.symerex.client.media.StreamManager.StreamManagerTimerTask;
import com.symerex.client.media.StreamManager.StreamSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream session check timer task. Each run checks the authorization of the stream session; if it is authorized,
 * a heartbeat is sent, otherwise the timer is stopped and the de-authorization callback is notified.
 */
public final class StreamSessionAuthCheckTimerTask extends StreamManagerTimerTask {

    private final Logger mLogger = LoggerFactory.getLogger(StreamSessionAuthCheckTimerTask.class);

    private final StreamSession.AuthCallback mOnDeauth;
    private final StreamSession mStreamSession;

    public StreamSessionAuthCheckTimerTask(final StreamSession streamSession, final StreamSession.AuthCallback onDeauth) {
        super();
        mStreamSession = streamSession;
        mOnDeauth = onDeauth;
    }

    @Override
    public final void run() {
        // The answer may arrive on whichever thread checkAuthorization uses, not necessarily this
        // timer's thread.
        mStreamSession.checkAuthorization(
                new StreamSession.AuthCallback() {
                    @Override
                    public void callback(boolean authorized) {
                        if (authorized) {
                            mLogger.info("sending heartbeat");
                            mStreamSession.sendHeartbeat();
                        } else {
                            // Stop first, so no further checks or heartbeats are scheduled while
                            // onDeauth reacts. A run already in progress still finishes. onDeauth
                            // runs on the callback's thread and may be null, in which case the
                            // timer just stops.
                            stopTimer();
                            if (mOnDeauth != null) mOnDeauth.callback(false);
                        }
                    }
                });
    }
}
