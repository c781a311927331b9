/*
 * Describes an item to play: identifiers, media type (seek() refuses LIVE), duration and start
 * position, a paused-session timeout, and a status listener that can be read and replaced.
 */
package com.symerex.client.media;

import com.symerex.client.media.constants.MediaConstants;

public interface PlayableParams {

    public String getMediaID();

    public String getMediaAspectRatio();

    public MediaConstants.MEDIA_TYPE getMediaType();

    public String getSkuID();

    public String getSwitchGroup();


    public String getMediaClass();

    public long getDuration();
    public long getSeekPosition();

    public int getPausedStateSessionTimeoutSecs();

    public IPlaybackStatusListener getPlaybackStatusListener();
    public void setPlaybackStatusListener(IPlaybackStatusListener statusListener);
}
