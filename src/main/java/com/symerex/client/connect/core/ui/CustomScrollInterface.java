/*
 * Lets a view publish its vertical scroll offset: callbacks added through addCallbacks receive
 * each new offset from the implementing view.
 */
package com.symerex.client.connect.core.ui;

/**
 * A scrolling view that reports its vertical scroll position, for parallax effects.
 */
public interface CustomScrollInterface {

    interface CustomScrollCallback {
        void onScrollChanged(int x, int y);
    }

    void addCallbacks(CustomScrollCallback callback);

    /** @return how far the content is scrolled up, in pixels */
    int getScrollYPos();
}
