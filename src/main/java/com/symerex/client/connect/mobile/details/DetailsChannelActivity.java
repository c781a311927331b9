/*
 * Shows a live channel's details page. onCreate sets up the views, pull-to-refresh on mobile and a
 * blackout subscriber, then starts an inline live player keyed by mRefId. The initData override
 * fetches the channel, draws the channel details and loads the program airing now. Each program
 * drawn re-arms a watch for the next program while the screen is resumed, so the program section
 * keeps itself current. Blackout state comes from a heartbeat subscription held only between
 * onResume and onPause. Most UI updates are posted to mHandler, and the AB-test trial offer
 * decides whether the play button or a trial banner is shown.
 */
package com.symerex.client.connect.mobile.details;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.epg.ChannelRequestInfo;
import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.epg.IEpgDataRequestCallback;
import com.symerex.client.connect.core.media.data.PlaylistProvider;
import com.symerex.client.connect.core.shop.PurchaseManager;
import com.symerex.client.connect.core.ui.CoordinatorScrollDelegate;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.core.util.VendingUtil;
import com.symerex.client.connect.core.util.blackout.BlackoutManager;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.ChannelsResponse;
import com.symerex.client.guide.Program;
import com.symerex.client.guide.TVGuide;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.rest.data.BlackoutResponse;
import com.symerex.client.util.MobiUtil;

import java.util.Date;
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

/**
 * Controller for displaying additional details of a channel.
 */
public class DetailsChannelActivity extends DetailsBaseActivity implements OnRefreshListener {
    
    public static final String TAG = DetailsChannelActivity.class.getSimpleName();
    
    /**
     * Set from the first channel in the EPG response and null until then; getters, playback and
     * the blackout check all test it for null.
     */
    private Channel mChannel;
    /**
     * The program shown; set by the latest-program load and replaced by each non-null next-program
     * event.
     */
    private Program mCurrentProgram;
    private TextView mBlackoutView;
    /**
     * The next-program watch; it is unsubscribed on pause and before each re-arm, so at most one
     * is active.
     */
    private Subscription mProgramUpdateSubscription;
    /**
     * True between onResume and onPause; it decides whether a program update re-arms the
     * next-program watch.
     */
    private boolean mIsResumed;
    /**
     * Heartbeat subscriber for blackout updates; it is recreated once unsubscribed, because an
     * RxJava subscriber that has been unsubscribed cannot receive events again.
     */
    private Subscriber<List<BlackoutResponse>> mBlackoutSubscriber;
    /**
     * Only assigned on mobile, so calls that finish a refresh do nothing on tablets.
     */
    private PullToRefreshLayout mPullToRefreshLayout;

    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details_channel);

        initActionBar("");
        initViews();
        // init looks up views from the layout set above; the inline player then gets a live
        // playlist built from mRefId.
        init();
        initInlinePlayer(createPlaylistBuilder());
     }

    /**
     * Initializes content.
     */
    private void init() {
        // Pull-to-refresh is wired only on mobile; a pull calls onRefreshStarted, which reloads
        // the current program.
        if (AppManager.isMobile()) {
            mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.details_channel_refresh);

            ActionBarPullToRefresh.SetupWizard pullToRefreshWizard = ActionBarPullToRefresh.from(this);
            // Pull detection inside the CoordinatorLayout is handed to a delegate given the app
            // bar and the details scroll view.
            pullToRefreshWizard.useViewDelegate(CoordinatorLayout.class, new CoordinatorScrollDelegate((AppBarLayout) findViewById(R.id.app_bar_layout), findViewById(R.id.details_scrollview)));

            pullToRefreshWizard = pullToRefreshWizard.theseChildrenArePullable(R.id.coordinator_layout);

            pullToRefreshWizard.mOnRefreshListener = this;

            pullToRefreshWizard.mOptions = Options.create()
                    .scrollDistance()
                    .mOptions;

            pullToRefreshWizard.setup(mPullToRefreshLayout);
        }

        // The subscriber is created here but receives blackout updates only after onResume
        // subscribes it to the heartbeat.
        createBlackoutSubscriber();
    }
    
    @Override
    protected void refreshUI(String state) {
        // The play button reflects the channel's SKUs only once the channel has loaded and the FAB
        // may be shown; the AB-test UI is refreshed in every case.
        if (null != mChannel && null != mDetailsPlayButton && canShowFAB()) {
            UIUtils.updatePlayButton(mDetailsPlayButton, mChannel.getSKUIds());
        }

        updateABTestingUI();
    }

    /**
     * Update the view that shows if the channel is blacked out or not. If the channel is
     * not blacked out, mBlackoutView is set to visibility = View.GONE.
     * 
     * @param isBlackedOut Whether to show text that says the channel is blacked out.
     */
    private void updateBlackoutView(final boolean isBlackedOut) {
        // Posted to mHandler because subscriber callbacks can call this off the main thread; until
        // updateChannelDetails assigns mBlackoutView the call has no effect.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != mBlackoutView) {
                    mBlackoutView.setVisibility(isBlackedOut ? View.VISIBLE : View.GONE);
                }
            }
        });
    }
    
    @Override
    protected void initData() {
        // Looks up the channel whose id is mRefId. The spinner shown below is hidden by a failure
        // callback, an empty channel list, or once the program loads.
        EpgData.getInstance().getChannel(new ChannelRequestInfo(ChannelRequestInfo.RequestType.CHANNEL_ID, mRefId, new IEpgDataRequestCallback() {
            
            @Override
            public void onEpgDataRequestSuccess(ChannelsResponse channelResponse) {
                // Only the first channel is used. If the response has no channels, only the spinner
                // is hidden.
                if (MobiUtil.hasFirstItem(channelResponse.getChannels())) {
                    // The channel is stored before the steps that follow because each of them
                    // reads mChannel; getScreenName, for one, returns null while it is unset.
                    mChannel = (Channel) channelResponse.getChannels().get(0);
                    mRelatedTrialOffer = VendingUtil.getFirstTrialOfferBySKUIDs(mChannel.getSKUIds());
                    updateChannelDetails();
                    logScreenView();
                    loadProgramDetails();
                } else {
                    setSpinnerVisible(false);
                }
            }
            
            @Override
            public void onEpgDataRequestDataFailure(ChannelsResponse guideResponse) {
                onEpgRequestFailure(guideResponse.getErrorType());
            }
            
            @Override
            public void onEpgDataRequestServerFailure(ChannelsResponse guideResponse) {
                onEpgRequestFailure(guideResponse.getErrorType());
            }
            
            private void onEpgRequestFailure(TVGuide.ErrorType errorType) {
                setSpinnerVisible(false);
                // A deep-link launch shows the deep-link error and clears the flag, so later
                // failures fall back to the plain error alert for the request's error type.
                if (mIsDeepLink) {
                    setIsDeepLink(false);
                    new ErrorAlert.Builder(ErrorType.DEEPLINK_ERROR)
                            .onErrorDismissed(getDeeplinkErrorListener()).queue();
                } else {
                    new ErrorAlert.Builder(errorType).queue();
                }
            }    
        }));
        setSpinnerVisible(true);
    }

    @Override
    protected void updateABTestingUI() {
        // Only acts when initABTestingUI inflated the free-trial banner; otherwise the lookup
        // returns null and nothing changes.
        final View abSegmentA = findViewById(R.id.ab_exp_ftb_seg_a);
        if (abSegmentA != null) {
            // Recomputed on every call; before the channel loads the SKU list passed is null.
            mRelatedTrialOffer = VendingUtil
                    .getFirstTrialOfferBySKUIDs(mChannel != null ? mChannel.getSKUIds() : null);
            // With a trial offer the banner replaces the play button; without one the play button
            // is shown and the banner hidden.
            if (mRelatedTrialOffer != null) {
                if (mDetailsPlayButton != null) {
                    mDetailsPlayButton.setVisibility(View.GONE);
                }

                final TextView offerText = (TextView) abSegmentA.findViewById(R.id.ab_exp_ftb_text);
                if (offerText != null) {
                    offerText.setText(getString(R.string.ab_exp_segment_a_text
                            , mRelatedTrialOffer.getOfferDetails().getName()
                            , mRelatedTrialOffer.getOfferDetails().getTrialBillingCycle()));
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
     * Initializes the views for this controller.
     */
    protected void initViews() {
        super.initViews(false);

        mDetailsPlayButton = (FloatingActionButton) findViewById(R.id.channel_watch_btn);

        // On tablets a tap on the main layout closes the screen, and a tap on the program
        // thumbnail frame starts fullscreen playback.
        if (AppManager.isTablet()) {
            findViewById(R.id.main_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DetailsChannelActivity.this.finish();
                }
            });

            // Start fullscreen playback if user selects video
            final RelativeLayout programThumbFrame = (RelativeLayout) findViewById(R.id.program_thumb_frame);
            if (programThumbFrame != null) {
                programThumbFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startFullscreenPlayback();
                    }
                });
            }
        }
    }
    
    /**
     * Load the program which corresponds to the current time for the current selected channel
     */
    private void loadProgramDetails() {
        // mRefId is the channel id used for the lookup; without it no program request is made and
        // only an error is logged.
        if (MobiUtil.isEmpty(mRefId)) {
            setSpinnerVisible(false);
            getLog().e(TAG, "No ID provided for Details");
        } else {            
            // The request runs on the IO scheduler and both callbacks run on the main thread; the
            // spinner is hidden on either outcome.
            EpgData.getInstance().getLatestProgramObservable(mChannel)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Program>() {
                        @Override
                        public void call(Program program) {
                            setSpinnerVisible(false);

                            mCurrentProgram = program;
                            updateProgramDetails();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            setSpinnerVisible(false);

                            getLog().i(TAG, "onProgramRequestFailure");
                            // The refresh indicator is stopped here on failure; on success
                            // updateProgramDetails stops it.
                            setRefreshComplete();
                            // Errors that are not a SimpleException are shown as a generic error.
                            ErrorType errorType = ErrorType.GENERIC_ERROR;
                            if (throwable instanceof SimpleException) {
                                errorType = ((SimpleException) throwable).getErrorType();
                            }
                            new ErrorAlert.Builder(errorType).queue();
                        }
                    });
        }
    }

    /**
     * Show the program details if they exist, hide the section otherwise.
     */
    private void updateProgramDetails() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Show or hide the blackout text view based on the channel's blackout status
                updateBlackoutView(null != mChannel && BlackoutManager.getInstance().isChannelBlackedOut(mChannel.getId()));

                if (null != mCurrentProgram) {
                    // Times are in seconds and both bounds are strict: a program from 1000 to 2800
                    // is airing at now = 1500, but not at exactly 1000 or 2800.
                    final long now = DateTimeHelper.getCurrentTimeSeconds();
                    final boolean isProgramAiring = mCurrentProgram.getStartTime() < now
                            && now < mCurrentProgram.getEndTime();

                    final ImageView imgView = (ImageView) findViewById(R.id.details_thumb);
                    if (null != imgView) {
                        if (isProgramAiring) {
                            // The live thumbnail is set only while the program airs; otherwise the
                            // image view keeps whatever it already shows.
                            UIUtils.setLiveThumbnail(imgView, mChannel, mCurrentProgram, null);
                        }
                    }

                    findViewById(R.id.details_program_live_header).setVisibility(isProgramAiring ? View.VISIBLE : View.GONE);

                    final TextView programNameView = (TextView) findViewById(R.id.details_program_title);
                    programNameView.setText(mCurrentProgram.getName());

                    final TextView programTimeView = (TextView) findViewById(R.id.details_program_time);
                    // Start and end are seconds, multiplied by 1000L to give the milliseconds Date
                    // expects; the long literal makes the product a long.
                    programTimeView.setText(DateTimeHelper.getTimeInFormatHMMA(new Date(mCurrentProgram.getStartTime() * 1000L)) + " - "
                            + DateTimeHelper.getTimeInFormatHMMA(new Date(mCurrentProgram.getEndTime() * 1000L)));
                }

                // After each program change, the next-program watch is re-armed against the new
                // mCurrentProgram while the screen is resumed.
                setRefreshComplete();
                if (mIsResumed) {
                    registerProgramUpdateObservable();
                }
            }
        });
    }

    /**
     * Shows the channel details
     */
    private void updateChannelDetails() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final TextView channelNameView = (TextView) findViewById(R.id.channel_details_channel_name);

                final String channelName = mChannel.getName();

                channelNameView.setText(channelName);

                // Set channel description
                final TextView descriptionView = (TextView) findViewById(R.id.channel_details_description);
                final String description = mChannel.getDescription();
                if (MobiUtil.isValid(description)) {
                    descriptionView.setText(description);
                    descriptionView.setVisibility(View.VISIBLE);
                } else {
                    descriptionView.setVisibility(View.GONE);
                }

                final TextView channelNumberView = (TextView) findViewById(R.id.channel_details_channel_number);
                // The number shown is the channel's display position from the EPG data, not its
                // id, placed into the localized prefix string.
                final String displayPosition = Integer.toString(EpgData.getInstance().getDisplayPosition(mChannel.getId()));
                channelNumberView.setText(String.format(getString(R.string.details_channel_num_prefix), displayPosition));

                final ImageView imageView = (ImageView) findViewById(R.id.channel_details_aspect_ratio_thumb);
                // The aspect-ratio badge shows only for an exact "16x9" value; any other value or
                // null hides it.
                imageView.setVisibility("16x9".equals(mChannel.getMediaAspectRatio()) ? View.VISIBLE : View.GONE);
                
                final ImageView channelThumb = (ImageView) findViewById(R.id.details_thumb);
                FrescoHelper.loadBanner(mChannel.getThumbnailId(), mChannel.getData().thumbnail_formats, channelThumb);

                if (mDetailsPlayButton != null) {
                        mDetailsPlayButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startFullscreenPlayback();
                        }
                    });
                }

                // mBlackoutView is assigned only here, so blackout updates that arrive before this
                // runnable runs show nothing.
                mBlackoutView = (TextView) findViewById(R.id.blackout_text);

                // refreshUI now sees a non-null mChannel, so the play button and the AB-test UI
                // can reflect the channel's SKUs.
                refreshUI(null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before registering, so program updates from here on re-arm the watch;
        // registering does nothing until a program has loaded.
        mIsResumed = true;
        subscribeBlackoutUpdates();
        registerProgramUpdateObservable();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The blackout subscription and the program watch both end here so no updates reach the UI
        // while paused; onResume restores both.
        mIsResumed = false;
        unsubscribeBlackoutUpdates();
        if (mProgramUpdateSubscription != null)
            mProgramUpdateSubscription.unsubscribe();
    }

    @Override
    protected void initOffsetListenerForOutOfViewCheck() {
        //noop
    }

    /**
     * Initialize FTB banner for details page.
     */
    @Override
    protected void initABTestingUI() {
        super.initABTestingUI();
        // The banner is inflated only for the trial_details_banner style, into the thumbnail frame
        // on tablets and the collapsing toolbar on mobile; it starts hidden until
        // updateABTestingUI finds a trial offer.
        if ("trial_details_banner".equalsIgnoreCase(mABBannerStyle)) {
            LayoutInflater.from(this).inflate(R.layout.ab_banner_free_trial,
                    (ViewGroup) findViewById(
                            AppManager.isTablet() ? R.id.program_thumb_frame : R.id.collapsing_toolbar));

            final View abSegmentA = findViewById(R.id.ab_exp_ftb_seg_a);
            if (abSegmentA != null) {
                abSegmentA.setVisibility(View.GONE);

                final Button accept = (Button) abSegmentA.findViewById(R.id.ab_exp_ftb_button);
                if (accept != null) {
                    accept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The banner is visible only while updateABTestingUI holds a trial
                            // offer, so mRelatedTrialOffer is set whenever this button can be
                            // tapped.
                            PurchaseManager.getInstance().beginPurchase(mRelatedTrialOffer.getOfferDetails()
                                    , true
                                    , null);
                        }
                    });
                }
            }
        }
    }

    private void subscribeBlackoutUpdates() {
        // An unsubscribed subscriber receives no more events, so a new one is needed after a pause
        if (mBlackoutSubscriber == null || mBlackoutSubscriber.isUnsubscribed()) {
            createBlackoutSubscriber();
        }
        // Subscribe to blackout updates from heartbeat
        BlackoutManager.getInstance().subscribeToHeartbeat(mBlackoutSubscriber);
    }

    private void unsubscribeBlackoutUpdates() {
        // Unsubscribe from blackout updates from heartbeat
        if (mBlackoutSubscriber != null)
            mBlackoutSubscriber.unsubscribe();
    }

    /**
     * Create a subscriber that will be called with updated blackout information.
     */
    private void createBlackoutSubscriber() {
        mBlackoutSubscriber = new Subscriber<List<BlackoutResponse>>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // blackout state unknown: show as blacked out
                updateBlackoutView(true);
            }

            @Override
            public void onNext(List<BlackoutResponse> blackoutResponses) {
                // Each heartbeat re-reads the channel's state from BlackoutManager rather than
                // searching the response list; before the channel loads it reports the channel as
                // not blacked out.
                updateBlackoutView(null != mChannel
                        && BlackoutManager.getInstance().isChannelBlackedOut(mChannel.getId()));
            }
        };
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull reloads only the current program, not the channel itself.
        loadProgramDetails();
    }

    private void setRefreshComplete() {
        // The layout exists only on mobile, and the call is posted to mHandler so it can come from
        // any callback.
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
    public String getScreenName() {
        // Null until the channel has loaded, so a screen view is only named once there is a
        // channel.
        return mChannel == null ? null : "DetailPage/Channel";
    }

    @Override
    protected List<String> getSkuIds() {
        return mChannel == null ? null : mChannel.getSKUIds();
    }

    @Override
    protected Channel getContentInfo() {
        return mChannel;
    }

    private void registerProgramUpdateObservable() {
        // Without a current program nothing is registered; otherwise any earlier watch is
        // cancelled first so only one next-program subscription is live.
        if (null != mCurrentProgram) {
            if (mProgramUpdateSubscription != null)
                mProgramUpdateSubscription.unsubscribe();

            mProgramUpdateSubscription = EpgData.getInstance()
                    .getNextProgramObservable(mChannel, mCurrentProgram)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Program>() {
                        @Override
                        public void call(Program updatedProgram) {
                            // A null next program leaves the current one shown; a non-null one
                            // redraws the section, which in turn re-arms this watch for the
                            // program after it.
                            if (null != updatedProgram) {
                                mCurrentProgram = updatedProgram;
                                updateProgramDetails();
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
        // The live playlist is keyed by mRefId, the channel id, so it can be built in onCreate
        // before the channel has loaded.
        return new PlaylistProvider.Builder(MediaConstants.MEDIA_TYPE.LIVE, mRefId);
    }

    private void startFullscreenPlayback() {
        // Fullscreen playback receives both the channel and the current program, once both have loaded.
        if (mChannel == null || mCurrentProgram == null) {
            return;
        }
        // Both the channel and the program are wrapped as ContentData, so fullscreen playback has
        // the live program as well as the channel.
        final PlaylistProvider.Builder playlistBuilder = createPlaylistBuilder()
            .channel(new ContentData(mChannel))
            .program(new ContentData(mCurrentProgram));

        onPlayButtonSelected(playlistBuilder);
    }
}
