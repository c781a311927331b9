/*
 * Collects playback statistics through setters that each write dimension indices 50 to 53 or
 * metric indices 2 to 9. A value set later replaces an earlier one at the same index.
 */
package com.symerex.GA.InfoBlocks;

/**
 * Playback statistics: text values are dimensions, numbers (milliseconds, bits per second,
 * bytes) are metrics. Timestamps go to both, as readable text and as epoch milliseconds.
 */
public final class MediaStatsInfo extends InfoBlockBase {
    public final void setVideoEndReason(String endReason) {
        addDimension(50, endReason);
    }

    public final void setHighestVariant(String variant) {
        addDimension(51, variant);
    }

    /**
     * The two parts are stored apart. The text still goes out when the metric part does not parse
     * as a number and is dropped.
     */
    public final void setVideoStartTimestamp(String dimension, String metric) {
        addDimension(52, dimension);
        addMetric(6, metric);
    }

    public final void setVideoEndTimestamp(String dimension, String metric) {
        addDimension(53, dimension);
        addMetric(7, metric);
    }

    public final void setMediaStartupTime(String startupTime) {
        addMetric(2, startupTime);
    }

    public final void setBitRate(String bitRate) {
        addMetric(3, bitRate);
    }

    public final void setBytesReceived(String bytesReceived) {
        addMetric(4, bytesReceived);
    }

    public final void setConsumedMediaDuration(String duration) {
        addMetric(5, duration);
    }

    /**
     * Positions are metrics 8 and 9, so they must parse as numbers to be sent.
     */
    public final void setVideoStartPosition(String position) {
        addMetric(8, position);
    }

    public final void setVideoEndPosition(String position) {
        addMetric(9, position);
    }
}
