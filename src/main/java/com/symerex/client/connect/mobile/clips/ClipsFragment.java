/*
 * Supplies the clip-specific pieces that the base content fragment combines: the layout, a clip
 * content source, a list adapter over the shared data list, and a search request built from that
 * source with the filter settings and a cache policy applied. A universal filter change reloads
 * the data.
 */
package com.symerex.client.connect.mobile.clips;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.util.FilterManager;
import com.symerex.client.connect.mobile.BaseContentFragment;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.rest.MobiRestConnector;

/**
 * The ClipsFragment fragment
 */
public class ClipsFragment extends BaseContentFragment {

    /**
     * @return layout ID for root view
     */
    @Override
    protected int getRootLayoutID()
    {
        return R.layout.clips_fragment;
    }

    @Override
    public ContentDataSource createContentAdapter() {
        return ContentDataFactory.createSource(ContentData.Type.CLIP);
    }

    @Override
    public ClipsFragmentAdapter createListAdapter() {
        return new ClipsFragmentAdapter(getActivity(), mData);
    }

    @Override
    public SearchRequest.Builder updateSearchRequest() {
        SearchRequest.Builder requestBuilder = (SearchRequest.Builder)mContentSource.createRequestData();
        // Filter settings are looked up by the string from getTAG(), so changing that string
        // changes which settings apply to clips.
        FilterManager.getInstance().applyFilterSettings(getTAG(), requestBuilder);
        // A manual refresh sends "no-cache"; every other load uses the connector's default cache
        // time.
        requestBuilder.applyCacheExpireTime(mIsManualRefresh ? "no-cache" : MobiRestConnector.CACHE_TIME_DEFAULT);
        return requestBuilder;
    }

    @Override
    public String getScreenName() {
        return "Home/Clips";
    }

    @Override
    public void notifyUniversalFilterChanged() {
        refreshData();
    }

    @Override
    public String getTAG() {
        return "ClipsFragment";
    }
}
