/*
 * Loads one on-demand item by its reference id, works out a display title for it, and fills a
 * details screen with its text fields, a thumbnail and a play button. initData fetches the
 * inventory off the main thread and handles the result on it. An item with a series id triggers a
 * second fetch in getSeriesDetails that sets mTitle before updateVodDetailsUI runs. Without a
 * series id, the network name becomes the title at once. The thumbnail comes from a media
 * thumbnail provider at the current or stored playback position, falling back to the VoD image.
 * Clicks start playback, open series or network details, or begin a trial purchase offered by an
 * A/B banner.
 */
package com.symerex.client.connect.mobile.details;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.media.data.MediaThumbnailProvider;
import com.symerex.client.connect.core.media.data.PlaylistProvider;
import com.symerex.client.connect.core.shop.PurchaseManager;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.core.util.VendingUtil;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.BaseOnDemandItem;
import com.symerex.client.ondemand.OnDemand;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.OnDemandResponse;
import com.symerex.client.rest.data.VideoOnDemandData;
import com.symerex.client.util.MobiUtil;

import java.net.URL;
import java.util.Date;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Displays a VoD's details to the user.
 */
public class DetailsVodActivity extends DetailsBaseActivity implements View.OnClickListener {

    // Tag representing this Activity for logging purposes
    public static final String TAG = DetailsVodActivity.class.getSimpleName();

    public static final String TITLE = "DetailsVod";

    private MediaThumbnailProvider mMediaThumbnailProvider;
    /**
     * Kept so onDestroy can unsubscribe the pending thumbnail request; each updateMediaThumbnail
     * call replaces it with the newest request.
     */
    private Subscription mMediaThumbnailSubscription;
    /**
     * Set before every updateVodDetailsUI call reached from initData: the first series item's name
     * from getSeriesDetails, or the item's network when it has no series id.
     */
    private String mTitle;
    /**
     * Zero means not yet measured; it is filled once, from the logo drawable's intrinsic height,
     * on the first render.
     */
    private int mThumbnailHeight = 0;
    /**
     * Stays 0 until a render finds a positive duration; it is passed on to the progress bar and
     * button update.
     */
    private long mMediaDurationSec;

    /**
     * Null until initData accepts an episode, segment, clip or feature; an item of any other type
     * is discarded back to null.
     */
    private OnDemandItem mOnDemandItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up its views, and the playlist builder
        // takes mRefId as it stands at this point.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_vod);
        initActionBar("");
        initViews();
        initInlinePlayer(createPlaylistBuilder());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-renders on each resume; before the item has loaded, updateVodDetailsUI only logs an
        // error and returns.
        if (mRefId != null) {
            updateVodDetailsUI();
        }
    }

    protected void initViews() {
        super.initViews(false);

        // Add a click listener to the top-level layout to handle some UX
        // quirkiness on tablets related to unhandled clicks propagating all the
        // way up to the detail activity and launching it
        if (AppManager.isTablet()) {
            findViewById(R.id.main_layout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // closing the activity is a suitably meaningless gesture
                    DetailsVodActivity.this.finish();
                }
            });
        }

        // look up the play button; it stays hidden until the details are loaded
        mDetailsPlayButton = (ImageView) findViewById(R.id.watch_btn);

        // The play button starts hidden; updateVodDetailsUI shows it later according to
        // canShowFAB().
        UIUtils.setFABVisibility((FloatingActionButton) mDetailsPlayButton, getFABAnchorId(),
            false);

        // Must exist before updateMediaThumbnail runs, which both a render and showThumbnailView
        // call.
        mMediaThumbnailProvider = new MediaThumbnailProvider();
    }

    @Override
    protected void refreshUI(String source) {
        // The source argument is ignored; every refresh recomputes the progress bar and buttons.
        updateProgressBarAndButtonUI();
    }

    /**
     * Requires a loaded item with data, and reads mTitle, so it runs after the title has been
     * resolved. Each call re-reads every view and sets it again from the current item.
     */
    private void updateVodDetailsUI() {
        if (mOnDemandItem == null || mOnDemandItem.getData() == null) {
            getLog().e(
                    TAG,
                    "updateVodDetailsUI() called, but " + "mOnDemandItem or mOnDemandItem.getData() is null!");
            return;
        }

        // The result is computed only once, because mThumbnailHeight stays non-zero afterwards.
        if (mThumbnailHeight == 0) {
            ImageView placeholder = new ImageView(this);
            placeholder.setImageResource(R.drawable.symerex_logo);
            mThumbnailHeight = placeholder.getDrawable().getIntrinsicHeight();
        }

        final VideoOnDemandData data = mOnDemandItem.getData();

        TextView detailsTitle = (TextView) findViewById(R.id.details_txt_title);
        final TextView detailsSeasonAndEpisode = (TextView) findViewById(R.id.details_season_episode_number);

        TextView detailsEpisodeName = (TextView) findViewById(R.id.details_txt_vod_title);
        TextView detailsAirDate = (TextView) findViewById(R.id.details_txt_airdate);
        TextView detailsRating = (TextView) findViewById(R.id.details_txt_rating);
        TextView detailsDuration = (TextView) findViewById(R.id.details_txt_duration);
        final Button detailsShowOrNetworkName = (Button) findViewById(R.id.details_show_network_name);

        // When the layout has a separate episode-name view, the item name goes there and mTitle
        // becomes the heading. Otherwise the item name itself is the heading.
        if (MobiUtil.isValid(data.name)) {
            if (detailsEpisodeName != null) {
                detailsEpisodeName.setText(data.name);
                detailsTitle.setText(mTitle);
            } else {
                detailsTitle.setText(data.name);
            }
        }

        updateMediaThumbnail();

        // modifying visibility based on mediatype
        OnDemand.ContentType type = mOnDemandItem.getContentType();
        // Visibility chosen here can be overridden below: the rating block sets the rating visible
        // whenever a rating exists, but the air-date block only sets text, so an air date hidden
        // here stays hidden.
        switch (type) {
        case FEATURE:
        case CLIP:
        case PROGRAM:
        case SERIES:
            detailsAirDate.setVisibility(View.GONE);
            detailsRating.setVisibility(View.GONE);
            break;
        case SEGMENT:
            detailsAirDate.setVisibility(View.GONE);
            break;
        case EPISODE:
            if (detailsEpisodeName != null) {
                detailsEpisodeName.setVisibility(View.VISIBLE);
            }
            break;
        default:
            break;
        }

        // The season/episode line stays in its layout state unless the helper returns valid text.
        String seasonAndEpisodeText = UIUtils.getSeasonNumber(data, this);
        if (MobiUtil.isValid(seasonAndEpisodeText)) {
            detailsSeasonAndEpisode.setText(seasonAndEpisodeText);
            detailsSeasonAndEpisode.setVisibility(View.VISIBLE);
        }

        // original_air_date is in seconds and Date takes milliseconds, e.g. 1,000,000,000 s
        // becomes 1,000,000,000,000 ms.
        if (data.original_air_date > 0) {
            String airdate = "Airdate: "
                                     + DateTimeHelper.getDateInFormatMMDDYY(new Date(
                                             data.original_air_date * 1000L));
            detailsAirDate.setText(airdate);
        } else {
            detailsAirDate.setVisibility(View.GONE);
        }

        if (type == OnDemand.ContentType.EPISODE) {
            ClientConfigManager.getInstance(
                    ).getInt("CONFIG_EPISODE_EXPIRES_DAYS", Integer.parseInt("2"));
            // Expiry is compared in whole seconds; the line is shown only while the expiry is
            // still in the future, so a missing (0) or past value shows nothing.
            final long secNow = DateTimeHelper.getCurrentTimeSeconds();
            final long expiresDate = data.expires;

            if (expiresDate > secNow) {
                final TextView detailsExpireDate = (TextView) findViewById(R.id.details_txt_expiredate);
                detailsExpireDate.setVisibility(View.VISIBLE);
                // expiresDate is a long, so the multiplication by 1000 is done in long arithmetic.
                String expires = getString(R.string.details_expire_date) +
                                         DateTimeHelper.getDateInFormatMMDDYY(new Date(
                                                 expiresDate * 1000));

                detailsExpireDate.setText(expires);
            }
        }

        // content rating
        if (MobiUtil.isValid(data.child_protection_rating)) {
            detailsRating.setVisibility(View.VISIBLE);
            detailsRating.setText(data.child_protection_rating);
        } else {
            detailsRating.setVisibility(View.GONE);
        }

        // duration based on media type
        if (data.duration > 0) {
            detailsDuration.setText(AppUtils.getFormattedDuration(data.duration));
            mMediaDurationSec = data.duration;
        } else {
            detailsDuration.setVisibility(View.GONE);
        }

        // Without a valid description, a separate "none" view is shown if the layout has one.
        if (MobiUtil.isValid(data.description)) {
            TextView detailsText = (TextView) findViewById(R.id.details_txt_desc);
            detailsText.setText(data.description);
        } else {
            TextView detailsTxtNone = (TextView) findViewById(R.id.details_txt_none);
            if (detailsTxtNone != null) {
                detailsTxtNone.setVisibility(View.VISIBLE);
            }
        }

        // Only clips and episodes get the series/network button; onClick decides which screen it
        // opens.
        if (type == OnDemand.ContentType.CLIP || type == OnDemand.ContentType.EPISODE) {
            if (detailsShowOrNetworkName != null) {
                detailsShowOrNetworkName.setText(mTitle);
                detailsShowOrNetworkName.setVisibility(View.VISIBLE);
                detailsShowOrNetworkName.setOnClickListener(this);
            }
        }

        // The click listener is attached only now, so a tap before the data loads does nothing
        // here.
        if (mDetailsPlayButton != null) {
            mDetailsPlayButton.setOnClickListener(this);

            UIUtils.setFABVisibility((FloatingActionButton) mDetailsPlayButton, getFABAnchorId(),
                    canShowFAB());
        }

        // Runs last so the progress bar and buttons use the duration stored above.
        refreshUI(null);

    }

    /**
     * Requires a loaded item. It asks the provider for a thumbnail at a playback position and
     * applies the result on the main thread.
     */
    private void updateMediaThumbnail() {
        if (mOnDemandItem == null || mOnDemandItem.getData() == null) {
            getLog().e(
                    TAG,
                    "updateMediaThumbnail() called, but "
                                 + "mOnDemandItem or mOnDemandItem.getData() is null!");
            return;
        }

        final ImageView detailsThumb = (ImageView) findViewById(R.id.details_thumb);
        final ContentData data = new ContentData(mOnDemandItem, ContentData.Type.VOD);

        // A position of 0 means none is known, which lets the stored seek position below take
        // over.
        long requestedPosition = 0;
        if (mInlineFragment != null) {
            // try to get a thumbnail at the playback position of the current media if we're playing
            // something in the mini-player
            requestedPosition = mInlineFragment.getMediaSeekPosition(data.getId());
        }

        // Used when the mini-player has no position for this id, or when there is no mini-player.
        if (requestedPosition == 0) {
            requestedPosition = getMediaSeekPosition(data.getDuration());
        }

        mMediaThumbnailSubscription = mMediaThumbnailProvider
                .getLastMediaThumbnail(MediaConstants.MEDIA_TYPE.VOD, data, requestedPosition)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    // process mediaThumbnailProvider result here
                    @Override
                    public void call(final String url) {
                        if (url != null) {
                            try {
                                // Parsing with URL rejects a malformed string; the catch below
                                // then logs it and leaves the image as it was.
                                final URL validUrl = new URL(url);

                                detailsThumb.setImageURI(Uri.parse(validUrl.toExternalForm()));
                            } catch (Exception e) {
                                getLog().w(TAG, "exception thrown while setting url:{}", url);
                            }
                        } else {  // no media thumbnail, fall back to the VoD thumbnail
                            // A null result means the provider has no media thumbnail for this
                            // position.
                            UIUtils.setVODThumbnail(data, detailsThumb);
                        }
                    }
                },      // process on mediaThumbnail failure
                        new Action1<Throwable>() {
                            @Override
                            public void call(final Throwable throwable) {
                                getLog().w(TAG,
                                        "exception thrown while fetching url of media with id={}",
                                        data.getId());
                                // fall back to the VoD thumbnail
                                UIUtils.setVODThumbnail(data, detailsThumb);
                            }
                        });

    }

    /**
     * View.OnClickListener implementation
     */
    @Override
    public void onClick(View v) {

        // Serves the play button, the series/network button and the trial banner button, all of
        // which register this activity as their listener.
        switch (v.getId()) {
        case R.id.watch_btn:
            // The builder names this item as the current VoD, so playback starts on it.
            PlaylistProvider.Builder builder = createPlaylistBuilder()
                    .currentVod(new ContentData(mOnDemandItem, ContentData.Type.VOD));
            onPlayButtonSelected(builder);
            break;

        case R.id.details_show_network_name:
            // The button shows mTitle: the series name, or the network name for an item of no
            // series, whose link is then the network's.
            Flow.goTo(this, MobiUtil.isValid(mOnDemandItem.getData().series_id)
                    ? PathHelper.getSeriesDetails(mOnDemandItem.getData().series_id)
                    : PathHelper.getNetworkDetails(mOnDemandItem.getData().network),
                    null, 39324);
            break;
        // Only reachable while banner segment A is visible, which updateABTestingUI allows only
        // when mRelatedTrialOffer is non-null.
        case R.id.ab_exp_ftb_button:
            PurchaseManager.getInstance().beginPurchase(
                    mRelatedTrialOffer.getOfferDetails(), true, null);
            break;
        default:
            break;
        }
    }

    @Override
    protected void initABTestingUI() {
        super.initABTestingUI();
        // The banner is added only for this style, under the playback container's parent on
        // tablets and under the collapsing toolbar otherwise.
        if ("trial_details_banner".equalsIgnoreCase(mABBannerStyle)) {
            LayoutInflater inflater = LayoutInflater.from(this);
            inflater.inflate(R.layout.ab_banner_free_trial,
                    (ViewGroup) findViewById(
                        AppManager.isTablet()
                            ? R.id.playback_fragment_container_parent
                            : R.id.collapsing_toolbar
                    )
            );

            // Segment A exists only when the banner was inflated above, which is why
            // updateABTestingUI checks for it.
            final View mSegA = findViewById(R.id.ab_exp_ftb_seg_a);
            if (mSegA != null) {
                // Hide pending evaluation of offer details in updateABTestingUI
                mSegA.setVisibility(View.GONE);

                final Button mBtnSegA = (Button) mSegA.findViewById(R.id.ab_exp_ftb_button);
                if (mBtnSegA != null) mBtnSegA.setOnClickListener(this);
            }
        }
    }

    /**
     * DetailsBaseActivity implementation below
     */
    @Override
    protected void initData() {
        // The spinner is hidden in both the success and the failure callbacks.
        setSpinnerVisible(true);

        mGetDataSubscription = AppManager.getModels().getOnDemand().getInventories(
                mRefId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        // process onInventoryResponse() here
                        new Action1<OnDemandResponse>() {
                            @Override
                            public void call(OnDemandResponse response) {
                                // Only the first item of the response is used; any others are
                                // ignored.
                                if (response != null && MobiUtil.hasFirstItem(response.getItems())) {
                                    mOnDemandItem = (OnDemandItem) response.getItems().get(0);
                                    // The offer is computed from the item's SKU ids, and
                                    // updateABTestingUI computes it again later.
                                    mRelatedTrialOffer =
                                            VendingUtil.getFirstTrialOfferBySKUIDs(
                                                    mOnDemandItem.getData().sku_ids
                                            );

                                    // check to make sure the OnDemandItem contains Vod-type
                                    // content before displaying it
                                    OnDemand.ContentType mediaType =
                                            mOnDemandItem.getContentType();
                                    // PROGRAM, SERIES and any other type fail this check, so the
                                    // item is dropped and the error path below is taken.
                                    if (mediaType == OnDemand.ContentType.EPISODE
                                            || mediaType == OnDemand.ContentType.SEGMENT
                                            || mediaType == OnDemand.ContentType.CLIP
                                            || mediaType == OnDemand.ContentType.FEATURE) {
                                        // With a series id, the render waits for the series
                                        // request to supply mTitle; without one, the network name
                                        // is used and the render runs at once.
                                        if (MobiUtil.isValid(mOnDemandItem.getData().series_id)) {
                                            getSeriesDetails(mOnDemandItem.getData().series_id);
                                        } else {
                                            mTitle = mOnDemandItem.getData().network;
                                            updateVodDetailsUI();
                                        }
                                        // Runs as soon as the type is accepted, even while the
                                        // series request is still pending; getScreenName depends
                                        // only on mOnDemandItem.
                                        logScreenView();
                                    } else {
                                        mOnDemandItem = null;
                                    }
                                }

                                setSpinnerVisible(false);

                                // Covers a null or empty response and a rejected content type; the
                                // error is shown with no throwable.
                                if (mOnDemandItem == null) {
                                    displayError(null);
                                }

                            }
                        },      // process net onInventoryResponseFailure() here
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        setSpinnerVisible(false);
                                        getLog().e(TAG,
                                                "onInventoryRequestFailure response: {}",
                                                throwable.getLocalizedMessage());

                                        displayError(throwable);
                                    }
                                });
    }

    @Override
    protected void updateABTestingUI() {
        final View mSegA = findViewById(R.id.ab_exp_ftb_seg_a);
        // Toggle segment A depending on whether the item is purchasable
        if (mSegA != null) {
            // With no loaded item, a null SKU list is passed.
            mRelatedTrialOffer = VendingUtil.getFirstTrialOfferBySKUIDs(mOnDemandItem != null
                    ? mOnDemandItem.getData().sku_ids : null);

            // Serve segment A if the item is purchasable
            if (mRelatedTrialOffer != null) {
                // The purchase banner takes the play button's place while a trial offer applies.
                if (mDetailsPlayButton != null) mDetailsPlayButton.setVisibility(View.GONE);

                final TextView mSegAText = (TextView) mSegA.findViewById(R.id.ab_exp_ftb_text);
                if (mSegAText != null) mSegAText.setText(getString(R.string.ab_exp_segment_a_text,
                        mRelatedTrialOffer.getOfferDetails().getName(),
                        mRelatedTrialOffer.getOfferDetails().getTrialBillingCycle()
                ));

                mSegA.setVisibility(View.VISIBLE);
            }
            // Serve segment B if the item is not purchasable
            else {
                // Without an offer, the play button is shown directly, whatever canShowFAB would
                // decide.
                if (mDetailsPlayButton != null) mDetailsPlayButton.setVisibility(View.VISIBLE);
                mSegA.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void scrollToTop() {
        if (AppManager.isTablet()) {
            // On tablets the description sits in a plain ScrollView with no collapsing header to
            // expand.
            ScrollView details = (ScrollView) findViewById(R.id.details_desc_section);
            details.smoothScrollTo(0, 0);
        } else {
            // VoD details layout is a Coordinator layout and includes an
            // AppBarLayout, so we must make sure to scroll back to the top of
            // the page first, then expand the non-static collapsing header
            final NestedScrollView details =
                    (NestedScrollView) findViewById(R.id.details_scrollview);
            details.smoothScrollTo(0, 0);

            final AppBarLayout layout = (AppBarLayout) findViewById(R.id.app_bar_layout);
            layout.setExpanded(true);
        }
    }

    /**
     * Chained from initData and replaces mGetDataSubscription with the series request. The details
     * are rendered only if this request returns at least one item.
     */
    private void getSeriesDetails(String seriesId) {
        mGetDataSubscription = AppManager.getModels().getOnDemand().getSeries(
                seriesId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        // process onSeriesResponse() here
                        new Action1<OnDemandResponse>() {
                            @Override
                            public void call(OnDemandResponse response) {

                                if (response != null && MobiUtil.hasFirstItem(response.getItems())) {
                                    mTitle = ((BaseOnDemandItem) response.getItems().get(0)).getName();
                                    updateVodDetailsUI();
                                } else {
                                    // On an empty reply, updateVodDetailsUI is never called, so
                                    // the screen keeps only what initViews set up.
                                    new ErrorAlert.Builder(ErrorType.DATA_ERROR).queue();
                                }
                            }
                        },      // process onSeriesResponse() failure here
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        getLog().e(TAG,
                                                "onSeriesRequestFailure response: {}",
                                                throwable.getLocalizedMessage());

                                        new ErrorAlert.Builder(throwable).queue();
                                    }
                                });
    }

    @Override
    protected List<String> getSkuIds() {
        // Null until an item has loaded.
        return mOnDemandItem == null ? null : mOnDemandItem.getData().sku_ids;
    }

    @Override
    protected void updateProgressBarAndButtonUI() {
        final VideoOnDemandData data =
                mOnDemandItem != null ? mOnDemandItem.getData() : null;
        // Before loading, this passes a duration of 0 and a null SKU list.
        updateProgressBarAndButtonUI(mMediaDurationSec, data != null ? data.sku_ids : null);
    }

    @Override
    protected OnDemandItem getContentInfo() {
        return mOnDemandItem;
    }

    @Override
    protected void showThumbnailView() {
        super.showThumbnailView();
        // Asks for the thumbnail again, since the playback position may have changed since the
        // last request.
        updateMediaThumbnail();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaThumbnailSubscription != null) {
            mMediaThumbnailSubscription.unsubscribe();
        }

    }

    @Override
    public void onContentChanged(String refId) {
        // Inline start is cleared on every change, including when the id is unchanged.
        mShouldStartInline = false;
        // mRefId must be non-null here because equals is called on it; an unchanged id triggers no
        // reload.
        if (!mRefId.equals(refId)) {
            mDataLoaded = false;
            mRefId = refId;
            prepareData();
        }
    }

    @Override
    public void onPlaybackEnded() {
        super.onPlaybackEnded();
        updateProgressBarAndButtonUI();
    }

    @Override
    public String getScreenName() {
        // Returns null until an item has loaded.
        if (mOnDemandItem == null) {
            return null;
        }
        OnDemand.ContentType type = mOnDemandItem.getContentType();
        switch (type) {
        case SEGMENT:
            return "DetailPage/Segment";
        case CLIP:
            return "DetailPage/Clip";
        case FEATURE:
            return "DetailPage/Feature";
        // EPISODE and any other content type both report the episode page name.
        default:
            return "DetailPage/Episode";
        }
    }

    private PlaylistProvider.Builder createPlaylistBuilder() {
        // Keyed by the current mRefId, so onCreate's builder and each play click's builder can
        // differ after onContentChanged.
        return new PlaylistProvider.Builder(MediaConstants.MEDIA_TYPE.VOD, mRefId);
    }
}
