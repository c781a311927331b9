/*
 * A controller for a VOD player that passes null as the parent's third constructor argument. After
 * the parent's setup on binding a player, it marks closed captions as disabled in the controls.
 */
package com.symerex.client.connect.core.media.playback.ui;

import android.app.Activity;

import com.symerex.client.connect.core.media.ClosedCaptionManager;
import com.symerex.client.connect.core.media.playback.MobiVodPlayer;

public class VevoPlaybackController extends VodPlaybackController {

    public VevoPlaybackController(Activity activity, InterceptableFrameLayout layout) {
        super(activity, layout, null);
    }

    @Override
    public void setPlayer(MobiVodPlayer player) {
        super.setPlayer(player);
        mControls.setClosedCaptionState(ClosedCaptionManager.CLOSED_CAPTION_STATE.DISABLED);
    }
}
