/*
 * Shows a paged grid of content for one module, built from the extras that ModuleTemplate's
 * see-more link puts in its intent. onCreate resolves the title, module id and source query
 * through ModuleDataSourceMapper into a data source and request object, then wires a
 * GridLayoutManager and a ModuleItemTemplateAdapter over a shared list. fetchMoreData loads a
 * batch off the main thread and appends it to that list; it runs on each start, after a refresh,
 * and from the scroll listener when the grid nears its end. Dismissing an error alert closes the
 * activity.
 */
package com.symerex.client.connect.mobile.modules;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.mobile.BaseMobileActivity;
import com.symerex.client.connect.mobile.R;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_CHILD_ITEM_TEMPLATE_TYPE;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_CHILD_SOURCE_QUERY;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_CHILD_TITLE;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.MODULE_ID;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.TYPE_LANDSCAPE_BRIEF;

public class ModuleChildActivity extends BaseMobileActivity {

    RecyclerView mRecyclerView;

    GridLayoutManager mGridLayoutManager;
    ContentDataSource mModuleChildDataSource;
    Object mRequestObject;
    List<ContentData> mCurrentDataList;
    ModuleItemTemplate mItemTemplate;
    ModuleItemTemplateAdapter mItemTemplateAdapter;
    int mModuleItemType;
    String mTitle;

    /**
     * Item count recorded when the load trigger was last armed; the scroll listener arms again
     * only after the grid grows past it, and refreshUI resets it to 0.
     */
    private int mPreviousTotalOfItemsInGrid = 0;
    /**
     * True while no load is armed; the scroll listener sets it false when new items arrive and
     * back to true once it has decided whether to fetch.
     */
    private boolean mRefreshOfRecyclerCompleted = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_module_child);

        Intent intent = getIntent();
        String title = intent.getStringExtra(MODULE_CHILD_TITLE);
        String childQueryId = intent.getStringExtra(MODULE_ID);
        String fullSearchQuery = intent.getStringExtra(MODULE_CHILD_SOURCE_QUERY);
        // Falls back to the landscape brief type when the intent lacks the extra.
        mModuleItemType = intent.getIntExtra(MODULE_CHILD_ITEM_TEMPLATE_TYPE, TYPE_LANDSCAPE_BRIEF);

        ModuleDataSourceMapper dataSourceMapper = new ModuleDataSourceMapper();
        // The same request object is passed on every fetch for the life of the screen.
        DataSourceContainer dataSourceContainer = dataSourceMapper.mapToDataSource(title, childQueryId, fullSearchQuery);
        mModuleChildDataSource = dataSourceContainer.getDataSource();
        mRequestObject = dataSourceContainer.getRequestData();

        mTitle = title;

        initActionBar();
        mToolbar.setTitle(mTitle);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.addOnScrollListener(getRecyclerOnScrollListener());

        mItemTemplate = ModuleTemplateFactory.createItemTemplate(mModuleItemType);

        // The column count comes from an integer resource named by the item template, so each
        // template sets its own span.
        mGridLayoutManager = new GridLayoutManager(this,
                getResources().getInteger(mItemTemplate.getSpanCountResourceInt()));
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        mCurrentDataList = new ArrayList<>();
        // The adapter keeps this same list instance, so the grid is updated by appending to or
        // clearing mCurrentDataList and then calling notifyDataSetChanged.
        mItemTemplateAdapter = new ModuleItemTemplateAdapter
                (mCurrentDataList,
                        mItemTemplate,
                        new ModuleItemTemplateAdapter.VHProvider() {
                            @Override
                            public ModuleVH createVH(Context context, ViewGroup parent, int viewType) {
                                return ModuleTemplateFactory
                                        .createItemVH(mModuleItemType, context, parent);
                            }
                        },
                        this
                );
        mRecyclerView.setAdapter(mItemTemplateAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each call to onStart requests another batch, appended to whatever the list already
        // holds.
        fetchMoreData();
    }

    @Override
    public String getScreenName() {
        return "Module/Child/" + mTitle;
    }

    @Override
    protected void refreshUI(String eventOrApi) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The list is cleared and the adapter notified before refetching, so the new batch
                // does not land behind stale items. Resetting the recorded count to 0 lets the
                // scroll listener arm again.
                if (mModuleChildDataSource != null) {
                    mModuleChildDataSource.clear();
                }

                mCurrentDataList.clear();
                mPreviousTotalOfItemsInGrid = 0;

                mItemTemplateAdapter.notifyDataSetChanged();

                fetchMoreData();
            }
        });
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {

        return new ErrorAlert.DefaultErrorListener() {
            @Override
            public void onUserDismissedError(ErrorType errorType) {
                // Dismissing any error alert closes this screen.
                finish();
            }
        };
    }

    private RecyclerView.OnScrollListener getRecyclerOnScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = mRecyclerView.getChildCount();
                int totalItemCount = mGridLayoutManager.getItemCount();
                int firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();

                // With 0 recorded and 20 items after the first load, the flag turns false and 20
                // is recorded.
                if (mRefreshOfRecyclerCompleted) {
                    if (totalItemCount > mPreviousTotalOfItemsInGrid) {
                        mRefreshOfRecyclerCompleted = false;
                        mPreviousTotalOfItemsInGrid = totalItemCount;
                    }
                }

                if (!mRefreshOfRecyclerCompleted) {
                    // Fires when the items beyond the visible ones number no more than the first
                    // visible position plus a screenful: with 20 items, 6 visible and the first at
                    // 8, 14 <= 14 triggers. The flag returns to true whether or not a fetch
                    // happened, so nothing more loads until the count grows past the recorded
                    // total.
                    if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleItemCount)) {
                        if (mModuleChildDataSource != null && mModuleChildDataSource.hasMoreData()) {
                            fetchMoreData();
                        }
                        mRefreshOfRecyclerCompleted = true;
                    }
                }
            }
        };
    }

    private void fetchMoreData() {
        // OperatorToObservableList gathers every emitted item into one list, loading runs on the
        // io scheduler, and toSingle with observeOn delivers that list once on the main thread,
        // where it is appended and the adapter notified; an error queues an ErrorAlert instead.
        mModuleChildDataSource.getData(mRequestObject)
                .lift(OperatorToObservableList.<ContentData>instance())
                .subscribeOn(Schedulers.io())
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ContentData>>() {
                    @Override
                    public void call(List<ContentData> contentData) {
                        mCurrentDataList.addAll(contentData);
                        mItemTemplateAdapter.notifyDataSetChanged();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        new ErrorAlert.Builder(throwable).queue();
                    }
                });
    }
}
