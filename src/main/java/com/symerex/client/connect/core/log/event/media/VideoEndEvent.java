/*
 * Builds an unlabelled Video-category end event. Its payload is the shared MobiLog's current
 * content, media, player, stats and offer objects, plus its buffering info.
 */
package com.symerex.client.connect.core.log.event.media;

import com.symerex.client.connect.core.log.EventLog;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.EventConstants;
import com.symerex.client.connect.core.log.event.EventTypeAttributes;

/**
 * Logged when a video is stopped; it also carries the buffering info.
 */
public class VideoEndEvent extends EventLog {

    /**
     * Goes through the private constructor because a local cannot be declared before super(). This
     * way MobiLog.getLog() runs once and all six payloads come from one instance.
     */
    public VideoEndEvent() {
        this(MobiLog.getLog());
    }

    private VideoEndEvent(MobiLog log) {
        super(new EventTypeAttributes(EventConstants.CATEGORY_VIDEO, "VideoEnd", null), log.getContentInfo(),
                log.getMediaInfo(), log.getMediaPlayerInfo(), log.getMediaStats(), log.getOfferInfo(), log.getBufferingInfo());
    }
}
