/*
 * Base playback handle whose control and query methods only log that they are unsupported and
 * return neutral values (false, 0 or null) until a subclass overrides them. The media log is the
 * one piece of real state it holds.
 */
package com.symerex.client.media;

import com.symerex.client.media.log.MediaLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PlaybackInstance {
    private final Logger mLogger = LoggerFactory.getLogger(PlaybackInstance.class);
    /**
     * Public and possibly null: setUserErrorMessage checks it for null, while getMediaLog returns
     * it as is.
     */
    public MediaLog mMediaLog;
    public void setCallback(IMediaCallback callback) {
        mLogger.info("setCallback() not supported");
    }

    public boolean isPlaying() {
        mLogger.info("isPlaying() not supported");
        return false;
    }

    public boolean isPaused() {
        mLogger.info("isPaused() not supported");
        return false;
    }

    public long getMediaTime() {
        mLogger.info("getMediaTime() not supported");
        return 0;
    }

    public void pause() {
        mLogger.info("pause() not supported");
    }

    public void resume() {
        mLogger.info("resume() not supported");
    }

    public void seek(long timeSec) {
        mLogger.info("seek() not supported");
    }

    public void showClosedCaption(SubtitleOptions closedCaption){
        mLogger.info("showClosedCaption() not supported");
    }

    /**
     * Returns null rather than an empty array, so callers must null-check the result.
     */
    public String[] getClosedCaptionLanguages() {
        mLogger.info("getClosedCaptionLanguages() not supported");
        return null;
    }

    public void stop() {
        mLogger.info("stop() not supported");
    }

    public void setUserErrorMessage(String msg) {
        if (mMediaLog != null) {
            this.mMediaLog.setUserErrorMessage(msg);
        }
    }

    public MediaLog getMediaLog() {
        return this.mMediaLog;
    }
}
