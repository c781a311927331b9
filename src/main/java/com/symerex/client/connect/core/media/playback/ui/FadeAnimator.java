/*
 * Starts the fade as soon as it is constructed. The view is made visible and opaque, fades to
 * transparent over 600 ms, then is set GONE. A null view does nothing.
 */
package com.symerex.client.connect.core.media.playback.ui;

import android.view.View;

/**
 * Fades the video in: the opaque cover view laid over the video starts fully shown and fades out,
 * then is removed from the layout so it no longer takes touches.
 */
public class FadeAnimator {
    private static final long FADE_DURATION_MS = 600;

    private final View mFadeView;

    public FadeAnimator(View fadeView) {
        mFadeView = fadeView;
        if (mFadeView != null) {
            mFadeView.setVisibility(View.VISIBLE);
            // Resets alpha so the fade always runs from fully opaque, even if the view was left
            // half faded before.
            mFadeView.setAlpha(1f);
            mFadeView.animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // GONE rather than just transparent, so the view takes no space and no touches
                    // once the fade ends.
                    mFadeView.setVisibility(View.GONE);
                }
            });
        }
    }
}
