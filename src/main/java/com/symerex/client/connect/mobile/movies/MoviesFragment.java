/*
 * Movies tab built on BaseContentFragment. It supplies the layout, a movie content source, the
 * list adapter and the search request that the base class runs. Any change to the universal filter
 * triggers a reload.
 */
package com.symerex.client.connect.mobile.movies;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.util.FilterManager;
import com.symerex.client.connect.mobile.BaseContentFragment;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.rest.MobiRestConnector;

/**
 * Simple Movies fragment - functions are delegated to
 * BaseContentFragment
 */
public class MoviesFragment extends BaseContentFragment {

    @Override
    protected int getRootLayoutID() {
        return R.layout.movies_fragment;
    }

    @Override
    public ContentDataSource createContentAdapter() {
        return ContentDataFactory.createSource(ContentData.Type.MOVIE);
    }

    @Override
    public MoviesFragmentAdapter createListAdapter() {
        // mData is the base class's data list, handed to the adapter by reference.
        return new MoviesFragmentAdapter(getActivity(), mData);
    }

    @Override
    public SearchRequest.Builder updateSearchRequest() {
        // The cast assumes the movie source returns a SearchRequest.Builder; any other type throws
        // ClassCastException here.
        SearchRequest.Builder requestBuilder =
                (SearchRequest.Builder) mContentSource.createRequestData();

        // Filter settings are applied under this fragment's tag, so getTAG must keep returning the
        // same string for saved filters to apply.
        FilterManager.getInstance().applyFilterSettings(getTAG(), requestBuilder);

        // A user-started refresh asks for "no-cache" so the request bypasses cached results;
        // otherwise the connector's default cache time applies.
        String cacheExpireTime = mIsManualRefresh ? "no-cache"
                : MobiRestConnector.CACHE_TIME_DEFAULT;

        requestBuilder.applyCacheExpireTime(cacheExpireTime);

        return requestBuilder;
    }

    @Override
    public String getScreenName() {
        return "Home/Movies";
    }

    @Override
    public String getTAG() {
        return "MoviesFragment";
    }

    @Override
    public void notifyUniversalFilterChanged() {
        // Reloads through the base class so the next request is rebuilt by updateSearchRequest
        // with the changed filter settings.
        refreshData();
    }

}
