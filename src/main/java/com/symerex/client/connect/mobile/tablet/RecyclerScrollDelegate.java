/*
 * Scroll helper for a RecyclerView under an optional app bar. The constructor with arguments
 * registers it as the app bar's offset listener and the list's scroll listener; the no-argument
 * constructor leaves that to the caller. The app bar offset it records gates isReadyForPull, and
 * each list scroll recomputes the vertical offset and sends it to every registered callback.
 */
package com.symerex.client.connect.mobile.tablet;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.symerex.client.connect.core.ui.CustomScrollInterface;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

/**
 * Scroll helper for a RecyclerView. As a pull-to-refresh ViewDelegate it allows a pull only when
 * the list is at its top and the app bar (if any) is fully expanded. As a CustomScrollInterface it
 * reports the list's vertical scroll offset to the registered callbacks (parallax).
 */
public class RecyclerScrollDelegate extends RecyclerView.OnScrollListener
        implements ViewDelegate, CustomScrollInterface, AppBarLayout.OnOffsetChangedListener {

    /**
     * Callbacks are kept without duplicates and in the order added; there is no way to remove one.
     */
    private final List<CustomScrollCallback> mCallbacks = new ArrayList<>();
    /**
     * The last offset computed in onScrolled; 0 until the list first scrolls.
     */
    private int mScrollY;
    /** 0 when the app bar is fully expanded, negative while it is collapsed. */
    private int mAppBarOffset;

    /**
     * The caller adds this delegate to its RecyclerView as a scroll listener.
     */
    public RecyclerScrollDelegate() {
    }

    /**
     * Follows the given app bar and list; either may be null.
     */
    public RecyclerScrollDelegate(AppBarLayout appBarLayout, RecyclerView recyclerView) {
        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(this);
        }
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(this);
        }
    }

    @Override
    public boolean isReadyForPull(View view, float x, float y) {
        // canScrollVertically(-1) is false only when the list cannot move further up, that is,
        // when it is at its top.
        return mAppBarOffset == 0 && !view.canScrollVertically(-1);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        mAppBarOffset = verticalOffset;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // The absolute offset is read from the list instead of adding up dy, so the value matches
        // the list after layout changes as well.
        mScrollY = recyclerView.computeVerticalScrollOffset();
        for (CustomScrollCallback callback : mCallbacks) {
            // The x argument is always 0; only vertical scroll is reported.
            callback.onScrollChanged(0, mScrollY);
        }
    }

    @Override
    public void addCallbacks(CustomScrollCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    @Override
    public int getScrollYPos() {
        return mScrollY;
    }
}
