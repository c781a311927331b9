/*
 * Plays one on-demand item through MediaManager and records viewing progress in the recents list.
 * createPlaybackInstance builds VOD params that start at the given presentation time, and uses a
 * MaiTai stream session when the item's extended metadata calls for it. Pausing, stopping and
 * reaching the end each write a recents entry. The first two record the engine's current media
 * time, and the end records the item's full duration. stopPlayback also saves the position into
 * mSeekPosition, which onStarted hands to engagement tracking, and it logs a summary before
 * BasePlayer stops. Recents entries are written only while mLogToRecents is set.
 */
package com.symerex.client.connect.core.media.playback;

import android.app.Activity;
import android.view.ViewGroup;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.analytics.LocalyticsEvents.LocalyticsEvents;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.media.VideoPlayEvent;
import com.symerex.client.connect.core.media.maitai.MaiTaiStreamSession;
import com.symerex.client.media.MediaManager;
import com.symerex.client.media.PlaybackInstance;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.media.exceptions.MediaException;
import com.symerex.client.media.log.MediaLog;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.vending.VendingManager;

/**
 * Handles Vod Playback
 */
public class MobiVodPlayer extends BasePlayer {
    public static final String TAG = MobiVodPlayer.class.getSimpleName();

    public Activity mActivity;
    public ViewGroup mVideoView;

    // Track OnDemandItem
    public OnDemandItem mOnDemandItem;

    public MobiVodPlayer(Activity activity, ViewGroup videoView, OnDemandItem onDemandItem) {
        super(activity.getApplicationContext());
        mActivity = activity;
        mVideoView = videoView;
        mOnDemandItem = onDemandItem;
    }

    @Override
    protected PlaybackInstance createPlaybackInstance(long presentationTimeMs) {

        // Determine if the content should be played through MaiTai
        boolean playMaiTai = false;
        // The metadata is read from getData() with no null check, so the item's data must be
        // present here, even though the recents helper allows it to be null.
        if (needsMaiTai(mOnDemandItem.getData().extended_metadata_attribute)) {
            playMaiTai = true;
        }

        // presentationTimeMs becomes the start position. The purchased SKU among the item's SKU
        // ids and the item's duration go along with it.
        mPlayableParams =
                new VodPlayableParams(mOnDemandItem, presentationTimeMs, VendingManager.getInstance()
                        .getPurchasedSkuId(mOnDemandItem.getData().sku_ids), mOnDemandItem
                        .getDuration(), getSwitchGroup(MediaConstants.MEDIA_TYPE.VOD,
                        mOnDemandItem.getData().media_aspect_ratio));

        mPlayableParams.setPlaybackStatusListener(this);

        try {
            if (playMaiTai) {
                return MediaManager.getInstance().play(mActivity, mPlayableParams, mVideoView, this,
                        new MaiTaiStreamSession());
            } else {
                return MediaManager.getInstance().play(mActivity, mPlayableParams, mVideoView, this);
            }
        } catch (MediaException me) {
            // TODO Handle the MediaException
            throw new RuntimeException(me);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopPlayback() {
        MobiLog.getLog().d(TAG, "stop PlaybackInstance: {}", mPlaybackInstance);

        // Inside this block the media time is clamped to at least 0 and saved as mSeekPosition, so
        // the next onStarted resumes engagement from there.
        if (mPlaybackInstance != null) {
            // Seek position
            mSeekPosition = Math.max(0, mPlaybackInstance.getMediaTime());

            // For Recents
            if (!mMediaCompleted) {
                // Skipped when mMediaCompleted is set; in that case onEndOfMedia writes the full
                // duration instead of the current time.
                addRecentsEvent();
            }

            // Log Localytics
            MediaLog mediaLog = mPlaybackInstance.getMediaLog();
            // A missing media log reports 0 seconds. Channel and program are passed as null and
            // the on-demand item is passed instead.
            long seconds = mediaLog != null ? mediaLog.getDuration() : 0;
            LocalyticsEvents
                    .videoSummaryEvent(seconds, mOnDemandItem.getName(), MediaConstants.MEDIA_TYPE.VOD.toString(),
                            null, null, mOnDemandItem);
        }

        // Stop Playback
        super.stopPlayback();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void cleanupView() {
        // The child count is read now, but removeAllViews runs later through mHandler.
        if (mVideoView.getChildCount() > 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mVideoView.removeAllViews();
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStarted() {
        super.onStarted();
        // Engagement starts from the position saved by the last stopPlayback and is measured
        // against the item's full duration.
        mVideoEngagementTask.initiate(MediaConstants.MEDIA_TYPE.VOD, mSeekPosition, mOnDemandItem.getDuration());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPaused() {
        // Update Recents
        addRecentsEvent();
        // Recents is written with the engine's media time at the pause, before BasePlayer handles
        // the pause.
        super.onPaused();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEndOfMedia() {
        super.onEndOfMedia();

        // Update recents
        if (mOnDemandItem != null) {
            // Records the item's full duration as the time, not the engine's current media time.
            addRecentsEvent(mOnDemandItem, mOnDemandItem.getDuration());
        }
    }

    /**
     * @return The current playing OnDemandItem
     */
    public OnDemandItem getCurrentContent() {
        return mOnDemandItem;
    }

    /**
     * Adds the current playback position of the OnDemandItem to recents
     */
    private void addRecentsEvent() {
        MobiLog.getLog().d(TAG, "Recents Add");
        // Without a playback instance there is no media time to read, so nothing is recorded.
        if (mOnDemandItem != null && mPlaybackInstance != null) {
            Long time = mPlaybackInstance.getMediaTime();
            addRecentsEvent(mOnDemandItem, time);
        }
    }

    /**
     * Adds a new Recent event
     */
    private void addRecentsEvent(OnDemandItem onDemand, Long time) {
        // All three conditions must hold; a null item or null data skips the write without
        // reporting anything.
        if (mLogToRecents && onDemand != null && onDemand.getData() != null) {
            MobiLog.getLog().d(TAG, "Recents: time:{} duration:{}", time, onDemand.getDuration());
            // subscribe() with no callbacks starts the write, and its result is not observed here.
            AppManager.getModels().getPrefDataModel().addRecentEvent(onDemand, time).subscribe();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void playbackInitiated(boolean isVevo, boolean status) {
        super.playbackInitiated(isVevo, status);

        // The analytics play and the VideoPlayEvent are logged only when initiation succeeded.
        if (status) {
            // Analytics logging
            Analytics.logVideoPlay(mOnDemandItem.getName());
            MobiLog.getLog().handleEvent(new VideoPlayEvent());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getContentTitle() {
        return mOnDemandItem.getName();
    }
}
