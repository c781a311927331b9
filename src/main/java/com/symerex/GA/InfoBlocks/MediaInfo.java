/*
 * Records the playback setup, from closed captions through player, codec, aspect ratio, quality,
 * URL and DRM, in custom dimensions 40 to 49, all fixed at construction.
 */
package com.symerex.GA.InfoBlocks;

public final class MediaInfo extends InfoBlockBase {
    public MediaInfo(String closedCaptionEnabled, String closedCaptionLanguage, String skuId, String playerName, String codec,
                     String aspectRatio, String mediaQuality, String url, String drmType, String drmVersion) {
        addDimension(40, closedCaptionEnabled);
        addDimension(41, closedCaptionLanguage);
        addDimension(42, skuId);
        addDimension(43, playerName);
        addDimension(44, codec);
        addDimension(45, aspectRatio);
        addDimension(46, mediaQuality);
        addDimension(47, url);
        addDimension(48, drmType);
        addDimension(49, drmVersion);
    }
}
