package com.symerex.client.connect.core.ui;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter to subclass to have pagination support.
 */
public abstract class PaginationAdapter<T> extends BaseAdapter {
    // The collection to bind on the adapter.
    public List<T> mData;

    // The context used to bind the references.
    private Context mContext;

    // The current number of total items in the data set (with pagination).
    private int mCount;

    //flag to say if current adapter has pagination
    protected boolean mPaginationEnabled;

    // The increment of elements to move data for pagination.
    protected static final int STEP = 20;

    /**
     * Initializes a new reference adapter.
     *
     * @param context  The activity's current context.
     * @param data     The source of the new adapter.
     * @param doPaging flag to say if current adapter has pagination
     */
    public PaginationAdapter(Context context, int rowLayout, List<T> data,
                             boolean doPaging) {
        super();

        mContext = context;
        mData = data;
        mPaginationEnabled = doPaging;

        // mData must already be assigned here, since the count is derived from it.
        resetCount();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        if (mData == null) {
            return 0;
        }
        // With paging off, every item is shown and mCount is ignored.
        return mPaginationEnabled ? mCount : mData.size();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Increases the number of visible items by at most one pagination step.
     */
    public void increaseCount() {
        // Grows by at most STEP and never past mData.size(). For example, 45 items with 40 visible
        // adds 5, and with 45 visible it adds 0.
        mCount += Math.min((mData.size() - mCount), STEP);
    }

    /**
     * Determines if there are no more items for pagination.
     *
     * @return A Boolean type to determine if current data has reached the end.
     */
    public boolean reachedEnd() {
        return mData.size() == mCount;
    }

    /**
     * Do we need to increase the number of items visible in the adapter?
     *
     * @return see above
     */
    public boolean needPrefetch() {
        // True once no more than one step of data lies beyond the visible count. For example, 50
        // items with 40 visible gives 10 <= 20.
        return mData.size() - mCount <= STEP;
    }

    /**
     * Resets the number of items for data list.
     */
    public void resetCount() {
        // Null data gives 0. Otherwise the first page is capped at STEP: 7 items give 7 and 100
        // items give 20.
        mCount = mData == null ? 0 : Math.min(STEP, mData.size());
    }
}
