/*
 * One choice of a FilterCategory, parsed from its JSON object: an id, a display name that falls
 * back to the id, and the value sent as the search filter.
 */
package com.symerex.client.connect.core.filters;

import org.json.JSONObject;

/**
 * One choice of a filter category; its value is what the content search is filtered by.
 */
public class FilterSubcategory {

    private final FilterCategory mCategory;
    private final String mId;
    private final String mName;
    private final String mValue;

    FilterSubcategory(FilterCategory category, JSONObject json) {
        mCategory = category;
        mId = json.optString("id");
        mName = json.optString("name", mId);
        // The null fallback keeps a missing value null rather than empty.
        mValue = json.optString("value", null);
    }

    public FilterCategory getCategory() {
        return mCategory;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /** @return the search filter value, null for the "all" choice */
    public String getValue() {
        // Decided by id, not by value: a choice whose id is "all" yields null even when its JSON
        // gives a value.
        return FilterType.ALL.getValue().equals(mId) ? null : mValue;
    }
}
