/*
 * Search results screen whose request covers programs, series and on-demand items; the keyword and
 * the rest of the search come from BaseSearchFragment.
 */
package com.symerex.client.connect.mobile.search.result;

import android.os.Bundle;

import com.symerex.client.ondemand.SearchRequest;

/**
 * Results of a keyword search over programs, series and on-demand items (the same kinds the
 * suggestions cover). The keyword comes in the arguments, under the key BaseSearchFragment reads.
 */
public class SearchResultFragment extends BaseSearchFragment {

    /**
     * The arguments are used as given, so the caller must put the keyword in them.
     */
    public static SearchResultFragment newInstance(Bundle args) {
        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public SearchRequest.Builder createSearchRequest() {
        // Each ofType adds one media type; the builder is returned unbuilt, so the caller can
        // finish it.
        return new SearchRequest.Builder()
                .ofType(SearchRequest.MediaType.PROGRAM)
                .ofType(SearchRequest.MediaType.SERIES)
                .ofType(SearchRequest.MediaType.VOD);
    }

    @Override
    public String getScreenName() {
        return "Search/Results";
    }

    @Override
    public void refreshUI(String action) {
        // Results are not refreshed in place; a new search replaces this fragment.
    }
}
