/*
 * Android screen that shows one movie's details and a list of related videos, and starts playback
 * of that movie. onCreate builds the section adapter, attaches it to the recycler view and
 * inflates a header that the adapter shows first. initData fetches the inventory for mRefId on an
 * IO thread and handles the reply on the main thread. The first item becomes mOnDemandItem and
 * mContentData, which fill the header and feed the watchlist, progress and playback calls. Related
 * results arrive in populateRelatedVideos as sections appended to mRecyclerData. A palette swatch
 * taken from the loaded background image then recolors the header and section titles.
 */
package com.symerex.client.connect.mobile.details;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.imagepipeline.request.BasePostprocessor;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.media.data.PlaylistProvider;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.core.util.FilterManager;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.core.util.FrescoImage;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.tablet.DetailsSectionAdapter;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.OnDemandResponse;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.rest.data.VideoOnDemandData;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Activity that shows the details of a single movie and its related videos
 */
public class DetailsMovieActivity extends DetailsBaseActivity implements View.OnClickListener {
    /**
     * Tag passed to getLog() in the inventory error handler and in createRelatedSearchRequest.
     */
    public static final String TAG = DetailsMovieActivity.class.getSimpleName();

    // UI
    private FrameLayout mPlayerContainer;
    /**
     * Hidden by initializeComponents while the player container is shown, and shown again by
     * onPlaybackEnded.
     */
    private CoordinatorLayout mDetailsContainer;
    /**
     * Assigned only on tablets; on other devices it stays null and is passed as null to
     * setupMoreLessTextButton.
     */
    private TextView mMoreTextView;

    // Inventory properties
    private OnDemandItem mOnDemandItem;
    /**
     * Copied from data.duration in setHeaderDetails and stays 0 until then; it is passed to the
     * progress update.
     */
    private long mMediaDurationSec;
    /**
     * Set together with mOnDemandItem in the inventory callback; refreshUI skips the watchlist
     * update while it is null, and startFullscreenPlayback requires it.
     */
    private ContentData mContentData;
    private DetailsSectionAdapter mDetailsSectionAdapter;
    /**
     * This same list instance is handed to the adapter in init, so populateRelatedVideos changes
     * it in place; assigning a new list would leave the adapter showing the old one.
     */
    private List<DetailsSection> mRecyclerData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_movie);

        // Must be found before initViews and initHeader run, since one attaches the adapter to it
        // and the other uses it as the inflate parent.
        mRecyclerView = (RecyclerView) findViewById(R.id.details_movies_recycler_view);

        // init must run first because initViews sets mDetailsSectionAdapter on the recycler and
        // initHeader calls setHeader on it; with another order both would see a null adapter.
        init();
        initActionBar("");
        initViews(false);
        initHeader();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout, so the up button is enabled only when it exists.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (AppManager.isTablet()) {
            // Retrieve the more text view
            mMoreTextView = (TextView) mHeader.findViewById(R.id.details_txt_more);
        }

        // The play and watchlist buttons live in the header view, so initHeader must already have
        // inflated mHeader.
        mDetailsPlayButton = (FloatingActionButton) mHeader.findViewById(R.id.details_btn);

        if (mDetailsPlayButton != null) {
            // onClick reacts only to the details_btn id, which is this button.
            mDetailsPlayButton.setOnClickListener(this);
        }

        // Not null-checked here; it is later passed to updateWatchlistButton from both
        // setHeaderDetails and refreshUI.
        mWatchlistButton = (Button) mHeader.findViewById(R.id.details_watchlist_btn);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If we have received a reference id, try and set the current progress
        // and the button text after pausing
        if (mRefId != null) {
            updateProgressBarAndButtonUI();
        }
    }

    /**
     * Setup the related data recycler view
     */
    private void init() {
        // Starts empty; the adapter shows only the header until related videos arrive.
        mRecyclerData = new ArrayList<>();
        mDetailsSectionAdapter = new DetailsSectionAdapter(this);
        mDetailsSectionAdapter.setItems(mRecyclerData);
        // Set the default color for section header
        mDetailsSectionAdapter.setSectionColor(UIUtils.getColor(this,
                R.color.details_section_default_color));
        mDetailsSectionAdapter.setTextColor(UIUtils.getColor(this,
                R.color.details_section_default_text_color));
    }

    @Override
    protected void initViews(boolean hasListView) {
        super.initViews(hasListView);
        // With no recycler view, the layout manager and adapter are never attached.
        if (mRecyclerView != null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(linearLayoutManager);
            mRecyclerView.setAdapter(mDetailsSectionAdapter);
        }
    }

    @Override
    protected void refreshUI(String eventName) {
        // The event name is ignored; progress is always refreshed, and the watchlist only after
        // content data has loaded.
        updateProgressBarAndButtonUI();

        if (mContentData != null) {
            updateWatchlistButton(mWatchlistButton, mRefId, mContentData.getTitle(), "movies");
        }
    }

    /**
     * Queries the service for information regarding
     * our selected media item.
     */
    @Override
    protected void initData() {
        // Both the success and the error callback hide the spinner again.
        setSpinnerVisible(true);

        // The request runs on Schedulers.io() and the result is delivered on the main thread, so
        // the callbacks may update views directly; the subscription is kept in
        // mGetDataSubscription.
        mGetDataSubscription = AppManager.getModels().getOnDemand().getInventories(mRefId)
                                         .subscribeOn(Schedulers.io())
                                         .observeOn(AndroidSchedulers.mainThread())
                                         .subscribe(new Action1<OnDemandResponse>() {
                                             @Override
                                             public void call(OnDemandResponse onDemandResponse) {
                                                 setSpinnerVisible(false);

                                                 // An empty or missing item list counts as an error
                                                 // and is reported with a null throwable.
                                                 if (MobiUtil.hasFirstItem(onDemandResponse.getItems())) {
                                                     // The related search starts before mContentData is
                                                     // assigned; if results come back while it is still
                                                     // null, populateRelatedVideos uses the generic
                                                     // section title.
                                                     getRelatedVideos();

                                                     // Only the first item is used
                                                     mOnDemandItem = (OnDemandItem) onDemandResponse.getItems()
                                                                                     .get(0);
                                                     // Must be built before updateMovieDetailsUI, since
                                                     // setThumbnail and setHeaderDetails read
                                                     // mContentData.
                                                     mContentData = new ContentData(mOnDemandItem,
                                                             ContentData.Type.MOVIE);

                                                     updateMovieDetailsUI();
                                                     // Logged after mOnDemandItem is set, so
                                                     // getScreenName returns a name instead of null.
                                                     logScreenView();

                                                     // Playback that was requested before the data
                                                     // existed starts here, because
                                                     // startFullscreenPlayback needs mContentData.
                                                     if (mShouldStartFullScreenPlayback) {
                                                         startFullscreenPlayback();
                                                     }
                                                 } else {
                                                     displayError(null);
                                                 }
                                             }
                                         },
                                                 new Action1<Throwable>() {
                                                     @Override
                                                     public void call(Throwable throwable) {
                                                         setSpinnerVisible(false);

                                                         // Only the localized message is logged; the
                                                         // throwable itself goes to displayError.
                                                         getLog().e(TAG,
                                                                 "onInventoryRequestFailure response: {}",
                                                                 throwable.getLocalizedMessage());
                                                         displayError(throwable);
                                                     }
                                                 }
                                         );
    }

    private void updateMovieDetailsUI() {
        // Without item data nothing is shown and the buttons stay in their layout state.
        if (mOnDemandItem != null && mOnDemandItem.getData() != null) {
            final VideoOnDemandData movieDetails = mOnDemandItem.getData();

            setThumbnail(movieDetails);
            // setHeaderDetails stores mMediaDurationSec, so it has to run before
            // updateProgressBarAndButtonUI uses that value.
            setHeaderDetails(movieDetails);
            setDescriptionDetails(movieDetails);
            setCastCrewDetails(movieDetails);
            updateProgressBarAndButtonUI();

            // Both buttons are made visible only after the details are filled in.
            if (mDetailsBtn != null) {
                mDetailsBtn.setVisibility(View.VISIBLE);
            }
            if (mDetailsPlayButton != null) {
                mDetailsPlayButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Load the thumbnail and the background image, and generate a palette
     * from the background image to colorize the UI.
     *
     * @param data Data for the current Video On Demand item
     */
    private void setThumbnail(VideoOnDemandData data) {
        // Only tablets show the separate thumbnail, picked by the image type order from the
        // resource array at a fixed width and height.
        if (AppManager.isTablet()) {
            ImageView detailsThumb = (ImageView) mHeader.findViewById(R.id.details_thumb);
            String[] mImageTypePriority
                    = getResources().getStringArray(R.array.movies_image_type_pref);
            int mImageWidth = getResources().getInteger(R.integer.movies_image_width);
            int mImageHeight = getResources().getInteger(R.integer.movies_image_height);
            FrescoHelper.loadImageWithTypePriority(mImageTypePriority, mContentData, mImageWidth,
                    mImageHeight, detailsThumb);
        }

        ImageView view = (ImageView) findViewById(R.id.details_background);
        // Layouts without a details_background view skip both the wallpaper load and the palette
        // colorizing.
        if (view != null) {
            Resources res = getResources();
            // The postprocessor receives the decoded bitmap and posts the palette work to mHandler
            // rather than touching views inside process.
            FrescoImage.Builder builder
                    = new FrescoImage.Builder(data.thumbnail_id, view)
                    .thumbnailFormat(data.thumbnail_formats)
                    .size(res.getInteger(R.integer.bg_wallpaper_width),
                            res.getInteger(R.integer.bg_wallpaper_height))
                    .postprocessor(new BasePostprocessor() {
                        @Override
                        public void process(final Bitmap bitmap) {
                            super.process(bitmap);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // If no swatch can be made, every color keeps its layout or
                                    // default value.
                                    Palette.Swatch swatch = UIUtils.generateSwatchFromBitmap(bitmap);

                                    if (swatch != null) {
                                        // Example of the opacity mask: a body text color of
                                        // 0x80FFFFFF becomes 0xFFFFFFFF, because OR with
                                        // 0xFF000000 forces the alpha byte to full.
                                        final int swatchColor = swatch.getRgb();
                                        // Foreground colors are fully opaque
                                        colorizeTextViews(swatch.getBodyTextColor() | 0xFF000000);
                                        // Add alpha to the swatch color for tiles
                                        int alphaSwatchColor = UIUtils.getARGB(getResources().getInteger(
                                                R.integer.details_header_alpha), swatchColor);

                                        // Set the background color
                                        if (AppManager.isTablet()) {
                                            // The alpha-adjusted color goes on the tablet header
                                            // section or on the phone description block; the cast
                                            // and crew block below gets the opaque swatch color.
                                            mHeader.findViewById(R.id.movie_header_section).setBackgroundColor(alphaSwatchColor);
                                        } else {
                                            mHeader.findViewById(R.id.details_movie_desc)
                                                    .setBackgroundColor(alphaSwatchColor);
                                        }

                                        mHeader.findViewById(R.id.movie_layout_castcrew)
                                                .setBackgroundColor(swatchColor);

                                        // Change the color of the section header to match image palette
                                        mDetailsSectionAdapter.setSectionColor(swatchColor);
                                        // The adapter is notified so that section headers already
                                        // drawn pick up the new color.
                                        mDetailsSectionAdapter.notifyItemsChanged();
                                    }
                                }
                            });
                        }
                    });

            // Nothing is fetched until loadImage is called on the built image.
            builder.build().loadImage();
        }
    }

    /**
     * Sets the text color for elements in the various text views
     * @param textColor Color to apply to the header texts
     */
    private void colorizeTextViews(int textColor) {
        // Each lookup is cast and used without a null check except the divider, so the header
        // layout must contain every one of these ids.
        TextView headerTitle = (TextView) mHeader.findViewById(R.id.details_txt_title);
        headerTitle.setTextColor(textColor);

        TextView headerDesc = (TextView) mHeader.findViewById(R.id.details_txt_desc);
        headerDesc.setTextColor(textColor);

        TextView detailsNone = (TextView) mHeader.findViewById(R.id.details_txt_none);
        detailsNone.setTextColor(textColor);

        TextView releaseDate = (TextView) mHeader.findViewById(R.id.details_txt_release_date);
        releaseDate.setTextColor(textColor);

        // The duration view is recolored only on mobile, matching setHeaderDetails, which fills it
        // only there.
        if (AppManager.isMobile()) {
            TextView duration = (TextView) mHeader.findViewById(R.id.details_txt_duration);
            duration.setTextColor(textColor);
        }

        TextView rating = (TextView) mHeader.findViewById(R.id.details_txt_rating);
        rating.setTextColor(textColor);

        TextView genre = (TextView) mHeader.findViewById(R.id.details_txt_genre);
        genre.setTextColor(textColor);

        // The vertical divider is optional in the layout, so it is checked first.
        View separator = mHeader.findViewById(R.id.rating_divider_vertical);
        // Set background color to text color to keep consistent
        if (separator != null) {
            separator.setBackgroundColor(textColor);
        }

        TextView castCrewText = (TextView) mHeader.findViewById(R.id.details_txt_cast_crew_title);
        castCrewText.setTextColor(textColor);

        // Only cast and crew rows present at this moment are recolored; rows added later keep
        // their layout colors. Each row must contain txt_title and txt_value.
        LinearLayout castCrewDetailLayout = (LinearLayout) mHeader.findViewById(R.id.details_txt_cast_crew_details);
        for (int childViewIndex = 0; childViewIndex < castCrewDetailLayout.getChildCount(); childViewIndex++) {
            View layout = castCrewDetailLayout.getChildAt(childViewIndex);
            TextView titleText = (TextView) layout.findViewById(R.id.txt_title);
            TextView valueText = (TextView) layout.findViewById(R.id.txt_value);
            titleText.setTextColor(textColor);
            valueText.setTextColor(textColor);
        }

        // Only TextView children of the description layout are recolored; other child views are
        // left alone.
        LinearLayout genreLayout = (LinearLayout) mHeader.findViewById(R.id.movie_layout_desc);
        for (int childViewIndex = 0; childViewIndex < genreLayout.getChildCount(); childViewIndex++) {
            if (genreLayout.getChildAt(childViewIndex) instanceof TextView) {
                TextView genreText = (TextView) genreLayout.getChildAt(childViewIndex);
                genreText.setTextColor(textColor);
            }
        }
    }

    /**
     * Sets the text and visibility for the various text views in the header
     * @param data VideoOnDemandData block containing the movie data
     */
    private void setHeaderDetails(VideoOnDemandData data) {
        // Each field is shown only when its value is valid and hidden otherwise, so missing data
        // leaves no empty gap.
        setHeaderTextViewValue(mHeader.findViewById(R.id.details_txt_title), data.name);
        setHeaderTextViewValue(mHeader.findViewById(R.id.details_txt_release_date), data.year);
        setHeaderTextViewValue(mHeader.findViewById(R.id.details_txt_rating), data.child_protection_rating);

        // The divider is only ever made visible here, never hidden, so its layout state applies
        // when there is no rating.
        if (MobiUtil.isValid(data.child_protection_rating)) {
            View ratingDivider = mHeader.findViewById(R.id.rating_divider_vertical);
            if (ratingDivider != null) {
                ratingDivider.setVisibility(View.VISIBLE);
            }
        }

        // Example: a positive duration on mobile is formatted by getFormattedDuration, while a
        // duration of 0 leaves the duration view in its layout state.
        if (AppManager.isMobile() && data.duration > 0) {
            setHeaderTextViewValue(mHeader.findViewById(R.id.details_txt_duration), AppUtils.getFormattedDuration(data.duration));
        }

        // Stored on every device, even when 0, because the progress update needs it.
        mMediaDurationSec = data.duration;

        // Discard extraneous genre data
        showGenreList(FilterManager.getInstance().getDisplayGenres(data.genre_list));
        // mContentData is non-null here because initData builds it before calling
        // updateMovieDetailsUI.
        updateWatchlistButton(mWatchlistButton, mRefId, mContentData.getTitle(), "movies");
    }

    /**
     * Set the value of the text view in the header view off of a
     * view id and a string
     *
     * @param view Defines the view in which the value is set
     * @param value String to be set in the desired view
     */
    private void setHeaderTextViewValue(View view, String value) {
        // The view is cast to TextView only when the value is valid, so any view may be hidden,
        // but a shown one must be a TextView.
        if (MobiUtil.isValid(value)) {
            view.setVisibility(View.VISIBLE);
            TextView tv = (TextView) view;
            tv.setText(value);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text in the description text view. If there is no
     * description in the movie details, then show the txt_none view
     *
     * @param data VideoOnDemandData block containing the movie data
     */
    private void setDescriptionDetails(VideoOnDemandData data) {
        // A valid description fills the text view; otherwise the text view is hidden and the
        // "none" view is shown.
        if (MobiUtil.isValid(data.description)) {
            TextView textViewDesc = (TextView) mHeader.findViewById(R.id.details_txt_desc);
            textViewDesc.setText(data.description);

            // The collapsed line count comes from a resource, and expanded text has no limit
            // (Integer.MAX_VALUE).
            UIUtils.setupMoreLessTextButton(textViewDesc, mMoreTextView,
                    getResources().getInteger(R.integer.movie_details_max_collapsed_description_lines),
                    Integer.MAX_VALUE, getResources());
        } else {
            mHeader.findViewById(R.id.details_txt_desc).setVisibility(View.GONE);
            mHeader.findViewById(R.id.details_txt_none).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the cast and crew details. If neither data member is set, hide the container. If there
     * is data for one of the views, then display that view.
     *
     * @param data VideoOnDemandData containing display data
     */
    private void setCastCrewDetails(VideoOnDemandData data) {
        View castCrewContainerView = mHeader.findViewById(R.id.movie_layout_castcrew);

        // The container is hidden only when both the director list and the actor list are empty.
        if (MobiUtil.isEmpty(data.directors_list)
                && MobiUtil.isEmpty(data.actors_list)) {
            castCrewContainerView.setVisibility(View.GONE);
        } else {
            castCrewContainerView.setVisibility(View.VISIBLE);

            // Initialize the CastCrew views
            LinearLayout castCrewDetailLayout = (LinearLayout) mHeader.findViewById(R.id.details_txt_cast_crew_details);
            // Old rows are cleared first, so a repeat call does not stack duplicate rows.
            castCrewDetailLayout.removeAllViews();
            // The string array sets which rows are tried and their order; each entry is matched
            // case-insensitively against the director, writers and actors strings, and an entry
            // that matches none gets an empty value and is skipped.
            String[] castCrewTitles = getResources().getStringArray(R.array.movie_detail_cast_crew);

            for (String item : castCrewTitles) {
                // Inflate the row
                View itemView = View.inflate(this, R.layout.activity_details_movie_castcrew_row, null);

                TextView titleText = (TextView) itemView.findViewById(R.id.txt_title);
                TextView valueText = (TextView) itemView.findViewById(R.id.txt_value);
                String title = "";
                String value = "";

                if (item.equalsIgnoreCase(getString(R.string.cast_crew_director))) {
                    title = getString(R.string.cast_crew_director);
                    value = MobiUtil.listToString(data.directors_list, ", ");
                } else if (item.equalsIgnoreCase(getString(R.string.cast_crew_writers))) {
                    title = getString(R.string.cast_crew_writers);
                    // The writers value is always empty, so that row is never added.
                    value = ""; // Currently unused for video on demand
                } else if (item.equalsIgnoreCase(getString(R.string.cast_crew_actors))) {
                    title = getString(R.string.cast_crew_actors);
                    value = MobiUtil.listToString(data.actors_list, ", ");
                }

                // Example: with directors empty and two actors, only the actors row is added, its
                // value being the two names joined with ", ".
                if (!MobiUtil.isEmpty(value)) {
                    // Fill in the data and add to the parent
                    titleText.setText(title);
                    valueText.setText(value);
                    castCrewDetailLayout.addView(itemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }

    /**
     * Supplies the screen name used for screen view logging
     * @return null if no movie data has been received, otherwise the screen name
     */
    @Override
    public String getScreenName() {
        // Returns null until the inventory reply has set mOnDemandItem.
        return (mOnDemandItem == null ? null : "DetailPage/Movies");
    }

    @Override
    protected List<String> getSkuIds() {
        // Null until data has loaded; after that, the movie's SKU id list.
        return mOnDemandItem == null ? null : mOnDemandItem.getData().sku_ids;
    }

    @Override
    protected Object getContentInfo() {
        return mOnDemandItem;
    }

    /**
     * Starts fullscreen playback when the play button is clicked
     *
     * @param v View that triggered the callback
     */
    @Override
    public void onClick(View v) {
        // Only the play button id starts playback; other clicks are ignored.
        if (v.getId() == R.id.details_btn) {
            startFullscreenPlayback();
        }
    }

    /**
     * Update the current playback progress and button text
     */
    @Override
    protected void updateProgressBarAndButtonUI() {
        // Before data loads, this passes a duration of 0 and a null SKU list.
        VideoOnDemandData data = (mOnDemandItem != null) ? mOnDemandItem.getData() : null;
        updateProgressBarAndButtonUI(mMediaDurationSec, data != null ? data.sku_ids : null);
    }

    /**
     * Given a list of genres, create a comma separated string
     * and show it in the genre text view. On tablets at most
     * three genres are shown. An empty list leaves the view unchanged.
     *
     * @param data Genres to be parsed into a string
     */
    private void showGenreList(List<String> data) {
        // A null or empty list leaves the genre view in whatever state the layout gave it.
        if (!MobiUtil.isEmpty(data)) {
            TextView genreTextView = (TextView) mHeader.findViewById(R.id.details_txt_genre);
            String genreDataString;
            if (AppManager.isTablet()) {
                // On tablets at most three genres are kept, so five genres become their first
                // three, joined with " ,"; phones join the whole list with ",".
                genreDataString = MobiUtil.listToString((data.subList(0, Math.min(data.size(), 3))), " ,");
            } else {
                genreDataString = MobiUtil.listToString(data, ",");
            }
            genreTextView.setText(genreDataString);
            genreTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected SearchRequest createRelatedSearchRequest() {
        getLog().d(TAG, "Creating related search request");

        // The data source's request object is cast to SearchRequest.Builder, so it must produce
        // that type.
        SearchRequest.Builder requestBuilder = (SearchRequest.Builder) mRelatedDataSource.createRequestData();
        requestBuilder.refId(mRefId);
        requestBuilder.ofType(SearchRequest.MediaType.VOD);
        // Asks for VOD movie recommendations for mRefId.
        requestBuilder.ofRecommendationType(SearchRequest.RecommendationType.MOVIE);

        return requestBuilder.build();
    }

    /**
     * Sets up the header view portions of the view
     */
    private void initHeader() {
        // The recycler view is given as parent for layout params, but attachToRoot is false
        // because the adapter places the header itself.
        mHeader = getLayoutInflater().inflate(R.layout.activity_details_movie_header, mRecyclerView, false);
        mDetailsSectionAdapter.setHeader(mHeader);
        mDetailsProgress = (ProgressBar) mHeader.findViewById(R.id.progress_bar);
    }

    @Override
    protected boolean hasRelatedVideos() {
        // Always true for movies.
        return true;
    }

    @Override
    protected void populateRelatedVideos(List<ContentData> data) {
        // An empty or null result leaves the current sections and adapter untouched.
        if (MobiUtil.hasFirstItem(data)) {
            mRecyclerData.clear();
            List<DetailsSection> temp = DetailsSection.createSections(1, data, getResources().getInteger(R.integer.details_poster_section_cell_count));

            // Example: with a title of "Heat", a section titled with
            // similar_to_related_videos_title and "Heat" is added before the poster sections; with
            // no valid title the generic related videos title is used.
            if (MobiUtil.isValid(temp)) {
                String movieName = "";
                if (mContentData != null){
                    movieName = mContentData.getTitle();
                }

                mRecyclerData.add(new DetailsSection(MobiUtil.isValid(movieName) ?
                        getString(R.string.similar_to_related_videos_title, movieName) :
                        getString(R.string.details_section_related_videos)));
                mRecyclerData.addAll(temp);
            }

            // update related video list
            mDetailsSectionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected View getScrollingView() {
        // The recycler view is the view that scrolls on this screen.
        return mRecyclerView;
    }

    @Override
    public void initializeComponents() {
        // The player container is shown and the details layout hidden; onPlaybackEnded reverses
        // both.
        mPlayerContainer = (FrameLayout) findViewById(R.id.playback_fragment_container);
        mDetailsContainer = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        mPlayerContainer.setVisibility(View.VISIBLE);
        mDetailsContainer.setVisibility(View.GONE);
        mPlayerView = (ViewGroup) findViewById(R.id.playback_video_view);
    }

    @Override
    public void setUpPlayer() {
        // The player animation runs only on mobile in a portrait window.
        if (AppManager.isMobile() && UIUtils.isPortraitWindow(this)) {
            animatePlayer();
        }
    }

    /**
     * Full-screen and inline changes need no handling here.
     */
    @Override
    public void onEnterFullScreen() {
        // ignore
    }

    @Override
    public void onEnterInline() {
        // ignore
    }

    @Override
    public void onPlaybackEnded() {
        // Restores the details layout and refreshes the progress and button state after playback
        // ends.
        mPlayerContainer.setVisibility(View.GONE);
        mDetailsContainer.setVisibility(View.VISIBLE);
        updateProgressBarAndButtonUI();
    }

    @Override
    public void onInlinePlaybackStarted() {
        // ignore
    }

    public void startFullscreenPlayback() {
        // The flag stays true after this call; mContentData must already be set, or building the
        // playlist below throws.
        mShouldStartFullScreenPlayback = true;

        // Builds a VOD playlist keyed by the content id, with this movie as the current item, and
        // passes it to initInlinePlayer.
        PlaylistProvider.Builder playlistBuilder = new PlaylistProvider.Builder(MediaConstants.MEDIA_TYPE.VOD, mContentData.getId())
                .currentVod(mContentData);

        initInlinePlayer(playlistBuilder);
    }
}
