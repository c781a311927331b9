/*
 * Shows a two-column grid of tiles for one genre, whose name comes from the id query parameter of
 * the intent's URI. onCreate reads the URI before setting up the action bar, because the title
 * uses the genre name. It then shows the spinner and fetches the list once through an aggregator
 * list source. The result replaces the list held by the adapter and brings the grid into view,
 * while an error queues an alert whose dismissal finishes the activity.
 */
package com.symerex.client.connect.mobile;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.symerex.client.connect.core.Constants;
import com.symerex.client.connect.core.aggregator.rest.GenreRequest;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.flow.PathQueryConstants;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

public class GenreActivity extends BaseMobileActivity {

    private ContentDataSource mContentDataSource;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private Subscription mGetDataSubscription;
    private List<ContentData> mTilesList;
    private GenreRecyclerAdapter mAdapter;
    private String mGenreName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHasBottomContainer = true;
        setContentView(R.layout.activity_genre);

        // The same list object is cleared and refilled later, not replaced, so it stays the one
        // handed to the adapter.
        mTilesList = new ArrayList<ContentData>();
        mAdapter = new GenreRecyclerAdapter(this, mTilesList);
        mContentDataSource = ContentDataFactory.createSource(ContentData.Type.AGGREGATOR_LIST);
        parseUri();
        initViews();
        initActionBar();
        showGrid(false);
        fetchData();
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getText(R.string.featured) + " " + mGenreName);
            actionBar.setIcon(null);
        }
    }

    private void parseUri() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            // Stays null when the intent has no URI or the URI has no such parameter.
            mGenreName = uri.getQueryParameter(PathQueryConstants.ID);
        }
    }

    private void initViews() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Two columns, scrolling vertically.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mProgressBar = (ProgressBar) findViewById(R.id.details_spinner);
    }

    private void fetchData() {
        // The genre name goes into the request, so the server returns tiles for this genre only.
        GenreRequest request
                = new GenreRequest(Constants.HomeChildRequestType.GENRE, mGenreName);

        mGetDataSubscription = mContentDataSource.getData(request)
                .lift(OperatorToObservableList.<ContentData>instance())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ContentData>>() {
                    @Override
                    public void call(List<ContentData> contentData) {
                        // Replaces rather than appends, since this screen loads a single list.
                        mTilesList.clear();
                        mTilesList.addAll(contentData);
                        mAdapter.notifyDataSetChanged();
                        // An empty result keeps the spinner showing and the grid hidden.
                        showGrid(!mTilesList.isEmpty());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // No retry is made here; dismissing the alert ends the activity through
                        // getOnErrorListener.
                        new ErrorAlert.Builder(throwable).queue();
                    }
                });
    }

    private void showGrid(boolean visible) {
        // The grid and spinner are always in opposite states; INVISIBLE keeps their layout space.
        mRecyclerView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mProgressBar.setVisibility(!visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Cancelled so the callbacks cannot touch the views after destruction.
        if (mGetDataSubscription != null) {
            mGetDataSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public String getScreenName() {
        // The screen name for analytics includes the genre, so each genre is reported separately.
        return "Home/Featured Genre/" + mGenreName;
    }

    @Override
    protected void refreshUI(String action) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        // Any error the user dismisses closes this screen, since it has nothing to show without
        // its data.
        return new ErrorAlert.DefaultErrorListener() {
            @Override
            public void onUserDismissedError(ErrorType errorType) {
                finish();
            }
        };
    }
}
