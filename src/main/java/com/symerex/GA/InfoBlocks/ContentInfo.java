/*
 * Collects what is known about the content in custom dimensions 20 to 34 and metric 1, through
 * chained setters that each replace the value at their index. An index whose setter is never
 * called is left off the hit.
 */
package com.symerex.GA.InfoBlocks;

/**
 * The content in view or playing. Setters return the block so calls can be chained. The
 * duration, in milliseconds, is metric 1.
 */
public final class ContentInfo extends InfoBlockBase {
    /**
     * Passing null stores null at index 20, which getHitParameters skips, so a null call takes an
     * earlier name off the hit.
     */
    public final ContentInfo setContentName(String name) {
        addDimension(20, name);
        return this;
    }

    public final ContentInfo setAssetID(String assetId) {
        addDimension(21, assetId);
        return this;
    }

    public final ContentInfo setLiveChannelName(String channelName) {
        addDimension(22, channelName);
        return this;
    }

    public final ContentInfo setMediaID(String mediaId) {
        addDimension(23, mediaId);
        return this;
    }

    public final ContentInfo setContentNetwork(String network) {
        addDimension(24, network);
        return this;
    }

    public final ContentInfo setContentAssetType(String assetType) {
        addDimension(25, assetType);
        return this;
    }

    public final ContentInfo setContentType(String contentType) {
        addDimension(26, contentType);
        return this;
    }

    public final ContentInfo setProgramID(String programId) {
        addDimension(27, programId);
        return this;
    }

    public final ContentInfo setGenreList(String genres) {
        addDimension(28, genres);
        return this;
    }

    public final ContentInfo setContentProviderID(String providerId) {
        addDimension(29, providerId);
        return this;
    }

    public final ContentInfo setContentHost(String host) {
        addDimension(30, host);
        return this;
    }

    public final ContentInfo setContentEMFormat(String emFormat) {
        addDimension(31, emFormat);
        return this;
    }

    public final ContentInfo setSeriesName(String seriesName) {
        addDimension(32, seriesName);
        return this;
    }

    public final ContentInfo setSeriesID(String seriesId) {
        addDimension(33, seriesId);
        return this;
    }

    public final ContentInfo setContentOrderingSource(String source) {
        addDimension(34, source);
        return this;
    }

    /**
     * The duration is a metric, so a value that Double.parseDouble rejects, such as "1:30", is
     * dropped when the hit is built rather than sent as text.
     */
    public final ContentInfo setContentDuration(String duration) {
        addMetric(1, duration);
        return this;
    }
}
