/*
 * Reports the list's vertical scroll offset to the registered callbacks on every scroll. init
 * installs the list's only real OnScrollListener. That listener first forwards each event to the
 * screen's listener, kept in mClientListener. It then computes the offset with getScrollYPos and
 * passes it to each callback as (0, y).
 */
package com.symerex.client.connect.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView that reports its vertical scroll position (CustomScrollInterface). A scroll listener
 * set by the screen still receives every callback.
 */
public class CustomListView extends ListView implements CustomScrollInterface {

    private final List<CustomScrollCallback> mCallbacks = new ArrayList<>();
    private OnScrollListener mClientListener;
    /** Heights of the rows seen so far, by position, to sum the height above the first visible row. */
    private final android.util.SparseIntArray mRowHeights = new android.util.SparseIntArray();

    public CustomListView(Context context) {
        super(context);
        init();
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // super is called directly because this class's own setOnScrollListener only stores the
        // client listener.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mClientListener != null) {
                    mClientListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mClientListener != null) {
                    mClientListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                int scrollY = getScrollYPos();
                for (CustomScrollCallback callback : mCallbacks) {
                    callback.onScrollChanged(0, scrollY);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mClientListener = listener;
    }

    @Override
    public void addCallbacks(CustomScrollCallback callback) {
        // Null and duplicate callbacks are ignored, so each callback is called at most once per
        // scroll.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    @Override
    public int getScrollYPos() {
        View first = getChildAt(0);
        if (first == null) {
            return 0;
        }
        int firstPosition = getFirstVisiblePosition();
        // The heights of the rows now on screen are recorded by position, so rows that later
        // scroll off above keep their real height in the sum.
        for (int i = 0; i < getChildCount(); i++) {
            mRowHeights.put(firstPosition + i, getChildAt(i).getHeight());
        }
        int above = 0;
        for (int position = 0; position < firstPosition; position++) {
            // Positions not seen yet count as the first visible row's height; for example, rows of
            // 100 px, first visible position 3 and top -40 give 300 + 40 = 340.
            above += mRowHeights.get(position, first.getHeight());
        }
        return above - first.getTop();
    }
}
