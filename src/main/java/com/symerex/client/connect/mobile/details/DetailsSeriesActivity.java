/*
 * Loads a series by mRefId in two steps: initData fetches the series and fills the header, then
 * loadEpisodes searches for its episodes and populateEpisodes turns them into recycler rows. The
 * header view lives inside the recycler through SeriesDetailsSectionAdapter, so the spinner and
 * watchlist button are taken from it and not from the activity layout. mEpisodes is shared by the
 * row builder, the floating play button and canShowFAB, and the button is allowed to appear only
 * once at least one episode has arrived. Taps on episode rows come back through
 * onPlaylistSelected, and both play paths hand a PlaylistProvider.Builder to onPlayButtonSelected.
 */
package com.symerex.client.connect.mobile.details;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.media.data.PlaylistProvider;
import com.symerex.client.connect.core.util.FilterManager;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.tablet.SeriesDetailsSectionAdapter;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.BaseOnDemandItem;
import com.symerex.client.ondemand.OnDemandResponse;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.ondemand.SeriesItem;
import com.symerex.client.rest.data.SeriesData;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

/**
 * Shows a series (path_details_series): its details, a watchlist button and its episodes, newest
 * first. A tapped episode plays with the episodes that follow it as the playlist; the play button
 * plays the newest one.
 */
public class DetailsSeriesActivity extends DetailsBaseActivity
        implements View.OnClickListener, SeriesDetailsSectionAdapter.PlaylistListener {
    public static final String TAG = DetailsSeriesActivity.class.getSimpleName();

    /** Episodes requested at once; a series page lists them all in one go. */
    private static final int MAX_EPISODES = 100;

    private SeriesItem mSeriesItem;
    private SeriesDetailsSectionAdapter mDetailsSectionAdapter;
    /**
     * The same list object is given to the adapter once and afterwards cleared and refilled, never
     * replaced.
     */
    private List<DetailsSection> mRecyclerData;
    /**
     * Starts empty instead of null, so canShowFAB can test it before any episodes load.
     */
    private List<ContentData> mEpisodes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_series);

        // Assigned before initViews, which installs the layout manager and adapter on it.
        mRecyclerView = (RecyclerView) findViewById(R.id.details_series_recycler_view);
        initActionBar("");
        initViews();
    }

    protected void initViews() {
        // The adapter and its header must exist before the base class wires the list.
        mRecyclerData = new ArrayList<>();
        mDetailsSectionAdapter = new SeriesDetailsSectionAdapter(this, this);
        mDetailsSectionAdapter.setItems(mRecyclerData);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mDetailsSectionAdapter);
        // Inflated with the recycler as parent for its layout parameters but not attached to it;
        // the adapter is the one that shows it.
        mHeader = getLayoutInflater().inflate(R.layout.activity_details_series_header, mRecyclerView, false);
        mDetailsSectionAdapter.setHeader(mHeader);

        super.initViews(false);
        // These views belong to the header, so they are looked up on mHeader directly.
        mSpinner = (ProgressBar) mHeader.findViewById(R.id.details_spinner);
        mWatchlistButton = (Button) mHeader.findViewById(R.id.details_watchlist_btn);

        // Hidden until there is an episode to play.
        mDetailsPlayButton = (ImageView) findViewById(R.id.watch_btn);
        mDetailsPlayButton.setOnClickListener(this);
        UIUtils.setFABVisibility((FloatingActionButton) mDetailsPlayButton, getFABAnchorId(), false);
    }

    @Override
    protected void initData() {
        // The spinner stays visible through both requests. It is hidden when the series is
        // missing, when either request fails, or when the episodes arrive.
        setSpinnerVisible(true);
        mGetDataSubscription = AppManager.getModels().getOnDemand().getSeries(mRefId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OnDemandResponse>() {
                    @Override
                    public void call(OnDemandResponse response) {
                        // Only the first returned item is used as the series. An empty or null
                        // response is shown as an error with no cause.
                        if (response != null && MobiUtil.hasFirstItem(response.getItems())) {
                            mSeriesItem = (SeriesItem) response.getItems().get(0);
                            updateSeriesDetailsUI();
                            // Logged only after mSeriesItem is set, because getScreenName returns
                            // null until then.
                            logScreenView();
                            // The episode request replaces the finished series request in
                            // mGetDataSubscription.
                            loadEpisodes();
                        } else {
                            setSpinnerVisible(false);
                            displayError(null);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        setSpinnerVisible(false);
                        getLog().e(TAG, "onSeriesRequestFailure response: {}", throwable.getLocalizedMessage());
                        displayError(throwable);
                    }
                });
    }

    private void updateSeriesDetailsUI() {
        SeriesData data = mSeriesItem.getData();
        setActionBarTitle(data.name);
        ((TextView) mHeader.findViewById(R.id.details_txt_title)).setText(data.name);
        FrescoHelper.loadBanner(data.thumbnail_id, data.thumbnail_formats, (ImageView) findViewById(R.id.details_thumb));

        Button network = (Button) mHeader.findViewById(R.id.details_show_network_name);
        network.setText(data.network);
        // The network button shows only for a valid name, and onClick opens that network's page.
        network.setVisibility(MobiUtil.isValid(data.network) ? View.VISIBLE : View.GONE);
        network.setOnClickListener(this);

        // Genres are mapped to display names first; with none, setText hides the genre line.
        List<String> genres = FilterManager.getInstance().getDisplayGenres(data.genre_list);
        setText((TextView) mHeader.findViewById(R.id.details_txt_genre),
                MobiUtil.hasFirstItem(genres) ? MobiUtil.listToString(genres, ", ") : null);
        setText((TextView) mHeader.findViewById(R.id.details_txt_rating), data.child_protection_rating);
        TextView description = (TextView) mHeader.findViewById(R.id.details_txt_desc);
        description.setText(MobiUtil.isValid(data.description) ? data.description : getString(R.string.no_description_available));

        updateWatchlistButton(mWatchlistButton, mRefId, data.name, "series");
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // An invalid value hides the view as well as setting its text, so empty lines take no
        // space.
        view.setVisibility(MobiUtil.isValid(text) ? View.VISIBLE : View.GONE);
    }

    /**
     * Episodes of the series, newest first (the order PlaylistProvider plays a series in).
     */
    private void loadEpisodes() {
        // Sorted descending by episode number, then air date, then start of availability, with
        // names ascending for ties. All episodes from 0 to MAX_EPISODES are asked for in one
        // request, with no paging.
        SearchRequest request = new SearchRequest.Builder()
                .ofType(SearchRequest.MediaType.VOD)
                .applyingFilter("series_id", mRefId)
                .applyingFilter("em_format_ssi", "episode")
                .sortBy("episode_number,original_air_date,start_of_availability,name", "desc,desc,desc,asc")
                .inRange(0, MAX_EPISODES)
                .build();
        mGetDataSubscription = AppManager.getModels().getOnDemand().search(request)
                .flatMap(new Func1<OnDemandResponse, Observable<BaseOnDemandItem>>() {
                    @Override
                    public Observable<BaseOnDemandItem> call(OnDemandResponse response) {
                        // Each response is spread into its items, and each item is wrapped as a
                        // VOD ContentData. The whole stream is then collected into one list that
                        // is delivered once, on the main thread.
                        return Observable.from(response.getItems());
                    }
                })
                .map(new Func1<BaseOnDemandItem, ContentData>() {
                    @Override
                    public ContentData call(BaseOnDemandItem item) {
                        return new ContentData(item, ContentData.Type.VOD);
                    }
                })
                .lift(OperatorToObservableList.<ContentData>instance())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ContentData>>() {
                    @Override
                    public void call(List<ContentData> episodes) {
                        setSpinnerVisible(false);
                        populateEpisodes(episodes);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The series itself is shown; only its episode list is missing.
                        setSpinnerVisible(false);
                        getLog().w(TAG, "Failed to load the episodes of {}: {}", mRefId, throwable.getMessage());
                    }
                });
    }

    private void populateEpisodes(List<ContentData> episodes) {
        // mEpisodes is replaced by the new list, while mRecyclerData is refilled in place.
        mEpisodes = episodes;
        mRecyclerData.clear();
        if (MobiUtil.hasFirstItem(episodes)) {
            mRecyclerData.add(new DetailsSection(getString(R.string.details_series_episodes)));
            // After one title row come rows of type 2 (VOD). For example, 7 episodes at 3 cells
            // per row give a title plus rows of 3, 3 and 1. With no episodes the list stays empty
            // and no title is shown.
            mRecyclerData.addAll(DetailsSection.createSections(2, episodes,
                    getResources().getInteger(R.integer.details_vod_section_cell_count)));
        }
        mDetailsSectionAdapter.notifyDataSetChanged();
        // Visibility is checked again after every fill, so an empty result keeps the button
        // hidden.
        UIUtils.setFABVisibility((FloatingActionButton) mDetailsPlayButton, getFABAnchorId(), canShowFAB());
    }

    @Override
    protected boolean canShowFAB() {
        // An episode must exist before the base rules are consulted, because onClick plays
        // mEpisodes.get(0).
        return MobiUtil.hasFirstItem(mEpisodes) && super.canShowFAB();
    }

    /**
     * A tapped episode plays with the given playlist, inside this screen's player.
     */
    @Override
    public void onPlaylistSelected(ContentData selected, List<ContentData> playlist) {
        // The tapped episode and its series go into the builder together with the playlist the
        // adapter chose.
        onPlayButtonSelected(new PlaylistProvider.Builder(MediaConstants.MEDIA_TYPE.VOD, selected.getId())
                .currentVod(selected)
                .seriesDetails(new ContentData(mSeriesItem, ContentData.Type.SERIES))
                .playList(playlist));
    }

    @Override
    public void onClick(View v) {
        // The watch button is made visible through canShowFAB, which needs a first episode, so
        // mEpisodes has an item at index 0; that item comes first in the descending sort.
        if (v.getId() == R.id.watch_btn) {
            // The newest episode; with no playlist given, PlaylistProvider queues the series'
            // other episodes itself.
            ContentData newest = mEpisodes.get(0);
            onPlayButtonSelected(new PlaylistProvider.Builder(MediaConstants.MEDIA_TYPE.VOD, newest.getId())
                    .currentVod(newest)
                    .seriesDetails(new ContentData(mSeriesItem, ContentData.Type.SERIES)));
        } else if (v.getId() == R.id.details_show_network_name) {
            Flow.goTo(this, PathHelper.getNetworkDetails(mSeriesItem.getData().network), null, 39324);
        }
    }

    @Override
    protected void refreshUI(String action) {
        // Before the series loads there is no name for the watchlist entry, so only the rows are
        // redrawn.
        if (mSeriesItem != null) {
            updateWatchlistButton(mWatchlistButton, mRefId, mSeriesItem.getName(), "series");
        }
        mDetailsSectionAdapter.notifyDataSetChanged();
    }

    @Override
    protected void scrollToTop() {
        // Expanding the app bar brings the banner back into view along with the top of the list.
        super.scrollToTop();
        ((AppBarLayout) findViewById(R.id.app_bar_layout)).setExpanded(true);
    }

    @Override
    protected View getScrollingView() {
        return mRecyclerView;
    }

    @Override
    public String getScreenName() {
        return mSeriesItem == null ? null : "DetailPage/Series";
    }

    @Override
    protected List<String> getSkuIds() {
        // A series screen passes no SKU ids to the base class.
        return null;
    }

    @Override
    protected Object getContentInfo() {
        // Null until the series response arrives.
        return mSeriesItem;
    }
}
