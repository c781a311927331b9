/*
 * Base for search result screens. Subclasses supply the SearchRequest builder; this class adds the
 * keyword from the fragment arguments and loads pages from a search-result content source. Loading
 * runs on the io scheduler, and results arrive on the main thread into a list shared with
 * SearchResultListAdapter. The first page is requested in onActivityCreated, and later pages are
 * requested while scrolling near the end; mPendingRequest keeps one request in flight. Successful
 * responses save the keyword as recently searched, and tapping a row opens the details path for
 * its content type. The subscription is cancelled in onDetach.
 */
package com.symerex.client.connect.mobile.search.result;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.datasources.SearchResultDataSource;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.CustomListView;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.connect.mobile.MainFragment;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

public abstract class BaseSearchFragment extends MainFragment implements AdapterView.OnItemClickListener{

    public static final String TAG = BaseSearchFragment.class.getSimpleName();
    protected ContentDataSource mContentSource;
    private String mKeyword;
    private List<ContentData> mData;
    private AbsListView mListView;
    private ProgressBar mProgressBar;
    private Handler mHandler;
    private SearchResultListAdapter mAdapter;
    private SearchRequest.Builder mSearchRequest;
    private Subscription mGetDataSubscription;
    /**
     * Set when getData starts and cleared in setRefreshComplete; getNextPage starts no new page
     * while it is true.
     */
    private boolean mPendingRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the close action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_result, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must come first because init uses mListView. initActionBar comes last because
        // its title is the keyword that init reads.
        initViews();
        init();
        initActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating, so only the search result actions remain.
        menu.clear();
        inflater.inflate(R.menu.menu_search_result, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search_close:
                // Close acts as a back press, which in SearchActivity pops back to the
                // suggestions.
                getActivity().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews(){
        View view = getView();
        if (view != null){
            mListView = (AbsListView) view.findViewById(R.id.search_result_list);
            mProgressBar = (ProgressBar) view.findViewById(R.id.search_result_spinner);
            mListView.setEmptyView(view.findViewById(R.id.empty));
        }
    }

    private void init(){
        // A handler on the main looper, so setRefreshComplete's view updates run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mData = new ArrayList<>();
        // The adapter wraps mData itself, so items added in onNext appear after
        // notifyDataSetChanged.
        mAdapter = new SearchResultListAdapter(getActivity(), R.layout.cell_search_result_vod, mData, true);
        mListView.setAdapter(mAdapter);

        if (mListView instanceof  CustomListView) {
            CustomListView customList = (CustomListView) mListView;
            customList.setDividerHeight(0);
        }
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //No op
            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Load more once the visible window comes within 8 items of the end
                boolean loadMore = !mAdapter.isEmpty() &&
                        firstVisibleItem + visibleItemCount > (mAdapter.getCount() - 8);
                // With 40 items, the first visible at 30 and 3 visible, 33 is greater than 32, so
                // getNextPage runs. It fires on every scroll callback, so getNextPage does its own
                // guarding.
                if (loadMore) {
                    getNextPage();
                }
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            mKeyword = args.getString("com.symerex.client.connect.core.SELECTED_KEYWORD");
        }

        // With no keyword, no source or request is created. The adapter stays empty, so scrolling
        // never reaches getNextPage, which would use mContentSource.
        if (MobiUtil.isEmpty(mKeyword)) {
            MobiLog.getLog().e(TAG, "Search keyword should not be empty");
        } else {
            mContentSource = ContentDataFactory.createSource(ContentData.Type.SEARCH_RESULT);
            mSearchRequest = createSearchRequest();
            mSearchRequest.withSearchString(mKeyword);

            // The empty view is hidden while the spinner shows, so "no results" is not shown
            // before the first response.
            mListView.getEmptyView().setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            getData(true);
        }
    }

    private void getData(final boolean initialRequest){
         mPendingRequest = true;

        // OperatorToObservableList gathers all items the source emits for this request into one
        // list. onNext therefore gets one list per page, once the source completes.
        Observable<ContentData> observable = mContentSource.getData(mSearchRequest);

        Observable<List<ContentData>> listObservable = observable
                .lift(OperatorToObservableList.<ContentData>instance())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        mGetDataSubscription = listObservable
                .subscribe(new Subscriber<List<ContentData>>() {

                    @Override
                    public void onCompleted() {
                        setRefreshComplete();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // An alert is queued only while the fragment is visible to the user and
                        // the error is a SimpleException whose type is not GENERIC_ERROR. Any
                        // other failure still saves the keyword.
                        if (getUserVisibleHint()
                                && ((throwable instanceof SimpleException) && (((SimpleException) throwable).getErrorType() != ErrorType.GENERIC_ERROR))) {
                            new ErrorAlert.Builder(throwable).queue();
                        } else {
                            saveSearchedKeyword(mKeyword);
                        }

                        setRefreshComplete();
                    }

                    @Override
                    public void onNext(List<ContentData> data) {
                        // Responses arriving after the fragment is detached or being removed are
                        // ignored.
                        if (!(isDetached() || isRemoving())) {
                            if (MobiUtil.hasFirstItem(data)){
                                mData.addAll(data);
                                if (initialRequest) {
                                    // The search is logged with the source's total result count
                                    // only for the first page; the cast holds because init creates
                                    // the source with the SEARCH_RESULT type.
                                    Analytics.logSearch(mKeyword, ((SearchResultDataSource) mContentSource).getTotalResults());
                                }
                                // increaseCount is called on the first page, or when the adapter
                                // had already reached its end before this page.
                                if (initialRequest || mAdapter.reachedEnd()) {
                                    mAdapter.increaseCount();
                                }
                            }

                            // The keyword is saved for every response handled here, even one with
                            // no items.
                            saveSearchedKeyword(mKeyword);
                        }
                    }
                });
    }

    @Override
    public void onDetach() {
        // Unsubscribing stops later callbacks from touching this fragment's views and adapter.
        if (mGetDataSubscription != null){
            mGetDataSubscription.unsubscribe();
        }
        super.onDetach();
    }

    private void setRefreshComplete(){

        // Both onCompleted and onError route here; the spinner is hidden and mPendingRequest
        // released inside the posted runnable, so the next page can only start after this runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
                mPendingRequest = false;
                setHighestVisibleIndex(mListView.getLastVisiblePosition());
            }
        });
    }

    public void initActionBar() {
        // The host activity must be an AppCompatActivity, or this cast throws.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionbar = activity.getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setTitle(mKeyword);
            actionbar.setDisplayShowHomeEnabled(false);
        }

    }

    /**
     * Called once in init, and the returned builder then gets the keyword as its search string.
     */
    abstract public SearchRequest.Builder createSearchRequest();

    private void getNextPage() {
        // First the adapter's count is advanced over data already loaded. A new page is fetched
        // only when no request is pending, the source reports more data and the adapter asks for a
        // prefetch.
        if(!mAdapter.reachedEnd()){
            mAdapter.increaseCount();
            mAdapter.notifyDataSetChanged();
        }

        /**
         * For next page
         */
        if (!mPendingRequest && mContentSource.hasMoreData() && mAdapter.needPrefetch()) {
            mIsManualRefresh = false;
            getData(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position is used directly as the index into mData.
        String refId = mData.get(position).getId();
        ContentData.Type contentType = mData.get(position).getType();
        switch(contentType){
            // Each known content type opens its own details path. The same request code is passed
            // to Flow.goTo for every type.
            case SERIES: Flow.goTo(getActivity(), PathHelper.getSeriesDetails(refId), null, 39324);break;
            case CLIP: Flow.goTo(getActivity(), PathHelper.getVodDetails(refId), null, 39324);break;
            case PROGRAM: Flow.goTo(getActivity(), PathHelper.getProgramDetails(refId), null, 39324);break;
            case MOVIE: Flow.goTo(getActivity(), PathHelper.getMovieDetails(refId), null, 39324);break;
            case MUSIC: Flow.goTo(getActivity(), PathHelper.getMusicDetails(refId), null, 39324);break;
            default:
                // Other types fall back to the VOD content type: EPISODE and SEGMENT both open VOD
                // details, and any other value does nothing.
                switch(mData.get(position).getVodData().getContentType()){
                    case EPISODE: Flow.goTo(getActivity(), PathHelper.getVodDetails(refId), null, 39324);break;
                    case SEGMENT: Flow.goTo(getActivity(), PathHelper.getVodDetails(refId), null, 39324);break;
                }
                break;
        }
    }

    private void saveSearchedKeyword(String keyword){
        // The keyword is handed to the preference data model's recently searched list.
        AppManager.getModels().getPrefDataModel().addRecentlySearchedKeyword(keyword);
    }
}
