/*
 * Networks tab that shows network tiles in a vertical grid with pull-to-refresh. onCreateView
 * wires the views, then fetches data only if no tiles are held yet. refreshData lets one request
 * run at a time through mPendingRequest. On success it copies the tiles into the list it shares
 * with the adapter, on the main thread. setRefreshComplete clears the flag and stops the refresh
 * indicator, and onDetach cancels any request in flight. Tile clicks open the network's details,
 * and the highest visible tile index is kept for analytics.
 */
package com.symerex.client.connect.mobile.networks;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.mobile.BaseMobileActivity;
import com.symerex.client.connect.mobile.LandingFragment;
import com.symerex.client.connect.mobile.MainFragment;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.tablet.RecyclerScrollDelegate;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class NetworksFragment extends MainFragment implements LandingFragment,
        NetworksAdapter.OnItemClickListener, OnRefreshListener {

    private RecyclerView mRecyclerView;
    /**
     * Shared with the adapter by reference, so it is refilled in place with clear and addAll,
     * never reassigned. It lives with the fragment instance, so a recreated view reuses already
     * loaded tiles.
     */
    private List<NetworksViewModel.NetworksRowData> mNetworksRowDataList =
            new ArrayList<>();
    private NetworksAdapter mNetworksAdapter;
    private NetworksViewModel mNetworksViewModel;
    private Handler mHandler;
    private PullToRefreshLayout mPullToRefreshLayout;
    private GridLayoutManager mLayoutManager;
    /**
     * True while a request is in flight. It blocks overlapping refreshData calls and is cleared by
     * setRefreshComplete and onDetach.
     */
    private boolean mPendingRequest;
    public static final String TAG = NetworksFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View networks = inflater.inflate(R.layout.network_fragment, container, false);

        // The host must be a BaseMobileActivity, or this cast throws ClassCastException.
        final BaseMobileActivity mActivity = (BaseMobileActivity) getActivity();
        mRecyclerView = (RecyclerView) networks.findViewById(R.id.networks_recyclerview);
        mRecyclerView.setHasFixedSize(false);

        mPullToRefreshLayout = (PullToRefreshLayout) networks.findViewById(R.id.networks_refresh);

        ActionBarPullToRefresh.SetupWizard pullToRefreshWizard = ActionBarPullToRefresh.from(mActivity);

        // Give the wizard a delegate so it is notified about new events.
        if (mRecyclerView != null) {
            // Gives the pull-to-refresh library a way to check a RecyclerView's scroll position,
            // so a pull starts only when the list is at its top. The delegate also receives the
            // activity's app bar.
            pullToRefreshWizard.useViewDelegate(RecyclerView.class, new RecyclerScrollDelegate(
                    (AppBarLayout)mActivity.findViewById(R.id.app_bar_layout), mRecyclerView));
        }

        // Mark the refreshable view and listener
        pullToRefreshWizard.mOnRefreshListener = this;
        pullToRefreshWizard.mOptions = Options.create().scrollDistance().build();

        // Note: the pull-to-refresh calls refreshData()

        pullToRefreshWizard.setup(mPullToRefreshLayout);

        // Setup handler for UI updates
        mHandler = new Handler(Looper.getMainLooper());

        // Create data source object
        if (mNetworksViewModel == null) {
            // Created once per fragment instance and kept when the view is recreated.
            mNetworksViewModel = new NetworksViewModel(AppManager.getModels().getRestUrl());
        }

        // Get resources object
        Resources res = getResources();

        // Set content adapter and grid layout manager
        mLayoutManager = new GridLayoutManager(mActivity, res.getInteger(R.integer.landscape_grid_column_count));
        mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mNetworksAdapter = new NetworksAdapter(mNetworksRowDataList);
        mNetworksAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mNetworksAdapter);

        // Register listener for scroll
        mRecyclerView.addOnScrollListener(new RecyclerScrollListener());

        // Fetch data
        if (mNetworksRowDataList.isEmpty()) {
            // Fetches only when no tiles are held, so returning to this tab does not reload
            // existing data.
            refreshData();
        }

        return networks;
    }

    @Override
    public void refreshData() {
        // A call made while a request is pending does nothing.
        if (!mPendingRequest) {
            mPendingRequest = true;
            mNetworksViewModel.initAllNetworks(new NetworksResponseListener() {
                @Override
                public void onNetworksRequestFinished() {
                    // Success may arrive on a background thread; the list change and notify must
                    // happen on the main thread, where the adapter reads the list.
                    mHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<NetworksViewModel.NetworksRowData> networkTiles = null;

                                    if (mNetworksViewModel != null) {
                                        networkTiles = mNetworksViewModel.getNetworkTiles();
                                    }

                                    // When the new tiles fail the check, the old tiles stay, but
                                    // the adapter is still notified and the refresh still ends.
                                    if (MobiUtil.isValid(networkTiles)) {
                                        mNetworksRowDataList.clear();
                                        mNetworksRowDataList.addAll(networkTiles);
                                    }

                                    mNetworksAdapter.notifyDataSetChanged();
                                    // Each load scrolls back to the first tile.
                                    mRecyclerView.smoothScrollToPosition(0);

                                    setRefreshComplete();
                                }
                            });
                }

                @Override
                public void onNetworksRequestFailed(Throwable ex) {
                    // The error alert is queued only while this fragment is visible, so tabs in
                    // the background do not raise alerts.
                    if (getUserVisibleHint()) {
                        new ErrorAlert.Builder(ex).queue();
                    }
                    // Clears the pending flag so a later pull or tab switch can retry.
                    setRefreshComplete();
                }
            });
            MobiLog.getLog().d(TAG, "RefreshData() -> Being called from Networks Fragment!");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The view model is null before onCreateView; in that case the fetch is left to
        // onCreateView.
        if (isVisibleToUser && mNetworksViewModel != null && mNetworksRowDataList.isEmpty()) {
            refreshData();
        }
    }

    @Override
    public void onDetach() {
        if (mNetworksViewModel != null) {
            // Cancelling stops callbacks for a detached fragment. Resetting the flag lets the next
            // attach fetch again.
            mNetworksViewModel.cancelRequest();
        }
        mPendingRequest = false;
        super.onDetach();
    }

    @Override
    public void refreshUI(String source) {
        // Not needed
    }

    private void setRefreshComplete() {
        // The flag is cleared at once on the calling thread; only the view updates are posted to
        // the main thread.
        mPendingRequest = false;

        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshLayout.setRefreshComplete();
                        // Records how far down the grid the user can see after each load, even if
                        // they never scroll.
                        setHighestVisibleIndex(mLayoutManager.findLastVisibleItemPosition());
                    }
                });
    }

    @Override
    public void onRefreshStarted(View view) {
        MobiLog.getLog().d(TAG, "onRefreshStarted");
        // Sets the inherited manual-refresh flag before fetching; this class does not read it.
        mIsManualRefresh = true;
        refreshData();
    }

    @Override
    public void onItemClick(View view, int position) {
        // NO_POSITION comes from a holder that is no longer bound, so such clicks are ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        MobiLog.getLog().d(TAG, "ItemClick={}",
                mNetworksAdapter.getItem(position));

        NetworksViewModel.NetworksRowData network = mNetworksAdapter.getItem(position);

        // getItem returns null only when the list fails isValid, and no navigation happens then.
        if (network != null) {
            // Fill analytics information
            Analytics.fillNavigationInfo("", "", position,
                    "", "", "network", network.getNetworkName());
            Analytics.logTileInfo();
            Flow.goTo(getActivity(),
                    PathHelper.getNetworkDetails(network.getNetworkName()), null, 39324);
        }
    }

    @Override
    public String getScreenName() {
        return "Home/Networks";
    }

    @Override
    public void sendHighestIndexLog() {
        // If mNetworks hasn't loaded yet, do not log
        if (!mNetworksRowDataList.isEmpty()) {
            // For example, rows 0 to 5 visible with 20 tiles gives "0|5", a loaded range of "1|20"
            // and a total of "20". Visible positions count from 0, while the loaded range starts
            // at 1.
            String visibleItemIndexRange =
                    mLayoutManager.findFirstVisibleItemPosition() + "|" + mLayoutManager.findLastVisibleItemPosition();
            String loadedItemIndexRange = "1|" + mNetworksAdapter.getCount();
            String totalItems = String.valueOf(mNetworksRowDataList.size());
            String lastVisibleIndex = String.valueOf(mHighestVisibleIndex);
            String promoLibraryName = "";

            Analytics.fillPageLoadInfo(visibleItemIndexRange, loadedItemIndexRange, totalItems,
                    lastVisibleIndex, promoLibraryName);
            Analytics.logHighestVisibleIndex();
        }
    }

    private class RecyclerScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Idle is the only state left besides dragging and settling, so the highest index is
            // updated once the grid has come to rest.
            if (newState != RecyclerView.SCROLL_STATE_DRAGGING && newState != RecyclerView.SCROLL_STATE_SETTLING) {
                // The view has stopped scrolling
                setHighestVisibleIndex(mLayoutManager.findLastVisibleItemPosition());
            }
        }
    }

}
