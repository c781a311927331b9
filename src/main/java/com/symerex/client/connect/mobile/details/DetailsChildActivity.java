/*
 * Reads a content type and an id from the intent's URI, builds one paged request for them, and
 * fills a list through DetailsListAdapter as the user scrolls. parseUri runs in onCreate and sets
 * mContentSource and mRequestData. The first loadPage waits for the startup sequence in onResume,
 * and the scroll listener starts later pages. Each page is appended to mData, the same list the
 * adapter was built on, so the adapter shows the new rows without being given a new list.
 */
package com.symerex.client.connect.mobile.details;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.epg.ChannelRequestInfo;
import com.symerex.client.connect.core.flow.PathQueryConstants;
import com.symerex.client.connect.core.ui.CustomListView;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.mobile.BaseMobileActivity;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

/**
 * The whole of one section of a details list (path_details_child, opened by its "See All" row):
 * every item of one content type (media_type, a ContentData.Type name) that belongs to a network
 * (id), or, with refType=sku_ids, to one of the SKUs in id (separated by '|'). SetOnClick=false
 * shows the items without making them clickable. Pages are loaded as the list is scrolled.
 */
public class DetailsChildActivity extends BaseMobileActivity {
    public static final String TAG = DetailsChildActivity.class.getSimpleName();

    /** Items requested per page. */
    private static final int PAGE_SIZE = 20;

    private ContentData.Type mType;
    private ContentDataSource mContentSource;
    /**
     * Either a ChannelRequestInfo or a SearchRequest.Builder, depending on mType; it is passed
     * unchanged to the source for every page.
     */
    private Object mRequestData;
    /**
     * Shared with mAdapter, which was given this same list; in this class pages are only ever
     * appended to it.
     */
    private final List<ContentData> mData = new ArrayList<>();
    private DetailsListAdapter mAdapter;
    private ProgressBar mSpinner;
    private View mEmptyView;
    private Subscription mSubscription;
    /**
     * Set once the first page has been requested, so later resumes do not load it again.
     */
    private boolean mLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_child);
        initActionBar();

        mSpinner = (ProgressBar) findViewById(R.id.details_spinner);
        mEmptyView = findViewById(R.id.empty);
        CustomListView listView = (CustomListView) findViewById(R.id.details_list);
        mAdapter = new DetailsListAdapter(this, mData, true);
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // The check fires when the last visible row is within 8 of the adapter's count. With
            // 30 rows counted, the first visible at 18 and 5 visible, 23 > 22, so more rows are
            // revealed and a page may be fetched. With the first visible at 10, 15 > 22 is false
            // and nothing happens.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Like the content grids: show more of what is loaded, and fetch the next page
                // once fewer than a page is left.
                if (!mAdapter.isEmpty() && firstVisibleItem + visibleItemCount > mAdapter.getCount() - 8) {
                    if (!mAdapter.reachedEnd()) {
                        mAdapter.increaseCount();
                        mAdapter.notifyDataSetChanged();
                    }
                    // A page is requested only while none is pending and the source reports more
                    // data, so repeated scroll events do not start a second request while one is
                    // in flight.
                    if (mContentSource != null && !mContentSource.isPending() && mContentSource.hasMoreData()
                            && mAdapter.needPrefetch()) {
                        loadPage();
                    }
                }
            }
        });

        parseUri(getIntent().getData());
    }

    private void parseUri(Uri uri) {
        String mediaType = uri != null ? uri.getQueryParameter(PathQueryConstants.MEDIA_TYPE) : null;
        String id = uri != null ? uri.getQueryParameter(PathQueryConstants.ID) : null;
        try {
            // valueOf throws on an unknown name and also on null, when the URI or its media_type
            // is missing. In either case the list stays empty and mContentSource stays null, so
            // neither onResume nor onScroll loads anything.
            mType = ContentData.Type.valueOf(mediaType);
        } catch (RuntimeException e) {
            getLog().e(TAG, "No content type in {}", uri);
            return;
        }
        // uri cannot be null here, because a null URI would already have failed valueOf above. Any
        // value other than "false" in any case, including a missing one, keeps rows clickable.
        // This is set before any rows are drawn.
        mAdapter.mUseOnClickListener = !"false".equalsIgnoreCase(uri.getQueryParameter("SetOnClick"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(AppUtils.getSectionTitle(mType));
        }

        boolean bySkus = "sku_ids".equals(uri.getQueryParameter("refType"));
        // The id is split on a literal '|', which is escaped because the split pattern is a regex:
        // "a|b" gives [a, b]. Without sku_ids, or with an invalid id, the list is null.
        List<String> skuIds = bySkus && MobiUtil.isValid(id) ? Arrays.asList(id.split("\\|")) : null;
        mContentSource = ContentDataFactory.createSource(mType);
        mContentSource.setMaxResults(PAGE_SIZE);
        if (mType == ContentData.Type.CHANNEL) {
            // Channels by SKU ask for all channels, narrowed by the SKU list and with no network
            // id; otherwise the id is taken as the network.
            ChannelRequestInfo request = new ChannelRequestInfo(bySkus ? ChannelRequestInfo.RequestType.CHANNEL_ALL
                    : ChannelRequestInfo.RequestType.CHANNEL_NETWORK, bySkus ? null : id, null);
            if (bySkus) {
                request.setSkuIds(skuIds);
            }
            mRequestData = request;
        } else {
            // Other types use the source's own request builder with a single filter: the SKUs
            // joined as one CSV value, or the network id.
            SearchRequest.Builder request = (SearchRequest.Builder) mContentSource.createRequestData();
            if (bySkus) {
                request.applyingFilter("sku_ids", MobiUtil.listToCSV(skuIds));
            } else {
                request.applyingFilter("network", id);
            }
            mRequestData = request;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        subscribeToStartupSequence(new IStartupSequencerCallback() {
            @Override
            public void onCompleted() {
                // The startup sequence may complete on every resume. mLoaded keeps the first page
                // from loading twice, and a null source means the URI could not be used.
                if (!mLoaded && mContentSource != null) {
                    mLoaded = true;
                    loadPage();
                }
            }
        });
    }

    private void loadPage() {
        // Captured before the request, because mData is empty only until the first page arrives.
        final boolean firstPage = mData.isEmpty();
        mSpinner.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mSubscription = mContentSource.getData(mRequestData)
                .lift(OperatorToObservableList.<ContentData>instance())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ContentData>>() {
                    @Override
                    public void call(List<ContentData> page) {
                        mSpinner.setVisibility(View.GONE);
                        mData.addAll(page);
                        // The adapter counts more rows only for the first page, or when it had
                        // already shown every loaded row; otherwise the scroll listener reveals
                        // them as the user reaches them.
                        if (firstPage || mAdapter.reachedEnd()) {
                            mAdapter.increaseCount();
                        }
                        mAdapter.notifyDataSetChanged();
                        // The empty view appears only when even the first page brought nothing.
                        mEmptyView.setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mSpinner.setVisibility(View.GONE);
                        new ErrorAlert.Builder(throwable).queue();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (mSubscription != null) {
            // Unsubscribes the most recent page request, so its result is not delivered to a
            // destroyed screen.
            mSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected void refreshUI(String action) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        return new ErrorAlert.DefaultErrorListener() {
            @Override
            public void onUserDismissedError(ErrorType errorType) {
                // Without its list this screen shows nothing; a failed next page keeps the rest.
                if (mData.isEmpty()) {
                    finish();
                }
            }
        };
    }

    @Override
    public String getScreenName() {
        // No screen name is reported when the URI gave no usable content type.
        return mType == null ? null : "DetailPage/SeeAll";
    }
}
