/*
 * Measures startup time, buffering stalls and total playback duration into a MediaLog, and
 * forwards lifecycle actions such as play, pause, resume, stop and abandon to stream managers.
 * Each action first goes to the external session handler. Only if its AuthCallback reports
 * authorized does the action reach the SymeRex manager, which sends a REST call on a new thread
 * and, after play or resume, keeps a repeating heartbeat. A refused play stops the heartbeat and
 * raises an error. One of the setCallback overloads that take a MediaLog must run before the
 * timing or action methods, which use the log and the session handler it sets.
 */
package com.symerex.client.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symerex.client.media.StreamManager.StreamManagerAPI;
import com.symerex.client.media.StreamManager.StreamManagerData;
import com.symerex.client.media.StreamManager.StreamManagerDelegate;
import com.symerex.client.media.StreamManager.StreamManagerTimerTask;
import com.symerex.client.media.StreamManager.StreamSession;
import com.symerex.client.media.StreamManager.StreamSessionActionHandler;
import com.symerex.client.media.StreamManager.timers.StopSessionTimerTask;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.media.constants.MediaPlayerState;
import com.symerex.client.media.log.MediaLog;
import com.symerex.client.media.stats.MediaStats;
import com.symerex.client.rest.MobiRestConnector;
import com.symerex.client.rest.data.StreamManagerResponse;
import com.symerex.client.util.AppUtil;
import com.symerex.client.util.NetworkUtil;
import com.symerex.client.util.ServerClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for player state machines. It tracks startup, buffering and playback times in the MediaLog
 * and passes lifecycle actions first to the external stream session handler and, once authorized,
 * to the SymeRex stream manager.
 */
public abstract class BaseStateMachine {

    private final Logger mLogger = LoggerFactory.getLogger(BaseStateMachine.class);
    // Interval at which heartbeat is sent to stream manager
    private static final int SYMEREX_STREAMMANAGER_SEND_INTERVAL = 30 * 1000;

    protected PlayableParams mPlayableParams;
    protected IMediaCallback mCallback;
    protected MediaPlayerState mCurrentState;
    protected MediaLog mMediaLog;
    private String mUrl;
    /**
     * True from initMediaLog until the first playing event. While it is set, buffering is not
     * timed, and the next playing event records startup time instead of adding to the duration.
     */
    protected boolean mStartFlag;
    /**
     * Server-clock start of the open playback interval. Zero means no interval is open, as after a
     * pause, and the duration adders then skip it.
     */
    protected long mCurrentStartTimeMS;
    /**
     * Start of the open buffering stall, or zero when none is open.
     */
    protected long mBufferStartTimeMS;
    /**
     * Sum of closed playback intervals, written to the MediaLog on stop.
     */
    protected long mTotalPlaybackDurationMS;
    protected MediaStats mMediaStats;

    protected Context mContext;
    /**
     * Built by the overloads that take a MediaLog. Every action passes through it before any
     * SymeRex handling.
     */
    private StreamSessionActionHandler mExtStreamSessionActionHandler;

    /**
     * Static, so all instances share one API object, and each SymeRex setCallback call replaces it
     * for every instance.
     */
    protected static StreamManagerAPI mStreamManagerAPI;
    /**
     * False in external-only mode and true in SymeRex mode. It decides whether authorized actions
     * reach the REST API or only play reaches the delegate.
     */
    protected boolean isStreamManagerEnabled;
    /**
     * Repeating heartbeat timer, present only after an authorized play or resume while the SymeRex
     * manager is enabled.
     */
    protected StreamManagerTimerTask mStreamManagerTimerTask;
    /**
     * One-shot timer armed on each authorized pause with the paused-state timeout, and cleared on
     * an authorized resume.
     */
    protected StopSessionTimerTask mPausedStateStopSessionTimerTask;
    protected StreamManagerData mStreamManagerData;
    /**
     * Receives onStreamManagersAuthorizedPlayback once play is authorized. It is set only through
     * the two-argument sendActionToStreamManager and stays set for later actions.
     */
    protected StreamManagerDelegate mStreamManagerDelegate;

    /**
     * Sets only the callback and leaves the MediaLog and the session handler unset.
     */
    public void setCallback(IMediaCallback callback) {
        mCallback = callback;
    }

    // This API is used internally by Media Library in case of External Stream Manager
    public void setCallback(IMediaCallback callback, MediaLog mediaLog, PlayableParams pParams, String url, StreamSession extStreamManager){
        mCallback = callback;
        mMediaLog = mediaLog;
        mPlayableParams = pParams;
        mUrl = url;
        // mMediaLog must be assigned before this call, because initMediaLog writes to it.
        initMediaLog();
        // In external-only mode, authorized actions skip the REST API, and play goes straight to
        // the delegate.
        isStreamManagerEnabled = false;
        mExtStreamSessionActionHandler = new StreamSessionActionHandler(extStreamManager, mPlayableParams);
    }

    // This API is used internally by Media Library in case of SymeRex Stream Manager
    public void setCallback(IMediaCallback callback, MediaLog mediaLog, PlayableParams pParams, String url, StreamSession extStreamManager,
                            StreamManagerData streamManagerData, MobiRestConnector mobiRestConnector) {
        mCallback = callback;
        mMediaLog = mediaLog;
        mPlayableParams = pParams;
        mUrl = url;
        initMediaLog();
        mStreamManagerAPI = StreamManagerAPI.getInstance(mobiRestConnector, mContext);
        isStreamManagerEnabled = true;
        mStreamManagerData = streamManagerData;
        mExtStreamSessionActionHandler = new StreamSessionActionHandler(extStreamManager, mPlayableParams);
    }

    /**
     * Resets timing for a new playback: the startup clock starts now, and the logged startup time
     * and duration go back to zero.
     */
    protected void initMediaLog() {
        mStartFlag = true;
        mCurrentStartTimeMS = ServerClock.getInstance().getCurrentServerTimeMillis();
        mBufferStartTimeMS = 0;
        mTotalPlaybackDurationMS = 0;
        mMediaStats = new MediaStats();
        mMediaLog.setStartupTime(0);
        mMediaLog.setDuration(0);
    }

    /**
     * Opens a stall timer only after the first playing event and only if none is open, so repeated
     * buffering events keep the earliest start.
     */
    protected void startBuffering() {
        if (!mStartFlag && mBufferStartTimeMS == 0) {
            mBufferStartTimeMS = ServerClock.getInstance().getCurrentServerTimeMillis();
        }
    }

    /**
     * Closes the open stall and adds its length to the log. For example, a stall opened at 10000
     * ms and closed at 12500 ms adds 2500.
     */
    protected void stopBuffering() {
        if (!mStartFlag && mBufferStartTimeMS > 0) {
            mMediaLog.addBufferDuration(ServerClock.getInstance().getCurrentServerTimeMillis() - mBufferStartTimeMS);
            mBufferStartTimeMS = 0;
        }
    }

    public MediaPlayerState getPlayerState() {
        return mCurrentState;
    }

    /**
     * Restarts the startup clock, so startup time counts from this call rather than from
     * initMediaLog.
     */
    protected void mediaStarted() {
        mCurrentStartTimeMS = ServerClock.getInstance().getCurrentServerTimeMillis();
    }

    protected void mediaPlaying() {
        mLogger.debug("mediaPlaying() : state {}", mCurrentState);
        // Only a playing event that arrives while the state is PAUSED is reported as a resume.
        if ( mCurrentState == MediaPlayerState.PAUSED ) {
            mLogger.debug("mediaPlaying() : send ACTION_RESUME");
            sendActionToStreamManager("resume");
        }
        // Any open stall ends when playback starts.
        stopBuffering();
        if ( mStartFlag ) {
            // Zero here means a pause closed the interval before the first playing event, so no
            // startup time is recorded. Otherwise, a start at 5000 ms and playing at 6200 ms
            // records 1200.
            if (mCurrentStartTimeMS > 0) {
                mMediaLog.setStartupTime(ServerClock.getInstance().getCurrentServerTimeMillis() - mCurrentStartTimeMS);
            }
            mStartFlag = false;
        } else if (mCurrentStartTimeMS > 0) {
            // A playing event inside an open interval, e.g. after buffering, adds that interval first.
            mTotalPlaybackDurationMS += ServerClock.getInstance().getCurrentServerTimeMillis() - mCurrentStartTimeMS;
        }
        // Opens a new playback interval, so time spent before the first playing event is left out
        // of the duration.
        mCurrentStartTimeMS = ServerClock.getInstance().getCurrentServerTimeMillis();
    }

    /**
     * Reports pause and closes the open interval. For example, an interval opened at 20000 ms and
     * paused at 50000 ms adds 30000. Zeroing the start stops a later pause or stop from counting
     * the same time again.
     */
    protected void mediaPaused() {
        sendActionToStreamManager("pause");
        if (mCurrentStartTimeMS > 0) {
            mTotalPlaybackDurationMS += ServerClock.getInstance().getCurrentServerTimeMillis() - mCurrentStartTimeMS;
            mCurrentStartTimeMS = 0;
        }
    }

    protected void mediaStopped() {
        sendActionToStreamManager("stop");
        stopBuffering();
        // Record the network state at the end of playback.
        NetworkUtil.SymeRexNetworkInfo networkInfo = NetworkUtil
                .getNetworkInfo(mContext);
        mMediaLog.setNetworkEnd(networkInfo.subTypeName);
        mMediaLog.setSignalStrength(networkInfo.signalStrength);

        String batteryLevel = AppUtil.getBatteryLevel(mContext);
        // The text "NA" skips the battery level. Any other value must parse as an integer, or
        // Integer.valueOf throws NumberFormatException.
        if (!batteryLevel.equalsIgnoreCase("NA")) {
            mMediaLog.setBatteryLevel(Integer.valueOf(batteryLevel));
        }
        // Adds the still-open interval. After a pause the start is zero, and nothing is added.
        if (mCurrentStartTimeMS > 0) {
            mTotalPlaybackDurationMS += ServerClock.getInstance().getCurrentServerTimeMillis() - mCurrentStartTimeMS;
        }
        mMediaLog.setDuration(mTotalPlaybackDurationMS);
    }

    /**
     * Sends abandon, which goes through the authorization check like any action. It then marks the
     * state ERROR, records the finish type and message in the log, and notifies the client only if
     * a callback is set.
     */
    protected void sendError(String description, long errorCode){
        // Send abandon action to stream manager
        sendActionToStreamManager("abandon");
        mCurrentState = MediaPlayerState.ERROR;
        mMediaLog.setFinishType(MediaConstants.MEDIA_FINISH_TYPE.ERROR);
        mMediaLog.setFirmwareErrorMessage(errorCode, description);
        if  (mCallback != null){
            mCallback.onError(description, errorCode);
        }
    }

    public void sendActionToStreamManager(String action, StreamManagerDelegate streamManagerDelegate) {
        mStreamManagerDelegate = streamManagerDelegate;
        sendActionToStreamManager(action);
    }

    public void sendActionToStreamManager(final String action) {
        // The AuthCallback decides whether the SymeRex step and the pause timers run for this
        // action.
        mExtStreamSessionActionHandler.handleActionForStreamSession(action, new StreamSession.AuthCallback() {
            @Override
            public void callback(boolean authorized) {
                if (authorized) {
                    sendActionToSymeRexStreamManager(action);
                    if (action.equals("pause")) {
                        // Pause starts a one-shot session timeout. For example, 120 seconds gives
                        // 120000 ms. A timer left from an earlier pause is stopped before it is
                        // replaced.
                        if (mPausedStateStopSessionTimerTask != null) {
                            mPausedStateStopSessionTimerTask.stopTimer();
                        }
                        mPausedStateStopSessionTimerTask = new StopSessionTimerTask(BaseStateMachine.this);
                        mPausedStateStopSessionTimerTask.startTimerOneShot(mPlayableParams.getPausedStateSessionTimeoutSecs() * 1000);
                    } else if (action.equals("resume")) {
                        mPausedStateStopSessionTimerTask.stopTimer();
                        mPausedStateStopSessionTimerTask = null;
                    }
                } else {
                    // A refusal sends stop and reports error code 2000 through sendError, which
                    // also sends abandon. Each of these passes through the handler again.
                    sendActionToStreamManager("stop");
                    sendError("Stream not authorized by external stream manager", 2000);
                }
            }
        });
    }

    /**
     * When the manager is enabled, every action except pause makes a REST call and any running
     * heartbeat is stopped. A new heartbeat starts only for play or resume, so stop, abandon and
     * pause leave none running. When it is disabled, only play has an effect and is passed
     * straight to the delegate.
     */
    private void sendActionToSymeRexStreamManager(String action) {
        if(isStreamManagerEnabled) {
            mLogger.info("From Media Library sendActionToStreamManager : action : "+action+", mCurrentState:"+ mCurrentState);

            // Pause makes no REST call; its effect on the SymeRex manager is that the heartbeat
            // below stops.
            if(!action.equals("pause")) {
                sendActionToStreamManagerRestCall(action, false);
            }

            if (mStreamManagerTimerTask != null) {
                mLogger.debug("stop heartbeat timer task");
                mStreamManagerTimerTask.stopTimer();
                mStreamManagerTimerTask = null;
            }

            if (action.equals("play") || action.equals("resume")) {
                // The heartbeat carries the action that started it, play or resume.
                mStreamManagerTimerTask = new SendSymeRexStreamManagerHeartbeatTimerTask(action);
                mLogger.debug("start heartbeat timer task");
                mStreamManagerTimerTask.startTimer(SYMEREX_STREAMMANAGER_SEND_INTERVAL);
            }
        } else if (action.equals("play")) {
            if (mStreamManagerDelegate != null) {
                mStreamManagerDelegate.onStreamManagersAuthorizedPlayback(mUrl, mPlayableParams);
            }
        }
    }

    /**
     * Returns at once. The REST call and all handling of its response run on a new named thread,
     * so fields used there are read off the caller's thread.
     */
    protected void sendActionToStreamManagerRestCall(final String action, final boolean isHeartBeat) {

        Thread sendActionToStreamManagerThread = new Thread() {
            @Override
            public void run() {
                StreamManagerResponse streamManagerResponse;

                String ref_type = null;
                // ref_type stays null for media types other than VOD and LIVE, and is sent as
                // null.
                if (mPlayableParams.getMediaType() == MediaConstants.MEDIA_TYPE.VOD) {
                    ref_type = "vod";
                } else if (mPlayableParams.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE) {
                    ref_type = "channel";
                }

                mLogger.debug("From Media Library sendActionToStreamManagerRestCall() : profile_id = " + mStreamManagerData.mProfileID +
                        ", ref_type = " + ref_type + ", action = " + action + ", isHeartBeat:"+isHeartBeat);

                mLogger.debug("From Media Library sendActionToStreamManagerRestCall() : StreamManagerPostData = " +
                        mStreamManagerData.mStreamManagerPostData.getString());

                // Heartbeat responses are only logged and never change state.
                if(isHeartBeat) {
                    String currentState = action;
                    // Heartbeat reports a resumed stream as playing
                    if (action.equals("resume")) {
                        currentState = "play";
                    }
                    mLogger.debug(",action = "+ action + ", currentState = "+currentState);
                    streamManagerResponse = mStreamManagerAPI.sendHeartbeatActionToStreamManager(mStreamManagerData.mProfileID, ref_type,
                            currentState, mStreamManagerData.getMediaDelegate().getAuthTokenBearer(), mStreamManagerData.mStreamManagerPostData);
                    mLogger.debug("heartbeat response {}",streamManagerResponse.errorCode);
                } else {
                    streamManagerResponse = mStreamManagerAPI.sendActionToStreamManager(mStreamManagerData.mProfileID, ref_type,
                            action, mStreamManagerData.getMediaDelegate().getAuthTokenBearer(), mStreamManagerData.mStreamManagerPostData);
                    mLogger.debug("stream manager response {}",streamManagerResponse.errorCode);
                }

                // Only a play that is not a heartbeat acts on the response. Error code 0
                // authorizes playback through the delegate. Any other code stops the heartbeat and
                // reports the server's message and code.
                if (!isHeartBeat && action.equals("play")) {
                    if (streamManagerResponse.errorCode == 0) {
                        if (mStreamManagerDelegate != null) {
                            mStreamManagerDelegate.onStreamManagersAuthorizedPlayback(mUrl, mPlayableParams);
                        }
                    } else {
                        // Stop playback heartbeat timer
                        if (mStreamManagerTimerTask != null) {
                            mLogger.debug("stop heartbeat timer task");
                            mStreamManagerTimerTask.stopTimer();
                            mStreamManagerTimerTask = null;
                        }

                        // The refusal reaches the client on the main thread, as the engine's
                        // errors do (MediaStateMachine); this is the REST call's thread.
                        final StreamManagerResponse refusal = streamManagerResponse;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                sendError(refusal.errorMessage, refusal.errorCode);
                            }
                        });
                    }
                }
            }
        };

        sendActionToStreamManagerThread.setName("MediaLibrary.sendActionToStreamManagerRestCall");
        sendActionToStreamManagerThread.start();
    }

    /**
     * Fires on the StreamManagerTimerTask schedule and resends its action as a heartbeat.
     */
    private class SendSymeRexStreamManagerHeartbeatTimerTask extends StreamManagerTimerTask {
        private final String mAction;

        SendSymeRexStreamManagerHeartbeatTimerTask(String action) {
            this.mAction = action;
        }

        @Override
        public void run() {
            mLogger.debug("symerex stream manager heartbeat task fire");

            // Checked on every fire, because the external-only setCallback can clear the flag
            // while the timer runs.
            if(isStreamManagerEnabled) {
                sendActionToStreamManagerRestCall(mAction, true);
            }

        }
    }

}
