/*
 * Abstract FrameLayout base for the media control views. Because it is a View.OnClickListener, any
 * view given it as a click listener reports clicks through onClick, which forwards the view id to
 * the current MediaControlListener. The same listener also supplies getMediaTime for the position
 * shown.
 */
package com.symerex.client.connect.core.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Base of the on-screen media controls. Clicks on the controls' buttons are reported to the
 * {@link MediaControlListener} with the button's view id.
 */
public abstract class BaseControls extends FrameLayout implements View.OnClickListener {

    /**
     * Receives the user's actions on the controls, and gives the controls the position (seconds)
     * to show while the seek bar timer runs.
     */
    public interface MediaControlListener {
        void onClicked(int viewId);

        void onSeekBarStartTrackingTouch();

        void onSeekBarStopTrackingTouch();

        /** The shown position reached the end of the seek bar. */
        void onSeekBarEnded();

        long getMediaTime();
    }

    protected MediaControlListener mListener;

    public BaseControls(Context context) {
        super(context);
    }

    public BaseControls(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MediaControlListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive before setListener is called, or after it is set to null, are
        // dropped.
        if (mListener != null) {
            mListener.onClicked(view.getId());
        }
    }
}
