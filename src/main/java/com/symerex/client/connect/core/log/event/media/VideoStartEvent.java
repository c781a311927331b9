/*
 * Builds an unlabelled Video-category start event. It carries MobiLog's current content, media,
 * player, stats and offer objects, with no buffering info.
 */
package com.symerex.client.connect.core.log.event.media;

import com.symerex.client.connect.core.log.EventLog;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.EventConstants;
import com.symerex.client.connect.core.log.event.EventTypeAttributes;

/**
 * Logged when a video is started by the player.
 */
public class VideoStartEvent extends EventLog {

    /**
     * Chained through the private constructor because no local can precede super(). This way every
     * payload is read from a single getLog() result.
     */
    public VideoStartEvent() {
        this(MobiLog.getLog());
    }

    private VideoStartEvent(MobiLog log) {
        super(new EventTypeAttributes(EventConstants.CATEGORY_VIDEO, "VideoStart", null), log.getContentInfo(),
                log.getMediaInfo(), log.getMediaPlayerInfo(), log.getMediaStats(), log.getOfferInfo());
    }
}
