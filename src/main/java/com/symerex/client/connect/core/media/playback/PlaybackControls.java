/*
 * Full-screen control bar that mirrors player state set by its host and reports seek gestures and
 * the end of media through the listener inherited from BaseControls. A main-looper Handler drives
 * a once-a-second loop that reads the media time, moves the seek bar, and reports reaching the end
 * once per pass. Live and VOD setups fill the titles and the seek bar range. Ad mode, enable flags
 * and caption state then toggle single buttons. Visibility changes also show or hide the system
 * bars and can fade over 300 ms.
 */
package com.symerex.client.connect.core.media.playback;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.media.BaseControls;
import com.symerex.client.connect.core.media.ClosedCaptionManager;
import com.symerex.client.connect.core.ui.msmenu.MsDeviceChooserDialogFragment;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.SeriesItem;
import com.symerex.client.util.ServerClock;

/**
 * Full-screen playback controls: title bar (title, subtitle, HD, multi-screen, close) and bottom
 * bar (play/pause, seek bar with position and duration, mute, closed captions, skip).
 * Positions and durations are in seconds. While the seek bar timer runs, the position is read
 * from the listener every second.
 */
public class PlaybackControls extends BaseControls implements SeekBar.OnSeekBarChangeListener {

    private static final long FADE_DURATION_MS = 300;
    private static final long SEEK_BAR_UPDATE_MS = 1000;
    /** length of the seek bar while the live program is unknown (TBA) */
    private static final int TBA_WINDOW_SEC = 30 * 60;

    /**
     * The seek bar loop always runs on the main looper, whichever thread starts or stops it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mHdIndicator;
    private TextView mAdLabel;
    private TextView mPosition;
    private TextView mDuration;
    private SeekBar mSeekBar;
    private Button mPlayPauseBtn;
    private Button mMuteBtn;
    private Button mCCBtn;
    private Button mSkipBtn;
    private Button mMultiScreenBtn;

    /**
     * Holds the requested visibility, which can differ from getVisibility while a fade-out is
     * still running.
     */
    private boolean mIsVisible = true;
    private boolean mIsSeekBarTimerOn;
    /**
     * Set once onSeekBarEnded has been sent for the current pass to the end. It is cleared when
     * the position drops below the max or the seek bar is reset.
     */
    private boolean mIsEndReported;
    private boolean mIsPortrait;
    private long mTBAStartTimeSec;

    private final Runnable mSeekBarUpdate = new Runnable() {
        @Override
        public void run() {
            // Removing any queued copy first keeps a single loop, even if setSeekBarTimer(true)
            // posted it twice.
            mHandler.removeCallbacks(this);
            // Returning without rescheduling ends the loop; only setSeekBarTimer(true) starts it
            // again.
            if (!mIsSeekBarTimerOn || mListener == null) {
                return;
            }
            // The media time is truncated to whole seconds as an int. The text is clamped to 0;
            // the seek bar itself keeps progress within its range.
            int position = (int) mListener.getMediaTime();
            mSeekBar.setProgress(position);
            mPosition.setText(AppUtils.formatVodPosition(Math.max(0, position)));
            // A max of 0 never reports an end. Example: with max 600, positions 600 then 601
            // report once. A seek back to 300 clears the flag, so reaching 600 again reports
            // again.
            if (mSeekBar.getMax() > 0 && position >= mSeekBar.getMax()) {
                if (!mIsEndReported) {
                    mIsEndReported = true;
                    mListener.onSeekBarEnded();
                }
            } else {
                mIsEndReported = false;
            }
            mHandler.postDelayed(this, SEEK_BAR_UPDATE_MS);
        }
    };

    public PlaybackControls(Context context) {
        super(context);
    }

    public PlaybackControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitle = (TextView) findViewById(R.id.playback_title);
        mSubtitle = (TextView) findViewById(R.id.playback_subtitle);
        mHdIndicator = (TextView) findViewById(R.id.playback_hd_indicator);
        mAdLabel = (TextView) findViewById(R.id.playback_ad_label);
        mPosition = (TextView) findViewById(R.id.playback_position);
        mDuration = (TextView) findViewById(R.id.playback_duration);
        mSeekBar = (SeekBar) findViewById(R.id.playback_seekbar);
        mPlayPauseBtn = (Button) findViewById(R.id.playback_btn_playpause);
        mMuteBtn = (Button) findViewById(R.id.playback_btn_mute);
        mCCBtn = (Button) findViewById(R.id.playback_btn_cc);
        mSkipBtn = (Button) findViewById(R.id.playback_btn_skip);
        mMultiScreenBtn = (Button) findViewById(R.id.playback_btn_multiscreen);

        mSeekBar.setOnSeekBarChangeListener(this);
        mPlayPauseBtn.setOnClickListener(this);
        mMuteBtn.setOnClickListener(this);
        mCCBtn.setOnClickListener(this);
        mSkipBtn.setOnClickListener(this);
        findViewById(R.id.playback_btn_close).setOnClickListener(this);
        mMultiScreenBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lets the user pick the TV to send the playback to.
                if (getContext() instanceof Activity) {
                    new MsDeviceChooserDialogFragment().show(((Activity) getContext()).getFragmentManager(),
                            MsDeviceChooserDialogFragment.TAG);
                }
            }
        });
        // Starts from the app-wide caption setting, so the button matches it before any click.
        setClosedCaptionState(ClosedCaptionManager.getInstance().getClosedCaptionState());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.playback_btn_cc) {
            // Flip the app's caption setting first; the listener then applies it to the player.
            ClosedCaptionManager ccManager = ClosedCaptionManager.getInstance();
            // Any state other than ACTIVE, DISABLED included, becomes ACTIVE.
            ccManager.setClosedCaptionState(ccManager.getClosedCaptionState() == ClosedCaptionManager.CLOSED_CAPTION_STATE.ACTIVE
                    ? ClosedCaptionManager.CLOSED_CAPTION_STATE.INACTIVE : ClosedCaptionManager.CLOSED_CAPTION_STATE.ACTIVE);
            setClosedCaptionState(ccManager.getClosedCaptionState());
        }
        // The caption button is updated before BaseControls handles the click, and BaseControls
        // gets every clicked view, the caption button included.
        super.onClick(view);
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * Shows or hides the controls, fading when asked. The system bars follow the controls.
     */
    public void setVisibility(final boolean visible, boolean fadeInOut) {
        mIsVisible = visible;
        // Cancelling first stops an earlier fade's end action from running, so it cannot hide
        // controls that are now meant to be shown.
        animate().cancel();
        setSystemUIVisibility(visible);
        if (!fadeInOut) {
            // Forcing alpha to 1 undoes a fade that was cut short by the cancel above.
            setAlpha(1f);
            setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        if (visible) {
            // A fade-in starts from fully transparent. A fade-out keeps the view VISIBLE until the
            // animation ends.
            setAlpha(0f);
            setVisibility(View.VISIBLE);
        }
        animate().alpha(visible ? 1f : 0f).setDuration(FADE_DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Reads the field rather than the argument, so the latest request decides. Alpha
                // goes back to 1 so the next unfaded show is opaque.
                if (!mIsVisible) {
                    setVisibility(View.INVISIBLE);
                }
                setAlpha(1f);
            }
        });
    }

    /**
     * Back to the state of a new player: controls shown, no ad, play/pause showing "Pause".
     */
    public void resetVisibility() {
        showADControls(false);
        setPlayPauseBtn(false);
        setVisibility(true, false);
    }

    /**
     * Shows (true) or hides the status and navigation bars of the window holding the controls.
     */
    public void setSystemUIVisibility(boolean visible) {
        View decor = getRootView();
        // LAYOUT_STABLE is kept in both states, so the layout does not move as the bars come and
        // go.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (!visible) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        decor.setSystemUiVisibility(flags);
    }

    public void updateControlsWithOrientation(boolean isPortrait) {
        mIsPortrait = isPortrait;
        // The subtitle line is left out in portrait, where the bar is narrow.
        mSubtitle.setVisibility(isPortrait || mSubtitle.getText().length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setSeekBarTimer(boolean on) {
        // The flag is set before posting, so the first tick does not stop at once.
        mIsSeekBarTimerOn = on;
        if (on) {
            mHandler.post(mSeekBarUpdate);
        } else {
            mHandler.removeCallbacks(mSeekBarUpdate);
        }
    }

    public int getSeekBarProgress() {
        return mSeekBar.getProgress();
    }

    public void setSeekBar(String positionText, String durationText, int position, int max) {
        // Negative values are clamped to 0; for example, a max of -5 becomes 0, which also turns
        // off end reporting in the loop.
        mSeekBar.setMax(Math.max(0, max));
        mSeekBar.setProgress(Math.max(0, position));
        mPosition.setText(positionText);
        mDuration.setText(durationText);
        // A new range starts a new pass, so the end can be reported again.
        mIsEndReported = false;
    }

    /**
     * @param isPaused true when playback is not running, so the button offers "Play"
     */
    public void setPlayPauseBtn(boolean isPaused) {
        mPlayPauseBtn.setText(isPaused ? R.string.playback_play : R.string.playback_pause);
    }

    public void enablePlayPauseBtn(boolean enable) {
        mPlayPauseBtn.setEnabled(enable);
    }

    public void setMuteBtn(boolean isMuted) {
        mMuteBtn.setText(isMuted ? R.string.playback_unmute : R.string.playback_mute);
        mMuteBtn.setSelected(isMuted);
    }

    public void setSkipBtn(boolean hasNext) {
        mSkipBtn.setVisibility(hasNext ? View.VISIBLE : View.GONE);
    }

    public void enableSeekBar(boolean enable) {
        mSeekBar.setEnabled(enable);
    }

    public void enableControls(boolean enable) {
        mPlayPauseBtn.setEnabled(enable);
        mMuteBtn.setEnabled(enable);
        mSkipBtn.setEnabled(enable);
        mSeekBar.setEnabled(enable);
        // The caption button stays disabled while captions are DISABLED, even when enable is true.
        mCCBtn.setEnabled(enable && ClosedCaptionManager.getInstance().getClosedCaptionState()
                != ClosedCaptionManager.CLOSED_CAPTION_STATE.DISABLED);
    }

    /**
     * While an ad plays, the ad label is shown and seeking and skipping are not offered.
     */
    public void showADControls(boolean isAdPlaying) {
        mAdLabel.setVisibility(isAdPlaying ? View.VISIBLE : View.GONE);
        // Both are set from the ad flag alone, overriding any earlier enableSeekBar or
        // setVodControls state.
        mSeekBar.setEnabled(!isAdPlaying);
        mSkipBtn.setEnabled(!isAdPlaying);
    }

    public void updateMultiScreenIconState(boolean showDeviceList) {
        mMultiScreenBtn.setVisibility(showDeviceList ? View.VISIBLE : View.GONE);
    }

    public void setClosedCaptionState(ClosedCaptionManager.CLOSED_CAPTION_STATE state) {
        mCCBtn.setEnabled(state != ClosedCaptionManager.CLOSED_CAPTION_STATE.DISABLED);
        mCCBtn.setSelected(state == ClosedCaptionManager.CLOSED_CAPTION_STATE.ACTIVE);
        mCCBtn.setText(state == ClosedCaptionManager.CLOSED_CAPTION_STATE.ACTIVE ? R.string.playback_cc_on : R.string.playback_cc_off);
    }

    /**
     * Shows "HD" when the MHD offer is bought and the content is 16x9.
     */
    public void setmHdState(boolean isMhdPurchased, boolean is16x9) {
        mHdIndicator.setVisibility(isMhdPurchased && is16x9 ? View.VISIBLE : View.GONE);
    }

    /**
     * Server time (seconds) from which the live position is counted while the program is unknown,
     * or 0 while a program is shown.
     */
    public long getTBAStartTimeSec() {
        return mTBAStartTimeSec;
    }

    /**
     * Live: the program's name over the channel's, and a seek bar spanning the program. Without a
     * program the title reads "To be announced" and the seek bar spans 30 minutes from now.
     */
    public void setLiveControls(Channel channel, Program program) {
        int max;
        if (program != null) {
            // A known program clears the TBA start, so getTBAStartTimeSec returns 0.
            mTBAStartTimeSec = 0;
            setTitles(program.getName(), channel != null ? channel.getName() : "");
            // The range is the program's end time minus its start time, cast to int; for example,
            // a start of 3600 and an end of 7200 give 3600.
            max = (int) (program.getEndTime() - program.getStartTime());
        } else {
            // ServerClock's milliseconds are cut to whole seconds; for example, 90,500 ms gives
            // 90.
            mTBAStartTimeSec = ServerClock.getInstance().getCurrentServerTimeMillis() / 1000L;
            setTitles(getContext().getString(R.string.playback_program_tba), channel != null ? channel.getName() : "");
            max = TBA_WINDOW_SEC;
        }
        // Starts at position 0, with the duration text covering the full range, for example 30:00
        // worth of seconds (1800) for the TBA window.
        setSeekBar(AppUtils.formatVodPosition(0), AppUtils.formatVodPosition(max), 0, max);
        // Live playback gets no seeking and no skip button, whichever branch ran.
        mSeekBar.setEnabled(false);
        mSkipBtn.setVisibility(View.GONE);
    }

    /**
     * VOD: the item's name, with its series (or network) as subtitle.
     *
     * @param isTrickPlayDisabled true to keep the user from seeking in this item
     */
    public void setVodControls(OnDemandItem vod, SeriesItem series, boolean isTrickPlayDisabled) {
        setTitles(vod.getName(), AppUtils.getVodParent(vod, series));
        // Unlike setLiveControls, the skip button's visibility is left to setSkipBtn.
        mSeekBar.setEnabled(!isTrickPlayDisabled);
    }

    private void setTitles(String title, String subtitle) {
        mTitle.setText(title);
        mSubtitle.setText(subtitle);
        // Re-applied so the subtitle's visibility follows its new text and the current
        // orientation.
        updateControlsWithOrientation(mIsPortrait);
    }

    // SeekBar.OnSeekBarChangeListener

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the text here; the loop sets the text itself when it moves the
        // bar.
        if (fromUser) {
            mPosition.setText(AppUtils.formatVodPosition(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Only the start and end of a drag are forwarded; the dragged position can be read from
        // getSeekBarProgress.
        if (mListener != null) {
            mListener.onSeekBarStartTrackingTouch();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mListener != null) {
            mListener.onSeekBarStopTrackingTouch();
        }
    }
}
