package com.symerex.client.media;

/**
 * Told by MediaManager whether a play request actually reached the media engine (or the VEVO
 * web player). Set on the PlayableParams of the item to play.
 */
public interface IPlaybackStatusListener {

    /**
     * @param isVevo    true when the request went to the VEVO web player
     * @param initiated true when the engine accepted the play request, false when there was none
     */
    void playbackInitiated(boolean isVevo, boolean initiated);
}
