/*
 * Playback controls for Dailymotion videos. It reuses the VOD controller and, each time a player
 * is attached, turns the closed-caption control off.
 */
package com.symerex.client.connect.core.media.playback.ui;

import android.app.Activity;

import com.symerex.client.connect.core.media.ClosedCaptionManager;
import com.symerex.client.connect.core.media.playback.MobiVodPlayer;

/**
 * Controls for Dailymotion videos, which play in the Dailymotion web player: like the VOD
 * controls, but without closed captions (the web player has no caption track the app can style).
 */
public class DMPlaybackController extends VodPlaybackController {

    public DMPlaybackController(Activity activity, InterceptableFrameLayout layout) {
        // Passes null as the superclass's third constructor argument.
        super(activity, layout, null);
    }

    @Override
    public void setPlayer(MobiVodPlayer player) {
        super.setPlayer(player);
        // Runs after super.setPlayer, so within this call the DISABLED state is the last caption
        // state given to mControls.
        mControls.setClosedCaptionState(ClosedCaptionManager.CLOSED_CAPTION_STATE.DISABLED);
    }
}
