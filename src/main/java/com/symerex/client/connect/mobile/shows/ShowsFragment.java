/*
 * Lists series content for the Shows screen on top of BaseContentFragment. It supplies the layout,
 * a SERIES data source, an adapter over the inherited mData list, and the search request used to
 * fetch items. updateSearchRequest starts from the source's request data, adds the filters stored
 * for this fragment's tag, limits results to the episode format, fixes the sort order and picks
 * the cache policy. A change to the universal filter reloads the data through refreshData.
 */
package com.symerex.client.connect.mobile.shows;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.util.FilterManager;
import com.symerex.client.connect.mobile.BaseContentAdapter;
import com.symerex.client.connect.mobile.BaseContentFragment;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.rest.MobiRestConnector;

public class ShowsFragment extends BaseContentFragment {
    
	public ShowsFragment() {
	    super();
	}
	
	@Override
	protected int getRootLayoutID() {
		return R.layout.shows_fragment;
	}
	
    @Override
    public ContentDataSource createContentAdapter() {
        return ContentDataFactory.createSource(ContentData.Type.SERIES);
    }
    
    @Override
    public BaseContentAdapter createListAdapter() {
        return new ShowsFragmentAdapter(getActivity(), mData);
    }
    
    @Override
    public SearchRequest.Builder updateSearchRequest() {
        // The cast assumes the SERIES source returns a SearchRequest.Builder from
        // createRequestData.
        SearchRequest.Builder requestBuilder = (SearchRequest.Builder) mContentSource.createRequestData();
        // Filter settings are looked up by getTAG(), so the stored settings are keyed by the fixed
        // string "ShowsFragment". Changing that tag would stop settings saved under the old key
        // from being applied.
        FilterManager.getInstance().applyFilterSettings(getTAG(), requestBuilder);
        // Sort fields and directions pair up by position: latest_start_of_availability descending,
        // then name ascending. So the newest items come first, and ties are ordered
        // alphabetically. A manual refresh sends "no-cache"; otherwise the default cache time
        // applies.
        requestBuilder.applyingFilter("em_format_ssi", "episode")
                .sortBy("latest_start_of_availability,name", "desc,asc")
                .applyCacheExpireTime(mIsManualRefresh? "no-cache" : MobiRestConnector.CACHE_TIME_DEFAULT);
        return requestBuilder;        
    }
    
    @Override
    public String getScreenName() {
        return "Home/Shows";
    }

    /**
     * The request is rebuilt on reload, so a new filter setting takes effect on the next fetch.
     */
    @Override
    public void notifyUniversalFilterChanged() {
        refreshData();
    }

    @Override
    public String getTAG() {
        return "ShowsFragment";
    }
}
