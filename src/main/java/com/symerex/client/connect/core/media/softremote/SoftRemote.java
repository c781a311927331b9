/*
 * Process-wide singleton that holds the state of the remote (TV) playback session. It keeps the
 * session model plus paused, muted and starting flags, and drives the bar fragment and the
 * notification service. playRemotely runs the multiscreen check and then startRemoteSession, which
 * sends play to the device's IRemotePlayback connection. The session lasts until stop or a failed
 * start calls endSession. Every change goes through update, which refreshes the bar and the
 * notification. The bar, receiver and notification all call back into the same instance.
 */
package com.symerex.client.connect.core.media.softremote;

import android.content.Context;
import android.content.Intent;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.media.MediaUtils;
import com.symerex.client.connect.core.media.authorization.MultiscreenPlaybackAuthenticator;
import com.symerex.client.connect.core.media.data.PlaybackContext;
import com.symerex.client.connect.core.media.data.PlaybackSessionModel;
import com.symerex.client.connect.core.secondscreen.generic.IRemotePlayback;
import com.symerex.client.connect.core.secondscreen.generic.RemotePlayerMetadata;
import com.symerex.client.connect.core.util.ControllerManager;
import com.symerex.client.guide.Program;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.OnDemandItem;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * The soft remote: controls, from the phone, what plays on the connected TV device. Its bar
 * ({@link SoftRemoteFragment}) exists while a device is ready and is shown while a remote session
 * runs; the media notification ({@link SoftRemoteNotificationService}) mirrors the session.
 */
public class SoftRemote {
    public static final String TAG = SoftRemote.class.getSimpleName();

    /**
     * Created lazily in getInstance and never cleared, so all callers share one session state.
     */
    private static SoftRemote mInstance;

    private SoftRemoteFragment mFragment;
    private PlaybackSessionModel mSessionModel;
    private boolean mHasSession;
    /**
     * True from sending play until the device's callback arrives, or until endSession.
     */
    private boolean mIsPlaybackStarting;
    /**
     * Paused and muted are kept on the phone and flipped on each toggle, not read back from the
     * device.
     */
    private boolean mIsPaused;
    private boolean mIsMuted;

    private SoftRemote() {
    }

    public static synchronized SoftRemote getInstance() {
        if (mInstance == null) {
            mInstance = new SoftRemote();
        }
        return mInstance;
    }

    /**
     * The soft remote bar, or null while no TV device is ready to take playback.
     */
    public SoftRemoteFragment getFragment() {
        // Losing the device drops the fragment and the session flag, so the next ready device gets
        // a fresh bar and show stays ignored until a new session starts.
        if (!ControllerManager.getInstance().hasReadyRemoteDevice()) {
            mFragment = null;
            mHasSession = false;
            return null;
        }
        if (mFragment == null) {
            mFragment = new SoftRemoteFragment();
        }
        return mFragment;
    }

    boolean hasSession() {
        return mHasSession;
    }

    boolean isPaused() {
        return mIsPaused;
    }

    boolean isMuted() {
        return mIsMuted;
    }

    /**
     * Title and subtitle of what plays remotely, for the bar.
     */
    String[] getTitles() {
        // Without a session model the bar shows empty texts rather than failing.
        if (mSessionModel == null) {
            return new String[]{"", ""};
        }
        ContentData item = mSessionModel.getCurrentPlayingItem();
        if (mSessionModel.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE) {
            Program program = mSessionModel.getPlayingProgramItem();
            // For live, the title is the program name, or the channel name when no program is
            // known. The subtitle is always the channel name.
            return new String[]{program != null ? program.getName() : item.getChannelData().getName(),
                    item.getChannelData().getName()};
        }
        return new String[]{item.getTitle(), item.getSubtitle()};
    }

    public boolean isVisible() {
        return mFragment != null && mFragment.isShown();
    }

    public boolean isExpanded() {
        return mFragment != null && mFragment.isShown() && mFragment.isExpanded();
    }

    public boolean isMoving() {
        return mFragment != null && mFragment.isMoving();
    }

    public boolean isPlaybackStarting() {
        return mIsPlaybackStarting;
    }

    public void hide() {
        if (mFragment != null) {
            mFragment.hide();
        }
    }

    /**
     * Shows the bar, expanded or not, when a remote session runs.
     */
    public void show(boolean expanded) {
        // Does nothing before a session exists, so the bar cannot appear empty while nothing plays
        // remotely.
        if (mFragment != null && mHasSession) {
            mFragment.show(expanded);
        }
    }

    public void minimizeSoftRemote() {
        if (mFragment != null) {
            mFragment.setExpanded(false);
        }
    }

    public void maximizeSoftRemote() {
        if (mFragment != null) {
            mFragment.setExpanded(true);
        }
    }

    /**
     * Sends the session's current item to the connected TV, from the context's position. VEVO and
     * Dailymotion can not play on a TV: the user is told and nothing is sent.
     */
    public void playRemotely(final PlaybackContext playbackContext, final PlaybackSessionModel playbackSessionModel) {
        final IRemotePlayback connection = ControllerManager.getInstance().getMessageConnection();
        // Logs and returns if there is no connection or nothing to play, so no session state
        // changes.
        if (connection == null || playbackContext == null || playbackSessionModel == null) {
            MobiLog.getLog().w(TAG, "playRemotely(): no ready device or nothing to play");
            return;
        }
        // The multiscreen check must complete before anything is sent. Results come back on the
        // main thread, where the session state and the bar are changed. On error, an alert is
        // shown if an activity is current, otherwise only a log entry.
        new MultiscreenPlaybackAuthenticator().getMultiScreenCheckCompletable(playbackSessionModel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        startRemoteSession(connection, playbackContext, playbackSessionModel);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        BaseActivity activity = BaseActivity.getCurrentActivity();
                        if (activity != null) {
                            MediaUtils.showMediaAlert(activity, null, throwable);
                        } else {
                            MobiLog.getLog().w(TAG, "playRemotely(): {}", throwable.getMessage());
                        }
                    }
                });
    }

    private void startRemoteSession(IRemotePlayback connection, PlaybackContext playbackContext,
                                    PlaybackSessionModel playbackSessionModel) {
        // The session flags are set before the play request, so the bar and notification already
        // show the new item while the device starts.
        mSessionModel = playbackSessionModel;
        mHasSession = true;
        mIsPlaybackStarting = true;
        mIsPaused = false;

        String mediaClass = null;
        ContentData item = playbackSessionModel.getCurrentPlayingItem();
        // The media class comes from the channel for live and from the OnDemandItem data for VOD.
        // Otherwise it stays null, and PathHelper gets null.
        if (playbackSessionModel.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE) {
            mediaClass = item.getChannelData().getMediaClass();
        } else if (item.getVodData() instanceof OnDemandItem && ((OnDemandItem) item.getVodData()).getData() != null) {
            mediaClass = ((OnDemandItem) item.getVodData()).getData().media_class;
        }
        // Only VOD resumes from the context's seek position. Any other media type starts at 0.
        long position = playbackContext.getMediaType() == MediaConstants.MEDIA_TYPE.VOD ? playbackContext.getSeekPosition() : 0;
        String contentUri = PathHelper.getPlayback(playbackContext.getMediaType(), mediaClass, playbackContext.getRefId(), position);

        MobiLog.getLog().i(TAG, "playing {} on {}", contentUri, ControllerManager.getInstance().getCurrentRouteName());
        connection.play(contentUri, position, new IRemotePlayback.GetRemotePlayerMetadataCallback() {
            @Override
            public void callback(RemotePlayerMetadata metadata) {
                // A null metadata means the device did not start playback, so the session is
                // ended. Otherwise the UI is refreshed.
                mIsPlaybackStarting = false;
                if (metadata == null) {
                    MobiLog.getLog().w(TAG, "the remote device did not start playback");
                    endSession();
                    return;
                }
                update();
            }
        });
        // getFragment re-checks the device and may return null; in that case the session starts
        // without showing the bar.
        SoftRemoteFragment fragment = getFragment();
        if (fragment != null) {
            fragment.show(false);
        }
        // Called right away with the starting state; the device callback calls it again.
        update();
    }

    public void togglePlayPause() {
        IRemotePlayback connection = ControllerManager.getInstance().getMessageConnection();
        // Ignored outside a session, so the paused flag cannot drift while nothing plays.
        if (connection == null || !mHasSession) {
            return;
        }
        // The flag flips before the command and is never confirmed, so the button shows the
        // requested state.
        mIsPaused = !mIsPaused;
        if (mIsPaused) {
            connection.pause(null);
        } else {
            connection.resume(null);
        }
        update();
    }

    public void toggleMute() {
        IRemotePlayback connection = ControllerManager.getInstance().getMessageConnection();
        // Unlike play/pause, this works without a session, and the mute flag carries over into the
        // next session.
        if (connection == null) {
            return;
        }
        mIsMuted = !mIsMuted;
        connection.setMute(mIsMuted);
        update();
    }

    public void volUpOnDongle() {
        IRemotePlayback connection = ControllerManager.getInstance().getMessageConnection();
        if (connection != null) {
            // Sends one step up (+1) or down (-1); the device applies the actual volume.
            connection.updateVolume(1);
        }
    }

    public void volDownOnDongle() {
        IRemotePlayback connection = ControllerManager.getInstance().getMessageConnection();
        if (connection != null) {
            connection.updateVolume(-1);
        }
    }

    /**
     * Stops the remote playback and ends the session; onStopped (may be null) runs once the
     * device answered.
     */
    public void stop(final Runnable onStopped) {
        IRemotePlayback connection = ControllerManager.getInstance().getMessageConnection();
        if (connection != null) {
            // endSession below runs at once, so onStopped runs after the session is already over,
            // whenever the device replies.
            connection.stop(new IRemotePlayback.GetRemotePlayerMetadataCallback() {
                @Override
                public void callback(RemotePlayerMetadata metadata) {
                    if (onStopped != null) {
                        onStopped.run();
                    }
                }
            });
        } else if (onStopped != null) {
            onStopped.run();
        }
        endSession();
    }

    /**
     * Clears the session, hides the bar but keeps the fragment, and stops the notification
     * service.
     */
    private void endSession() {
        mHasSession = false;
        mIsPlaybackStarting = false;
        mSessionModel = null;
        if (mFragment != null) {
            mFragment.hide();
        }
        Context context = AppManager.getContext();
        context.stopService(new Intent(context, SoftRemoteNotificationService.class));
    }

    /**
     * Brings the bar and the media notification in line with the session.
     */
    private void update() {
        // The bar is refreshed even without a session, so hiding after endSession still reaches
        // the view.
        if (mFragment != null) {
            mFragment.updateUI();
        }
        if (!mHasSession || mSessionModel == null) {
            return;
        }
        Context context = AppManager.getContext();
        ContentData item = mSessionModel.getCurrentPlayingItem();
        // No notification update happens for live without a known program, or for VOD data that is
        // not an OnDemandItem.
        if (mSessionModel.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE) {
            Program program = mSessionModel.getPlayingProgramItem();
            if (program != null) {
                SoftRemoteNotificationService.updateNotificationService(context, mIsPaused, mIsMuted,
                        item.getChannelData(), program);
            }
        } else if (item.getVodData() instanceof OnDemandItem) {
            SoftRemoteNotificationService.updateNotificationService(context, mIsPaused, mIsMuted,
                    (OnDemandItem) item.getVodData());
        }
    }
}
