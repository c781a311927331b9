/*
 * Contract for a controller bound to one player type: it receives that player's status callbacks
 * and handles controls and lifecycle.
 */
package com.symerex.client.connect.core.media.playback.ui;

import com.symerex.client.connect.core.media.playback.BasePlayer;

public interface BasePlaybackController<T extends BasePlayer> extends BasePlayer.StatusCallback {
    public void setPlayer(T player);

    public void resetControls();

    public void animateControls(boolean isPortrait);

    public void onResume();

    public void onPause();
}
