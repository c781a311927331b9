/*
 * All constructors lead to the three-argument one, which copies the given list, so later changes
 * to the caller's list do not reach the response.
 */
package com.symerex.client.ondemand;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one on demand request, whether the server holds more beyond them, and the
 * server's total.
 */
public class OnDemandResponse {

    private final List<BaseOnDemandItem> mItems;
    private final boolean mHasMoreData;
    private final int mTotalResults;

    /**
     * An empty response.
     */
    public OnDemandResponse() {
        this(new ArrayList<BaseOnDemandItem>(), false, 0);
    }

    /**
     * A complete list: no more data, and the total is the list's size.
     */
    public OnDemandResponse(List<? extends BaseOnDemandItem> items) {
        this(items, false, items.size());
    }

    public OnDemandResponse(List<? extends BaseOnDemandItem> items, boolean hasMoreData, int totalResults) {
        // The copy also turns List<? extends BaseOnDemandItem> into List<BaseOnDemandItem>, which
        // plain assignment could not do.
        mItems = new ArrayList<BaseOnDemandItem>(items);
        mHasMoreData = hasMoreData;
        // The total is taken as given and is not checked against the list, e.g. 20 items with a
        // total of 135 when hasMoreData is true.
        mTotalResults = totalResults;
    }

    public List<BaseOnDemandItem> getItems() {
        return mItems;
    }

    public boolean hasMoreData() {
        return mHasMoreData;
    }

    public int getTotalResults() {
        return mTotalResults;
    }
}
