package com.symerex.client.connect.core.media.playback.ui;

import android.view.MotionEvent;

/**
 * Sees the touch events of an {@link InterceptableFrameLayout} before its children do.
 */
public interface TouchInterceptor {
    /**
     * @return true to take the gesture away from the children
     */
    boolean onInterceptTouch(MotionEvent e);

    /**
     * Called for every event dispatched to the layout.
     *
     * @return true to consume the event
     */
    boolean onDispatchTouchEvent(MotionEvent e);
}
