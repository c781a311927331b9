/*
 * Adapts the shared playback controller to on-demand video played by a MobiVodPlayer. Attaching a
 * player fills the controls from the player's current item: HD state, title and series details,
 * the seek bar, and whether the controls are visible. Later player callbacks keep the play/pause,
 * skip and seek bar controls in step with playback and ad state, and onMediaDuration redraws the
 * seek bar once the length is known. The series item given at construction is passed to the
 * controls next to each item.
 */
package com.symerex.client.connect.core.media.playback.ui;

import android.app.Activity;

import com.symerex.client.connect.core.media.playback.MobiVodPlayer;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.SeriesItem;
import com.symerex.client.vending.VendingManager;

public class VodPlaybackController extends PlaybackController<MobiVodPlayer> {

    public static final String TAG = VodPlaybackController.class.getSimpleName();

    /**
     * Series context handed to setVodControls along with the current item.
     */
    private SeriesItem mSeriesItem;

    public VodPlaybackController(Activity activity, InterceptableFrameLayout mainLayout,
                                 SeriesItem seriesItem) {
        super(activity, mainLayout);
        mSeriesItem = seriesItem;
    }

    @Override
    public void setPlayer(MobiVodPlayer player) {
        super.setPlayer(player);
        // updateContentStatus reads the current content from mPlayer, so it must run after
        // super.setPlayer.
        updateContentStatus();
    }

    @Override
    public void onPlaying() {
        super.onPlaying();
        // A user pause must survive the player reporting playback again, so playback is paused
        // again here and the play/pause button and seek timer are left as they were.
        if (mIsUserPaused) {
            mPlayer.pausePlayback();
        } else {
            mIsUserPaused = false;
            mControls.setSeekBarTimer(true);
            mControls.setPlayPauseBtn(false);
        }
        // Skip is offered only when another clip follows.
        mControls.setSkipBtn(hasNextClip());
        mControls.enablePlayPauseBtn(true);
        // Do not allow trickplay during ads
        if (mPlayer.isAdPlaying()) {
            mControls.enableSeekBar(false);
        } else {
            mControls.enableSeekBar(true);
        }
    }

    @Override
    public void onMediaDuration(int duration) {
        // The seek bar gets the position as a truncated int next to the reported int duration.
        long mediaPosition = mPlayer.getMediaTime();

        mControls.setSeekBar(AppUtils.formatVodPosition(mediaPosition),
                AppUtils.formatVodPosition(duration),
                (int) mediaPosition, duration);

    }

    @Override
    public void onSeekBarStartTrackingTouch() {
        super.onSeekBarStartTrackingTouch();
        // Play/pause stays disabled while the seek bar is dragged, and onPlaying turns it back on.
        mControls.enablePlayPauseBtn(false);
    }

    private void updateContentStatus() {
        OnDemandItem vod = mPlayer.getCurrentContent();
        VendingManager vendingManager = VendingManager.getInstance();

        boolean isMhdPurchased = vendingManager.isMhdOfferPurchased();
        String aspectRatio = vod.getData().media_aspect_ratio;

        // HD is shown only for the exact ratio string "16x9"; a null or other ratio gives false.
        mControls.setmHdState(isMhdPurchased, "16x9".equals(aspectRatio));

        mControls.setVodControls(vod, mSeriesItem, false);

        // The length comes from the content item, not the player, and is cast to int like the
        // position.
        final long duration = mPlayer.getCurrentContent().getDuration();
        mControls.setSeekBar(AppUtils.formatVodPosition(mPlayer.getMediaTime()),
                AppUtils.formatVodPosition(duration), (int) mPlayer.getMediaTime(),
                (int) duration);


        // Show the controls while playback is not running
        mControls.setVisibility(!mPlayer.isPlaying(), true);
    }


}
