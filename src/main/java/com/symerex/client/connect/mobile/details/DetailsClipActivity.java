/*
 * Shows the details of one video clip and lets the user play it, open its network or start a trial
 * purchase. onCreate lays out the screen, sets up the header and section list, and starts the
 * inline player. initData fetches the inventory item for mRefId off the main thread. On success it
 * builds mContentData, fills the header through updateUI, asks for related videos and logs the
 * screen view. Related videos arrive in populateRelatedVideos, which rebuilds the section list.
 * mContentData stays null until a fetch returns an item, so the SKU lookups guard against null.
 */
package com.symerex.client.connect.mobile.details;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.log.event.payload.ContentInfo;
import com.symerex.client.connect.core.media.data.PlaylistProvider;
import com.symerex.client.connect.core.shop.PurchaseManager;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.core.util.VendingUtil;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.tablet.DetailsSectionAdapter;
import com.symerex.client.connect.mobile.tablet.SeriesDetailsSectionAdapter;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.OnDemandResponse;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.rest.data.VideoOnDemandData;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * This activity is used to show clip details.
 */
public class DetailsClipActivity extends DetailsBaseActivity implements View.OnClickListener {
  public static final String TAG = DetailsClipActivity.class.getSimpleName();

  /**
   * Upper bound of the range passed to the related-clip search, so the request asks for the range
   * 0 to 10.
   */
  private static final int RELATED_VIDEOS_COUNT = 10;

  /**
   * Null until the inventory request returns at least one item; onResume, updateABTestingUI and
   * refreshUI pass null SKU ids to their helpers while it is null.
   */
  protected ContentData mContentData;
  private DetailsSectionAdapter mDetailsSectionAdapter;
  /**
   * Shared with the adapter by reference through setItems; populateRelatedVideos changes it in
   * place and then notifies, so replacing the list object would disconnect it from the adapter.
   */
  private List<DetailsSection> mRecyclerData;
  /**
   * Starts as an empty list in initViews and is then replaced by whatever populateRelatedVideos
   * receives.
   */
  private List<ContentData> mRelatedContentData;
  /**
   * Duration in seconds of the loaded clip; stays 0 until updateUI sees a positive duration, and
   * every progress update passes it on.
   */
  private long mMediaDurationSec;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_details_clip);

    // May be null in layouts without a list, and initViews chooses where the header comes from
    // based on that.
    mRecyclerView = (RecyclerView) findViewById(R.id.details_clips_recycler_view);

    initActionBar("");
    initViews();
    // The playlist builder takes whatever mRefId holds at this moment.
    initInlinePlayer(createPlaylistBuilder());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Skips the refresh until a reference id exists; SKU ids are passed as null if content has not
    // loaded yet.
    if (mRefId != null) {
      updateProgressBarAndButtonUI(mMediaDurationSec, mContentData != null ? mContentData.getSkuIds() : null);
    }
  }

  protected void initViews() {
    super.initViews(false);

    mRelatedContentData = new ArrayList<>();

    // On tablets a tap on the outer layout closes the activity.
    if (AppManager.isTablet()) {
      findViewById(R.id.main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
          }
      );
    }

    mDetailsPlayButton = (ImageView) findViewById(R.id.watch_btn);
    // The play button starts hidden; updateUI later decides its visibility with canShowFAB once
    // content is loaded.
    UIUtils.setFABVisibility((FloatingActionButton) mDetailsPlayButton, getFABAnchorId(), false);

    if (mRecyclerView != null) {
      // initialize RecyclerView's components
      mRecyclerData = new ArrayList<>();

      mDetailsSectionAdapter = new SeriesDetailsSectionAdapter(this, null);
      mDetailsSectionAdapter.setItems(mRecyclerData);

      LinearLayoutManager layoutManager = new LinearLayoutManager(this);
      layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

      mRecyclerView.setLayoutManager(layoutManager);
      mRecyclerView.setAdapter(mDetailsSectionAdapter);

      // Inflated with the list as layout parent but not attached (false), then handed to the
      // adapter to show above the sections.
      mHeader = getLayoutInflater().inflate(R.layout.activity_details_vod_metadata, mRecyclerView, false);
      mDetailsSectionAdapter.setHeader(mHeader);
    } else {
      // wire up header in case RV is not present
      mHeader = findViewById(R.id.main_layout);
    }

    // wire up spinner from header
    mSpinner = (ProgressBar) mHeader.findViewById(R.id.details_spinner);
  }

  @Override
  protected void initABTestingUI() {
    super.initABTestingUI();
    // Only the trial_details_banner style adds the banner. It goes into a different container on
    // tablet and phone and stays hidden until updateABTestingUI finds a trial offer.
    if ("trial_details_banner".equalsIgnoreCase(mABBannerStyle)) {
      LayoutInflater.from(this).inflate(R.layout.ab_banner_free_trial,
          (ViewGroup) findViewById(AppManager.isTablet() ? R.id.playback_fragment_container_parent : R.id.collapsing_toolbar));

      View abSegmentA = findViewById(R.id.ab_exp_ftb_seg_a);
      if (abSegmentA != null) {
        abSegmentA.setVisibility(View.GONE);
        Button accept = (Button) abSegmentA.findViewById(R.id.ab_exp_ftb_button);
        if (accept != null) {
          accept.setOnClickListener(this);
        }
      }
    }
  }

  @Override
  protected void initData() {
    setSpinnerVisible(true);

    // The request runs on the io scheduler and its callbacks run on the main thread, so they can
    // touch views directly.
    mGetDataSubscription = AppManager.getModels().getOnDemand().getInventories(mRefId)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<OnDemandResponse>() {
          @Override
          public void call(OnDemandResponse response) {
            // Only the first item is used. An empty or missing list hides the spinner and shows an
            // error with no throwable.
            if (MobiUtil.hasFirstItem(response.getItems())) {
              mContentData = new ContentData(response.getItems().get(0), ContentData.Type.CLIP);
              mRelatedTrialOffer = VendingUtil.getFirstTrialOfferBySKUIDs(mContentData.getSkuIds());
              updateUI();
              // The spinner is left visible on this path; populateRelatedVideos hides it.
              getRelatedVideos();
              logScreenView();
            } else {
              setSpinnerVisible(false);
              displayError(null);
            }
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable throwable) {
            setSpinnerVisible(false);
            getLog().e(TAG, "onInventoryRequestFailure response: {}", throwable.getLocalizedMessage());
            displayError(throwable);
          }
        });
  }

  @Override
  protected void updateABTestingUI() {
    // Does nothing when no banner was inflated. Otherwise the offer is recomputed and either
    // replaces the play button with the banner text (offer name and trial billing cycle) or
    // restores the play button.
    View abSegmentA = findViewById(R.id.ab_exp_ftb_seg_a);
    if (abSegmentA != null) {
      mRelatedTrialOffer = VendingUtil.getFirstTrialOfferBySKUIDs(mContentData != null ? mContentData.getSkuIds() : null);
      if (mRelatedTrialOffer != null) {
        if (mDetailsPlayButton != null) {
          mDetailsPlayButton.setVisibility(View.GONE);
        }

        TextView offerText = (TextView) abSegmentA.findViewById(R.id.ab_exp_ftb_text);
        if (offerText != null) {
          offerText.setText(getString(R.string.ab_exp_segment_a_text,
              mRelatedTrialOffer.getOfferDetails().getName(),
              mRelatedTrialOffer.getOfferDetails().getTrialBillingCycle()));
        }

        abSegmentA.setVisibility(View.VISIBLE);
      } else {
        if (mDetailsPlayButton != null) {
          mDetailsPlayButton.setVisibility(View.VISIBLE);
        }

        abSegmentA.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void scrollToTop() {
    // scroll to the top of view on tablets, call super for phones
    if (AppManager.isTablet()) {
      ((ScrollView) findViewById(R.id.details_desc_section)).smoothScrollTo(0, 0);
    } else {
      // Phones also expand the collapsing app bar so the whole header is visible again.
      super.scrollToTop();

      ((AppBarLayout) findViewById(R.id.app_bar_layout)).setExpanded(true);
    }
  }

  protected void updateUI() {
    if (mContentData == null) {
      getLog().e(TAG, "updateUI() called, but mContentData is null!");
      // leave UI in initial state
    } else {
      // Assumes the VOD data is an OnDemandItem, which holds when the data was built from an
      // inventory response item in initData.
      VideoOnDemandData data = ((OnDemandItem) mContentData.getVodData()).getData();

      // populate VOD thumbnail
      UIUtils.setVODThumbnail(mContentData, (ImageView) findViewById(R.id.details_thumb));

      // populate title
      if (MobiUtil.isValid(data.name)) {
        ((TextView) mHeader.findViewById(R.id.details_txt_title)).setText(data.name);
      }

      // update progress bar and buttons
      refreshUI(null);

      // populate description
      TextView detailsTxtDes = ((TextView) mHeader.findViewById(R.id.details_txt_desc));
      detailsTxtDes.setText(MobiUtil.isValid(data.description) ?
          data.description : getString(R.string.no_description_available));

      //Populate the date
      TextView detailsAirDate =
        ((TextView) mHeader.findViewById(R.id.details_txt_airdate));

      // music content: show VEVO logo for VEVO content and artist name instead of the date
      if (mContentData.getCatList().contains("music")) {
        // Content counts as music when its category list contains "music"; the VEVO logo shows
        // only when the media class matches, ignoring case.
        boolean isVevoContent = MobiUtil.isValid(data.media_class) &&
            data.media_class.equalsIgnoreCase(MediaConstants.MEDIA_CLASS.VEVO.toString());
        mHeader.findViewById(R.id.vod_vevo_logo).setVisibility(isVevoContent ? View.VISIBLE : View.GONE);

        // The artist name takes the date's place; without a valid name the date view is hidden.
        String artistName = AppUtils.getFirstValueFromMetaData(data.extended_metadata_attribute, "em_artist_name_tsi");
        if (MobiUtil.isValid(artistName)) {
          detailsAirDate.setText(artistName);
        } else {
          detailsAirDate.setVisibility(View.GONE);
        }

        // hide description for mobile music content
        if (AppManager.isMobile()) {
          detailsTxtDes.setVisibility(View.GONE);
        }
      } else {
        // try to get original date and fall back to start of availability
        long airDate;
        // Times are in seconds and are multiplied by 1000 for Date's milliseconds, so an airDate
        // of 90 becomes 90000 ms.
        if (data.original_air_date > 0) {
          airDate = data.original_air_date;
        } else {
          airDate = data.start_of_availability;
        }

        detailsAirDate.setText(getString(R.string.details_air_date)
            + DateTimeHelper.getDateInFormatMMDDYY(new Date(airDate * 1000L)));
        // When both timestamps are 0 the text is still set, but the view is hidden.
        detailsAirDate.setVisibility(airDate > 0 ? View.VISIBLE : View.GONE);
      }

      // populate rating
      TextView detailsRating = (TextView) mHeader.findViewById(R.id.details_txt_rating);
      if (MobiUtil.isValid(data.child_protection_rating)) {
        detailsRating.setVisibility(View.VISIBLE);
        detailsRating.setText(data.child_protection_rating);
      } else {
        detailsRating.setVisibility(View.GONE);
      }

      // populate duration and update progress bar and buttons
      TextView detailsDuration = (TextView) mHeader.findViewById(R.id.details_txt_duration);
      // The earlier refreshUI call ran with the old mMediaDurationSec, which may be 0. This second
      // update uses the clip's real duration, for example 150 seconds.
      if (data.duration > 0) {
        detailsDuration.setText(AppUtils.getFormattedDuration(data.duration));

        mMediaDurationSec = data.duration;

        updateProgressBarAndButtonUI(mMediaDurationSec, mContentData != null ? mContentData.getSkuIds() : null);
      } else {
        // A zero duration hides the label and leaves mMediaDurationSec at its previous value.
        detailsDuration.setVisibility(View.GONE);
      }

      // populate network name
      Button detailsNetworkName = (Button) mHeader.findViewById(R.id.details_show_network_name);

      String networkName = mContentData.getNetworkName();

      // The network button is absent in some layouts; when present it opens the network page
      // through onClick.
      if (detailsNetworkName != null) {
        detailsNetworkName.setText(networkName);
        detailsNetworkName.setOnClickListener(this);
      }

      if (mDetailsPlayButton != null) {
        mDetailsPlayButton.setOnClickListener(this);
        UIUtils.setFABVisibility((FloatingActionButton) mDetailsPlayButton, getFABAnchorId(), canShowFAB());
      }
    }
  }

  /**
   * Collects the related item ids in order, leaving out the current mRefId. For example, related
   * ids a, current, b give a, b; without related data it returns an empty list.
   */
  private List<String> getPlaylist() {
    List<String> playlist = new ArrayList<>();

    if (MobiUtil.hasFirstItem(mRelatedContentData)) {
      for (ContentData item : mRelatedContentData) {
        if (!TextUtils.equals(item.getId(), mRefId)) {
          playlist.add(item.getId());
        }
      }
    }

    return playlist;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.watch_btn: {
        // The click listener is set only in updateUI's loaded branch, so mContentData is set when
        // this runs.
        PlaylistProvider.Builder playlistBuilder = createPlaylistBuilder().currentVod(mContentData);
        onPlayButtonSelected(playlistBuilder);
        break;
      }

      case R.id.details_show_network_name: {
        // This listener is also set only after content has loaded, so the network name is
        // available here.
        Flow.goTo(this, PathHelper.getNetworkDetails(mContentData.getNetworkName()), null, 39324);
        break;
      }

      case R.id.ab_exp_ftb_button:
        // The button shows only after updateABTestingUI found an offer, and its details start the
        // purchase.
        PurchaseManager.getInstance().beginPurchase(mRelatedTrialOffer.getOfferDetails(), true, null);
        break;
    }
  }

  @Override
  protected Object getContentInfo() {
    return mContentData;
  }

  @Override
  protected void refreshUI(String action) {
    // update progressbar and button
    updateProgressBarAndButtonUI(mMediaDurationSec, mContentData != null ? mContentData.getSkuIds() : null);
  }

  @Override
  public String getScreenName() {
    // Returns null until content has loaded, so the fixed screen name applies only after a
    // successful fetch.
    return mContentData == null ? null : "DetailPage/Clip";
  }

  @Override
  protected boolean hasRelatedVideos() {
    return true;
  }

  @Override
  protected SearchRequest createRelatedSearchRequest() {
    // The request asks for VOD items recommended as clips for mRefId, limited to the range 0 to
    // RELATED_VIDEOS_COUNT.
    SearchRequest.Builder builder = (SearchRequest.Builder)mRelatedDataSource.createRequestData();
    builder.refId(mRefId);
    builder.ofType(SearchRequest.MediaType.VOD);
    builder.ofRecommendationType(SearchRequest.RecommendationType.CLIP);
    builder.inRange(0, RELATED_VIDEOS_COUNT);
    return builder.build();
  }

  @Override
  protected void populateRelatedVideos(List<ContentData> relatedVideos) {
    // The spinner is hidden whatever the result.
    setSpinnerVisible(false);

    // Stored even when the list is empty.
    mRelatedContentData = relatedVideos;

    // With no results or no list view, the sections already shown stay unchanged.
    if (MobiUtil.hasFirstItem(relatedVideos) && mRecyclerView != null) {
      mRecyclerData.clear();

      // Each built section is tagged with the related-content source for ordering, and the cell
      // count comes from a per-layout resource.
      List<DetailsSection> temp = DetailsSection.createSections(2,
          relatedVideos, getResources().getInteger(R.integer.details_clips_vod_section_cell_count));
      if (MobiUtil.isValid(temp)) {
        for (DetailsSection section : temp) {
          section.setContentOrderingSource(ContentInfo.Source.RELATED_CONTENT);
        }

        // A title section goes first, followed by the clip sections.
        mRecyclerData.add(new DetailsSection(getString(R.string.related_clips_title)));
        mRecyclerData.addAll(temp);
      }
      // Notifies even when no sections were built, so the cleared list then shows empty.
      mDetailsSectionAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected View getScrollingView() {
    return mRecyclerView;
  }

  /**
   * Called in reaction to changes on current playing content.
   *
   * @param refId id of the new current playing content
   */
  @Override
  public void onContentChanged(String refId) {
    // Inline start is turned off on every content change, even when the id is the same.
    mShouldStartInline = false;

    // Requires mRefId to be non-null. Only a different id clears mDataLoaded and reloads through
    // prepareData.
    if (!mRefId.equals(refId)) {
      mDataLoaded = false;
      mRefId = refId;

      prepareData();
    }
  }

  /**
   * Create a new playlist builder for current data.
   *
   * @return a PlaylistProvider.Builder
   */
  private PlaylistProvider.Builder createPlaylistBuilder() {
    // Keyed on the VOD media type and the current mRefId, so a later call after onContentChanged
    // builds a playlist for the new id.
    return new PlaylistProvider.Builder(MediaConstants.MEDIA_TYPE.VOD, mRefId);
  }

}
