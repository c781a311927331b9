/*
 * Hosts a video player in a fragment and moves it between three modes, idle, inline and full
 * screen, which are kept in mCurrentMode. initPlayback fetches a session model from a
 * PlaylistProvider and fills the shared PlaybackContext with ref id, type, duration and seek
 * position. It then authenticates off the main thread, and startPlayback chooses remote, inline or
 * full-screen playback. play builds a player, attaches FragmentStatusCallback and installs a
 * controller chosen by mode and media type. Back presses, end of media, DRM restrictions and
 * end-of-media choices then reset, switch or advance playback through the hosting activity, which
 * must implement InlineCallbacks.
 */
package com.symerex.client.connect.core.media.inline;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.SoftRemoteAnalytics;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.media.VideoPlayEvent;
import com.symerex.client.connect.core.media.MediaUtils;
import com.symerex.client.connect.core.media.authorization.MediaRestrictionCallback;
import com.symerex.client.connect.core.media.authorization.PlaybackAuthenticator;
import com.symerex.client.connect.core.media.authorization.PlaybackException;
import com.symerex.client.connect.core.media.data.PlaybackContext;
import com.symerex.client.connect.core.media.data.PlaybackSessionModel;
import com.symerex.client.connect.core.media.data.PlaylistProvider;
import com.symerex.client.connect.core.media.playback.BasePlayer;
import com.symerex.client.connect.core.media.playback.EomView;
import com.symerex.client.connect.core.media.playback.PlayerFactory;
import com.symerex.client.connect.core.media.playback.SimpleStatusCallback;
import com.symerex.client.connect.core.media.playback.ui.BasePlaybackController;
import com.symerex.client.connect.core.media.playback.ui.DMPlaybackController;
import com.symerex.client.connect.core.media.playback.ui.InterceptableFrameLayout;
import com.symerex.client.connect.core.media.playback.ui.LivePlaybackController;
import com.symerex.client.connect.core.media.playback.ui.PlaybackController;
import com.symerex.client.connect.core.media.playback.ui.VevoPlaybackController;
import com.symerex.client.connect.core.media.playback.ui.VodPlaybackController;
import com.symerex.client.connect.core.media.softremote.SoftRemote;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.core.util.ControllerManager;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.SeriesItem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import rx.Completable;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * An UI container that hosts the video player view, which handles the
 * video playback from callers.
 */
public class InlinePlaybackFragment extends Fragment implements PlaybackController.PlaybackActionListener {
    public static final String TAG = InlinePlaybackFragment.class.getSimpleName();
    /**
     * Values held in mCurrentMode. IDLE is the starting value and the value after a stop, a reset
     * or most failures.
     */
    public static final int IDLE = 1;
    public static final int INLINE = 2;
    public static final int FULL_SCREEN = 3;

    /**
     * Source-only marker for mode ints. It lists no allowed values, so nothing checks that only
     * the three constants are passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {}

    /**
     * Root view, also passed to every controller as the layout it draws into.
     */
    private InterceptableFrameLayout mLayout;
    private FrameLayout mPlaybackControls;
    private FrameLayout mInlineControls;
    private FrameLayout mPlayerContainer;
    /**
     * Replaced on every mode switch by updatePlaybackController and set to null by stopPlayback.
     */
    private BasePlaybackController<BasePlayer> mPlaybackController;
    /**
     * Shared record of ref id, media type, duration and seek position. initPlayback creates it and
     * updatePlaybackContext fills it. Pause, stop, reset and remote hand-off write the position
     * back, and getMediaSeekPosition and SoftRemote read it.
     */
    private PlaybackContext mPlaybackContext;
    /**
     * Set once the provider emits a model. Most methods below read it directly, so they need a
     * completed fetch first.
     */
    private PlaybackSessionModel mPlaybackSessionModel;
    /**
     * Caller's requested start position. updatePlaybackContext uses it once and then zeroes it.
     */
    private long mRequestedSeekPos;
    private BasePlayer mPlayer;
    private EomView mEomView;
    /**
     * Decides the starting mode and the authenticator's flag, and whether errors raise alerts or
     * fail silently.
     */
    private boolean mShouldStartInFullScreen;
    private Activity mActivity;
    private InlineCallbacks mActivityCallbacks;
    private View mOverlayView;
    private ProgressBar mProgressBar;
    /**
     * In-flight fetch and authentication chain. It is cancelled before a new one starts, on back
     * press and on destroy, so a late completion cannot start playback.
     */
    private Subscription mPlaylistAuthSubscription;
    /**
     * A single instance, so setPlayer removes exactly the listener it added.
     */
    private final BasePlayer.StatusCallback mMediaCallback = new FragmentStatusCallback();
    private @Mode int mCurrentMode = IDLE;
    /**
     * Tapping the inline player asks for full screen, which may instead go to a connected remote
     * device.
     */
    private InlineControlListener controlListener = new InlineControlListener() {
        @Override
        public void onInlinePlayerSelected() {
            startFullScreenPlayback();
        }
    };

    /**
     * Passed to media alerts. Only restriction type 4 leads anywhere; every other type is ignored.
     */
    private MediaRestrictionCallback mMediaErrorCallback = new MediaRestrictionCallback() {
        @Override
        public void onMediaRestricted(int restrictionType) {
            // 4 is the DRM restriction type
            if (restrictionType == 4) {
                playNextContentOnDRMFailure();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every id looked up in initViews and initEomView.
        mLayout = (InterceptableFrameLayout) inflater.inflate(R.layout.fragment_inline_playback,
                container, false);
        initViews();
        return mLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The overlay covers the player until FragmentStatusCallback.onPlaying hides it.
        setOverlayVisibility(true);
        // An inline item with a saved position is torn down to its thumbnail rather than resumed.
        // For example, an inline VOD at 30000 ends up IDLE with its position kept. In every other
        // case the controller resumes.
        if (getCurrentMode() == INLINE && mPlaybackContext != null && mPlaybackContext.getSeekPosition() > 0) {
            resetPlayerToThumbnailState();
        } else if (mPlaybackController != null) {
            mPlaybackController.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPlaybackController != null) {
            mPlaybackController.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Cancel pending authentication first, so its completion cannot call startPlayback on a
        // destroyed fragment.
        if (mPlaylistAuthSubscription != null) {
            mPlaylistAuthSubscription.unsubscribe();
        }
        stopPlayback();
        super.onDestroy();
    }

    /**
     * Initialize playback with entry point {@link PlaylistProvider}
     */
    public void initPlayback(PlaylistProvider playlistProvider, long seekPosition, boolean shouldStartInFullScreen) {
        // A null provider only logs, and the current mode and player stay as they are.
        if (playlistProvider == null) {
            getLog().e(TAG, "playlistProvider is null, hence cannot instantiate playback");
            return;
        }
        // Fresh context per request, so the previous item's ref id and seek position cannot carry
        // over.
        mPlaybackContext = new PlaybackContext();

        mShouldStartInFullScreen = shouldStartInFullScreen;
        // A value of 0 or less means updatePlaybackContext falls back to the position saved by
        // AppUtils.
        mRequestedSeekPos = seekPosition;

        setOverlayVisibility(true);
        initPlayback(playlistProvider);
    }

    /**
     *
     * @return true if Media content is playing
     */
    public boolean isPlaying() {
        return (mPlayer != null && mPlayer.isPlaying());
    }

    public void resumePlayback() {
        // Does nothing without a player or once media has completed, so a finished item is not
        // restarted.
        if (mPlayer != null && !mPlayer.isMediaCompleted()) {
            getLog().d(TAG, "Inline Player more than 50% visible");
            mPlayer.resumePlayback();
        }
    }

    public void pausePlayback() {
        // Pauses only a player that is actually playing.
        if (isPlaying()) {
            getLog().d(TAG, "Inline Player less than 50% visible");
            mPlayer.pausePlayback();
        }
    }

    /**
     * Terminates and drops the player, resets the controller and returns to IDLE. Unlike
     * resetPlayerToThumbnailState, it leaves views, orientation and the activity's playback-ended
     * callback untouched.
     */
    public void stopPlayback() {
        if (mPlayer != null) {
            mPlayer.terminate();
            mPlayer = null;
        }

        if (mPlaybackController != null) {
            mPlaybackController.resetControls();
            mPlaybackController = null;
        }

        setCurrentMode(IDLE);
    }

    public long getMediaSeekPosition(String refId) {
        long seekPosition = 0;
        // Returns the kept position only for the current item. For example, with context "A" at
        // 120000, a query for "A" gives 120000 and a query for "B" gives 0.
        if (mPlaybackContext != null && refId != null && mPlaybackContext.getRefId() != null) {
            if (refId.equals(mPlaybackContext.getRefId())) {
                seekPosition = mPlaybackContext.getSeekPosition();
            }
        }

        return seekPosition;
    }

    public void startFullScreenPlayback() {
        // Only an inline player can go full screen. With a connected device, playback is handed to
        // the remote instead.
        if (getCurrentMode() == INLINE) {
            if (ControllerManager.getInstance().isDeviceConnected()) {
                sendPlaybackToRemote();
            } else {
                switchToFullScreenMode();
            }
        }
    }

    public boolean onBackPressed() {
        // Any pending fetch or authentication is cancelled whatever the mode.
        if (mPlaylistAuthSubscription != null) {
            mPlaylistAuthSubscription.unsubscribe();
        }

        boolean isHandled = false;

        // Only full screen consumes back. Live returns to inline with the player still running,
        // and VOD is torn down to its thumbnail with its position saved. Other modes return false
        // so the activity handles back.
        if (getCurrentMode() == FULL_SCREEN) {
            if (mPlaybackContext.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE) {
                switchToInlineMode();
            } else {
                resetPlayerToThumbnailState();
            }

            // Notify activity that back was pressed
            mActivityCallbacks.onContentChanged(mPlaybackContext.getRefId());
            isHandled = true;
        }

        return isHandled;
    }

    public void playNextContentOnDRMFailure() {
        // Live content is torn down. VOD advances to the next item if there is one; prepareNextVOD
        // sets FULL_SCREEN, so the later startPlayback takes the full-screen or remote branch.
        // With no next item, full screen resets to the thumbnail and other modes stop.
        if (mPlaybackSessionModel.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE) {
            resetPlayerToThumbnailState();
        } else if (hasNextVod()) {
            // Play next VOD
            prepareNextVOD(new Action0() {
                @Override
                public void call() {
                    mActivityCallbacks.initializeComponents();
                    startPlayback();
                }
            });
        } else if (getCurrentMode() == FULL_SCREEN) {
            // Return to thumbnail state
            resetPlayerToThumbnailState();
        } else {
            stopPlayback();
        }
    }

    private void initViews() {
        mActivity = getActivity();
        mPlayerContainer = (FrameLayout) mLayout.findViewById(R.id.playback_video_view);
        mInlineControls = (FrameLayout) mLayout.findViewById(R.id.inline_controls);
        mPlaybackControls = (FrameLayout) mLayout.findViewById(R.id.playback_controls);
        // The host activity must implement InlineCallbacks, or this cast throws
        // ClassCastException.
        mActivityCallbacks = (InlineCallbacks) mActivity;
        mOverlayView = mLayout.findViewById(R.id.playback_overlay_view);
        mProgressBar = (ProgressBar) mLayout.findViewById(R.id.playback_spinner);

        // Must run after mLayout is set, because it looks up the end-of-media view there.
        initEomView();
    }

    private void initPlayback(final PlaylistProvider playlistProvider) {
        if (playlistProvider == null) {
            return;
        }

        // Drops an earlier request so its result cannot overwrite this one's session model.
        if (mPlaylistAuthSubscription != null) {
            mPlaylistAuthSubscription.unsubscribe();
        }

        // The mode is set before the asynchronous chain, because startPlayback reads it when
        // authentication completes. Full screen shows the spinner and informs the activity
        // straight away.
        if (mShouldStartInFullScreen) {
            mProgressBar.setVisibility(View.VISIBLE);
            mActivityCallbacks.initializeComponents();
            mActivityCallbacks.onEnterFullScreen();
            setCurrentMode(FULL_SCREEN);
        } else {
            setCurrentMode(INLINE);
        }

        // The model is stored and the context refreshed before authentication, so the context
        // already carries ref id, type and seek position when playback starts.
        Observable<Void> listPlaybackAuthenticator = playlistProvider.getPlaybackSessionModel()
                .flatMap(new Func1<PlaybackSessionModel, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(PlaybackSessionModel sessionModel) {
                        // Update the playback session model
                        mPlaybackSessionModel = sessionModel;
                        updatePlaybackContext();

                        PlaybackAuthenticator authenticator = new PlaybackAuthenticator();
                        return authenticator.getAuthenticationCompletable(mActivity,
                                mPlaybackSessionModel, mShouldStartInFullScreen).toObservable();
                    }
                });

        // Fetching and authentication run on an I/O thread. Results come back on the main thread
        // because both handlers touch views.
        Completable.fromObservable(listPlaybackAuthenticator).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new rx.CompletableSubscriber() {
                    @Override
                    public void onCompleted() {
                        // Logs the play event with current content info before the player is
                        // created.
                        mProgressBar.setVisibility(View.GONE);
                        logMediaPlayEvent();
                        startPlayback();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        mProgressBar.setVisibility(View.GONE);
                        getLog().w(TAG, "Can't play content, error fetching details and authentication status");

                        // Errors that are not PlaybackException keep -1, which always takes the
                        // reset-to-IDLE branch below.
                        int errorType = -1;
                        if (throwable instanceof PlaybackException) {
                            errorType = ((PlaybackException) throwable).getPlaybackErrorType();
                        }

                        // Error type 4 is the same value that mMediaErrorCallback treats as the
                        // DRM restriction. For that type in full screen the mode is left as it is,
                        // so the mode is still in place if the alert's callback later runs
                        // playNextContentOnDRMFailure. Inline there is no alert, so no callback.
                        if (errorType != 4 || !mShouldStartInFullScreen) {
                            if (mShouldStartInFullScreen) {
                                resetPlayerToThumbnailState();
                            }
                            setCurrentMode(IDLE);
                        }

                        // Only full-screen requests show an alert; inline failures end in IDLE
                        // without any message.
                        if (mShouldStartInFullScreen) {
                            MediaUtils.showMediaAlert(mActivity, mMediaErrorCallback, throwable);
                        }
                    }

                    @Override
                    public void onSubscribe(Subscription s) {
                        // Kept so that back press, destroy or a new request can cancel this chain.
                        mPlaylistAuthSubscription = s;
                    }
                });
    }

    private void startPlayback() {
        // Three cases. Full screen with a connected device hands off and goes IDLE. Inline plays
        // only content with no position in progress, and otherwise goes IDLE. Any other mode plays
        // locally after setting the orientation.
        if (getCurrentMode() == FULL_SCREEN && ControllerManager.getInstance().isDeviceConnected()) {
            sendPlaybackToRemote();
            setCurrentMode(IDLE);
        } else if (getCurrentMode() == INLINE) {
            if (isNotInRecent()) {
                mActivityCallbacks.initializeComponents();
                mActivityCallbacks.onInlinePlaybackStarted();
                play();
            } else {
                setCurrentMode(IDLE);
            }
        } else {
            mActivityCallbacks.updateOrientation(AppManager.isMobile());
            play();
        }
    }

    private void play() {
        // The order matters. The container is shown before the factory places the player in it,
        // and setPlayer must set mPlayer before updatePlaybackController passes it to the new
        // controller.
        mPlayerContainer.setVisibility(View.VISIBLE);
        BasePlayer player = PlayerFactory.createPlayer(mActivity, mPlayerContainer, mPlaybackSessionModel);
        setPlayer(player);
        updatePlaybackControls();
        updatePlaybackController();

        // Starts at the context's position, for example the requested or saved VOD position, or 0
        // when nothing was set.
        mPlayer.startPlayback(mPlaybackContext.getSeekPosition());
    }

    private void switchToInlineMode() {
        // The player keeps running; only controls, controller and orientation change.
        setCurrentMode(INLINE);
        mActivityCallbacks.onEnterInline();
        updatePlaybackControls();
        updatePlaybackController();
        mActivityCallbacks.updateOrientation(false);
    }

    private void switchToFullScreenMode() {
        // The player keeps running. The controller is rebuilt as live or VOD, and the orientation
        // follows AppManager.isMobile.
        setCurrentMode(FULL_SCREEN);
        mActivityCallbacks.onEnterFullScreen();
        updatePlaybackControls();
        updatePlaybackController();
        mActivityCallbacks.updateOrientation(AppManager.isMobile());
    }

    private void updatePlaybackControls() {
        // Outside inline mode, this method leaves the full-screen controls' visibility to the
        // controller.
        if (getCurrentMode() == INLINE) {
            // Hide the full screen playback controls in inline mode.
            mPlaybackControls.setVisibility(View.INVISIBLE);
        }

        mInlineControls.setVisibility(getCurrentMode() == INLINE ? View.VISIBLE : View.GONE);
    }

    public void animateControls(boolean isPortrait) {
        if (mPlaybackController != null) {
            mPlaybackController.animateControls(isPortrait);
        }
    }

    /**
     * Detaches the old controller from the player before replacing it, so it stops receiving
     * playback events. It then builds an inline controller or a live or VOD one by media type.
     */
    private void updatePlaybackController() {
        if ((mPlaybackController != null) && (mPlayer != null)) {
            mPlaybackController.resetControls();
            mPlayer.removePlaybackListener(mPlaybackController);
        }

        if (getCurrentMode() == INLINE) {
            mPlaybackController = new InlinePlaybackController<>(controlListener, mLayout,
                    mPlaybackSessionModel.getCurrentPlayingItem(), mPlaybackSessionModel.getCurrentPlayingProgram());
        }
        else {
            if (mPlaybackSessionModel.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE) {
                mPlaybackController = initLiveController();
            } else {
                mPlaybackController = initVodController();
            }
            // Only full-screen controllers trigger the activity's player setup.
            mActivityCallbacks.setUpPlayer();
        }

        if (mPlaybackController != null) {
            mPlaybackController.setPlayer(mPlayer);
        }
    }

    private BasePlaybackController initLiveController() {
        // The channel comes from the current item, and the program comes from
        // getPlayingProgramItem.
        Channel channel = mPlaybackSessionModel.getCurrentPlayingItem().getChannelData();
        Program program = mPlaybackSessionModel.getPlayingProgramItem();
        LivePlaybackController playbackController = new LivePlaybackController(mActivity, mLayout, channel, program);

        // The fragment receives skip, close, next-item and remote actions from the controller.
        playbackController.setPlaybackActionListener(this);

        return playbackController;
    }

    private BasePlaybackController initVodController() {
        VodPlaybackController playbackController;

        OnDemandItem vod = (OnDemandItem) mPlaybackSessionModel.getCurrentPlayingItem().getVodData();

        // The controller is chosen by media_class. An exact match with the VEVO constant gets the
        // VEVO controller, and "dailymotion" in any case, such as "DailyMotion", gets the DM
        // controller. Anything else gets the generic VOD controller with the series item.
        if (MediaConstants.MEDIA_CLASS.VEVO.toString().equals(vod.getData().media_class)) {
            playbackController = new VevoPlaybackController(mActivity, mLayout);
        } else if ("dailymotion".equalsIgnoreCase(vod.getData().media_class)) {
            playbackController = new DMPlaybackController(mActivity, mLayout);
        } else {
            playbackController = new VodPlaybackController(mActivity, mLayout,
                    mPlaybackSessionModel.getCurrentPlayingSeriesItem());
        }

        playbackController.setPlaybackActionListener(this);

        return playbackController;
    }

    private void setPlayer(BasePlayer player) {
        // Moves the status callback from the old player to the new one. A null player leaves
        // mPlayer as it was.
        if (mPlayer != null) {
            mPlayer.removePlaybackListener(mMediaCallback);
        }

        if (player != null) {
            mPlayer = player;
            mPlayer.addPlaybackListener(mMediaCallback);
        }
    }

    public @Mode int getCurrentMode() {
        return mCurrentMode;
    }

    private void setCurrentMode(@Mode int mode) {
        // Only records the mode; callers update views and controllers themselves.
        mCurrentMode = mode;
    }

    private void initEomView() {
        mEomView = (EomView) mLayout.findViewById(R.id.eom_view);
        // Supplies the current series to the end-of-media view and handles its choices. A non-null
        // item plays the next VOD. A null item restarts the current one: the old player is
        // detached and terminated, then play builds a new one at the context's position.
        mEomView.setEomListener(new EomView.EomListener() {
            @Override
            public SeriesItem getSeriesItem() {
                SeriesItem series = (SeriesItem) mPlaybackSessionModel.getCurrentPlayingSeries().getVodData();
                return series;
            }

            @Override
            public void play(OnDemandItem playOnDemandItem) {
                // EOM selected either "next video" or "play now"
                if (playOnDemandItem != null) {
                    playNextVod();
                } else {
                    if (mPlayer != null) {
                        mPlayer.removePlaybackListener(mMediaCallback);
                        mPlayer.terminate();
                    }
                    InlinePlaybackFragment.this.play();
                }
            }
        });
    }

    private void playNextVod() {
        // Stops the current item, which sets IDLE, before advancing. If no next VOD exists,
        // nothing plays afterwards.
        stopPlayback();
        prepareNextVOD(new Action0() {
            @Override
            public void call() {
                InlinePlaybackFragment.this.play();
            }
        });
    }

    private void prepareNextVOD(final Action0 onPrepared) {
        // Update the model for next VOD
        if (mPlaybackSessionModel.updateIndexToNextVod()) {
            // Set before authentication, so onPrepared's play or startPlayback takes the
            // full-screen path.
            setCurrentMode(FULL_SCREEN);

            // Update report info
            MobiLog.getLog().getContentInfo().update(
                    (OnDemandItem) mPlaybackSessionModel.getCurrentPlayingItem().getVodData(),
                    mPlaybackSessionModel.getCurrentPlayingSeriesItem());

            // Re-authenticates the advanced model with the full-screen flag set.
            // updatePlaybackContext runs again here; mRequestedSeekPos is already zero, so the
            // seek position comes from AppUtils.
            mPlaylistAuthSubscription = Completable.fromObservable(Observable.just(mPlaybackSessionModel)
                    .flatMap(new Func1<PlaybackSessionModel, Observable<Void>>() {
                        @Override
                        public Observable<Void> call(PlaybackSessionModel sessionModel) {
                            mPlaybackSessionModel = sessionModel;
                            updatePlaybackContext();

                            PlaybackAuthenticator authenticator = new PlaybackAuthenticator();
                            return authenticator.getAuthenticationCompletable(mActivity,
                                    mPlaybackSessionModel, true).toObservable();
                        }
                    })).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onPrepared, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            getLog().w(TAG, "Can't play content, error fetching details and authentication status");
                            // Alerts appear in any mode except inline; a failure leaves the mode
                            // at FULL_SCREEN.
                            if (getCurrentMode() != INLINE) {
                                MediaUtils.showMediaAlert(mActivity, mMediaErrorCallback, throwable);
                            }
                        }
                    });
        }
    }

    /** PlaybackActionListener implementation */

    @Override
    public void onSkipToNext() {
        // skip to next VOD
        if (mPlaybackSessionModel.getMediaType() != MediaConstants.MEDIA_TYPE.LIVE) {
            // Live content has no next item, so skipping is ignored.
            playNextVod();
        }
    }

    @Override
    public void onCloseButtonSelected() {
        // Handled like back; whether back was consumed is discarded.
        onBackPressed();
    }

    @Override
    public boolean hasNextVod() {
        // Live content never reports a next item, even if the model has one.
        return mPlaybackSessionModel.hasNextVod() &&
                mPlaybackSessionModel.getMediaType() != MediaConstants.MEDIA_TYPE.LIVE;
    }

    /**
     * Softremote Support
     */
    @Override
    public void sendPlaybackToRemote() {
        // Log play on tv event
        SoftRemoteAnalytics.logShiftToTV();

        // Update the latest seek position
        if (mPlayer != null) {
            // Records the current position for any media type, so the remote resumes where local
            // playback stopped.
            mPlaybackContext.setSeekPosition(mPlayer.getMediaTime());
        }

        // play the content remotely
        SoftRemote.getInstance().playRemotely(mPlaybackContext, mPlaybackSessionModel);

        // Local playback is torn down and the mode becomes IDLE once the remote has the content.
        resetPlayerToThumbnailState();
    }

    private void updateLastSeekPosition() {
        if (mPlayer != null) {
            // Only VOD positions are kept; live content keeps whatever position it had.
            if (mPlaybackContext.getMediaType() == MediaConstants.MEDIA_TYPE.VOD) {
                // Update the seek position
                mPlaybackContext.setSeekPosition(mPlayer.getMediaTime());
            }
        }
    }

    private void resetPlayerToThumbnailState() {
        // Update the seek value
        if (mPlayer != null) {
            // The position is read before terminate so the last watched point is kept.
            updateLastSeekPosition();
            mPlayer.terminate();
        }
        if (mPlaybackController != null) {
            mPlaybackController.resetControls();
        }

        // Hides every playback view so only the thumbnail state remains. The activity is then told
        // that playback ended, in portrait-style orientation.
        mPlayerContainer.setVisibility(View.GONE);
        mPlaybackControls.setVisibility(View.INVISIBLE);
        mInlineControls.setVisibility(View.GONE);
        mEomView.setVisibility(View.GONE);

        mActivityCallbacks.updateOrientation(false);
        mActivityCallbacks.onPlaybackEnded();
        setCurrentMode(IDLE);
    }

    private void onPlayingVodEndInFullScreenMode() {
        SeriesItem currentlyPlayingSeries = null;
        OnDemandItem currentlyPlayingVod = null;
        OnDemandItem nextVod = null;

        // Each part stays null if the model has no series, no current item or no next item.
        // EomView receives those nulls unchanged.
        if (mPlaybackSessionModel.getCurrentPlayingSeries() != null) {
            currentlyPlayingSeries = (SeriesItem)mPlaybackSessionModel.getCurrentPlayingSeries().getVodData();
        }

        if (mPlaybackSessionModel.getCurrentPlayingItem() != null) {
            currentlyPlayingVod = (OnDemandItem)mPlaybackSessionModel.getCurrentPlayingItem().getVodData();
        }

        if (mPlaybackSessionModel.getNextVod() != null) {
            nextVod = (OnDemandItem)mPlaybackSessionModel.getNextVod().getVodData();
        }

        mEomView.show(currentlyPlayingSeries, currentlyPlayingVod, nextVod);
    }

    private void updatePlaybackContext() {
        if (mPlaybackContext == null) {
            // Created here when the prefetch path runs without initPlayback having made one.
            mPlaybackContext = new PlaybackContext();
        }

        mPlaybackContext.setRefId(mPlaybackSessionModel.getRefId());
        mPlaybackContext.setMediaType(mPlaybackSessionModel.getMediaType());

        // Live content has duration 0, so the seek position below is left unchanged.
        long mediaDuration = (mPlaybackContext.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE) ? 0 :
                mPlaybackSessionModel.getCurrentPlayingItem().getDuration();
        mPlaybackContext.setDuration(mediaDuration);

        if (mediaDuration > 0) {
            // A requested seek wins over the saved one. For example, with duration 3600000, a
            // request of 90000 uses 90000, while a request of 0 uses AppUtils' saved position for
            // the ref id.
            long seekPos = (mRequestedSeekPos > 0) ? mRequestedSeekPos :
                    AppUtils.getMediaSeekPosition(mPlaybackSessionModel.getRefId(), mediaDuration);
            mPlaybackContext.setSeekPosition(seekPos);
        }

        // Cleared so later items in the same session start from their own saved positions.
        mRequestedSeekPos = 0;
    }

    private MobiLog getLog() {
        return MobiLog.getLog();
    }

    private void setOverlayVisibility(boolean isVisible) {
        mOverlayView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Routes player events into mode changes. End of media resets inline playback and shows the
     * end-of-media view otherwise. Errors alert only while attached and in full screen. Pause and
     * stop save the position, and the overlay hides while playing and returns while buffering.
     */
    private class FragmentStatusCallback extends SimpleStatusCallback {

        @Override
        public void onEndOfMedia() {
            if (getCurrentMode() == INLINE) {
                resetPlayerToThumbnailState();
            } else {
                onPlayingVodEndInFullScreenMode();
            }
        }

        @Override
        public void onError(ErrorAlert.Builder errorBuilder) {
            if (!isDetached() && getCurrentMode() == FULL_SCREEN && errorBuilder != null) {
                // Full-screen error alerts cannot be dismissed by cancelling.
                errorBuilder.isCancelable(false).queue();
            }
        }

        @Override
        public void onPaused() {
            updateLastSeekPosition();
        }

        @Override
        public void onStopped() {
            updateLastSeekPosition();
        }

        @Override
        public void onPlaying() {
            setOverlayVisibility(false);
        }

        @Override
        public void onBuffering(int duration) {
            setOverlayVisibility(true);
        }
    }

    /**
     * Contract the host activity must fulfil, since initViews casts the activity to it.
     */
    public interface InlineCallbacks {
        void initializeComponents();
        void updateOrientation(boolean isMobile);
        void onEnterInline();
        void onEnterFullScreen();
        void onContentChanged(String refId);
        void onInlinePlaybackStarted();
        void onPlaybackEnded();
        void setUpPlayer();
    }

    /**
     * Content info is updated first, so the VideoPlayEvent is recorded against the current channel
     * and program or VOD and series.
     */
    private void logMediaPlayEvent() {
        //update the current content info()
        if (mPlaybackSessionModel.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE) {
            MobiLog.getLog().getContentInfo().update(
                    mPlaybackSessionModel.getCurrentPlayingItem().getChannelData(),
                    mPlaybackSessionModel.getCurrentPlayingProgram().getProgramData());
        } else {
            MobiLog.getLog().getContentInfo().update(
                    (OnDemandItem) mPlaybackSessionModel.getCurrentPlayingItem().getVodData(),
                    mPlaybackSessionModel.getCurrentPlayingSeriesItem());
        }

        //log media play content info.
        MobiLog.getLog().handleEvent(new VideoPlayEvent());
    }

    /**
     * Decides whether inline playback may start. Live content always may. VOD may start only if
     * its saved position is 0 or equals the duration. For example, with duration 600000, a saved
     * position of 250000 returns false, and startPlayback goes IDLE without playing.
     */
    private boolean isNotInRecent() {
        boolean notInRecent = true;
        if (mPlaybackSessionModel.getMediaType() != MediaConstants.MEDIA_TYPE.LIVE) {
            long duration = mPlaybackSessionModel.getCurrentPlayingItem().getDuration();
            long lastSeekPos = AppUtils.getMediaSeekPosition(mPlaybackSessionModel.getRefId(), duration);
            if (lastSeekPos != 0 && lastSeekPos != duration) {
                notInRecent = false;
            }
        }

        return notInRecent;
    }
}
