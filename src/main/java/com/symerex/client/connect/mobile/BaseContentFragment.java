/*
 * Shows a paged grid of content in a fragment, with pull-to-refresh, loading more as the user
 * scrolls, and an optional filter header bar whose background fades in as the grid scrolls under
 * it. onCreate gets the adapter and data source from the subclass factory methods. onCreateView
 * wires the grid, its footer spinner, the scroll listener and pull-to-refresh, and may start the
 * first load. refreshData and getNextPage both go through getData, which subscribes to the source
 * on the io scheduler, adds results to mData on the main thread and ends in setRefreshComplete.
 * setUserVisibleHint starts a load when the fragment becomes visible with no data, and cancels a
 * pending request when it is hidden.
 */
package com.symerex.client.connect.mobile;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.ui.CustomGridView;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.util.FilterManager;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class BaseContentFragment extends MainFragment implements LandingFragment,
                                                                          OnRefreshListener {
    public static final String TAG = BaseContentFragment.class
            .getSimpleName();
    /**
     * Bound to the main looper, so the scroll posted by scrollToTop runs on the UI thread.
     */
    protected Handler mHandler;
    /**
     * When true, loads happen only in onResume; the loads at view creation and on becoming visible
     * are skipped.
     */
    public boolean mIsRefreshOnResume;
    /**
     * Items from every page loaded so far; a full reload empties it through clearAdapter.
     */
    public List<ContentData> mData;
    public ContentDataSource mContentSource;
    /**
     * True only after setUserVisibleHint ran while the view existed; onCreateView uses it to skip
     * a second initial load.
     */
    protected boolean mIsViewReady;
    private ProgressBar mSpinner;
    private CustomGridView mGridView;
    private PullToRefreshLayout mPullToRefreshLayout;
    private boolean mHasFilterUI;
    private TextView mFilterTextView;
    private View mFilterTextLayout;
    private View mFilterArrow;
    private Button mFilterClearButton;
    private Drawable mFilterDrawable;
    private View mFilterErrorView;

    /**
     * Filter state is read and written under the key from getTAG, so each subclass keeps its own
     * filters.
     */
    private final FilterManager mFilterManagerInstance = FilterManager
            .getInstance();
    private BaseContentAdapter mBaseAdapter;
    /**
     * Kept so that setUserVisibleHint can cancel the request when the fragment is hidden.
     */
    private Subscription mRequestSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        mData = new ArrayList<>();
        // Both are created here, before onCreateView, because the grid and refreshData use them
        // straight away.
        mBaseAdapter = createListAdapter();
        mContentSource = createContentAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View baseView = inflater.inflate(getRootLayoutID(), container, false);

        // The filter UI is enabled only when the layout from getRootLayoutID contains
        // filter_header_bar; every other filter field stays null otherwise.
        mHasFilterUI = baseView.findViewById(R.id.filter_header_bar) !=
                null;
        if (mHasFilterUI) {
            initFilterBar(baseView);
        }

        mGridView = (CustomGridView) baseView.findViewById(R.id.base_grid);

        // The spinner is added as a grid footer, so it shows under the last row while getData is
        // loading and is hidden by setRefreshComplete.
        mSpinner = new ProgressBar(getActivity());
        mSpinner.setIndeterminate(true);
        mSpinner.setVisibility(View.GONE);
        mGridView.addFooterView(mSpinner);

        mGridView.setAdapter(mBaseAdapter);

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Lets the full-alpha value be set once after scrolling past the first item, rather
            // than on every scroll callback.
            private boolean mAtMaxAlpha = false;

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Only the idle state reports the last visible position, so fast scrolling
                    // does not report every step.
                    setHighestVisibleIndex(mGridView
                            .getLastVisiblePosition());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                if (mHasFilterUI) {
                    // At the top, the header alpha moves from initial to max as the first child
                    // slides under the filter text layout.
                    if (firstVisibleItem <= 0) {
                        View gridChildView = mGridView.getChildAt(0);
                        Resources res = getResources();
                        if (gridChildView == null) {
                            mFilterDrawable.setAlpha(res.getInteger(R.integer.filter_bar_initial_alpha));
                        } else {
                            // For example, with a coverage of 50 and a layout height of 100, the
                            // distance is 50; a layout bottom of 100 and a child top of 75 give an
                            // overlap of 25 and a ratio of 0.5, so initial 100 and max 200 give
                            // alpha 150. The ratio is clamped to between 0 and 1.
                            float fudgeFactor = ((float)getResources().getInteger(R.integer.filter_bar_coverage_percentage)) / 100f;
                            float distanceToTraverse = ((float)mFilterTextLayout.getHeight()) * fudgeFactor;
                            float ratio = Math.min(Math.max(mFilterTextLayout.getBottom() - gridChildView.getTop(), 0) / distanceToTraverse, 1f);
                            int newAlpha = res.getInteger(R.integer.filter_bar_initial_alpha) + ((int) (ratio * (res.getInteger(R.integer.filter_bar_max_alpha) - res.getInteger(R.integer.filter_bar_initial_alpha))));
                            mFilterDrawable.setAlpha(newAlpha);
                        }

                        // Cleared so that scrolling past the top again sets full alpha again.
                        mAtMaxAlpha = false;
                    } else if (!mAtMaxAlpha && MobiUtil.isValid(mData)) {
                        mFilterDrawable.setAlpha(getResources().getInteger(R.integer.filter_bar_max_alpha));
                        mAtMaxAlpha = true;
                    }
                }

                // Requests more once the visible range comes within 8 items of the adapter count:
                // with a count of 40, first 30 and 3 visible, 33 > 32 triggers it. An empty
                // adapter never triggers it, and getNextPage ignores the repeated calls while a
                // request is pending.
                boolean needLoad = !mBaseAdapter.isEmpty() && (firstVisibleItem + visibleItemCount > (mBaseAdapter.getCount() - 8));
                if (needLoad) {
                    getNextPage();
                }
            }
        });

        mPullToRefreshLayout = (PullToRefreshLayout) baseView.findViewById(R.id.base_refresh);
        ActionBarPullToRefresh.SetupWizard wizard = ActionBarPullToRefresh.from(getActivity())
                .theseChildrenArePullable(R.id.base_grid);
        // This fragment receives the pull through onRefreshStarted.
        wizard.mOnRefreshListener = this;
        wizard.mOptions = Options.create().scrollDistance().mOptions;
        wizard.setup(mPullToRefreshLayout);
        // Loads started automatically count as non-manual, so getData clears the grid at once
        // rather than waiting for results.
        mIsManualRefresh = false;

        // Force data refresh for only the first active fragment.
        // Other fragments will be refreshed when swiping to them.
        if (!mIsViewReady && !mIsRefreshOnResume) {
            refreshData();
        }

        return baseView;
    }

    /**
     * Subclasses may override this; the layout needs base_grid and base_refresh, while
     * filter_header_bar is optional.
     */
    protected int getRootLayoutID() {
        return R.layout.fragment_base;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsRefreshOnResume) {
            refreshData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Without a view, nothing here can be updated, so the fragment is only marked not ready.
        if (getView() != null) {
            mIsViewReady = true;
            if (getUserVisibleHint() && mData != null &&
                    mData.isEmpty() && !mIsRefreshOnResume) {
                refreshData();
            } else if (!getUserVisibleHint() &&
                    (mRequestSubscription != null) &&
                    (mContentSource != null) &&
                    mContentSource.isPending()) {
                // Once unsubscribed, neither callback runs, so the pull indicator is ended here
                // instead.
                mRequestSubscription.unsubscribe();
                if ((mPullToRefreshLayout != null) && mPullToRefreshLayout.isRefreshing()) {
                    setRefreshComplete();
                }
            }
        } else {
            // Reset so that the next onCreateView loads again, unless refresh-on-resume is set.
            mIsViewReady = false;
        }
    }

    public void onFilterClick() {
        // The dialog works on this fragment's own filter key, and the Runnable reloads after the
        // user confirms.
        mFilterManagerInstance.showFilterDialog(getTAG(), new Runnable() {
            @Override
            public void run() {
                refreshData();
            }
        });
    }

    private void initFilterBar(final View baseView) {
        mFilterTextLayout = baseView.findViewById(R.id.filter_bar_text_layout);
        mFilterTextView = (TextView) baseView
                .findViewById(R.id.filter_bar);
        mFilterArrow = baseView.findViewById(R.id.filter_bar_arrow);
        mFilterClearButton = (Button) baseView
                .findViewById(R.id.filter_bar_clear_button);
        mFilterErrorView = baseView.findViewById(R.id.filter_no_content);
        // Mutated so that the alpha changes do not affect other views that share the same
        // background drawable.
        mFilterDrawable = baseView.findViewById(R.id.filter_header_bar).getBackground().mutate();
        final boolean hasSelectedFilters = mFilterManagerInstance
                .hasFilterSettings(this.getTAG());

        mFilterDrawable.setAlpha(getResources().getInteger(R.integer.filter_bar_initial_alpha));
        mFilterTextView.setText(mFilterManagerInstance
                .getTabText(this.getTAG()));
        mFilterTextLayout.setSelected(hasSelectedFilters);
        mFilterTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewIn) {
                BaseContentFragment.this.onFilterClick();
            }
        });
        // The arrow shows only with no filters selected and the clear button only with some;
        // INVISIBLE keeps the button's space in the layout.
        mFilterArrow.setVisibility(hasSelectedFilters ? View.GONE : View.VISIBLE);
        mFilterClearButton.setVisibility(!hasSelectedFilters ? View.INVISIBLE
                : View.VISIBLE);
        mFilterClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Filters are cleared before the reload, so updateSearchRequest sees the new
                // state.
                mFilterManagerInstance
                        .clearFilterSettings(BaseContentFragment.this
                                .getTAG());
                refreshData();
            }
        });
    }

    @Override
    public void onRefreshStarted(View view) {
        // Marking the load as manual keeps the old items on screen until new data arrives, so the
        // grid does not go blank during a pull.
        mIsManualRefresh = true;
        refreshData();
    }

    protected void setRefreshComplete() {
        // Filter state is read again because a filter change or clear may have come before this
        // load.
        String tabText = mFilterManagerInstance
                .getTabText(BaseContentFragment.this.getTAG());
        Boolean hasSelectedFilters = mFilterManagerInstance
                .hasFilterSettings(BaseContentFragment.this.getTAG());
        mSpinner.setVisibility(View.GONE);
        setHighestVisibleIndex(mGridView.getLastVisiblePosition());
        mPullToRefreshLayout.setRefreshComplete();
        if (mHasFilterUI) {
            mFilterTextLayout.setSelected(hasSelectedFilters);
            mFilterTextView.setText(tabText);
            mFilterArrow.setVisibility(hasSelectedFilters ? View.GONE : View.VISIBLE);
            mFilterClearButton.setVisibility(!hasSelectedFilters ? View.INVISIBLE
                    : View.VISIBLE);
        }
    }

    @Override
    public void refreshData() {
        // Ignored while a request is pending, so repeated pulls or filter changes do not start
        // overlapping loads.
        if (!mContentSource.isPending()) {
            mContentSource.clear();
            getData(true);
        }
    }

    /**
     * Async request for the next page.
     */
    private void getNextPage() {
        // Grows the adapter's count unless it has reachedEnd, then fetches from the network only
        // when the source is idle, has more data and the adapter says it needs a prefetch.
        if (!mBaseAdapter.reachedEnd()) {
            mBaseAdapter.increaseCount();
            mBaseAdapter.notifyDataSetChanged();
        }
        if (!mContentSource.isPending() && mContentSource.hasMoreData()
                && mBaseAdapter.needPrefetch()) {
            // Page loads are never manual, so a later full reload started automatically clears at
            // once.
            mIsManualRefresh = false;
            getData(false);
        }
    }

    private void getData(final boolean clearPreviousData) {
        // An automatic full reload clears now; a manual one clears in the success callback, so on
        // an error the old items stay visible.
        if (clearPreviousData && !mIsManualRefresh) {
            clearAdapter();
        }

        mSpinner.setVisibility(View.VISIBLE);
        if (mHasFilterUI) {
            mFilterErrorView.setVisibility(View.GONE);
        }

        // The lift collects every emitted item into one list; work runs on the io scheduler and
        // results arrive on the main thread.
        mRequestSubscription = mContentSource.getData(updateSearchRequest())
            .lift(OperatorToObservableList.<ContentData>instance())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<List<ContentData>>() {
                @Override
                public void call(List<ContentData> contentData) {
                    if (clearPreviousData && mIsManualRefresh) {
                        clearAdapter();
                    }
                    mData.addAll(contentData);
                    // The count grows on a first page, or when the adapter had already reached the
                    // end, so the new items become visible.
                    if (clearPreviousData || mBaseAdapter.reachedEnd()) {
                        mBaseAdapter.increaseCount();
                    }

                    // Show the no-content view when a filter is set and nothing was loaded.
                    if (mHasFilterUI &&
                            mFilterManagerInstance.hasFilterSettings(BaseContentFragment.this
                                    .getTAG())) {
                        mFilterErrorView.setVisibility(mData.isEmpty() ?
                                View.VISIBLE : View.GONE);
                    }

                    mBaseAdapter.notifyDataSetChanged();
                    setRefreshComplete();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Show an alert only if the fragment is active.
                    if (getUserVisibleHint()) {
                        // The alert is shown only while the fragment is visible to the user, but
                        // the spinner and pull indicator are ended either way.
                        new ErrorAlert.Builder(throwable).queue();
                    }
                    setRefreshComplete();
                }
            });
    }

    @Override
    public void refreshUI(String action) {
        if (mBaseAdapter != null) {
            mBaseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the list adapter for the implementing fragment.
     */
    public abstract BaseContentAdapter createListAdapter();

    /**
     * Creates the content data source for the implementing fragment.
     */
    public abstract ContentDataSource createContentAdapter();

    /**
     * Retrieves the tag for the implementing fragment.
     */
    public abstract String getTAG();

    /**
     * Called at the start of each load, so the request reflects the current filters.
     */
    public abstract SearchRequest.Builder updateSearchRequest();

    private void clearAdapter() {
        // The count is reset with the data so the adapter never shows more rows than mData holds.
        mData.clear();
        mBaseAdapter.resetCount();
        mBaseAdapter.notifyDataSetChanged();
    }

    public void scrollToTop() {
        // Does nothing if called before onCreate has created the handler.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mGridView.smoothScrollToPosition(0);
                }
            });
        }
    }

    @Override
    public void sendHighestIndexLog() {
        // Logs only after data has loaded; the loaded range always starts at 1 and ends at the
        // adapter count.
        if (!MobiUtil.isEmpty(mData)) {
            String visibleItemIndexRange = mGridView.getFirstVisiblePosition() + "|"
                    + mGridView.getLastVisiblePosition();
            String loadedItemIndexRange = "1" + "|" + mBaseAdapter.getCount();
            String totalItems = String.valueOf(mData.size());
            String lastVisibleIndex = String.valueOf(mHighestVisibleIndex);
            String promoLibraryName = "";

            Analytics.fillPageLoadInfo(visibleItemIndexRange, loadedItemIndexRange, totalItems,
                                       lastVisibleIndex, promoLibraryName);
            Analytics.logHighestVisibleIndex();
        }
    }

    /**
     * Returns the ids of the items before currentItemId, nearest first: for items A, B, C and
     * current C it gives [B, A]. If the id is not found it returns every id reversed, and a null
     * id gives null.
     */
    private List<String> getPlaylist(String currentItemId) {
        if (currentItemId != null) {
            List<String> playlist = new ArrayList<>();
            for (ContentData item : mData) {
                if (!item.getId().equals(currentItemId)) {
                    playlist.add(0, item.getId());
                } else {
                    return playlist;
                }
            }
            return playlist;
        }
        return null;
    }
}
