/*
 * Drives a StreamSession's lifecycle from player actions, running every state change on the main
 * looper so that the session state and timer field are touched from one thread. "play" or "resume"
 * acquire a session when it is stopped, and once it is authorized they start a repeating
 * auth-check timer that sends heartbeats. "stop" or "abandon" stop that timer and release the
 * session when it is started. Other actions, or a repeat of the current state, just report true.
 */
package com.symerex.client.media.StreamManager;

import android.os.Handler;
import android.os.Looper;

import com.symerex.client.media.PlayableParams;
import com.symerex.client.media.StreamManager.timers.StreamSessionAuthCheckTimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamSessionActionHandler {

    private final Logger mLogger = LoggerFactory.getLogger(StreamSessionActionHandler.class);

    private enum SessionState {
        SESSION_STARTED,
        SESSION_STOPPED
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final StreamSession mStreamSession;
    private final PlayableParams mPlayableParams;

    private StreamSessionAuthCheckTimerTask mAuthCheckTimer;
    private SessionState mSessionState = SessionState.SESSION_STOPPED;

    public StreamSessionActionHandler(final StreamSession streamSession, final PlayableParams playableParams) {
        mStreamSession = streamSession;
        mPlayableParams = playableParams;
    }

    private void startNewSession(final StreamSession.AuthCallback authCallback) {
        mStreamSession.acquire(mPlayableParams,
                new StreamSession.AuthCallback() {
                    @Override
                    public void callback(final boolean authorized) {
                        // The result is posted to the main looper so that mSessionState and
                        // mAuthCheckTimer change only on that thread, whatever thread acquire
                        // answers on.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (authorized) {
                                    mSessionState = SessionState.SESSION_STARTED;
                                    // got authorized - start timer that checks authorization and sends heartbeats
                                    // on the heartbeat interval
                                    if (mAuthCheckTimer != null) {
                                        // Stops a timer left from an earlier acquire, so two
                                        // timers never beat at once.
                                        mAuthCheckTimer.stopTimer();
                                    }
                                    mAuthCheckTimer = new StreamSessionAuthCheckTimerTask(mStreamSession, authCallback); // this callback is called upon de-authorization
                                    int heartbeatMSInterval = mStreamSession.getHeartbeatIntervalSecs() * 1000;
                                    // The interval is clamped to at least one second, because a
                                    // zero-second interval would give a 0 ms period, which
                                    // Timer.schedule rejects. For example, 30 seconds gives 30000
                                    // ms.
                                    mAuthCheckTimer.startTimer(Math.max(1000, heartbeatMSInterval));
                                    authCallback.callback(true);
                                } else {
                                    authCallback.callback(false);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Stops the auth check timer and releases the stream session.
     */
    private void stopSession() {
        if (mAuthCheckTimer != null) {
            mLogger.info("stopping auth check timer");
            mAuthCheckTimer.stopTimer();
            mAuthCheckTimer = null;
        }
        mStreamSession.release();
        mSessionState = SessionState.SESSION_STOPPED;
    }


    public void handleActionForStreamSession(final String action, final StreamSession.AuthCallback authCallback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // With a null session, every action falls through to report true.
                if (mStreamSession != null) {
                    if (action.equals("play") || action.equals("resume")) {
                        switch (mSessionState) {
                            case SESSION_STARTED:
                                break;
                            case SESSION_STOPPED:
                                // Returns before the final callback, because startNewSession
                                // reports the acquire result itself, so the caller hears only
                                // once.
                                startNewSession(authCallback);
                                return;
                            default:
                                mLogger.error("action {} unexpected session state {}", action, mSessionState);
                                break;
                        }
                    } else if (action.equals("stop") || action.equals("abandon")) {
                        switch (mSessionState) {
                            case SESSION_STARTED:
                                stopSession();
                                break;
                            case SESSION_STOPPED:
                                break;
                            default:
                                mLogger.error("action {} unexpected session state {}", action, mSessionState);
                                break;
                        }
                    }
                }

                // Reached for an already started play or resume, any stop or abandon, and unknown
                // actions, all of which count as success.
                authCallback.callback(true);
            }
        });
    }

}
