/*
 * Shows the details screen for one TV program and keeps it current while the screen is visible.
 * The program id comes from the last segment of the intent URI. initData fetches the program from
 * the TV guide, then its channel from the EPG data, and showData fills the views on the main
 * thread. While resumed, two subscriptions run: a blackout heartbeat toggles the blackout banner,
 * and a next-program observable swaps in the following program when the current one ends and
 * redraws the screen. Pull-to-refresh reruns the whole fetch chain, and onPause cancels both
 * subscriptions.
 */
package com.symerex.client.connect.mobile.details;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.epg.ChannelRequestInfo;
import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.epg.IEpgDataRequestCallback;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.media.data.PlaylistProvider;
import com.symerex.client.connect.core.shop.PurchaseManager;
import com.symerex.client.connect.core.ui.CoordinatorScrollDelegate;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.core.util.VendingUtil;
import com.symerex.client.connect.core.util.blackout.BlackoutManager;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.ChannelsResponse;
import com.symerex.client.guide.GuideListenerAdapter;
import com.symerex.client.guide.Program;
import com.symerex.client.guide.ProgramsResponse;
import com.symerex.client.guide.TVGuide;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.rest.data.BlackoutResponse;
import com.symerex.client.util.MobiUtil;

import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class DetailsProgramActivity extends DetailsBaseActivity
        implements View.OnClickListener, OnRefreshListener {

    public static final String TAG = DetailsProgramActivity.class.getSimpleName();

    /**
     * Set only by parseURI; it stays null when the intent has no data or no usable path segment,
     * and is then passed as-is to the inline player and the guide request.
     */
    private String mProgramId;

    /**
     * The first program of the first list in the guide response; later replaced by each program
     * the next-program observable emits.
     */
    private Program mProgram;
    /**
     * Null until the EPG channel lookup succeeds, so the click, refresh and blackout code all
     * guard against null.
     */
    private Channel mChannel;

    private TextView mBlackoutView;

    /**
     * Bound to the main looper so guide, EPG and blackout callbacks can post view changes from any
     * thread.
     */
    private Handler mHandler;

    private TVGuide mTVGuide;

    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * At most one is kept; registerProgramUpdateObservable unsubscribes the old one before
     * replacing it, and onPause cancels it.
     */
    private Subscription mProgramUpdateSubscription;
    /**
     * Lets showData know whether it may restart the next-program timer, so a fetch that completes
     * while paused does not start it.
     */
    private boolean mIsResumed;

    //blackout
    private Subscriber<List<BlackoutResponse>> mBlackoutSubscriber;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_program);

        mHandler = new Handler(Looper.getMainLooper());
        mTVGuide = AppManager.getModels().getTVGuide();

        initActionBar("");
        initViews();

        // A missing reference id is only logged; setup continues and parseURI may still find a
        // program id.
        if (mRefId == null || mRefId.isEmpty()) {
            MobiLog.getLog().e(TAG, "No ID provided for Details");
        }
        // Must run before the player builder below, which reads mProgramId.
        parseURI();

        // Created here so the field is non-null before onResume, because subscribeBlackoutUpdates
        // calls isUnsubscribed on it without a null check.
        createBlackoutSubscriber();

        PlaylistProvider.Builder builder = new PlaylistProvider.Builder(MediaConstants.MEDIA_TYPE.LIVE, mProgramId, true);
        initInlinePlayer(builder);

    }

    private void initViews() {
        super.initViews(false);

        mBlackoutView = (TextView) findViewById(R.id.blackout_text);
        mDetailsPlayButton = (FloatingActionButton) findViewById(R.id.program_watch_btn);
        // The play button starts hidden; showData later shows it according to canShowFAB.
        UIUtils.setFABVisibility((FloatingActionButton) mDetailsPlayButton, getFABAnchorId(), false);

        // On tablets, tapping the outer layout closes the details page through onClick.
        if (AppManager.isTablet()) {
            //Close Details page
            findViewById(R.id.main_layout).setOnClickListener(this);
        }

        // Pop-up player
        FrameLayout programThumbFrame = (FrameLayout) findViewById(R.id.program_thumb_frame);
        // The thumbnail frame may be absent from the inflated layout, so the click listener is
        // attached only when it exists.
        if (programThumbFrame != null) {
            programThumbFrame.setOnClickListener(this);
        }

        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.details_program_refresh);
        // Pull-to-refresh is wired only when the layout contains it. The scroll delegate receives
        // the app bar and the details scroll view, and each pull calls onRefreshStarted on this
        // activity.
        if (mPullToRefreshLayout != null) {
            ActionBarPullToRefresh.SetupWizard pullToRefreshWizard =
                    ActionBarPullToRefresh.from(this);
            pullToRefreshWizard.useViewDelegate(CoordinatorLayout.class,
                    new CoordinatorScrollDelegate((AppBarLayout) findViewById(R.id.app_bar_layout),
                            this.findViewById(R.id.details_scrollview)));
            ActionBarPullToRefresh.SetupWizard pullableWizard =
                    pullToRefreshWizard.theseChildrenArePullable(R.id.coordinator_layout);
            pullableWizard.mOnRefreshListener = this;
            pullableWizard.mOptions = Options.create().scrollDistance().mOptions;
            pullableWizard.setup(mPullToRefreshLayout);
        }

    }

    @Override
    protected void refreshUI(final String refreshReason) {
        // The play button is updated from the channel's SKU ids only once a channel is loaded and
        // canShowFAB allows it; the trial banner is then re-evaluated.
        if( mChannel != null && mDetailsPlayButton != null && canShowFAB()) {
            UIUtils.updatePlayButton( mDetailsPlayButton, mChannel.getSKUIds() );
        }
        updateABTestingUI();
    }

    /**
     * Posted through the main-thread handler because callers include the channel callback and the
     * blackout subscriber, which may run elsewhere.
     */
    private void updateBlackoutView(final boolean isBlackedOut) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBlackoutView != null) {
                    mBlackoutView.setVisibility(isBlackedOut ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    protected void initData() {
        // Starts the fetch chain: program first, then its channel, then showData. Every failure
        // path hides the spinner and ends the pull-to-refresh indicator.
        setSpinnerVisible(true);
        mTVGuide.getProgram(mProgramId, new GuideListenerAdapter() {
            @Override
            public void onProgramRequestSuccess(ProgramsResponse programsResponse) {
                setSpinnerVisible(false);
                List<List<Program>> channels = programsResponse.getPrograms();
                // Both the outer list and its first inner list must be non-empty; otherwise a
                // data-error alert is queued. For example, [[p1, p2]] selects p1, while [] or [[]]
                // shows the alert.
                if (MobiUtil.hasFirstItem(channels) && MobiUtil.hasFirstItem(channels.get(0))) {
                    mProgram = channels.get(0).get(0);
                    if (mProgram != null) {
                        getChannel();
                    } else {
                        (new ErrorAlert.Builder(ErrorType.DATA_ERROR)).queue();
                        setRefreshComplete();
                    }
                } else {
                    (new ErrorAlert.Builder(ErrorType.DATA_ERROR)).queue();
                    setRefreshComplete();
                }
            }

            @Override
            public void onProgramRequestFailure(final ProgramsResponse response) {
                setSpinnerVisible(false);
                MobiLog.getLog().i(TAG, "onProgramRequestFailure");
                // The alert type comes from the failed response itself.
                new ErrorAlert.Builder(response.getErrorType()).queue();
                setRefreshComplete();
            }

            // The channel is looked up by the channel id stored on the program just loaded, so
            // mProgram is non-null here.
            private void getChannel() {
                class Callback implements IEpgDataRequestCallback {
                    @Override
                    public void onEpgDataRequestSuccess(ChannelsResponse response) {
                        // A null response or an empty channel list only ends the refresh, with no
                        // alert; the spinner was already hidden.
                        if ((response != null) && MobiUtil.hasFirstItem(response.getChannels())) {
                            mChannel = response.getChannels().get(0);
                            // The trial offer matched to the channel's SKU ids is kept for the A/B
                            // banner and its purchase button.
                            mRelatedTrialOffer = VendingUtil.getFirstTrialOfferBySKUIDs(mChannel.getSKUIds());
                            logScreenView();
                            // After showData is posted, the banner is set from the cached blackout
                            // state for this channel. On this path a null channel counts as
                            // blacked out, while the heartbeat's onNext treats a null channel as
                            // not blacked out.
                            showData();
                            // check channel blackout status
                            updateBlackoutView(mChannel == null || BlackoutManager.getInstance().isChannelBlackedOut(mChannel.getId()));
                        } else {
                            setRefreshComplete();
                        }
                    }
                    @Override
                    public void onEpgDataRequestDataFailure(ChannelsResponse response) {
                        // For deep links, the flag is cleared first and a deep-link error with the
                        // base class's dismiss listener is shown; otherwise the response's own
                        // error type is used. The server-failure callback below follows the same
                        // steps.
                        if (mIsDeepLink) {
                            setIsDeepLink(false);
                            new ErrorAlert.Builder(ErrorType.DEEPLINK_ERROR).onErrorDismissed(getDeeplinkErrorListener()).queue();
                        } else {
                            new ErrorAlert.Builder(response.getErrorType()).queue();
                        }
                        setRefreshComplete();
                    }
                    @Override
                    public void onEpgDataRequestServerFailure(ChannelsResponse response) {
                        if (mIsDeepLink) {
                            setIsDeepLink(false);
                            new ErrorAlert.Builder(ErrorType.DEEPLINK_ERROR).onErrorDismissed(getDeeplinkErrorListener()).queue();
                        } else {
                            new ErrorAlert.Builder(response.getErrorType()).queue();
                        }
                        setRefreshComplete();
                    }
                }

                EpgData.getInstance().getChannel(new ChannelRequestInfo(
                        ChannelRequestInfo.RequestType.CHANNEL_ID, mProgram.getChannelId(), new Callback()));
            }
        });
    }

    @Override
    protected void updateABTestingUI() {
        // The segment exists only after initABTestingUI has inflated the trial banner, so with no
        // banner this method changes nothing.
        View abSegmentA = findViewById(R.id.ab_exp_ftb_seg_a);
        if (abSegmentA != null) {
            //get trial offer for this channel, if available
            mRelatedTrialOffer = VendingUtil.getFirstTrialOfferBySKUIDs(mChannel != null ? mChannel.getSKUIds() : null);
            // An offer replaces the play button with the banner, which shows the offer name and
            // trial billing cycle. Without an offer, the button is made visible and the banner
            // hidden.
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

    /**
     * Reads the program id from the last segment of the intent URI
     */
    private void parseURI() {
        // Example: if the parsed segment list is ["program", "42"], the id becomes "42".
        Uri intentData = getIntent().getData();
        if (intentData != null) {
            List<String> segments = MobiUtil.parsePathSegments(intentData.getPathSegments());
            if (MobiUtil.isValid(segments)) {
                String id = segments.get(segments.size() - 1);
                // A null last segment keeps any previous id.
                if (id != null) {
                    mProgramId = id;
                }
            }
        }
    }

    private void showData() {
        // Runs on the main thread. Every part is guarded, so the program and the channel can each
        // be drawn without the other.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mChannel != null) {
                    // Showing the toolbar info on tablets only
                    // The mobile show the info in the content card
                    if (AppManager.isTablet()) {
                        setActionBarTitle(mChannel.getName());
                    } else {
                        TextView channelName =
                                (TextView) findViewById(R.id.details_program_channel_name);
                        channelName.setText(mChannel.getName());
                        channelName.setVisibility(View.VISIBLE);
                        channelName.setOnClickListener(DetailsProgramActivity.this);
                    }

                    // Channel number
                    TextView channelNumber =
                            (TextView) findViewById(R.id.program_details_channel_number);
                    // The number shown is the channel's display position from the EPG data,
                    // appended to the suffix string; for example, position 7 gives the suffix
                    // followed by "7".
                    String sepNum = Integer.toString(EpgData.getInstance()
                            .getDisplayPosition(mChannel.getId()));
                    channelNumber.setText(getString(R.string.details_program_channel_number_suffix) + sepNum);

                    // Aspect ratio icon
                    ImageView aspectRatioIcon = (ImageView) findViewById(R.id.program_details_aspect_ratio_thumb);
                    // Only an exact, case-sensitive "16x9" shows the wide-screen icon.
                    aspectRatioIcon.setVisibility(mChannel.getMediaAspectRatio().equals( "16x9" ) ? View.VISIBLE : View.GONE);

                    // Re-applies the play button and trial banner now that the channel's SKU ids
                    // are known.
                    refreshUI(null);
                }

                if (mProgram != null) {
                    // Program title
                    TextView programName =
                            (TextView) findViewById(R.id.program_details_program_name);
                    // Program times are stored in seconds and multiplied by 1000L for the
                    // formatter, which makes the product a long before it is formatted.
                    String name = mProgram.getName();
                    programName.setText(name);

                    // Program time
                    ((TextView) findViewById(R.id.program_details_program_time)).setText(
                            DateTimeHelper.getStartEndTimeInFormatHMM(mProgram.getStartTime() * 1000L, mProgram.getEndTime() * 1000L));

                    // Program description
                    TextView programDescription =
                            (TextView) findViewById(R.id.program_details_description);
                    String description = mProgram.getDescription();
                    // Only the non-empty branch forces the view visible; the placeholder branch
                    // keeps whatever visibility the layout gives it.
                    if (description != null && !description.isEmpty()) {
                        programDescription.setText(description);
                        programDescription.setVisibility(View.VISIBLE);
                    } else {
                        programDescription.setText(getString(R.string.no_description_available));
                    }

                    // Checks if the program is currently airing
                    long currentTimeInSeconds = DateTimeHelper.getCurrentTimeSeconds();
                    // Both bounds are strict. With start 100 and end 200, a current time of 150 is
                    // live, while 100 or 200 is not.
                    boolean isLive = mProgram.getStartTime() < currentTimeInSeconds
                            && currentTimeInSeconds < mProgram.getEndTime();

                    // Not display the live banner on tablets, this feature is for mobile devices
                    if (AppManager.isMobile()) {
                        // Go to live
                        TextView liveText =
                                (TextView) findViewById(R.id.details_program_channel_live);
                        // The "go to live" link appears only when the program is not airing, and
                        // the live indicator appears only when it is.
                        liveText.setVisibility(isLive ? View.GONE : View.VISIBLE);
                        liveText.setOnClickListener(DetailsProgramActivity.this);

                        // Live indicator
                        View liveIndicator = findViewById(R.id.program_details_live_text);
                        liveIndicator.setVisibility(isLive ? View.VISIBLE : View.GONE);
                    }

                    // The play button's visibility follows canShowFAB, and a tap starts playback
                    // through onClick.
                    UIUtils.setFABVisibility((FloatingActionButton) mDetailsPlayButton, getFABAnchorId(), canShowFAB() );
                    mDetailsPlayButton.setOnClickListener(DetailsProgramActivity.this);
                }

                // The thumbnail helper receives the channel and the program even when either is
                // still null.
                UIUtils.setLiveThumbnail((ImageView) findViewById(R.id.details_thumb), mChannel, mProgram, null);
                // The pull-to-refresh indicator is ended after every redraw, including redraws
                // triggered by the next-program observable.
                setRefreshComplete();

                // Registers the observable every time showData is called
                // when the program info is updated. This is done to keep
                // the timer up to date and it fits the single pattern of
                // updating the details view data when something changes in
                // the guide, while the screen is resumed
                if (mIsResumed) {
                    registerProgramUpdateObservable();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before registering, so later showData calls keep the timer alive. If the program is
        // not loaded yet, registration does nothing here and showData registers it once data
        // arrives.
        mIsResumed = true;
        subscribeBlackoutUpdates();
        // Start the timer that looks for the next program to be shown in case
        // the current program ends before the user press back
        registerProgramUpdateObservable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first so a showData posted while paused does not re-register the timer.
        mIsResumed = false;
        unsubscribeBlackoutUpdates();
        if (mProgramUpdateSubscription != null) {
            mProgramUpdateSubscription.unsubscribe();
        }
    }

    @Override
    public void onClick(View v) {
        // Thumbnail, "go to live" and play button all start live playback of the loaded channel;
        // nothing happens before the channel arrives.
        int i = v.getId();
        if (i == R.id.main_layout) {
            finish();
        } else if (i == R.id.program_thumb_frame ||
                i == R.id.details_program_channel_live ||
                i == R.id.program_watch_btn) {
            if (mChannel != null) {
                PlaylistProvider.Builder playlistBuilder = createPlaylistBuilder().channel(new ContentData(mChannel));
                onPlayButtonSelected(playlistBuilder);
            }
        } else if (i == R.id.details_program_channel_name) {
            // Send user to the according channel details
            String path = PathHelper.getChannelDetails(mChannel.getId());
            // mChannel is not checked here because this view gets its click listener only in
            // showData, inside the non-null channel branch.
            Flow.goTo(this, path, null, 39324);
        } else if (i == R.id.ab_exp_ftb_button) {
            // The accept button exists only inside the trial banner, which is visible only when
            // mRelatedTrialOffer is non-null.
            PurchaseManager.getInstance().beginPurchase(mRelatedTrialOffer.getOfferDetails(), true, null);
        }
    }

    @Override
    protected void initABTestingUI() {
        super.initABTestingUI();

        // The style name is matched ignoring case. The banner is inflated into the thumbnail frame
        // on tablets and the collapsing toolbar elsewhere, and starts hidden until
        // updateABTestingUI finds an offer.
        if ("trial_details_banner".equalsIgnoreCase(mABBannerStyle)) {
            LayoutInflater inflater = LayoutInflater.from(this);
            inflater.inflate(R.layout.ab_banner_free_trial, (ViewGroup) findViewById(
                    AppManager.isTablet() ? R.id.program_thumb_frame : R.id.collapsing_toolbar));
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

    private void subscribeBlackoutUpdates() {
        // An RxJava 1 subscriber cannot be reused after it unsubscribes, so a fresh one is built
        // after each pause.
        if (mBlackoutSubscriber.isUnsubscribed()) {
            createBlackoutSubscriber();
        }
        BlackoutManager.getInstance().subscribeToHeartbeat(mBlackoutSubscriber);
    }

    private void unsubscribeBlackoutUpdates() {
        if (mBlackoutSubscriber != null) {
            mBlackoutSubscriber.unsubscribe();
        }
    }

    private void createBlackoutSubscriber() {
        // Errors default to showing the banner. onNext ignores the emitted list and reads the
        // manager's cached state for the current channel, so with no channel the banner is hidden.
        mBlackoutSubscriber = new Subscriber<List<BlackoutResponse>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // default to blacked out
                updateBlackoutView(true);
            }

            @Override
            public void onNext(List<BlackoutResponse> blackoutResponses) {
                // check channel blackout status
                updateBlackoutView(mChannel != null && BlackoutManager.getInstance().isChannelBlackedOut(mChannel.getId()));
            }
        };
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull reruns the full program-then-channel fetch.
        initData();
    }

    /**
     * Posted to the main thread; does nothing when the layout has no pull-to-refresh view.
     */
    private void setRefreshComplete() {
        if (mPullToRefreshLayout != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshLayout.setRefreshComplete();
                }
            });
        }
    }

    @Override
    protected void initOffsetListenerForOutOfViewCheck() {

    }

    private void registerProgramUpdateObservable() {
        // Before the program loads there is nothing to watch, so no subscription is made.
        if (mProgram != null) {
            // Always recreates the subscription in case mProgram has changed
            if (mProgramUpdateSubscription != null) {
                mProgramUpdateSubscription.unsubscribe();
            }
            // The observable is subscribed on the IO scheduler and delivers on the main thread.
            // Each non-null program it emits replaces mProgram and reruns showData, which
            // re-registers for the program after it while resumed, so the screen steps from
            // program to program. Errors are only logged at debug level.
            mProgramUpdateSubscription = EpgData.getInstance().getNextProgramObservable(mChannel, mProgram)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Program>() {
                        @Override
                        public void call(Program program) {
                            if (program != null) {
                                mProgram = program;
                                DetailsProgramActivity.this.showData();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            getLog().d(TAG, throwable.getMessage());
                        }
                    });
        }
    }

    private PlaylistProvider.Builder createPlaylistBuilder() {
        // Reads the channel id without a null check; every caller in onClick checks mChannel
        // first.
        return new PlaylistProvider.Builder(MediaConstants.MEDIA_TYPE.LIVE, mChannel.getId());
    }

    @Override
    public String getScreenName() {
        // Returns null until a program has loaded.
        return mProgram == null ? null : "DetailPage/Program";
    }

    @Override
    protected List<String> getSkuIds() {
        // Returns null while no channel is loaded.
        return mChannel == null ? null : mChannel.getSKUIds();
    }

    @Override
    protected Object getContentInfo() {
        // The current program, which is null before the first successful fetch.
        return mProgram;
    }

}
