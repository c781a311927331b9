/*
 * Binds one player to the on-screen playback controls and keeps them in step with it. It reacts to
 * the player's status callbacks, to touches intercepted from the layout, to button clicks, to
 * system audio-setting changes, to multi-screen controller events and to system UI visibility
 * changes. The constructor registers those listeners, onPause and resetControls unregister them,
 * and onResume registers them again. A main-looper Handler posts view changes and runs a delayed
 * task that fades the controls out two seconds after they are shown. A playing state runs the
 * seek-bar timer and keeps the screen on, and each non-playing callback reverses both, while the
 * user's pause and mute choices are kept in fields across events.
 */
package com.symerex.client.connect.core.media.playback.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.media.AudioManager;
import com.symerex.client.connect.core.media.AudioSettingsContentObserver;
import com.symerex.client.connect.core.media.BaseControls;
import com.symerex.client.connect.core.media.ClosedCaptionManager;
import com.symerex.client.connect.core.media.playback.BasePlayer;
import com.symerex.client.connect.core.media.playback.PlaybackControls;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.util.ControllerManager;
import com.symerex.client.media.stats.MediaStats;

public class PlaybackController<T extends BasePlayer> implements AudioSettingsContentObserver.IAudioSettingsChangeListener,
        BaseControls.MediaControlListener, BasePlaybackController<T>, ControllerManager.ControllerListener {
    /**
     * This is the delay before shown controls fade out, and each reschedule restarts it.
     */
    private static final int SCHEDULED_FADE_OUT_DELAY_MS = 2000;
    private Runnable mHideControlTask = new Runnable() {
        @Override
        public void run() {
            // The controls are hidden, with a fade, only if they are still visible when the delay
            // elapses.
            if (mControls.isVisible()) {
                setControlVisibility(false, true);
            }
        }
    };
    private FadeAnimator mFadeAnimator;
    private ProgressBar mProgressBar;
    private GestureDetector mSwipeGesture;
    private InterceptableFrameLayout mLayout;
    private Handler mHandler;
    private ClosedCaptionManager mCCManager;
    private AudioSettingsContentObserver mAudioObserver;
    private AudioManager mAudioManager;
    /**
     * The field mirrors the system mute state and is refreshed by toggleMute, updateAudioUI and
     * onAudioChanged.
     */
    private boolean mIsUserMuted;
    /**
     * The field is set only by the play/pause button and cleared by seeking; while it is true,
     * onResume neither resumes playback nor lets the controls auto-hide.
     */
    protected boolean mIsUserPaused = false;

    protected Activity mActivity;
    protected Context mContext;
    protected PlaybackControls mControls;
    protected T mPlayer;

    /**
     * These are the last flags reported by the system UI listener, kept so the next report can be
     * compared to find which flags changed.
     */
    private int mLastSystemUiVis;

    private PlaybackActionListener mPlaybackActionListener;

    public final static String TAG = PlaybackController.class.getSimpleName();

    /**
     * Class constructor, initialize all instance variables and register listener.
     *
     * @param activity
     * @param layout
     */
    public PlaybackController(Activity activity, InterceptableFrameLayout layout) {
        mActivity = activity;
        mLayout = layout;
        // The handler is bound to the main looper, so posted view work runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mContext = activity.getApplicationContext();
        // initVideoFade and initTouchInterceptor look up views through mLayout, so mLayout must be
        // assigned before them.
        initVideoFade();
        initTouchInterceptor();
        mControls = (PlaybackControls) layout.findViewById(R.id.playback_controls);
        mControls.setListener(this);
        mProgressBar = (ProgressBar) layout.findViewById(R.id.playback_spinner);
        mCCManager = ClosedCaptionManager.getInstance();
        mAudioManager = AudioManager.getInstance(mContext);

        // Before playback started, display the spinner.
        setSpinnerVisibility(true);
        updateMultiScreenIndicator();
        // These registrations pair with the unregister calls in onPause and resetControls.
        registerControllerListener();
        registerAudioObserver();
        registerSystemUIUpdateListener();
    }

    @Override
    public void onResume() {
        // Playback resumes only when a player is bound, its media is not complete and the user did
        // not pause. The spinner stays up until onPlaying or onStopped hides it.
        if (null != mPlayer && !mPlayer.isMediaCompleted() && !mIsUserPaused) {
            setSpinnerVisibility(true);
            mPlayer.resumePlayback();
        }

        if (mIsUserPaused) {
            // Showing the controls schedules a fade-out, which is cancelled at once so a user who
            // paused keeps the controls on screen.
            setControlVisibility(true, false);
            cancelHideControlTask();
        }

        updateAudioUI();
        registerControllerListener();
        registerAudioObserver();
        registerSystemUIUpdateListener();
    }

    @Override
    public void onPause() {
        mControls.setSeekBarTimer(false);
        if (null != mPlayer) {
            // The player is stopped rather than paused here; onResume calls resumePlayback to
            // restart it.
            mPlayer.stopPlayback();
        }
        unregisterControllerListener();
        unregisterAudioObserver();
        unregisterSystemUIUpdateListener();
    }

    @Override
    public void setPlayer(T player) {
        // If the player is already playing when it is bound, onPlaying runs directly so the
        // controls, spinner and screen flag match that state.
        mControls.resetVisibility();
        mPlayer = player;
        mPlayer.addPlaybackListener(this);
        if (null != mPlayer && mPlayer.isPlaying()) {
            onPlaying();
        }
    }

    public void setPlaybackActionListener(PlaybackActionListener listener) {
        mPlaybackActionListener = listener;
    }

    /**
     * This returns the player's raw time; the live subclass overrides it to measure from a program
     * start or a TBA start time.
     */
    public long getMediaTime() {
        return mPlayer.getMediaTime();
    }

    /**
     * Skip is offered only when a listener is set and it reports a next VOD, so the result is
     * false without a listener.
     */
    public boolean hasNextClip() {
        return mPlaybackActionListener != null && mPlaybackActionListener.hasNextVod();
    }

    /**
     * Update the playback controls for the screen orientation.
     *
     * @param isPortrait
     */
    @Override
    public void animateControls(boolean isPortrait) {
        mControls.updateControlsWithOrientation(isPortrait);
    }

    @Override
    public void onClicked(int v) {
        // Clicks are dispatched by view id. Skip stops the current playback before asking the
        // listener for the next clip, and an unknown id is only logged.
        if (v == R.id.playback_btn_playpause) {
            togglePlayPause();
        } else if (v == R.id.playback_btn_mute) {
            toggleMute();
        } else if (v == R.id.playback_btn_cc) {
            mPlayer.updateCCSettings();
        } else if (v == R.id.playback_btn_skip) {
            mPlayer.stopPlayback();
            if (mPlaybackActionListener != null) {
                mPlaybackActionListener.onSkipToNext();
            }
        } else if (v == R.id.playback_btn_close) {
            if (mPlaybackActionListener != null) {
                mPlaybackActionListener.onCloseButtonSelected();
            }
        } else {
            MobiLog.getLog().i(TAG, "MediaControlListener.onClicked, unknown id: {}", v);
        }
    }

    @Override
    public void onSeekBarEnded() {
        // Ignore
    }

    @Override
    public void onSeekBarStartTrackingTouch() {
        // The timer stops while the user drags so the seek bar is not moved under the finger.
        mControls.setSeekBarTimer(false);
    }

    @Override
    public void onSeekBarStopTrackingTouch() {
        // Seeking counts as resuming, so any user pause is cleared before the player seeks to the
        // bar's position.
        mIsUserPaused = false;
        mPlayer.seek(mControls.getSeekBarProgress());
        mControls.setSeekBarTimer(true);
    }

    /**
     * Initialize the video fade in and out animation.
     */
    private void initVideoFade() {
        mFadeAnimator = new FadeAnimator(findViewById(R.id.fade));
    }

    /**
     * Find view by resource id
     *
     * @param id
     * @return the view, or null if not found
     */
    private View findViewById(int id) {
        return mLayout.findViewById(id);
    }

    /**
     * Update the mute button and schedule the task to fade out the video control UI.
     */
    private void scheduleHideControlTask() {
        // Cancelling first keeps at most one hide task pending, so repeated calls restart the
        // two-second delay instead of stacking.
        cancelHideControlTask();
        mControls.setMuteBtn(mIsUserMuted);
        // The fade-out is posted only while the controls are visible.
        if (mHandler != null && mControls.isVisible()) {
            mHandler.postDelayed(mHideControlTask, SCHEDULED_FADE_OUT_DELAY_MS);
        }
    }

    /**
     * Cancel the fade out event.
     */
    private void cancelHideControlTask() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mHideControlTask);
        }
    }

    /**
     * Show or hide the playback controls; shown controls are hidden again after a delay.
     *
     * @param visible
     * @param fadeInOut
     */
    private void setControlVisibility(boolean visible, boolean fadeInOut) {
        mControls.setVisibility(visible, fadeInOut);
        // Hiding does not cancel a pending hide task, because the task checks visibility itself.
        if (visible) {
            scheduleHideControlTask();
        }
    }

    private void initTouchInterceptor() {
        // One detector serves two paths. The layout calls its intercept and dispatch hooks, and
        // touches on the edge-effects view reach its tap callbacks through the GestureDetector.
        TapGestureDetector touchDetector = new TapGestureDetector();
        mSwipeGesture = new GestureDetector(mContext, touchDetector);
        findViewById(R.id.edge_effects).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return mSwipeGesture.onTouchEvent(motionEvent);
            }
        });
        mLayout.setTouchInterceptor(touchDetector);
    }

    /**
     * Shows and hides the playback controls on touch.
     */
    private class TapGestureDetector extends GestureDetector.SimpleOnGestureListener implements TouchInterceptor {
        @Override
        public boolean onInterceptTouch(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // If the controls are hidden, a press shows them and consumes the touch, so
                    // the first tap only reveals them. If they are visible, the press stops the
                    // fade-out while the finger is down.
                    if (mPlayer != null && !mPlayer.isMediaCompleted()) {
                        if (!mControls.isVisible()) {
                            setControlVisibility(true, false);
                            return true;
                        } else {
                            cancelHideControlTask();
                        }
                    }
            }
            return false;
        }

        @Override
        public boolean onDispatchTouchEvent(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Lifting the finger over visible controls restarts the fade-out delay.
                    if (mPlayer != null && !mPlayer.isMediaCompleted() && mControls.isVisible()) {
                        scheduleHideControlTask();
                    }
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown makes the GestureDetector keep receiving this gesture, so
            // single-tap confirmation can be reported.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // During playback a confirmed tap hides visible controls. Once the media is complete,
            // or with no player bound, the tap only restores the system UI.
            if (mPlayer != null && !mPlayer.isMediaCompleted()) {
                if (mControls.isVisible()) {
                    setControlVisibility(false, true);
                }
            } else {
                mControls.setSystemUIVisibility(true);
            }

            return true;
        }
    }

    /**
     * Set the spinner visibility on the UI thread
     *
     * @param visible
     */
    protected void setSpinnerVisibility(final boolean visible) {
        // The change is posted to the main handler, so it can be called from any thread, but it
        // applies on a later loop pass rather than immediately.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * This method is called when the playback is not playing.
     */
    private void mediaNotPlaying() {
        // This is shared by the non-playing callbacks: it stops the timer, puts the button in its
        // paused state and lets the screen turn off.
        mControls.setSeekBarTimer(false);
        mControls.setPlayPauseBtn(true);
        keepScreenOn(false);
    }

    /**
     * Keep the screen on, or let it turn off again.
     *
     * @param on
     */
    private void keepScreenOn(final boolean on) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (on) {
                    mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /**
     * Handle the user action to toggle between play and pause.
     */
    private void togglePlayPause() {
        // mIsUserPaused, not the player's own state, decides the direction, so the button and
        // timer follow the user's last choice.
        if (mIsUserPaused) {
            mIsUserPaused = false;
            mPlayer.resumePlayback();
            mControls.setPlayPauseBtn(false);
            mControls.setSeekBarTimer(true);
        } else {
            mIsUserPaused = true;
            mPlayer.pausePlayback();
            mControls.setPlayPauseBtn(true);
            mControls.setSeekBarTimer(false);
        }
    }

    @Override
    public void resetControls() {
        // This removes the touch interceptor, every listener and any pending hide task. onResume
        // registers the listeners again but does not restore the interceptor.
        mLayout.setTouchInterceptor(null);
        mControls.setSeekBarTimer(false);
        unregisterControllerListener();
        unregisterAudioObserver();
        mControls.clearAnimation();
        cancelHideControlTask();
        unregisterSystemUIUpdateListener();
    }

    public void toggleMute() {
        // The current system mute state is read first, so the toggle flips the real state even if
        // it changed outside this controller. The field then holds the new state.
        mIsUserMuted = mAudioManager.isMute();
        mAudioManager.setMute(!mIsUserMuted);
        mIsUserMuted = !mIsUserMuted;
        mControls.setMuteBtn(mIsUserMuted);
    }

    public void updateAudioUI() {
        // This resyncs the field and button with the system mute state, which is used on resume
        // after the audio observer was unregistered.
        mIsUserMuted = AudioManager.getInstance(mActivity.getApplicationContext()).isMute();
        mControls.setMuteBtn(mIsUserMuted);
    }


    /**
     * AudioSettingsChangeListener callback
     */
    public void onAudioChanged(boolean isMute) {
        mIsUserMuted = isMute;
        mControls.setMuteBtn(isMute);
    }

    /**********************************************************************************************/
    // StatusCallback

    @Override
    public void onInterrupted() {
        mediaNotPlaying();
    }

    @Override
    public void onPaused() {
        mediaNotPlaying();
    }

    @Override
    public void onResumable() {
        // Ignore
    }

    @Override
    public void onError(String description, long errorCode) {
        mediaNotPlaying();
    }

    @Override
    public void onError(ErrorAlert.Builder alert) {
        mediaNotPlaying();
    }

    @Override
    public void onInited(boolean successfulInit, String message) {
        // Ignore
    }

    @Override
    public void onBuffering(int percent) {
        MobiLog.getLog().d(TAG, "UI onBuffering");
        // The spinner shows on any buffering report, whatever the percent, and onPlaying or
        // onStopped hides it again.
        setSpinnerVisibility(true);
    }

    @Override
    public void onProgress(int startPercent, int endPercent) {
        // Ignore
    }

    @Override
    public void onClosed() {
        mediaNotPlaying();
    }

    @Override
    public void onEndOfMedia() {
        // At the end of media the controls hide at once without a fade. The touch handlers check
        // isMediaCompleted, so later taps do not show them again.
        setControlVisibility(false, false);
        mediaNotPlaying();
    }

    @Override
    public void onMediaDuration(int duration) {
        // Ignore
    }

    @Override
    public void onMediaMetadata(String metadata) {
        // Ignore
    }

    @Override
    public void onMediaStats(MediaStats stats) {
        // Ignore
    }

    @Override
    public void onPlaying() {
        // This sets up the playing UI: no spinner, skip only when a next clip exists, pause icon,
        // running timer, screen kept on and the fade-out countdown started, then the caption
        // settings are applied again.
        setSpinnerVisibility(false);
        mControls.setSkipBtn(hasNextClip());
        mControls.enableControls(true);
        mControls.setPlayPauseBtn(false);
        mControls.setSeekBarTimer(true);
        keepScreenOn(true);
        scheduleHideControlTask();
        mPlayer.updateCCSettings();
    }

    @Override
    public void onPreempted() {
        // Ignore
    }

    @Override
    public void onProgress(int value) {
        // Ignore
    }

    @Override
    public void onStarted() {
        // Ignore
    }

    @Override
    public void onStatus(String status) {
        // Ignore
    }

    @Override
    public void onStopped() {
        // Unlike the other non-playing callbacks, this one leaves the play/pause button and the
        // screen-on flag unchanged.
        setSpinnerVisibility(false);
        mControls.setSeekBarTimer(false);
    }

    @Override
    public void onUrlChanged(String dashUrl, float timeInSeconds) {
        // Ignore
    }

    @Override
    public void onVideoSize(int width, int height) {
        // Ignore
    }

    @Override
    public void onADBegin(int iAdDuration) {
        // Ad begin and ad end toggle the ad-specific controls, and the ad duration is not used.
        mControls.showADControls(true);
    }

    @Override
    public void onADEnd() {
        mControls.showADControls(false);
    }

    @Override
    public void onID3(byte[] id3Data) {

    }

    /**********************************************************************************************/

    public interface PlaybackActionListener {
        void onSkipToNext();

        void onCloseButtonSelected();

        boolean hasNextVod();

        void sendPlaybackToRemote();
    }

    @Override
    public boolean onControllerChanged(ControllerManager.ControllerEvent controllerEvent) {
        // Device-list and connection changes refresh the multi-screen icon. Authentication asks
        // the listener to send playback to the remote device, other events are ignored, and every
        // event returns true.
        switch (controllerEvent) {
            case EVENT_CONTROLLER_DEVICE_LIST_CHANGED:
            case EVENT_CONTROLLER_DEVICE_CONNECTION_CHANGED:
                updateMultiScreenIndicator();
                break;
            case EVENT_CONTROLLER_DEVICE_AUTHENTICATED:
                if (mPlaybackActionListener != null) {
                    mPlaybackActionListener.sendPlaybackToRemote();
                }
                break;
            default:

        }

        return true;
    }

    private void updateMultiScreenIndicator() {
        mControls.updateMultiScreenIconState(ControllerManager.getInstance().shouldShowDeviceList());
    }

    /**
     * Register the controller listener for all controller events
     */
    private void registerControllerListener() {
        ControllerManager.getInstance().registerListener(this);
    }

    /**
     * Unregister the controller listener for all controller events
     */
    private void unregisterControllerListener() {
        ControllerManager.getInstance().unregisterListener(this);
    }

    /**
     * Register audio settings observer and listener.
     */
    private void registerAudioObserver() {
        // The observer is created once and reused, so each register and unregister cycle adds and
        // removes the same instance.
        if (mAudioObserver == null) {
            mAudioObserver = new AudioSettingsContentObserver(mActivity.getApplicationContext(), mHandler, this);
        }

        // The observer watches all system settings, including descendant URIs, and reports audio
        // changes to onAudioChanged.
        mActivity.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mAudioObserver);
    }

    private void unregisterAudioObserver() {
        if (mAudioObserver != null) {
            mActivity.getApplicationContext().getContentResolver().unregisterContentObserver(mAudioObserver);
        }
    }

    private void registerSystemUIUpdateListener() {
        mActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(mOnSystemUiVisibilityChangeListener);
    }

    private void unregisterSystemUIUpdateListener() {
        mActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        // Unregistering also forces the system UI visible, so it is not left hidden once this
        // controller stops listening.
        mControls.setSystemUIVisibility(true);
    }

    private View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // An XOR with the previous flags gives the bits that changed. For example, if only
            // hide-navigation was set before and nothing is set now, diff holds just that bit.
            int diff = mLastSystemUiVis ^ visibility;
            mLastSystemUiVis = visibility;

            // Navigation bar has just become visible again
            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                    && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                // When the navigation bar reappears, the controls fade in with it and their
                // fade-out countdown is scheduled.
                setControlVisibility(true, true);

                if (mPlayer != null && !mPlayer.isMediaCompleted() && mControls.isVisible()) {
                    scheduleHideControlTask();
                }
            }
        }
    };
}
