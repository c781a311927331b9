/*
 * Maps well-known subcategory choices to their id strings; the ALL id is what FilterSubcategory
 * compares against to return no filter value.
 */
package com.symerex.client.connect.core.filters;

/**
 * Well-known filter subcategory ids.
 */
public enum FilterType {
    /** The "no filter" choice of a category. */
    ALL("all"),
    RATING_KIDS("kids"),
    RATING_FAMILY("family"),
    RATING_TEENS("teens"),
    RATING_ADULT("adult"),
    RATING_NO_RATING("not_rated");

    private final String mValue;

    FilterType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
