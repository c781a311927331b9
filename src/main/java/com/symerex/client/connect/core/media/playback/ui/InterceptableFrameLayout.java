/*
 * A FrameLayout that asks an optional TouchInterceptor about touches before normal dispatch.
 * dispatchTouchEvent lets it see and consume every event that reaches this layout.
 * onInterceptTouchEvent lets it take a gesture from the children. With no interceptor set, both
 * behave exactly like FrameLayout.
 */
package com.symerex.client.connect.core.media.playback.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Root of the playback screens: a FrameLayout whose touches can be watched or taken over by a
 * {@link TouchInterceptor} (the playback controller showing and hiding its controls).
 */
public class InterceptableFrameLayout extends FrameLayout {

    /**
     * Null until setTouchInterceptor is called; both overrides check for null first.
     */
    private TouchInterceptor mTouchInterceptor;

    public InterceptableFrameLayout(Context context) {
        super(context);
    }

    public InterceptableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchInterceptor(TouchInterceptor touchInterceptor) {
        mTouchInterceptor = touchInterceptor;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true here consumes the event before super runs, so neither the children nor
        // onInterceptTouchEvent see it.
        if (mTouchInterceptor != null && mTouchInterceptor.onDispatchTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // True makes the framework send the rest of the gesture to this layout and a cancel to the
        // child that had it.
        if (mTouchInterceptor != null && mTouchInterceptor.onInterceptTouch(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
