package com.symerex.client.media.StreamManager;

import com.symerex.client.media.PlayableParams;

/**
 * Implemented by the client to learn when stream managers authorize playback.
 */
public interface StreamManagerDelegate {

    // Notify from authorization of a media asset with StreamManagers
    void onStreamManagersAuthorizedPlayback(
            String aMediaID,
            PlayableParams params);

}
