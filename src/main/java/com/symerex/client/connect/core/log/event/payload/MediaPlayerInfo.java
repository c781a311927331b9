/*
 * Holds the player name and decoder, both overwritten from the MediaLog on each update and empty
 * until the first one.
 */
package com.symerex.client.connect.core.log.event.payload;

import com.symerex.client.media.log.MediaLog;

/**
 * Player and decoder of the current playback.
 */
public class MediaPlayerInfo {
    public String MediaPlayerName = "";
    public String MediaPlayerDecoder = "";

    public void update(MediaLog mediaLog) {
        MediaPlayerName = mediaLog.getMediaPlayer();
        MediaPlayerDecoder = mediaLog.getMediaDecoder();
    }
}
