/*
 * Base for activities that show a paged content grid with pull-to-refresh. Subclasses supply the
 * layout, data source, views, title and the actual getData, and report results through
 * handleSuccessData. Nothing here sets mPendingRequest to true or sets mHasMoreData;
 * setRefreshComplete clears mPendingRequest. A full reload runs at creation, on a pull, and on
 * resuming after at least five minutes paused.
 */
package com.symerex.client.connect.mobile;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ProgressBar;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.ui.CustomGridView;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class BaseHomeChildActivity extends BaseMobileActivity implements OnRefreshListener {

    /**
     * Set by onPause and read by onResume to decide whether to reload.
     */
    private long mBackgroundStartTime = 0;
    private int mActivityResult;
    protected ProgressBar mSpinner;
    protected CustomGridView mGridView;
    protected PullToRefreshLayout mPullToRefreshLayout;
    protected List<ContentData> mData;
    protected ContentDataSource mContentSource;
    protected BaseContentAdapter mBaseAdapter;
    protected boolean mIsManualRefresh;

    // Flow Control variables
    protected boolean mHasMoreData;
    protected boolean mPendingRequest;
    protected Subscription mGetDataSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        // mData and the source exist before initViews and the first refreshData use them.
        mData = new ArrayList<>();
        mContentSource = getContentDataAdapter();

        initActionBar();
        initViews();

        mIsManualRefresh = false;
        refreshData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        long currentTIme = System.currentTimeMillis();
        // Refresh after being in the background for at least five minutes.
        if (mActivityResult == 39325 &&
            currentTIme - mBackgroundStartTime >= 300000L) {
            refreshData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityResult = 39325;
        mBackgroundStartTime = System.currentTimeMillis();
    }

    @Override
    protected void refreshUI(String action) {
        if (mBaseAdapter != null) {
            mBaseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelled so no result arrives after the activity is gone.
        if (mGetDataSubscription != null) {
            mGetDataSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        return null;
    }

    protected abstract int getLayoutResource();

    protected abstract ContentDataSource getContentDataAdapter();

    protected abstract void initViews();

    protected abstract void getData(boolean clearPreviousData);

    protected abstract int getTitleResource();

    @Override
    protected void initActionBar() {
        super.initActionBar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getText(getTitleResource()));
            actionBar.setIcon(null);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        mIsManualRefresh = true;
        refreshData();
    }

    protected void setRefreshComplete() {
        // Posted through mHandler, so the spinner and pull indicator are updated there and the
        // pending flag is cleared in the same step.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSpinner.setVisibility(View.GONE);
                mPendingRequest = false;
                mPullToRefreshLayout.setRefreshComplete();
            }
        });
    }

    private void refreshData() {
        // A reload started while a request is pending is dropped.
        if (!mPendingRequest) {
            mContentSource.clear();
            getData(true);
        }
    }

    protected void getNextPage() {
        // Same paging rule as the fragment: grow the adapter's count unless it has reached the
        // end, then fetch only if idle, more data exists and a prefetch is needed.
        if (!mBaseAdapter.reachedEnd()) {
            mBaseAdapter.increaseCount();
            mBaseAdapter.notifyDataSetChanged();
        }
        if (!mPendingRequest && mHasMoreData && mBaseAdapter.needPrefetch()) {
            mIsManualRefresh = false;
            getData(false);
        }
    }

    protected void handleSuccessData(List<ContentData> contentData, boolean hasMoreData,
                                     boolean clearPreviousData) {
        // A manual refresh clears only now that new data has arrived.
        if (clearPreviousData && mIsManualRefresh) {
            clearAdapter();
        }
        // A result without a first item queues a data error and keeps the existing items; either
        // way setRefreshComplete ends the load.
        if (MobiUtil.hasFirstItem(contentData)) {
            synchronized (mData) {
                mData.addAll(contentData);
            }
            if (clearPreviousData || mBaseAdapter.reachedEnd()) {
                mBaseAdapter.increaseCount();
            }
            mBaseAdapter.notifyDataSetChanged();
        } else {
            new ErrorAlert.Builder(ErrorType.DATA_ERROR).queue();
        }
        setRefreshComplete();
    }

    protected void clearAdapter() {
        // Locked on mData like the addAll in handleSuccessData, so a clear and an append cannot
        // run at the same time.
        synchronized (mData) {
            mData.clear();
            mBaseAdapter.resetCount();
            mBaseAdapter.notifyDataSetChanged();
        }
    }
}
