/*
 * Plays an on-demand item inside a WebView that it inflates into the player's video container.
 * createPlaybackInstance clears the container, builds VodPlayableParams with this player as their
 * status listener, starts playback through MediaManager, then fills media info from the new
 * instance's log and records start statistics through playbackInitiated. resumePlayback resumes an
 * existing instance, or starts a new one from the stored seek position when there is none.
 */
package com.symerex.client.connect.core.media.playback;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.media.VideoPlayEvent;
import com.symerex.client.media.MediaManager;
import com.symerex.client.media.PlaybackInstance;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.media.exceptions.MediaException;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.vending.VendingManager;

public class VevoPlayer extends MobiVodPlayer {
    public static final String TAG = VevoPlayer.class.getSimpleName();

    /**
     * Instantiates a Vevo player
     *
     * @param activity Android activity
     * @param parent   view to render video
     * @param item     content to play
     */
    public VevoPlayer(Activity activity, ViewGroup parent, OnDemandItem item) {
        super(activity, parent, item);
    }

    @Override
    protected PlaybackInstance createPlaybackInstance(long seekPos) {
        // Clears any view left from an earlier start, so repeated starts do not stack WebViews in
        // the container.
        if (mVideoView.getChildCount() > 0) {
            mVideoView.removeAllViews();
        }
        LayoutInflater inflater = LayoutInflater.from(mActivity.getApplicationContext());
        // With attachToRoot true, inflate returns the container itself, so the WebView is found by
        // id inside it.
        View rootView = inflater.inflate(R.layout.vevo_webview, mVideoView, true);
        WebView vevoWebView = (WebView) rootView.findViewById(R.id.playback_vevo_webView);

        // Create playable params
        mPlayableParams = new VodPlayableParams(mOnDemandItem, mSeekPosition,
                VendingManager.getInstance().getPurchasedSkuId(mOnDemandItem.getData().sku_ids),
                mOnDemandItem.getDuration(),
                getSwitchGroup(MediaConstants.MEDIA_TYPE.VOD, mOnDemandItem.getData().media_aspect_ratio));
        // The params keep this player as their status listener; VodPlayableParams only stores it
        // and returns it from its getter.
        mPlayableParams.setPlaybackStatusListener(this);

        // Create & start playback instance
        PlaybackInstance playbackInstance;
        try {
            playbackInstance = MediaManager.getInstance().play(mActivity, mPlayableParams, vevoWebView, this);
        } catch (MediaException e) {
            // A MediaException is rethrown unchecked, so a failed start leaves
            // createPlaybackInstance with an exception instead of returning null.
            throw new RuntimeException(e);
        }
        // Media info is filled from the new instance's log before the start statistics are reset.
        fillMediaInfo(playbackInstance.getMediaLog());
        // Passing true for isVEVO makes playbackInitiated also report the play event.
        playbackInitiated(true, true);
        return playbackInstance;
    }

    @Override
    public void resumePlayback() {
        MobiLog.getLog().d(TAG, "resumePlayback playbackInstance:{}", mPlaybackInstance);
        // An existing instance is resumed in place; a new playback at mSeekPosition starts only
        // when there is no instance.
        if (mPlaybackInstance != null) {
            mPlaybackInstance.resume();
        } else {
            if (mPlaybackInstance == null) {
                startPlayback(mSeekPosition);
            }
        }
    }

    @Override
    public void playbackInitiated(boolean isNPVR, boolean isVEVO) {
        // Resets the stats and records a start timestamp, with the start position set to "0" in
        // both Analytics and the log's media stats.
        Analytics.resetMediaStatsInfo();
        Analytics.updateMediaStartTimestamp();
        Analytics.updateMediaStartPosition("0");
        MobiLog.getLog().getMediaStats().VideoStartPosition = "0";
        MobiLog.getLog().getMediaStats().updateMediaStartedTimestamp();
        // Only when isVEVO is true is the play reported to Analytics by item name and sent to the
        // log as a VideoPlayEvent.
        if (isVEVO) {
            Analytics.logVideoPlay(mOnDemandItem.getName());
            MobiLog.getLog().handleEvent(new VideoPlayEvent());
        }
    }
}
