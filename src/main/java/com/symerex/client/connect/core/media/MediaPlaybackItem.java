/*
 * Mutable record of media type, id and seek position. The constructor stores the values as given,
 * and callers may change the public fields afterwards.
 */
package com.symerex.client.connect.core.media;

import com.symerex.client.media.constants.MediaConstants;

/**
 * The item last handed to the player, kept by PlaybackManager to find its thumbnails.
 * The fields are updated in place by PlaybackManager.
 */
public class MediaPlaybackItem {
    public MediaConstants.MEDIA_TYPE mediaType;
    public String id;
    public long seekPosition;

    public MediaPlaybackItem(MediaConstants.MEDIA_TYPE mediaType, String id, long seekPosition) {
        this.mediaType = mediaType;
        this.id = id;
        this.seekPosition = seekPosition;
    }
}
