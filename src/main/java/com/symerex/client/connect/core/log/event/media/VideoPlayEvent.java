/*
 * Builds an unlabelled Video-category play event. It carries MobiLog's current content, media,
 * player, stats and offer objects, but no buffering info.
 */
package com.symerex.client.connect.core.log.event.media;

import com.symerex.client.connect.core.log.EventLog;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.EventConstants;
import com.symerex.client.connect.core.log.event.EventTypeAttributes;

/**
 * Logged when a video is asked to play.
 */
public class VideoPlayEvent extends EventLog {

    /**
     * Chained through the private constructor because no local can precede super(). This way
     * getLog() is called once and every payload comes from the same MobiLog.
     */
    public VideoPlayEvent() {
        this(MobiLog.getLog());
    }

    private VideoPlayEvent(MobiLog log) {
        super(new EventTypeAttributes(EventConstants.CATEGORY_VIDEO, "VideoPlay", null), log.getContentInfo(),
                log.getMediaInfo(), log.getMediaPlayerInfo(), log.getMediaStats(), log.getOfferInfo());
    }
}
