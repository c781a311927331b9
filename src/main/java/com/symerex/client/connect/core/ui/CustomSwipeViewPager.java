/*
 * Gates both touch entry points on mSwipeEnabled, which setSwipe can change at any time; the
 * change takes effect with the next touch event.
 */
package com.symerex.client.connect.core.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be turned off; pages can then only be changed from
 * code (for example by the tabs).
 */
public class CustomSwipeViewPager extends ViewPager {

    private boolean mSwipeEnabled = true;

    public CustomSwipeViewPager(Context context) {
        super(context);
    }

    public CustomSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipe(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return mSwipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false without asking the pager leaves every touch to the child views.
        return mSwipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The short-circuit skips the pager's drag logic entirely, so no page scroll starts.
        return mSwipeEnabled && super.onTouchEvent(event);
    }
}
