/*
 * Reveals a list to a RecyclerView 20 items at a time. mCount starts at the first page, and
 * increaseCount grows it by up to 20 per call. getItemCount reports mCount while pagination is on
 * and the full size when it is off.
 */
package com.symerex.client.connect.mobile.tablet;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Adapter that exposes its data in pages of 20 items.
 */

public abstract class PaginationRecyclerAdapter<T extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<T> {

    private int mCount;

    protected final List<?> mData;
    private boolean mPaginationEnabled;

    public PaginationRecyclerAdapter(List<?> content) {
        mData = content;
        mPaginationEnabled = true; // Pagination by default
        resetCount();
    }

    public void setPaginationEnabled(boolean enable){
        mPaginationEnabled = enable;
    }
    @Override
    public int getItemCount() {
        if(mData == null){
            return 0;
        }
        return mPaginationEnabled ? mCount : mData.size();
    }

    public void increaseCount() {
        // For example, with 45 items and mCount at 40, min(5, 20) adds 5, so reachedEnd becomes
        // true.
        mCount += Math.min(mData.size() - mCount, 20);
    }

    public boolean reachedEnd() {
        return mData.size() == mCount;
    }

    public boolean needPrefetch(){
        // True once 20 or fewer items remain unrevealed.
        return mData.size() - mCount <= 20;
    }

    public void resetCount() {
        mCount = mData == null ? 0 :
                Math.min(20, mData.size());
    }
}
