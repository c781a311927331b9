/*
 * Shows the resume-watching grid, loading items from a recently-watched content source on an IO
 * thread and handing the list to the base class on the main thread. Scrolling near the end of the
 * grid asks for the next page, and a pull-to-refresh gesture refreshes the data. A manual refresh
 * keeps the old items and hides the spinner while reloading.
 */
package com.symerex.client.connect.mobile;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.ui.CustomGridView;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class RecentlyWatchedActivity extends BaseHomeChildActivity {
    public static final String TAG = RecentlyWatchedActivity.class.getSimpleName();

    @Override
    protected void initViews() {
        mGridView = (CustomGridView) findViewById(R.id.base_grid);
        mSpinner = (ProgressBar) findViewById(R.id.details_spinner);
        // The adapter wraps mData, the list the base class fills through handleSuccessData.
        mBaseAdapter = new RecentlyWatchedListAdapter(this, mData);

        mGridView.setAdapter(mBaseAdapter);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // ignore for now
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Loads more when the visible window reaches the last 8 items: with 20 items,
                // first 4 and 9 visible gives 13 > 12, so the next page is requested.
                final boolean loadMore = !mBaseAdapter.isEmpty()
                        && firstVisibleItem + visibleItemCount > mBaseAdapter.getCount() - 8;
                if (loadMore) {
                    getNextPage();
                }
            }
        });

        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.base_refresh);

        // Make the grid pullable, and set this Activity as the OnRefreshListener
        ActionBarPullToRefresh.SetupWizard wizard = ActionBarPullToRefresh.from(this)
                .theseChildrenArePullable(R.id.base_grid);
        // The activity itself receives the refresh callbacks.
        wizard.mOnRefreshListener = this;
        // Limit the pull distance
        wizard.mOptions = Options.create().scrollDistance$34827132().mOptions;
        wizard.setup(mPullToRefreshLayout);
    }

    @Override
    protected void getData(final boolean clearPreviousData) {
        // Old items are cleared only for a non-manual reload; a pull-to-refresh keeps them until
        // new data arrives.
        if (clearPreviousData && !mIsManualRefresh) {
            // Data is not cleared here on a manual pull to refresh
            clearAdapter();
        }

        mPendingRequest = true;
        if (!mIsManualRefresh) {
            mSpinner.setVisibility(View.VISIBLE);
        }

        // The lift collects every emitted item into one list, so the success callback runs once
        // with all items.
        mGetDataSubscription = mContentSource.getData(null)
                .lift(OperatorToObservableList.<ContentData>instance())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ContentData>>() {
                    @Override
                    public void call(List<ContentData> contentData) {
                        // hasMoreData is read after the fetch completes, so it reflects the page
                        // just loaded.
                        handleSuccessData(contentData, mContentSource.hasMoreData(), clearPreviousData);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure an error alert is queued and the refresh indicator is
                        // stopped.
                        new ErrorAlert.Builder(throwable).queue();
                        setRefreshComplete();
                    }
                });
    }

    @Override
    public String getScreenName() {
        return "Home/Resume Watching";
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        // No error listener is supplied for this screen.
        return null;
    }

    @Override
    protected ContentDataSource getContentDataAdapter() {
        return ContentDataFactory.createSource(ContentData.Type.RECENTLY_WATCHED);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.recently_watched;
    }

    @Override
    protected int getTitleResource() {
        return R.string.recently_watched_title;
    }
}
