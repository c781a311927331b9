/*
 * Holds two string fields copied from a MediaLog; each update call overwrites both.
 */
package com.symerex.client.connect.core.log.event.payload;

import com.symerex.client.media.log.MediaLog;

/**
 * Buffering of the current playback, taken from its media log when playback stops.
 */
public class BufferingInfo {
    public String BufferingCount = "";
    public String BufferingDurations = "";

    /**
     * mediaLog must not be null. Its getters' results are stored as returned.
     */
    public void update(MediaLog mediaLog) {
        BufferingCount = mediaLog.getBufferCount();
        BufferingDurations = mediaLog.getBufferDurations();
    }
}
