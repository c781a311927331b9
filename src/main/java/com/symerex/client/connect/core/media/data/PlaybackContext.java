/*
 * Plain mutable holder for one playback position record. Every field starts at null or 0 until its
 * setter is called. Nothing here checks or relates the values, so a seek position beyond the
 * duration is stored as given.
 */
package com.symerex.client.connect.core.media.data;

import com.symerex.client.media.constants.MediaConstants.MEDIA_TYPE;

/**
 * Where the user is in one piece of content: its ref id, media type, duration (seconds, 0 for
 * live) and the position (seconds) to start from or hand over to a remote player.
 */
public class PlaybackContext {
    private String mRefId;
    private MEDIA_TYPE mMediaType;
    private long mDuration;
    private long mSeekPosition;

    public String getRefId() {
        return mRefId;
    }

    public void setRefId(String refId) {
        mRefId = refId;
    }

    public MEDIA_TYPE getMediaType() {
        return mMediaType;
    }

    public void setMediaType(MEDIA_TYPE mediaType) {
        mMediaType = mediaType;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public long getSeekPosition() {
        return mSeekPosition;
    }

    public void setSeekPosition(long seekPosition) {
        mSeekPosition = seekPosition;
    }
}
