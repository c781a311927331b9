/*
 * Shows a network's details screen, as a ListView of flat ContentData rows or as a RecyclerView of
 * DetailsSection rows, whichever of the two the inflated layout contains. onCreate builds the
 * chosen view with a header, asks NetworksDataProvider for the network image and name, and creates
 * DetailsNetworkViewModel with a listener. Once all sections have loaded, that listener refills
 * the one list backing the active adapter and notifies it. Pull-to-refresh sets mIsManualRefresh
 * and calls initData, and the model passes that flag on so non-channel searches skip the cache.
 * The flag is cleared after a successful load or when an error is dismissed; if it is not set,
 * dismissing an error closes the screen.
 */
package com.symerex.client.connect.mobile.details;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.DataSectionListener;
import com.symerex.client.connect.core.datasources.SimpleDataSectionListener;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.networks.NetworksDataProvider;
import com.symerex.client.connect.core.ui.CustomListView;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.tablet.DetailsSectionAdapter;
import com.symerex.client.connect.mobile.tablet.NetworkDetailsSectionAdapter;
import com.symerex.client.connect.mobile.tablet.RecyclerScrollDelegate;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Activity responsible for displaying details about a Network.
 */
public class DetailsNetworkActivity extends DetailsBaseActivity implements OnRefreshListener {
    public static final String TAG = DetailsNetworkActivity.class.getSimpleName();

    private View mHeaderView;
    private DetailsSectionAdapter mRecyclerAdapter;
    private DetailsListAdapter mListAdapter;
    private DetailsNetworkViewModel mSectionsViewModel;
    private NetworksDataProvider mNetworksDataProvider = null;

    /**
     * The adapters are given these lists, so they are cleared and refilled in place and never
     * reassigned; a new list would not reach the adapter.
     */
    private List<DetailsSection> mDetailsSections;
    private List<ContentData> mData;
    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * True from the start of a pull until a load succeeds or an error is dismissed; it picks the
     * cache mode and decides whether an error dismissal closes the activity.
     */
    private boolean mIsManualRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_network);
        //Initialize actionBar with no title. Title will be initialized once we get data.
        initActionBar("");

        mSpinner = (ProgressBar) findViewById(R.id.details_spinner);
        mNetworksDataProvider = AppManager.getModels().getNetworkDataProvider();
        // Both lists must exist before initViews, because the RecyclerView branch hands
        // mDetailsSections to its adapter there.
        mData = new ArrayList<>();
        mDetailsSections = new ArrayList<>();
        initViews();

        // Must follow initViews, which sets mRecyclerView; the last argument sets each section's
        // result limit (100 or 10) and whether header and See All rows are added to the flat data.
        mSectionsViewModel = new DetailsNetworkViewModel(this, createDataSectionsListener(), mRefId, mRecyclerView != null);
        // The ListView adapter shares mData with the load listener, so filling mData is enough for
        // it to show new rows.
        if (mListView != null) {
            mListAdapter = new DetailsListAdapter(this, mData, false);
            mListView.setAdapter(mListAdapter);
        }

        //Pull-to-refresh layer is initialized after ListView or RecyclerView.
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.details_network_refresh);
        ActionBarPullToRefresh.SetupWizard pullToRefreshWizard = ActionBarPullToRefresh.from(this);

        //If we have RecyclerView, its scroll state is checked through a delegate that also knows the appBarLayout.
        if (mRecyclerView != null) {
            // With a RecyclerView, the delegate is given both the AppBarLayout and the list, so
            // pull-to-refresh depends on both rather than on the list's scroll position alone.
            pullToRefreshWizard.useViewDelegate(RecyclerView.class,
                    new RecyclerScrollDelegate((AppBarLayout) findViewById(R.id.app_bar_layout), mRecyclerView));
        }

        //Let's check if ListView or RecyclerView is being used
        int resId = mListView != null ? R.id.details_list : R.id.details_network_recycler_view;
        // Only the view actually in use is registered as pullable, and this activity receives
        // onRefreshStarted.
        pullToRefreshWizard.theseChildrenArePullable(resId)
                           .listener(this)
                           .options(Options.create()
                    .scrollDistance(0)
                    .build())
                           .setup(mPullToRefreshLayout);

        logScreenView();
    }

    /**
     * The listener runs once per load of all sections; on an error, both lists keep their previous
     * contents.
     */
    private DataSectionListener createDataSectionsListener() {
        return new SimpleDataSectionListener() {
            /**
             * @see DataSectionListener
             */
            @Override
            public void onAllSectionsLoaded(Throwable error) {
                setSpinnerVisible(false);

                if (error == null) {
                    // Both lists are cleared even though only one is in use, then only the list
                    // for the active view is refilled from the model.
                    mData.clear();
                    mDetailsSections.clear();
                    // Resetting here means a later automatic load uses the default cache time
                    // again; on error the flag stays set so the error listener can tell a failed
                    // pull from a failed first load.
                    mIsManualRefresh = false;

                    if (mListAdapter != null) {
                        mData.addAll(mSectionsViewModel.getAllData());
                        mListAdapter.notifyDataSetChanged();
                    } else {
                        mDetailsSections.addAll(mSectionsViewModel.getAllDataAsSections());
                        mRecyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Errors are queued as alerts, and their dismissal is handled by
                    // getOnErrorListener.
                    new ErrorAlert.Builder(error).queue();
                }

                // Runs on both success and error, so the refresh indicator always stops.
                mPullToRefreshLayout.setRefreshComplete();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        } else {
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the model's pending section requests before the activity is torn down.
        if (mSectionsViewModel != null) {
            mSectionsViewModel.cancelRequests();
        }

        super.onDestroy();
    }

    @Override
    protected void refreshUI(String id) {
        // The id is ignored; whichever adapter is active is simply redrawn from its current list.
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        } else {
            mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Initialize ListView or RecyclerView, add header and request the network image.
     */
    private void initViews() {
        // The ListView is tried first; if the layout has none, the RecyclerView branch runs, and
        // the boolean passed to super.initViews records which branch was taken.
        mListView = (CustomListView) findViewById(R.id.details_list);
        if (mListView != null) {
            super.initViews(true);
            // Added as a non-selectable ListView header and not hidden, unlike the RecyclerView
            // header.
            mHeaderView = getLayoutInflater().inflate(R.layout.activity_details_network_header, null);
            mListView.addHeaderView(mHeaderView, null, false);
        } else {
            mRecyclerView = (RecyclerView) findViewById(R.id.details_network_recycler_view);
            if (mRecyclerView != null) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(layoutManager);
                // Inflated against the RecyclerView without attaching, so the header gets that
                // parent's layout params, then is given to the adapter as its header.
                mHeaderView = getLayoutInflater().inflate(R.layout.activity_details_network_header, mRecyclerView, false);
                mRecyclerAdapter = new NetworkDetailsSectionAdapter(this);
                mRecyclerAdapter.setHeader(mHeaderView);
                mRecyclerAdapter.setItems(mDetailsSections);
                mRecyclerView.setAdapter(mRecyclerAdapter);
            }
            // The header stays hidden until the image request succeeds; if the request fails it is
            // never shown.
            mHeaderView.setVisibility(View.GONE);
            super.initViews(false);
        }
        // The spinner is turned off only in the section load listener.
        setSpinnerVisible(true);

        // One request returns both the image URLs and the network name that becomes the title.
        mNetworksDataProvider.requestNetworkImageUrl(mRefId, mRestUrl, new NetworksDataProvider.NetworkImageUrlListener() {
            /**
             * @see NetworksDataProvider.NetworkImageUrlListener
             */
            @Override
            public void onNetworkThumbnailUrlSuccess(final String name, List<String> imageUrlList) {
                // Only the first URL is used, and an empty or missing list gives null.
                final String networkImageURL = MobiUtil.hasFirstItem(imageUrlList) ? imageUrlList.get(0) : null;
                // The callback may arrive off the handler's thread, so all view changes are posted
                // to mHandler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageView networkImageView = (ImageView) mHeaderView.findViewById(R.id.details_thumb);
                        FrescoHelper.loadImage(networkImageURL, networkImageView);
                        mHeaderView.setVisibility(View.VISIBLE);

                        //Update title given data has arrived for mobile app.
                        if (AppManager.isMobile()) {
                            // Only on mobile is the title replaced; the action bar was started
                            // with an empty title in onCreate.
                            setActionBarTitle(name);
                        }
                    }
                });
            }

            /**
             * @see NetworksDataProvider.NetworkImageUrlListener
             */
            @Override
            public void onNetworkThumbnailUrlFailed(String details) {
                // Failure is only logged, and the sections still load on their own.
                MobiLog.getLog().w(TAG, "Failed to get thumbnailImage for {} : {}", mRefId, details);
            }
        });
    }

    @Override
    protected void initData() {
        // Without a reference id nothing is requested and the listener never runs.
        if (MobiUtil.isEmpty(mRefId)) {
            MobiLog.getLog().e(TAG, "No ID provided for Details");
        } else {
            // A refresh that comes in while a load is pending starts no new load; the pending
            // load's completion ends the refresh indicator.
            if (!mSectionsViewModel.isPending()) {
                mSectionsViewModel.loadData(mIsManualRefresh);
            }
        }
    }

    /**
     * Left empty, so the base class's offset listener for the out-of-view check is not set up
     * here.
     */
    @Override
    protected void initOffsetListenerForOutOfViewCheck() {
    }

    @Override
    public void onRefreshStarted(View view) {
        mIsManualRefresh = true;
        initData();
    }

    @Override
    public String getScreenName() {
        // With no reference id, no screen name is reported.
        return mRefId == null ? null : "DetailPage/Network";
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        return new ErrorAlert.DefaultErrorListener() {
            /**
             * @see ErrorAlert.DefaultErrorListener
             */
            @Override
            public void onUserDismissedError(ErrorType errorType) {
                // Dismissing an error from a pull keeps the screen and only clears the flag; any
                // other error closes the activity.
                if (mIsManualRefresh) {
                    mIsManualRefresh = false;
                } else {
                    // A screen opened from a deep link first navigates home with CLEAR_TOP and
                    // NEW_TASK and extras for the featured page, then finishes.
                    if (mIsDeepLink) {
                        setIsDeepLink(false);
                        int[] flags = {Intent.FLAG_ACTIVITY_CLEAR_TOP, Intent.FLAG_ACTIVITY_NEW_TASK};
                        Flow.goTo(DetailsNetworkActivity.this, PathHelper.getHome(), flags, -1,
                                new Intent().putExtra("goto_featured", true).putExtra("allow_app_launch", true));
                    }
                    DetailsNetworkActivity.this.finish();
                }
            }
        };
    }
}
