/*
 * Shows a grid of recommended content, limited to the recommendation types named in the launching
 * intent. onCreate turns the intent's type strings into enum values. initViews then uses them to
 * choose portrait or landscape cells, and getData uses them to build the search request. Results
 * come back on the main thread as one list and go to the inherited handleSuccessData. Scrolling
 * near the end of the grid asks for another page, and pull to refresh uses this activity as its
 * listener. The spinner, grid, adapter, data list and data source are inherited fields shared with
 * the base class.
 */
package com.symerex.client.connect.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.CustomGridView;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.ondemand.SearchRequest.RecommendationType;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Activity to display recommendation recommended for the user.
 */
public class RecommendationActivity extends BaseHomeChildActivity {

    public static final String TAG = RecommendationActivity.class.getSimpleName();

    /**
     * Filled only in onCreate. It stays empty when the intent carries no type list, and then the
     * request gets no type and the grid uses landscape cells.
     */
    private List<RecommendationType> mRecommendationTypes = new ArrayList<RecommendationType>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        if (intent != null) {

            List<String> recTypes = intent.getStringArrayListExtra("com.symerex.mobiconnect.RECOMMENDATION_TYPE");

            if (recTypes != null) {

                for (String recType : recTypes) {
                    try {
                        // Each entry is upper-cased with a fixed locale, so matching the enum
                        // names does not depend on the device language. An entry that matches no
                        // constant throws, and it is logged and skipped, so one bad entry does not
                        // drop the others.
                        mRecommendationTypes.add(RecommendationType.valueOf(recType.toUpperCase(Locale.US)));
                    } catch (Exception e) {
                        MobiLog.getLog().w(TAG, "Invalid Recommendation Enum:{}", recType);
                    }
                }
            }
        }

        // Parsing runs before the base onCreate, so the type list is already filled for any view
        // setup or data request that the base class starts from there.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {

        mSpinner = (ProgressBar) findViewById(R.id.details_spinner);

        mGridView = (CustomGridView) findViewById(R.id.base_grid);

        boolean usePortraitCells = false;

        // Portrait cells are used only when MobiUtil.isValid accepts the list and CLIP is not
        // among the types. An empty list, or any list that contains CLIP, gives landscape cells
        // and the landscape column count.
        if (MobiUtil.isValid(mRecommendationTypes) && !mRecommendationTypes.contains(RecommendationType.CLIP)) {
            usePortraitCells = true;
        }

        int numOfGridCells;
        if(usePortraitCells) {
            numOfGridCells = getResources().getInteger(R.integer.poster_grid_column_count);
        } else {
            numOfGridCells = getResources().getInteger(R.integer.landscape_grid_column_count);
        }

        mGridView.setNumColumns(numOfGridCells);

        // The adapter gets the same flag as the column count, so its cell layout and image loading
        // match the grid.
        mBaseAdapter = new RecommendationListAdapter(this, usePortraitCells, mData);
        mGridView.setAdapter(mBaseAdapter);

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Request the next page when fewer than 8 items remain below the visible area
                boolean loadMore = !mBaseAdapter.isEmpty()
                        && firstVisibleItem + visibleItemCount > mBaseAdapter.getCount() - 8;
                // For example, with 40 items and items 30 to 35 on screen, 30 + 6 = 36 is more
                // than 40 - 8 = 32, so the next page is requested. An empty adapter never triggers
                // this, and onScroll can fire many times while the condition holds.
                if (loadMore) {
                    getNextPage();
                }
            }
        });

        /*
        ** Pull to Refresh
        */
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.base_refresh);
        // Only the grid can start a pull, and pulls report back to this activity.
        ActionBarPullToRefresh.from(this).theseChildrenArePullable(R.id.base_grid)
                .options(Options.create().scrollDistance().build())
                .listener(this)
                .setup(mPullToRefreshLayout);
    }

    @Override
    protected void getData(final boolean clearPreviousData) {
        // On a manual pull refresh the old items stay on screen and the spinner stays hidden.
        // clearPreviousData is still passed on to handleSuccessData.
        if (clearPreviousData && !mIsManualRefresh) {
            clearAdapter();
        }

        // Inherited flag that marks a request as in flight; it is set before the subscription
        // starts.
        mPendingRequest = true;
        if (!mIsManualRefresh) {
            mSpinner.setVisibility(View.VISIBLE);
        }

        SearchRequest.Builder requestBuilder = new SearchRequest.Builder();

        if (mRecommendationTypes != null) {
            for (RecommendationType type : mRecommendationTypes) {
                requestBuilder.ofRecommendationType(type);
            }
        }

        // The source emits items one by one. OperatorToObservableList gathers them into a single
        // list, so the success callback runs once per request. The fetch runs on the io scheduler,
        // and the callbacks run on the main thread because they touch views. hasMoreData is read
        // only after the list has arrived.
        mGetDataSubscription = mContentSource.getData(requestBuilder).lift(OperatorToObservableList.<ContentData>instance())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ContentData>>() {
                    @Override
                    public void call(List<ContentData> contentData) {
                        handleSuccessData(contentData, mContentSource.hasMoreData(), clearPreviousData);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the error alert is queued and the refresh state is reset, and
                        // the shown data is left unchanged.
                        new ErrorAlert.Builder(throwable).queue();
                        setRefreshComplete();
                    }
                });
    }

    @Override
    public String getScreenName() {
        return "Home/Recommended";
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        // No extra action is taken when the user dismisses an error on this screen.
        return null;
    }

    @Override
    protected ContentDataSource getContentDataAdapter() {
        return ContentDataFactory.createSource(ContentData.Type.RECOMMENDATION);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_recommendation;
    }

    @Override
    protected int getTitleResource() {
        return R.string.recommendation_title;
    }
}
