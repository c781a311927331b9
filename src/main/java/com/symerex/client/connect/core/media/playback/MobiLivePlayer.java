/*
 * Plays one live channel through MediaManager and feeds its playback callbacks to Nielsen
 * metering, engagement tracking and analytics. createPlaybackInstance first subscribes a blackout
 * subscriber to BlackoutManager's heartbeat. If a heartbeat reports this channel blacked out, or
 * the heartbeat errors, the subscriber unsubscribes itself, stops playback and shows an alert
 * whose button interrupts the player. stopPlayback also drops the blackout subscription and logs a
 * summary with the watched duration before BasePlayer stops. Every callback reads mChannel without
 * a null check, so the channel given to the constructor must be non-null.
 */
package com.symerex.client.connect.core.media.playback;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.analytics.LocalyticsEvents.LocalyticsEvents;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.media.VideoPlayEvent;
import com.symerex.client.connect.core.media.maitai.MaiTaiStreamSession;
import com.symerex.client.connect.core.ui.alert.AbstractAlert;
import com.symerex.client.connect.core.util.blackout.BlackoutManager;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.media.MediaManager;
import com.symerex.client.media.PlaybackInstance;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.media.exceptions.MediaException;
import com.symerex.client.media.log.MediaLog;
import com.symerex.client.rest.data.BlackoutResponse;
import com.symerex.client.vending.VendingManager;

import java.util.List;

import rx.Subscriber;

/**
 * Handles Live Playback
 */
public final class MobiLivePlayer extends BasePlayer {
    public static final String TAG = MobiLivePlayer.class.getSimpleName();

    // Player variables
    private Channel mChannel;
    /**
     * Read only when building the video summary event in stopPlayback.
     */
    private Program mProgram;
    /**
     * The container the media engine renders into; cleanupView empties it.
     */
    private ViewGroup mVideoView;
    private Activity mActivity;
    private Context mContext;

    // Blackout variables
    private Subscriber<List<BlackoutResponse>> mBlackoutSubscriber;

    /**
     * The blackout subscriber is built here, and createPlaybackInstance subscribes it, building a
     * new one if it was unsubscribed. The application context goes to BasePlayer and Nielsen, and the activity
     * is kept for MediaManager.play.
     */
    public MobiLivePlayer(Activity activity, ViewGroup videoView, Channel channel, Program program) {
        super(activity.getApplicationContext());
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mVideoView = videoView;
        mChannel = channel;
        mProgram = program;
        // Built here so that subscribeBlackoutUpdates can call isUnsubscribed on the first play
        // without a null check.
        createBlackoutSubscriber();
    }

    public final Channel getCurrentChannel() {
        return mChannel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void cleanupView() {
        // The child count is read on the calling thread, but the removal is posted through
        // mHandler, so the views may still be attached when this method returns.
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
    public final void onStarted() {
        super.onStarted();
        // Live passes 0 and -1 where the VOD player passes its saved seek position and the item
        // duration.
        mVideoEngagementTask.initiate(MediaConstants.MEDIA_TYPE.LIVE, 0, -1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPlaying() {
        super.onPlaying();

        // NielsenEvents starts metering only if the channel's extended metadata requires it and no
        // channel is already being metered. The call runs later on the main-thread handler.
        NielsenEvents.getInstance(mContext).onPlaying(MediaConstants.MEDIA_TYPE.LIVE, mChannel);
    }

    @Override
    public final void onID3(byte[] data) {
        super.onID3(data);

        MobiLog.getLog().d(TAG, "Got ID3 event, passing to nielsen");
        // The raw tag bytes are forwarded as they are, and NielsenEvents ignores them unless it is
        // currently metering a channel.
        NielsenEvents.getInstance(mContext).onID3(data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onStopped() {
        super.onStopped();

        // Clears Nielsen's playing channel, so a later onPlaying can start metering again.
        NielsenEvents.getInstance(mContext).onStop();
    }

    @Override
    protected final PlaybackInstance createPlaybackInstance(long presentationTimeMs) {
        // Subscribes before play begins, so a blackout reported while the stream is being set up
        // still stops it.
        subscribeBlackoutUpdates();

        // Determine if the channel should be played through MaiTai
        boolean playMaiTai = false;
        // The channel's extended metadata decides between the play overload that takes a MaiTai
        // stream session and the plain one.
        if (needsMaiTai(mChannel.getExtendedMetadata())) {
            playMaiTai = true;
        }

        // The params carry the purchased SKU found among the channel's SKU ids, and -1 in the slot
        // where the VOD player passes presentationTimeMs.
        mPlayableParams = new LivePlayableParams(mChannel, VendingManager.getInstance()
                .getPurchasedSkuId(mChannel.getSKUIds()), -1,
                getSwitchGroup(MediaConstants.MEDIA_TYPE.LIVE, mChannel.getMediaAspectRatio()));

        // Routes the params' playback status callbacks back to this player.
        mPlayableParams.setPlaybackStatusListener(this);

        // Create a PlaybackInstance
        try {
            PlaybackInstance playbackInstance;

            if (playMaiTai) {
                playbackInstance = MediaManager.getInstance().play(mActivity, mPlayableParams,
                        mVideoView, this, new MaiTaiStreamSession());
            } else {
                playbackInstance = MediaManager.getInstance()
                        .play(mActivity, mPlayableParams, mVideoView, this);
            }
            return playbackInstance;

        } catch (MediaException me) {
            // TODO Handle the MediaException
            throw new RuntimeException(me);
        }

    }

    // Manage Blackout Subscription
    private void subscribeBlackoutUpdates() {
        // An rx Subscriber cannot be subscribed again once it has been unsubscribed, for example
        // after an earlier stop or blackout, so a fresh one replaces it.
        if (mBlackoutSubscriber.isUnsubscribed()) {
            createBlackoutSubscriber();
        }
        BlackoutManager.getInstance().subscribeToHeartbeat(mBlackoutSubscriber);
    }

    private void unsubscribeBlackoutUpdates() {
        // Unsubscribing an rx Subscriber that is already unsubscribed has no effect, so
        // stopPlayback can safely run after a blackout has already unsubscribed it.
        if (mBlackoutSubscriber != null) {
            mBlackoutSubscriber.unsubscribe();
        }
    }

    /**
     * Creates a Subscriber to listen for blackout events. Will create a notification dialog when
     * playing channel has been blacked out
     */
    private void createBlackoutSubscriber() {
        mBlackoutSubscriber = new Subscriber<List<BlackoutResponse>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // A heartbeat error is handled the same way as a blackout, so playback stops and
                // the alert is shown.
                showBlackoutNotification();
            }

            @Override
            public void onNext(List<BlackoutResponse> blackoutResponses) {
                // Create a notification dialog that informs the user their channel has been blacked
                // out
                if (BlackoutManager.getInstance().isChannelBlackedOut(mChannel.getId())) {
                    // The emitted list is not inspected; BlackoutManager is asked about this
                    // channel's id instead.
                    showBlackoutNotification();
                }
            }
        };
    }

    /**
     * Stops the video playback and displays an alert dialog informing that their current channel
     * has been blackout
     */
    private void showBlackoutNotification() {
        // Unsubscribing first means later heartbeats or errors cannot start a second stop and
        // alert. The unsubscribe inside stopPlayback then has no effect.
        mBlackoutSubscriber.unsubscribe();

        // This goes through the override below, so the video summary is logged before BasePlayer
        // stops playback.
        stopPlayback();

        BlackoutManager.getInstance()
                .showBlackedOutNotification(new AbstractAlert.ButtonListener() {
                    @Override
                    public void onDialogButtonClicked(int button) {
                        // Any button interrupts the player; the button value is ignored.
                        interrupt();
                    }
                });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void playbackInitiated(boolean isVevo, boolean status) {
        super.playbackInitiated(isVevo, status);

        // The analytics play and the VideoPlayEvent are logged only when initiation succeeded.
        if (status) {
            // Analytics logging
            Analytics.logVideoPlay(mChannel.getName());
            MobiLog.getLog().handleEvent(new VideoPlayEvent());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void stopPlayback() {
        // Unsubscribe blackout manager
        unsubscribeBlackoutUpdates();

        // Log Localytics
        if (mPlaybackInstance != null) {
            // By this point the blackout subscription has already been dropped, so a heartbeat
            // arriving during teardown cannot bring up the alert.
            MediaLog mediaLog = mPlaybackInstance.getMediaLog();
            // A missing media log reports 0 seconds. The summary passes the channel and program
            // and null for the on-demand item, the reverse of what the VOD player passes.
            long seconds = mediaLog == null ? 0 : mediaLog.getDuration();
            LocalyticsEvents
                    .videoSummaryEvent(seconds, mChannel.getName(), MediaConstants.MEDIA_TYPE.LIVE.toString(),
                            mChannel, mProgram, null);
        }

        // Stop Playback
        super.stopPlayback();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final String getContentTitle() {
        return mChannel.getName();
    }

}
