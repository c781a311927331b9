/*
 * Custom FrameLayout that binds its children after inflation, forwards any tap on itself to a
 * single InlineControlListener, and drives a looping scale animation on the equalizer view. The
 * setters use views found in onFinishInflate, so they work only on an instance inflated from a
 * layout with those ids.
 */
package com.symerex.client.connect.core.media.inline;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.symerex.client.connect.core.R;

/**
 * Overlay of the inline (muted preview) player: a progress bar, a small "playing" equalizer
 * indicator, and a tap target that asks for full-screen playback.
 */
public class InlineControlsView extends FrameLayout implements View.OnClickListener {

    private InlineControlListener mListener;
    private ProgressBar mProgressBar;
    private View mEqualizer;
    private ObjectAnimator mEqualizerAnimator;

    public InlineControlsView(Context context) {
        super(context);
    }

    public InlineControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mProgressBar = (ProgressBar) findViewById(R.id.inline_progress);
        mEqualizer = findViewById(R.id.inline_equalizer);
        // The whole overlay is the tap target, so taps on the progress bar or the equalizer also
        // reach onClick.
        setOnClickListener(this);
    }

    public void setListener(InlineControlListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            mListener.onInlinePlayerSelected();
        }
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    public void setMaxProgress(int max) {
        mProgressBar.setMax(max);
    }

    public void startEqualizerAnimation() {
        mEqualizer.setVisibility(View.VISIBLE);
        // The animator is built once and then reused. scaleY swings from 0.3 to 1 over 400 ms,
        // then back again, forever.
        if (mEqualizerAnimator == null) {
            mEqualizerAnimator = ObjectAnimator.ofFloat(mEqualizer, "scaleY", 0.3f, 1f);
            mEqualizerAnimator.setDuration(400);
            mEqualizerAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mEqualizerAnimator.setRepeatMode(ValueAnimator.REVERSE);
        }
        // Skipping start when the animator is already running keeps repeated calls from restarting
        // the swing at 0.3, which would make it jump.
        if (!mEqualizerAnimator.isStarted()) {
            mEqualizerAnimator.start();
        }
    }

    public void stopEqualizerAnimation() {
        if (mEqualizerAnimator != null) {
            mEqualizerAnimator.cancel();
        }
        // Cancel leaves scaleY wherever the swing stopped, so it is reset to full height.
        // INVISIBLE keeps the layout space, so nothing around the equalizer shifts.
        mEqualizer.setScaleY(1f);
        mEqualizer.setVisibility(View.INVISIBLE);
    }
}
