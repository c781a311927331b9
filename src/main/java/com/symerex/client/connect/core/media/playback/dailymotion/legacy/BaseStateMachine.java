package com.symerex.client.connect.core.media.playback.dailymotion.legacy;

import android.content.Context;

import com.symerex.client.media.IMediaCallback;
import com.symerex.client.media.PlayableParams;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.media.constants.MediaPlayerState;
import com.symerex.client.media.log.MediaLog;
import com.symerex.client.media.stats.MediaStats;
import com.symerex.client.util.AppUtil;
import com.symerex.client.util.NetworkUtil;
import com.symerex.client.util.ServerClock;

/**
 * Base class of the state machine that tracks media playback events and reports them to the media log.
 */
public abstract class BaseStateMachine {
    public IMediaCallback mCallback;
    public Context mContext;
    public MediaLog mMediaLog;
    public MediaPlayerState mCurrentState;
    protected MediaStats mMediaStats;
    protected PlayableParams mPlayableParams;
    protected boolean mStartFlag;
    protected long mCurrentStartTimeMS;
    protected long mBufferStartTimeMS;
    protected long mTotalPlaybackDurationMS;

    /**
     * Set the media callback
     * 
     * @param callback
     */
    public void setCallback(IMediaCallback callback) {
        mCallback = callback;
    }

    /**
     * Set the media callback and initialize local data
     * 
     * @param callback
     * @param mediaLog
     * @param playableParams
     * @param url
     */
    public void setCallback(IMediaCallback callback, MediaLog mediaLog, PlayableParams playableParams, String url) {
        mCallback = callback;
        mMediaLog = mediaLog;
        mPlayableParams = playableParams;
        initMediaLog();
    }

    /**
     * Initialize media log
     */
    protected void initMediaLog() {
        // The start flag stays set until the first mediaPlaying(). While it is set,
        // startBuffering() and stopBuffering() do nothing, so buffering before first play counts
        // toward startup time and not toward buffer duration.
        mStartFlag = true;
        mCurrentStartTimeMS = 0L;
        mBufferStartTimeMS = 0L;
        mTotalPlaybackDurationMS = 0L;
        mMediaStats = new MediaStats();
        mMediaLog.setStartupTime(0L);
        mMediaLog.setDuration(0L);
    }

    /**
     * Start on buffering event
     */
    public void startBuffering() {
        // A zero start time means no stall is open. Repeated buffering events keep the earliest
        // timestamp until stopBuffering() closes the stall.
        if (!mStartFlag && mBufferStartTimeMS == 0) {
            mBufferStartTimeMS = ServerClock.getInstance().getCurrentServerTimeMillis();
        }
    }

    /**
     * Stop buffering and track event
     */
    protected void stopBuffering() {
        if (!mStartFlag && mBufferStartTimeMS > 0) {
            mMediaLog.addBufferDuration(ServerClock.getInstance().getCurrentServerTimeMillis() - mBufferStartTimeMS);
            // Reset so the same stall is never added twice.
            mBufferStartTimeMS = 0;
        }
    }

    /**
     * Return the current playback state
     * 
     * @return
     */
    public MediaPlayerState getPlayerState() {
        return mCurrentState;
    }

    /**
     * Media started event
     */
    public void mediaStarted() {
        mCurrentStartTimeMS = ServerClock.getInstance().getCurrentServerTimeMillis();
    }

    /**
     * Media playing event
     */
    public void mediaPlaying() {
        stopBuffering();
        // On first play event, record the startup time
        if (mStartFlag) {
            // Startup time is the gap from mediaStarted() to the first playing event; for example,
            // started at 10,000 ms and playing at 12,500 ms gives 2,500 ms.
            mMediaLog.setStartupTime(ServerClock.getInstance().getCurrentServerTimeMillis()
                    - mCurrentStartTimeMS);
            mStartFlag = false;
        } else if (mCurrentStartTimeMS > 0) {
            mTotalPlaybackDurationMS += ServerClock.getInstance().getCurrentServerTimeMillis()
                    - mCurrentStartTimeMS;
        }

        // Opens a new play segment that mediaPaused() or mediaStopped() will measure.
        mCurrentStartTimeMS = ServerClock.getInstance().getCurrentServerTimeMillis();
    }

    /**
     * Media paused event
     */
    public void mediaPaused() {
        // Zero means no segment is open. Clearing it after adding means a second pause adds
        // nothing. For example, playing at 5,000 ms and paused at 8,000 ms adds 3,000 ms.
        if (mCurrentStartTimeMS > 0) {
            mTotalPlaybackDurationMS += ServerClock.getInstance().getCurrentServerTimeMillis()
                    - mCurrentStartTimeMS;
            mCurrentStartTimeMS = 0;
        }
    }

    /**
     * Media stopped event
     */
    public void mediaStopped() {
        stopBuffering();
        NetworkUtil.SymeRexNetworkInfo networkInfo = NetworkUtil.getNetworkInfo(mContext);
        mMediaLog.setNetworkEnd(networkInfo.subTypeName);
        mMediaLog.setSignalStrength(networkInfo.signalStrength);

        String batteryLevel = AppUtil.getBatteryLevel(mContext);
        // "NA" in any case is skipped; any other value is parsed as an integer.
        if (!"NA".equalsIgnoreCase(batteryLevel)) {
            mMediaLog.setBatteryLevel(Integer.valueOf(batteryLevel));
        }

        // Adds the segment still open at stop time before the total is written to the log.
        if (mCurrentStartTimeMS > 0) {
            mTotalPlaybackDurationMS += ServerClock.getInstance().getCurrentServerTimeMillis()
                    - mCurrentStartTimeMS;
        }
        mMediaLog.setDuration(mTotalPlaybackDurationMS);
    }

    /**
     * Handle error call back
     * 
     * @param description
     * @param errorCode
     */
    public void sendError(String description, long errorCode) {
        // Broadcast Error to configured callback
        mCurrentState = MediaPlayerState.ERROR;
        // The state is set before the callback runs, so getPlayerState() called from onError()
        // already returns ERROR.
        mMediaLog.setFinishType(MediaConstants.MEDIA_FINISH_TYPE.ERROR);

        // Update firmware_error_message with error code and description.
        mMediaLog.setFirmwareErrorMessage(errorCode, description);

        if (mCallback != null) {
            mCallback.onError(description, errorCode);
        }
    }
}
