/*
 * Turns a playback position into the file name of the matching frame in a thumbnail strip. Gson
 * fills interval and thumbnails from the index JSON. The three ids are transient, so Gson neither
 * reads nor writes them, and the caller sets them after parsing.
 */
package com.symerex.client.connect.core.media.thumbnails;

import java.util.List;

/**
 * Thumbnail index of one VOD asset, parsed by Gson from
 * .../mm/fmp4/vod/{mediaId}/{sku}/thumbnails/{quality}/thumbnails.json:
 * <pre>{"interval": 10, "thumbnails": ["0000.jpg", "0001.jpg", ...]}</pre>
 * Frame i shows the media at i * interval seconds. The ids are not part of the JSON; the caller
 * tags the index with the content it was fetched for.
 */
public class MediaThumbnails {
    /** seconds between two frames */
    private int interval;
    /** file names of the frames, in time order */
    private List<String> thumbnails;

    private transient String mId;
    private transient String mMediaId;
    private transient String mSkuId;

    /**
     * File name of the frame showing the given position (seconds): the last frame at or before it.
     * Positions past the end give the last frame, negative ones the first. Null when the index has
     * no frames.
     */
    public String getFileNameByTime(int seconds) {
        if (thumbnails == null || thumbnails.isEmpty()) {
            return null;
        }
        // Integer division picks the last frame at or before the position: with interval 10,
        // second 25 gives 25 / 10 = 2, the third name. A zero or negative interval maps every
        // position to index 0.
        int index = interval > 0 ? Math.max(0, seconds) / interval : 0;
        // With 5 frames and interval 10, second 90 gives index 9, which is clamped to 4, the last
        // name.
        return thumbnails.get(Math.min(index, thumbnails.size() - 1));
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getMediaId() {
        return mMediaId;
    }

    public void setMediaId(String mediaId) {
        mMediaId = mediaId;
    }

    public String getSkuId() {
        return mSkuId;
    }

    public void setSkuId(String skuId) {
        mSkuId = skuId;
    }
}
