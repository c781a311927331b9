/*
 * One update call overwrites all six fields. The ids, class, type, SKU and aspect ratio come from
 * the PlayableParams, and the stream URL comes from the MediaLog.
 */
package com.symerex.client.connect.core.log.event.payload;

import com.symerex.client.media.PlayableParams;
import com.symerex.client.media.log.MediaLog;

/**
 * The media being played: its ids, class, type and stream URL.
 */
public class MediaInfo {
    public String MediaID = "";
    public String MediaClass = "";
    public String MediaType = "";
    public String MediaSkuID = "";
    public String MediaAspectRatio = "";
    public String MediaURL = "";

    public void update(PlayableParams params, MediaLog mediaLog) {
        MediaID = params.getMediaID();
        MediaClass = params.getMediaClass();
        // The media type goes through String.valueOf, while the other fields are stored as
        // returned.
        MediaType = String.valueOf(params.getMediaType());
        MediaSkuID = params.getSkuID();
        MediaAspectRatio = params.getMediaAspectRatio();
        MediaURL = mediaLog.getUrl();
    }
}
