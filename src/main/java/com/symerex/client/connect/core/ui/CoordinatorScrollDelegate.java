/*
 * Decides whether a pull-to-refresh may start by combining the app bar's last reported offset with
 * a scroll check on the content view. The offset starts at 0, so a pull is allowed before the
 * first callback.
 */
package com.symerex.client.connect.core.ui;

import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewCompat;
import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

/**
 * Pull-to-refresh test for a CoordinatorLayout: a pull may start only when the app bar is fully
 * expanded and the scrolling content is at its top.
 */
public class CoordinatorScrollDelegate implements ViewDelegate, AppBarLayout.OnOffsetChangedListener {

    private final View mScrollingView;
    private int mAppBarOffset;

    public CoordinatorScrollDelegate(AppBarLayout appBarLayout, View scrollingView) {
        mScrollingView = scrollingView;
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(this);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The offset is 0 when the bar is fully expanded and negative as it collapses, for example
        // -120 with 120 px scrolled off.
        mAppBarOffset = verticalOffset;
    }

    @Override
    public boolean isReadyForPull(View view, float x, float y) {
        // Direction -1 asks whether the view can still scroll up, and false means it is at its
        // top. A null view counts as being at its top.
        boolean contentAtTop = mScrollingView == null || !ViewCompat.canScrollVertically(mScrollingView, -1);
        return mAppBarOffset == 0 && contentAtTop;
    }
}
