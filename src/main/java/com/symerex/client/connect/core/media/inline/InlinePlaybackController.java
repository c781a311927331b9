/*
 * Runs the small inline player UI for one piece of content. It shows a spinner while buffering,
 * runs an equalizer animation and a once-a-second progress update while playing, and asks for
 * muted audio unless the user has turned sound on. setPlayer registers the controller as the
 * player's status callback, so player events arrive here and post their view changes to one
 * main-looper Handler. For channel content, progress is a percentage of the current guide
 * program's time window, and a next-program subscription replaces that program when a new one
 * arrives. onPause and resetControls undo the audio, animation, progress and subscription work
 * that the constructor and onResume start.
 */
package com.symerex.client.connect.core.media.inline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.media.AudioManager;
import com.symerex.client.connect.core.media.AudioSettingsContentObserver;
import com.symerex.client.connect.core.media.playback.BasePlayer;
import com.symerex.client.connect.core.media.playback.SimpleStatusCallback;
import com.symerex.client.connect.core.media.playback.ui.BasePlaybackController;
import com.symerex.client.connect.core.media.playback.ui.InterceptableFrameLayout;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.core.util.rx.EmptySubscriber;
import com.symerex.client.guide.Program;
import com.symerex.client.rest.data.ProgramData;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InlinePlaybackController<T extends BasePlayer> extends SimpleStatusCallback implements BasePlaybackController<T> {

    private InlineControlsView mControls;
    private ContentData mContentData;
    protected Handler mHandler;
    private BasePlayer mPlayer;
    private ProgressBar mProgressBar;
    private Program mProgram;
    /**
     * True only for CHANNEL content. It gates program tracking, the next-program subscription and
     * whether a reported media duration is applied.
     */
    boolean mIsLiveContent;
    private AudioSettingsContentObserver mAudioObserver;
    /**
     * Set once the settings observer reports an unmuted state. From then on muteAudio does
     * nothing, and this class never sets it back to false.
     */
    private boolean mUserModifiedAudio = false;
    private Subscription mNextProgramSubscription;
    private Context mAppContext;

    /**
     * The layout must contain the inline_controls and playback_spinner views. The program argument
     * is used only for channel content; without it mProgram stays null and channel progress reads
     * 0 until the next-program observable delivers a program.
     */
    public InlinePlaybackController(InlineControlListener listener, InterceptableFrameLayout layout, ContentData contentData, ContentData program) {
        mControls = (InlineControlsView) layout.findViewById(R.id.inline_controls);
        mControls.setListener(listener);
        mProgressBar = (ProgressBar) layout.findViewById(R.id.playback_spinner);
        mContentData = contentData;
        mIsLiveContent = mContentData.getType() == ContentData.Type.CHANNEL;

        if (mIsLiveContent && program != null) {
            ProgramData programData = program.getProgramData();
            mProgram = new Program(programData);
        }

        // Views are only touched from Runnables posted here, so player callbacks on other threads
        // still update the UI on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        mAppContext = AppManager.getContext();

        // we start off in buffering mode (show spinner)
        setSpinnerVisibility(true);
        registerAudioObserver();
        muteAudio(true);
        subscriberNextProgramObservable();

    }

    @Override
    public void setPlayer(BasePlayer player) {
        mPlayer = player;
        if (mPlayer != null) {

            // From here on the player drives onPlaying, onBuffering, onEndOfMedia and the other
            // status methods below.
            player.addPlaybackListener(this);

            // check if we're already playing
            if (mPlayer.isPlaying()) {
                // A player that was already playing before it was attached has passed its playing
                // event, so the event is replayed to start progress and hide the spinner.
                onPlaying();
            }
        }
    }

    @Override
    public void resetControls() {
        // Undoes what the constructor and onResume start: unmute (unless the user changed audio),
        // stop watching settings, stop the animation and the progress loop, and drop the
        // next-program subscription.
        muteAudio(false);
        unregisterAudioObserver();
        stopEqualizerAnimation();
        stopProgressUpdate();
        unsubscribeNextProgramObservable();
    }

    /**
     * Animate controls.
     * Intentionally empty here.
     */
    @Override
    public void animateControls(boolean isPortrait) {
    }

    @Override
    public void onResume() {
        // A completed player is not resumed. The next-program subscription below is still renewed
        // for channel content.
        if ((mPlayer != null) && (!mPlayer.isMediaCompleted())) {
            mPlayer.resumePlayback();
            mControls.startEqualizerAnimation();
            registerAudioObserver();
            muteAudio(true);
        }
        subscriberNextProgramObservable();
    }

    @Override
    public void onPause() {
        if (mPlayer != null) {
            mPlayer.stopPlayback();
        }
        resetControls();
    }

    @Override
    public void onEndOfMedia() {
        // onEndOfMedia, onError and onInterrupted all end here.
        onInlinePlaybackEnd();
    }

    @Override
    public void onPlaying() {
        startProgressUpdate();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setSpinnerVisibility(false);
                mControls.startEqualizerAnimation();
            }
        });
    }

    @Override
    public void onBuffering(int duration) {
        setSpinnerVisibility(true);
    }

    @Override
    public void onStopped() {
        stopProgressUpdate();
    }

    @Override
    public void onError(String description, long errorCode) {
        onInlinePlaybackEnd();
    }

    @Override
    public void onInterrupted() {
        onInlinePlaybackEnd();
    }

    @Override
    public void onMediaDuration(int duration) {
        updateMediaDuration(duration);
    }

    private void onInlinePlaybackEnd() {
        stopProgressUpdate();
        // With mPlayer cleared, the progress loop stops on its next run, and onResume and onPause
        // skip the player until setPlayer is called again.
        mPlayer = null;
    }

    /**
     * Query the current playback position and update the
     * progress of the controls.
     */

    private final Runnable mProgressUpdate = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first keeps a single loop, even though startProgressUpdate
            // is called from both onPlaying and each next-program delivery.
            mHandler.removeCallbacks(this);
            // The loop reschedules itself only while a player is attached.
            if (mPlayer != null) {
                mControls.setProgress(getProgress());
                // update progress every second
                mHandler.postDelayed(this, 1000);
            }

        }
    };

    private int getProgress() {
        int currentProgress = 0;
        if (mContentData.getType() == ContentData.Type.CHANNEL) {
            if (mProgram != null) {
                // Example: start 1000, end 4600, now 2800 gives 1800*100/3600 = 50. Equal start
                // and end times leave progress at 0.
                long totalDuration = mProgram.getEndTime() - mProgram.getStartTime();
                long currentDuration = DateTimeHelper.getCurrentTimeSeconds() - mProgram.getStartTime();
                if (totalDuration != 0) {
                    currentProgress = (int) ((currentDuration * 100) / totalDuration);
                }
            }
            // TODO refactor the below to avoid progress update
            if (currentProgress > 100) {
                currentProgress = 0;
                stopProgressUpdate();
            }
        } else {
            // Reading mPlayer into a local makes the null check and the call use the same
            // reference, even if mPlayer is cleared between them.
            BasePlayer player = mPlayer;
            if (player != null) {
                // For non-live content the value is shown against the maximum set in
                // updateMediaDuration.
                currentProgress = (int) player.getMediaTime();
            }
        }
        return currentProgress;
    }

    private void startProgressUpdate() {
        mHandler.post(mProgressUpdate);
    }

    private void stopProgressUpdate() {
        mHandler.removeCallbacks(mProgressUpdate);
    }

    private void updateMediaDuration(final int duration) {
        // Live progress is a 0–100 percentage of the program window, so a reported media duration
        // is not applied.
        if (!mIsLiveContent) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mControls.setMaxProgress(duration);
                }
            });
        }
    }

    private void stopEqualizerAnimation() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mControls.stopEqualizerAnimation();
            }
        });
    }

    /**
     * Set the visibility of the spinner
     */
    protected void setSpinnerVisibility(final boolean show) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void registerAudioObserver() {
        // In case the user turned on audio, remember it so the audio is not muted/unmuted by us anymore
        if (mAudioObserver == null) {
            mAudioObserver = new AudioSettingsContentObserver(mAppContext, mHandler, new AudioSettingsContentObserver.IAudioSettingsChangeListener() {
                @Override
                public void onAudioChanged(boolean isMute) {
                    if (!isMute) {
                        mUserModifiedAudio = true;
                    }
                }
            });
        }

        // Passing true also watches descendant URIs of Settings.System.
        mAppContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mAudioObserver);
    }

    private void unregisterAudioObserver() {
        if (mAudioObserver != null) {
            mAppContext.getContentResolver().unregisterContentObserver(mAudioObserver);
        }
    }

    private void muteAudio(boolean mute) {
        // After the user has unmuted, neither mute nor unmute is forced.
        if (!mUserModifiedAudio) {
            AudioManager.getInstance(mAppContext).setMute(mute, false);
        }
    }

    private void subscriberNextProgramObservable() {
        if (mIsLiveContent) {
            // Dropping any earlier subscription first keeps repeated onResume calls from stacking
            // subscriptions.
            unsubscribeNextProgramObservable();
            // Work runs on the IO scheduler and results arrive on the main thread, where onNext
            // updates mProgram and restarts the progress loop.
            Observable<Program> nextProgramObservable = EpgData.getInstance().getNextProgramObservable(mContentData.getChannelData(), mProgram)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            mNextProgramSubscription = nextProgramObservable.subscribe(new EmptySubscriber<Program>() {
                @Override
                public void onNext(Program program) {
                    mProgram = program;
                    startProgressUpdate();
                }
            });
        }
    }

    private void unsubscribeNextProgramObservable(){
        if (mNextProgramSubscription != null) {
            mNextProgramSubscription.unsubscribe();
            mNextProgramSubscription = null;
        }
    }

}
