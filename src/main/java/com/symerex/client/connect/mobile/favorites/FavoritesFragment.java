/*
 * Shows the user's favorites through the base content fragment and adds an empty-state view. Every
 * refresh, from pull-to-refresh or refreshUI, first synchronizes favorites through the preference
 * data model. On success or failure it then runs the base refresh on the main thread. A data set
 * observer on the list adapter shows or hides the empty view each time the adapter reports a
 * change.
 */
package com.symerex.client.connect.mobile.favorites;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.mobile.BaseContentAdapter;
import com.symerex.client.connect.mobile.BaseContentFragment;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.rest.data.FavoriteListItem;
import com.symerex.client.util.MobiUtil;

import java.lang.ref.WeakReference;
import java.util.List;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;

public class FavoritesFragment extends BaseContentFragment {
    public static final String TAG = FavoritesFragment.class.getSimpleName();
    private View mEmptyView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsRefreshOnResume = true; //Data may have changed is other page so refresh here
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseview = super.onCreateView(inflater, container, savedInstanceState);
        // Null when the layout has no view with this id, and before onCreateView runs;
        // updateEmptyView checks for that.
        mEmptyView = baseview.findViewById(R.id.empty);
        return baseview;
    }
    
    private void updateEmptyView(){
        if(mEmptyView!=null){
            // GONE rather than INVISIBLE, so the hidden empty view takes no space in the layout.
            mEmptyView.setVisibility(MobiUtil.isEmpty(mData)? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void refreshUI(String action) {
        // Sync favorites and redraw UI
        onRefreshStarted(null);
    }
    
    @Override
    public void onRefreshStarted(View view){
        // A weak reference keeps the pending sync from holding the fragment; if it has been
        // collected when the result arrives, the refresh is skipped.
        final WeakReference<FavoritesFragment> fragmentReference = new WeakReference<FavoritesFragment>(this);
        // The result is observed on the Android main thread, so continueRefresh and the base
        // refresh it triggers run there.
        AppManager.getModels().getPrefDataModel()
            .synchronizeFavorites()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SingleSubscriber<List<FavoriteListItem>>() {
                @Override
                public void onSuccess(List<FavoriteListItem> prefData) {   
                    //No need to do anything with the prefData, the favorites data has been synced
                    continueRefresh();
                }
      
                @Override
                public void onError(Throwable error) {
                    MobiLog.getLog().w(TAG, "Failed to synchronize Favorites at user's request. {}", error.getMessage());
                    // A failed sync still refreshes, so the list reloads from whatever the data
                    // source already holds.
                    continueRefresh();
                }
                
                private void continueRefresh(){
                    FavoritesFragment fragment = fragmentReference.get();
                    if (fragment != null) {
                        // manualRefresh calls the base onRefreshStarted directly; calling this
                        // class's override would start another sync and loop.
                        fragment.manualRefresh();
                    }
                }
            });
    }
    
    /**
     * Refresh layout on PullToRefresh action from user
     */
    protected void manualRefresh(){
        //Run the base refresh once favorites are synchronized
        super.onRefreshStarted(null);
    }
    
    @Override
    protected int getRootLayoutID() {
        return R.layout.favorites_fragment;
    }
    
    @Override
    public ContentDataSource createContentAdapter() {
        return ContentDataFactory.createSource(ContentData.Type.FAVORITES);
    }
    
    @Override
    public BaseContentAdapter createListAdapter() {
        BaseContentAdapter mContentAdapter=new FavoritesFragmentAdapter(getActivity(), mData);
        // Registered on every adapter this method creates, so the empty view follows each
        // notifyDataSetChanged.
        mContentAdapter.registerDataSetObserver(new DataSetObserver() {
            
            @Override
            public void onChanged() {
                updateEmptyView();
            }
        });
        return mContentAdapter;
    }


    @Override
    public String getScreenName() {
        return null;
    }
    
    @Override
    public String getTAG() {
        // Same text as TAG, since getSimpleName of this class returns this name.
        return "FavoritesFragment";
    }

    @Override
    public SearchRequest.Builder updateSearchRequest() {
        // Not needed
        return null;
    }

}
