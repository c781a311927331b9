/*
 * A TextView that always reports itself focused and ignores focus and window-focus losses, while
 * still passing gains to the TextView. It takes part in the custom-view property interface without
 * handling any property.
 */
package com.symerex.client.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class MobiTextView extends TextView implements UiCustomView {

    private UiCustomViewDelegate delegate;

    public MobiTextView(Context context) {
        super(context);
    }

    public MobiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MobiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Always report focus, and only pass focus gains on to the TextView.
    @Override public boolean isFocused() { return true; }
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) { super.onWindowFocusChanged(hasWindowFocus); }
    }
    @Override protected void onFocusChanged(boolean gainFocus, int direction,
                                            Rect previouslyFocusedRect) {
        if (gainFocus) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        }
    }

    // CustomView Methods

    @Override
    public Object getProperty(int name) {
        // No property is readable, so every name returns null.
        return null;
    }

    @Override
    public void setDelegate(UiCustomViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean setProperty(int name, Object value) {
        boolean retval = true;

        // Every name falls to the default branch, so setProperty always returns false and changes
        // nothing.
        switch (name) {
        default:
            retval = false;
            break;
        }

        return retval;
    }
}
