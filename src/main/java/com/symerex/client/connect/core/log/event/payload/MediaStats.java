/*
 * Collects per-playback statistics as strings for the video events. The start and last timestamps
 * come from the server clock through now, and the end reason comes from setEndReason. Startup
 * time, watch duration, bitrate, bytes and best variant come from a MediaLog in update. Each
 * setter overwrites only its own fields, so values from an earlier playback remain until they are
 * replaced.
 */
package com.symerex.client.connect.core.log.event.payload;

import com.symerex.client.media.log.MediaLog;
import com.symerex.client.util.ServerClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Positions, times and quality of the current playback. The player sets the positions and
 * timestamps as playback starts and stops, and the rest from the media log when it stops.
 */
public class MediaStats {

    /**
     * Why playback ended. PLAYBACK_NOT_ENDED is set while it is still running.
     */
    public enum EndReason {
        PLAYBACK_NOT_ENDED, USER, END_OF_MEDIA, ERROR
    }

    public String VideoStartPosition = "";
    public String VideoLastPosition = "";
    public String VideoStartedTS = "";
    public String VideoLastTS = "";
    public String VideoEndReason = "";
    public String VideoEndReasonDetail = "";
    public String VideoStartupTime = "";
    public String VideoWatchDuration = "";
    public String VideoAvgBitrate = "";
    public String VideoBytesReceived = "";
    public String VideoBestVariant = "";

    public void setEndReason(EndReason endReason) {
        // Passes an empty string so that any earlier detail is cleared.
        setEndReason(endReason, "");
    }

    public void setEndReason(EndReason endReason, String detail) {
        // The enum's name, for example "END_OF_MEDIA", is stored, so endReason must not be null.
        VideoEndReason = endReason.name();
        VideoEndReasonDetail = detail;
    }

    public void updateMediaStartedTimestamp() {
        VideoStartedTS = now();
    }

    public void updateMediaLastTimestamp() {
        VideoLastTS = now();
    }

    public void update(MediaLog mediaLog) {
        // Each MediaLog value is passed through String.valueOf, so its string form is stored.
        VideoStartupTime = String.valueOf(mediaLog.getStartupTime());
        VideoWatchDuration = String.valueOf(mediaLog.getDuration());
        VideoAvgBitrate = String.valueOf(mediaLog.getAvgBitrate());
        VideoBytesReceived = String.valueOf(mediaLog.getBytesReceived());
        VideoBestVariant = mediaLog.getBestKnownVariant();
    }

    /**
     * Server time, in the format EventContext uses.
     */
    private static String now() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII, and Z appends the offset, such as +0000, in the default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        return sdf.format(new Date(ServerClock.getInstance().getCurrentServerTimeMillis()));
    }
}
