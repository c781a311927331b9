/*
 * Runs the shared life cycle of a content details screen: it reads a reference id and one-shot
 * playback requests from the launching intent, then loads the content through the subclass's
 * initData once the app startup sequence has completed. initViews wires the scrolling view to a
 * parallax background and an app-bar offset listener that pauses or resumes inline playback. The
 * inline playback fragment's callbacks move one player container between an inline parent and a
 * full-screen container while the details container fades out or in. mRefId, mDataLoaded and the
 * deep-link flags are shared by these paths: onNewIntent resets them and initInlinePlayer consumes
 * the playback flags once. Watchlist buttons toggle favorites through PrefsDataModel, with a
 * pending flag for each button.
 */
package com.symerex.client.connect.mobile.details;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.flow.PathQueryConstants;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.core.media.data.PlaylistProvider;
import com.symerex.client.connect.core.media.inline.InlinePlaybackFragment;
import com.symerex.client.connect.core.ui.CustomListView;
import com.symerex.client.connect.core.ui.CustomScrollInterface;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.BaseMobileActivity;
import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.tablet.RecyclerScrollDelegate;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.personalization.PrefsDataModel;
import com.symerex.client.rest.MobiRestURL;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.vending.Offer;

import java.util.List;

import rx.Single;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

/**
 * Base activity for content details screens with inline playback
 */
public abstract class DetailsBaseActivity extends BaseMobileActivity implements InlinePlaybackFragment.InlineCallbacks,
        CustomScrollInterface.CustomScrollCallback {
    public static final String TAG = DetailsBaseActivity.class.getSimpleName();
    /**
     * Set once initData has run for the current mRefId, so that repeated onResume calls do not
     * reload. onNewIntent clears it so the next resume loads the new content.
     */
    public boolean mDataLoaded;

    public ProgressBar mSpinner = null;
    public CustomListView mListView = null;

    /**
     * Last path segment of the intent URI after MobiUtil.parsePathSegments; while it is null or
     * invalid, initLoadData loads nothing.
     */
    protected String mRefId = null;
    protected Button mWatchlistButton;
    protected CustomScrollInterface mScrollInterface = null;
    protected View mViewThatScrools;
    protected View mBackgroundFrameView;
    protected ImageView mBackgroundImageView;
    /**
     * Wallpaper width divided by height, taken from integer resources only when the background is
     * a SimpleDraweeView; it stays 0 otherwise, and calcBackgroundLayout then never resizes the
     * frame.
     */
    protected float mBackgroundImageRatio;
    /**
     * Display width in pixels, read once in onCreate and used as the landscape background width.
     */
    protected int mBackgroundWidth;
    protected ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    protected View mHeader;
    protected MobiRestURL mRestUrl;
    protected RecyclerView mRecyclerView;
    /**
     * Holds the latest related-videos request; each getRelatedVideos call overwrites it, and
     * onDestroy unsubscribes whatever it holds.
     */
    protected Subscription mGetDataSubscription;
    protected InlinePlaybackFragment mInlineFragment;
    protected Button mDetailsBtn;
    protected ImageView mDetailsPlayButton;
    protected ProgressBar mDetailsProgress;
    protected ContentDataSource mRelatedDataSource;
    protected Offer mRelatedTrialOffer;
    protected ViewGroup mPlayerView;
    /**
     * Set back to true whenever a new intent arrives.
     */
    protected boolean mShouldStartInline = true;
    private FrameLayout mInlineFragmentContainer;
    private ViewGroup mInlineFragmentContainerParent;
    private FrameLayout mFullScreenInlineContainer;
    private CoordinatorLayout mDetailsContainer;
    private ImageView mDetailsThumb;
    /**
     * One-shot request to open the player in full screen; parseUri or onPlayButtonSelected sets
     * it, and initInlinePlayer passes it on and clears it.
     */
    protected boolean mShouldStartFullScreenPlayback = false;
    /**
     * Start position requested by a deep link; initInlinePlayer passes it to the fragment and
     * resets it to 0, so later plays start normally.
     */
    protected long mSeekPositionDeepLink = 0;
    /**
     * Experiment value for the trial banner style; canShowFAB hides the play button when it equals
     * "trial_details_banner" and a trial offer exists.
     */
    protected String mABBannerStyle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this request comes
        // before super.onCreate.
        if (AppManager.isTablet()) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        super.onCreate(savedInstanceState);
        // Parsing comes first, because mRefId and the playback flags must be in place before any
        // later step reads them.
        parseUri(getIntent());
        mShowSearchMenuItem = true; // if a given activity should not have search command, they can override
        mHasBottomContainer = true; // by default, activities should include the bottom container
        mDataLoaded = false;
        mRestUrl = AppManager.getModels().getRestUrl();

        // Captures the screen width in pixels (for example 1080 on a 1080x1920 portrait phone) for
        // the parallax background.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        mBackgroundWidth = size.x;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On tablets, a deep-linked details screen at the task root is relaunched through the main activity,
        // so that the main activity sits behind the details screen.
        if (AppManager.isTablet() && isTaskRoot() && mIsDeepLink) {
            // Only these four details subclasses are relaunched through MainActivity; any other
            // subclass keeps running as the task root.
            if (!(this instanceof DetailsClipActivity) && !(this instanceof DetailsVodActivity) &&
                    !(this instanceof DetailsProgramActivity) && !(this instanceof DetailsChannelActivity))
                return;
            getLog().d(TAG, "going Main Activity to show it as behind activity");
            Intent intent = new Intent(this, MainActivity.class);
            // The original deep-link URI goes in goto_app_extra_uri, and this instance finishes so
            // that only the relaunched stack remains.
            intent.setFlags(PathHelper.getNewTaskFlag());
            intent.putExtra("goto_app_extra", true);
            intent.putExtra("goto_app_extra_uri", getIntent().getData().toString());
            updateIntentWithDeeplinkInfo(intent);
            startActivity(intent);
            finish();
        }
    }

    protected void initLoadData() {
        // Loads only when a valid ref id exists and nothing has been loaded for it yet; scrolling
        // to the top first makes new content start at its head.
        if (MobiUtil.isValid(mRefId) && !mDataLoaded) {
            scrollToTop();
            initData();
            mDataLoaded = true;
        }
    }

    protected void scrollToTop() {
        if (mRecyclerView != null)
            mRecyclerView.smoothScrollToPosition(0);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Re-parses first so that mRefId and the playback flags describe the new URI, then clears
        // mDataLoaded so that onResume, through prepareData, loads it.
        parseUri(newIntent);
        mDataLoaded = false;
        // Replaces the stored intent so that later getIntent calls, such as the one in onStart,
        // see the new URI.
        setIntent(newIntent);
        mShouldStartInline = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; mDataLoaded turns repeat loads into no-ops.
        prepareData();
    }

    /**
     * Method to parse the intent from uri. It also specifies about starting player in inline/fullscreen mode from deep links.
     *
     * @param intent to parse
     */
    protected void parseUri(Intent intent) {
        // A null intent leaves every field unchanged. Extras are read first, and the URI can then
        // raise the full-screen flag and replace the seek value.
        if (null != intent) {
            getLog().d(TAG, "DetailsBaseActivity, parseUri(). Intent=[{}]", intent);
            mShouldStartFullScreenPlayback = intent.getBooleanExtra("should_start_full_screen_playback", false);
            mSeekPositionDeepLink = intent.getLongExtra("media_last_seek_position", 0);
            Uri uri;
            if (null != (uri = intent.getData())) {
                List<String> pathSegments = MobiUtil.parsePathSegments(uri.getPathSegments());
                if (MobiUtil.isValid(pathSegments)) {
                    // The last segment becomes the ref id; a path ending in "/abc" gives mRefId
                    // "abc".
                    mRefId = pathSegments.get(pathSegments.size() - 1);
                    // check flag to determine if details activity is being launched from recents.
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                        getLog().d(TAG, "Details activity is launched from recents so not looking for playback options ");
                    } else {
                        // The segment at the fixed DEEPLINK_PATH_PLAY_POSITION index marks a play
                        // request when it equals DEEPLINK_PATH_PLAY.
                        String s = pathSegments.get(PathQueryConstants.DEEPLINK_PATH_PLAY_POSITION);
                        if (PathQueryConstants.DEEPLINK_PATH_PLAY.equals(s)) {
                            mShouldStartFullScreenPlayback = true;
                            String seekPosition = uri.getQueryParameter(PathQueryConstants.SEEK_POSITION);
                            if (null != seekPosition) {
                                // A non-numeric seek value is ignored, so mSeekPositionDeepLink
                                // keeps the value from the extra, which defaults to 0.
                                try {
                                    mSeekPositionDeepLink = Long.parseLong(seekPosition);
                                } catch (NumberFormatException nfe) { /*Do Nothing*/ }
                            }
                        }
                    }
                }
            }
        }
    }

    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A title that MobiUtil.isValid rejects is shown as an empty string.
            if (!MobiUtil.isValid(title)) {
                title = "";
            }
            actionBar.setTitle(title);
        }
    }

    protected void initActionBar(String title) {
        super.initActionBar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A transparent logo hides the icon while home stays enabled as up navigation.
            actionBar.setLogo(R.color.transparent);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true); // for return to parent navigation...
            actionBar.setTitle(title);
        }
    }

    protected void initViews(boolean isListView) {
        // The list view is looked up only for list layouts; initParallax later reads mListView, so
        // it must be set before that call.
        mListView = isListView ? (CustomListView) findViewById(R.id.details_list) : null;
        mSpinner = (ProgressBar) findViewById(R.id.details_spinner);
        mInlineFragment = (InlinePlaybackFragment) getFragmentManager().findFragmentById(R.id.inline_fragment);
        mDetailsProgress = (ProgressBar) findViewById(R.id.progress_bar);
        // The subclass must assign mRecyclerView before calling initViews, or no scroll-idle
        // listener is added.
        if (mRecyclerView != null) {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // When scrolling stops with item 0 fully visible, the app bar expands with
                    // animation so the header comes back. If no item is fully visible,
                    // findViewByPosition gets NO_POSITION, childItem is null and pos stays
                    // NO_POSITION.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
                        if (layoutManager instanceof LinearLayoutManager) {
                            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                            View childItem = linearLayoutManager.findViewByPosition(linearLayoutManager.findFirstCompletelyVisibleItemPosition());
                            int pos = childItem == null ? RecyclerView.NO_POSITION : linearLayoutManager.getPosition(childItem);
                            if (pos == 0) {
                                final AppBarLayout apl = (AppBarLayout) findViewById(R.id.app_bar_layout);
                                if (apl != null) {
                                    apl.setExpanded(true, true);
                                }
                            }
                        }
                    }
                }
            });
        }
        // Parallax setup needs the views found above; the offset listener and AB setup come after
        // it.
        initParallax();
        initOffsetListenerForOutOfViewCheck();
        initABTestingUI();
    }

    private void initParallax() {
        mBackgroundFrameView = findViewById(R.id.details_background_frame);
        mBackgroundImageView = (ImageView) findViewById(R.id.details_background);
        // On global layout, logs the background height and recalculates the background size.
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = mBackgroundImageView.getHeight();
                getLog().d(TAG, "image height:{}", height);
                calcBackgroundLayout();
            }
        };
        if (mBackgroundImageView instanceof SimpleDraweeView) {
            // For example, resource values 1600 and 900 give a ratio of about 1.78.
            mBackgroundImageRatio = getResources().getInteger(R.integer.bg_wallpaper_width) /
                    (float) getResources().getInteger(R.integer.bg_wallpaper_height);
        }

        // Picks the scroll source: a view that already implements CustomScrollInterface; a
        // RecyclerView wrapped in a RecyclerScrollDelegate; or an AppBarLayout, which moves the
        // background directly and sets no mScrollInterface.
        View scrollView = getScrollingView();
        if (scrollView != null && scrollView instanceof CustomScrollInterface) {
            mScrollInterface = (CustomScrollInterface) scrollView;
        } else if (scrollView != null) {
            if (scrollView instanceof RecyclerView) {
                RecyclerScrollDelegate delegate = new RecyclerScrollDelegate();
                ((RecyclerView) scrollView).addOnScrollListener(delegate);
                mScrollInterface = delegate;
            } else if (scrollView instanceof AppBarLayout) {
                ((AppBarLayout) scrollView).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                        // The background moves at 40% of the bar offset, so an offset of -200
                        // gives a translation of -80, slower than the content.
                        if (mBackgroundFrameView != null)
                            mBackgroundFrameView.setTranslationY(offset * .4f);
                    }
                });
            }
        }

        // Falls back to the list view when the scrolling view gave no scroll interface.
        if (mScrollInterface == null && mListView instanceof CustomScrollInterface) {
            mScrollInterface = (CustomScrollInterface) mListView;
            scrollView = mListView;
        }

        // scrollView is non-null on every path that sets mScrollInterface. The callbacks route
        // scroll changes to onScrollChanged, and the initial calculation aligns the image before
        // any scroll.
        if (mScrollInterface != null) {
            mScrollInterface.addCallbacks(this);
            if (scrollView.getViewTreeObserver().isAlive()) {
                calcBackgroundLayout();
            }
        }
    }

    /**
     * Perform any AB testing driven UI initialization here
     */
    protected void initABTestingUI() {
        mABBannerStyle = AppManager.getModels().getExperimentModel().getValue("free_trial_banner_style", "");
    }

    /**
     * Perform any AB testing dependent UI updates here
     */
    protected void updateABTestingUI() {
        // NO-OP
    }

    protected View getScrollingView() {
        return findViewById(R.id.details_scroll);
    }

    protected void calcBackgroundLayout() {
        if (mBackgroundFrameView != null) {
            // Resizes only in landscape and only when a ratio is known. A width of 1920 with a
            // ratio of 1.78 gives a height of 1078.
            if (mBackgroundImageRatio != 0 && !UIUtils.isPortraitMode(this)) {
                ViewGroup.LayoutParams lp = mBackgroundFrameView.getLayoutParams();
                //fill up to the right edge
                lp.width = mBackgroundWidth;
                lp.height = (int) (lp.width / mBackgroundImageRatio); // resize based on the ratio of width / height
                mBackgroundFrameView.setLayoutParams(lp);
            }
            // The arguments are ignored; onScrollChanged reads the real scroll position and
            // re-applies the translation for the new size.
            onScrollChanged(0, 0); // to align the image
        }
    }

    public void setSpinnerVisible(final boolean isVisible) {
        // Posted to mHandler so that callers on any thread can use it; mSpinner must have been
        // found by initViews before the runnable runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSpinner.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Empty hook; the two-argument overload holds the progress logic.
     */
    protected void updateProgressBarAndButtonUI() {
        // Do Nothing
    }

    /**
     * Show progress
     *
     * Actual logic for showing progress of last played position
     */
    protected void updateProgressBarAndButtonUI(long media_duration, List<String> skus) {
        long last_paused;
        //Try to get last open by checking current open video position
        if (mInlineFragment != null && mInlineFragment.getMediaSeekPosition(mRefId) > 0) {
            last_paused = mInlineFragment.getMediaSeekPosition(mRefId);
        } else {
            PrefsDataModel recents = AppManager.getModels().getPrefDataModel();
            last_paused = recents != null && mRefId != null ? recents.getLastPlayedPosition(mRefId) : 0;
        }

        // A stored position at or past the duration means the content was finished, so the button
        // offers replay.
        boolean toReplay = (last_paused > 0 && last_paused >= media_duration);

        if (mDetailsPlayButton != null && canShowFAB()) {
            UIUtils.updatePlayButton(mDetailsPlayButton, skus, toReplay);
        }
        if (null != mDetailsProgress) {
            int progress = 0;
            // The percentage is computed only for positions strictly inside the duration: 30000 of
            // 120000 gives 25. A finished item, or a duration of 0, leaves progress at 0 and
            // avoids division by zero.
            if (0 < last_paused && last_paused < media_duration) {
                progress = (int) (last_paused * 100 / media_duration);
            }
            mDetailsProgress.setProgress(progress);
        }

        // AB-dependent UI is refreshed after every progress update.
        updateABTestingUI();
    }
    
    protected Long getMediaSeekPosition(long media_duration) {
        return AppUtils.getMediaSeekPosition(mRefId, media_duration);
    }

    /**
     * Sends a local broadcast that a playback deep link was received
     */
    private void sendDeepLinkBroadcast() {
        // Sent through LocalBroadcastManager, so it reaches receivers within this app process
        // only.
        Intent data = new Intent("com.symerex.mobiconnect.PLAYBACK_DEEPLINK_RECEIVED");
        LocalBroadcastManager.getInstance(AppManager.getContext()).sendBroadcast(data);
    }

    /**
     * Gets An anchor ID in a way that will work on tablets and on handheld devices
     * @return The ID of an anchor to use in {@link android.support.design.widget.CoordinatorLayout}s for {@link FloatingActionButton}s
     */
    protected final int getFABAnchorId() {
        // On tablets the FAB anchors to the top section; on handhelds it anchors to the app bar.
        return AppManager.isTablet() ? R.id.details_top_section : R.id.app_bar_layout; //always the banner on tablets
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear the potential memory leak by turning off the listener...
        if (mViewThatScrools != null) {
            ViewTreeObserver vto = mViewThatScrools.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.removeOnGlobalLayoutListener(mLayoutListener);
            }
        }

        if (mGetDataSubscription != null) {
            mGetDataSubscription.unsubscribe();
        }
    }

    /**
     * Search handled here...
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_search) {
            // CLEAR_TOP reuses a search screen already in the stack instead of stacking another
            // one.
            int[] flags = {Intent.FLAG_ACTIVITY_CLEAR_TOP};
            Flow.goTo(this, PathHelper.getSearch(), flags);
        } else {
            // Other items return false without calling super.
            result = false; // Let other overrides look
        }
        return result;
    }

    protected final void displayError(Throwable e) {
        // A deep-link error takes priority. Clearing the flag makes later errors use normal
        // alerts, and dismissing this one sends the user home.
        if (mIsDeepLink) {
            // if activity launched via deep-link and any error occurs, application should not crash. It should redirect to featured.
            setIsDeepLink(false);
            new ErrorAlert.Builder(ErrorType.DEEPLINK_ERROR).onErrorDismissed(getDeeplinkErrorListener()).queue();
        } else if (null != e) {
            new ErrorAlert.Builder(e).queue();
        } else {
            new ErrorAlert.Builder(ErrorType.DATA_ERROR).queue();
        }
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        return new ErrorAlert.DefaultErrorListener() {
            @Override
            public void onUserDismissedError(ErrorType errorType) {
                // Dismissing a normal error exits the screen unless the inline player consumes the
                // back action.
                handleActivityStateOnNetworkError();
            }
        };
    }

    protected ErrorAlert.DefaultErrorListener getDeeplinkErrorListener() {
        return new ErrorAlert.DefaultErrorListener() {
            @Override
            public void onUserDismissedError(ErrorType errorType) {
                Activity currentActivity = DetailsBaseActivity.this;
                // Navigates only if the activity still exists. It opens home with the featured
                // extras in a new, cleared task, then finishes this screen.
                if(!currentActivity.isDestroyed()) {
                    int flags[] = {Intent.FLAG_ACTIVITY_CLEAR_TOP, Intent.FLAG_ACTIVITY_NEW_TASK};
                    Flow.goTo(currentActivity, PathHelper.getHome(), flags, -1, new Intent().putExtra("goto_featured", true).putExtra("allow_app_launch", true));
                    currentActivity.finish();
                }
            }
        };
    }

    @Override
    public void onScrollChanged(int x, int y) {
        if (mScrollInterface != null && mBackgroundFrameView != null) {
            // Reads the position from the scroll interface rather than from the arguments; a
            // scrollY of 500 moves the background by 200.
            int scrollY = mScrollInterface.getScrollYPos();
            mBackgroundFrameView.setTranslationY(scrollY * .4f); //unsure if this should be dependent on width or not, as there might be horizontal action after transfer
        }
    }

    /**
     * This function is used to issue a request to fetch related Data
     */
    protected void getRelatedVideos() {
        // The data source is created lazily and reused by later calls.
        if (null == mRelatedDataSource) {
            getLog().d(TAG, "Creating RelatedDataSource");
            mRelatedDataSource = ContentDataFactory.createSource(ContentData.Type.RELATED_CONTENT);
        }
        SearchRequest request = createRelatedSearchRequest();
        // Requests only when the subclass enables related videos and also builds a request;
        // without both, only a warning is logged.
        if (hasRelatedVideos() && null != request) {
            mGetDataSubscription = mRelatedDataSource.getData(request)
                    .lift(OperatorToObservableList.<ContentData>instance())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<ContentData>>() {
                        @Override
                        public void call(List<ContentData> data) {
                            populateRelatedVideos(data);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {
                            // The error type comes from a SimpleException, or GENERIC_ERROR for
                            // anything else. populateRelatedVideos then receives null, so
                            // overrides must handle null.
                            ErrorType errorType = t instanceof SimpleException ? ((SimpleException) t).getErrorType() : ErrorType.GENERIC_ERROR;
                            getLog().w(TAG, "Failed to load related videos for {} Error-Type: {} Error-Msg: {}",
                                    DetailsBaseActivity.this.getClass().getSimpleName(), errorType, t.getMessage());
                            populateRelatedVideos(null);
                        }
                    });
        } else {
            getLog().w(TAG, "Related videos plugin should be enabled and createRelatedSearchRequest should override accordingly");
        }
    }

    /**
     * This method creates the {@link SearchRequest} to fetch the related content. Sub-classes should override if they are equipping related feature.
     *
     * @return {@link SearchRequest} instance
     */
    protected SearchRequest createRelatedSearchRequest() {
        // Nothing to do here...
        return null;
    }

    /**
     * Sub-classes should override this method to consume the fetched related videos.
     *
     * @param relatedVideos to display
     */
    protected void populateRelatedVideos(final List<ContentData> relatedVideos) {
        // Do nothing
    }

    /**
     * This method should return true if related content feature is supported for the given content screen
     *
     * @return true if related videos are supported, false otherwise
     */
    protected boolean hasRelatedVideos() {
        // Defaults to false, which turns the related-videos request off unless a subclass
        // overrides this.
        return false;
    }

    /**
     * Method to update watchlist button click listener and update the UI.
     *
     * @param button       which is to be listening for clicks to add to or remove from watchlist
     * @param refId        of the item whose state we are concerned with
     * @param contentTitle the clean title of the content
     */
    public void updateWatchlistButton(final Button button, final String refId, final String contentTitle, final String refType) {
        // Returns silently when there is no button or the ref id is invalid, leaving the button as
        // it is.
        if (button == null || !MobiUtil.isValid(refId)) return;
        final PrefsDataModel prefsModel = AppManager.getModels().getPrefDataModel();
        // isFavorite is evaluated on the calling thread when the Single is built; only the UI
        // update is delivered on the main thread.
        Single.just(prefsModel.isFavorite(refId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isFavorite) {
                        button.setSelected(isFavorite);
                        button.setText(isFavorite ? getString(R.string.watchlist_remove) : getString(R.string.watchlist_add));
                        button.setVisibility(View.VISIBLE);
                        // Each call installs a fresh listener, which also resets its pending
                        // state.
                        button.setOnClickListener(new WatchlistClickListener(button, refId, contentTitle, refType));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // on error, don't do any thing.
                    }
                });
    }

    /**
     * Initialization of inline player
     *
     * @param playlistProviderBuilder the {@link PlaylistProvider.Builder}
     */
    protected void initInlinePlayer(PlaylistProvider.Builder playlistProviderBuilder) {
        // Stops any current playback first, then starts a new playlist only when the fragment
        // reports mode 1.
        mInlineFragment.stopPlayback();
        if (mInlineFragment.getCurrentMode() == 1) {
            mInlineFragment.initPlayback(playlistProviderBuilder.build(), mSeekPositionDeepLink, mShouldStartFullScreenPlayback);
        }
        // The deep-link seek and full-screen request are cleared even when no playback started, so
        // they apply at most once.
        mSeekPositionDeepLink = 0;
        mShouldStartFullScreenPlayback = false;
    }

    /**
     * Method called when the play button is selected on the screen
     *
     * @param playlistProviderBuilder object with the required information to playback the content
     */
    protected void onPlayButtonSelected(PlaylistProvider.Builder playlistProviderBuilder) {
        // In mode 2 the existing player goes straight to full screen; otherwise the player is
        // rebuilt with the full-screen request set.
        if (null != mInlineFragment && mInlineFragment.getCurrentMode() == 2) {
            mInlineFragment.startFullScreenPlayback();
        } else {
            mShouldStartFullScreenPlayback = true;
            initInlinePlayer(playlistProviderBuilder);
        }
    }

    /**
     * Pauses or resumes inline playback as the player scrolls out of or into view.
     */
    protected void initOffsetListenerForOutOfViewCheck() {
        AppBarLayout apl = (AppBarLayout) findViewById(R.id.app_bar_layout);
        if (null != apl) {
            apl.addOnOffsetChangedListener(new InlinePlayerOffsetListener());
        }
    }

    @Override
    public void onBackPressed() {
        // The inline fragment gets the back press first; the activity handles it only when the
        // fragment does not consume it.
        if (mInlineFragment == null || !mInlineFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void initializeComponents() {
        mInlineFragmentContainer = (FrameLayout) findViewById(R.id.playback_fragment_container);
        mInlineFragmentContainerParent = (ViewGroup) findViewById(R.id.playback_fragment_container_parent);
        mFullScreenInlineContainer = (FrameLayout) findViewById(R.id.full_screen_inline_parent_container);
        mDetailsContainer = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        mDetailsThumb = (ImageView) findViewById(R.id.details_thumb);
        mPlayerView  = (ViewGroup)  findViewById(R.id.playback_video_view);
        // All four containers are required to move the player between inline and full screen; the
        // thumbnail and player view may be absent here.
        if (null == mInlineFragmentContainer || null == mInlineFragmentContainerParent
                || null == mFullScreenInlineContainer || null == mDetailsContainer) {
            throw new IllegalStateException("Fragment container, Fragment Container Parent, Full Screen Container and Details Container should be" +
                    " present with proper view id to play video in inline/fullscreen mode");
        }
        // The inline container starts visible and the thumbnail hidden.
        showInlineFragment();
    }

    @Override
    public void onEnterInline() {
        // The container is removed from its full-screen parent before being added inline, because
        // a view can have only one parent and addView fails otherwise.
        mFullScreenInlineContainer.removeView(mInlineFragmentContainer);
        mFullScreenInlineContainer.setVisibility(View.GONE);
        // Inline mode uses the inline_player_height dimension with full width.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.inline_player_height));
        mInlineFragmentContainer.setLayoutParams(params);
        mInlineFragmentContainerParent.addView(mInlineFragmentContainer);
        showInlineDetailsView();
    }

    @Override
    public void onEnterFullScreen() {
        // Detached from the inline parent first, for the same single-parent rule, then made full
        // size.
        mInlineFragmentContainerParent.removeView(mInlineFragmentContainer);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mInlineFragmentContainer.setLayoutParams(params);
        mFullScreenInlineContainer.setVisibility(View.VISIBLE);
        // Clears anything still in the full-screen container before adding the player.
        mFullScreenInlineContainer.removeAllViews();
        mFullScreenInlineContainer.addView(mInlineFragmentContainer);
    }

    @Override
    public void setUpPlayer() {
        // if tablet just hide the alpha of detail container
        if(AppManager.isMobile()) {
            // Disabling controls as playback is started in inline mode
            mInlineFragment.animateControls(false);
            if (UIUtils.isPortraitWindow(this)) {
                animatePlayer();
            }
        }
        hideDetailsView();
    }

    /**
     * Sets the player height, then waits for the next layout before animating, so that the new
     * height is applied first.
     */
    protected void animatePlayer() {
        // Getting the height of the window
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int deviceHeight = displaymetrics.heightPixels;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.inline_player_height));
        mPlayerView.setLayoutParams(params);
        mPlayerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the animation runs once per call.
                mPlayerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Moves the player to a quarter of the screen height, 480 px on a 1920 px display,
                // over 250 ms, then re-enables controls.
                int yValue = (int)(deviceHeight * 0.25);
                mPlayerView.animate().y(yValue).setDuration(250);
                // Enabling controls as playback is started in inline mode
                mInlineFragment.animateControls(true);
            }
        });
    }

    private void showInlineDetailsView() {
        // Slides the player back to the top while the details container fades in.
        ObjectAnimator videoAnim = ObjectAnimator.ofFloat(mPlayerView, "y", 0);
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(videoAnim, getDetailFadeInAnimator());
        animSet.start();
    }

    private void hideDetailsView() {
        // Mobile fades the details out over 250 ms and hides them when the animation ends; tablets
        // hide them at once.
        if(AppManager.isMobile()) {
            ValueAnimator detailsAnim = ObjectAnimator.ofFloat(mDetailsContainer, "alpha", 1f, 0f);
            detailsAnim.setDuration(250);
            detailsAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mDetailsContainer.setVisibility(View.GONE);
                }
            });
            detailsAnim.start();
        }else{
            mDetailsContainer.setVisibility(View.GONE);
        }
    }

    private ValueAnimator getDetailFadeInAnimator() {
        // Fades from transparent to opaque over 250 ms and sets VISIBLE when the animation ends.
        ValueAnimator detailsAnim = ObjectAnimator.ofFloat(mDetailsContainer, "alpha", 0f, 1f);
        detailsAnim.setDuration(250);
        detailsAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {;
                mDetailsContainer.setVisibility(View.VISIBLE);
            }
        });
        return detailsAnim;
    }

    private void animatePlayerLandscapeMode(final int animDuration) {
        // Landscape fills the parent, moves the player to the top after the next layout, and
        // disables controls.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mPlayerView.setLayoutParams(params);
        mPlayerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mPlayerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mPlayerView.animate().y(0).setDuration(animDuration);
                mInlineFragment.animateControls(false);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only on mobile in mode 3 does rotation re-run the matching player animation; other modes
        // are unaffected.
        if (AppManager.isMobile()) {
            if (null != mInlineFragment && mInlineFragment.getCurrentMode() == 3) {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    animatePlayer();
                } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    animatePlayerLandscapeMode(250);
                }
            }
        }
    }

    @Override
    public void onPlaybackEnded() {
        // In mode 3 the details come back, with the player slide on mobile or a fade alone on
        // tablets, and the container returns to its inline parent at inline height.
        if(mInlineFragment.getCurrentMode() == 3) {
            if(AppManager.isMobile()) {
                showInlineDetailsView();
            }else{
                getDetailFadeInAnimator().start();
            }
            mFullScreenInlineContainer.setVisibility(View.GONE);
            mFullScreenInlineContainer.removeView(mInlineFragmentContainer);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    (int)getResources().getDimension(R.dimen.inline_player_height));
            mInlineFragmentContainer.setLayoutParams(params);
            mInlineFragmentContainerParent.addView(mInlineFragmentContainer);
        }
        // showThumbnailView hides the inline container before canShowFAB runs, so at that point
        // FAB visibility depends only on the trial-offer check.
        showThumbnailView();
        UIUtils.setFABVisibility((FloatingActionButton) mDetailsPlayButton, getFABAnchorId(), canShowFAB());
    }

    /**
     * Override this method to specify any further logic for hiding FAB button on details page.
    * @return true if FAB button can be displayed, false otherwise.
     */
    protected boolean canShowFAB() {
        // The FAB is hidden when a trial offer exists and the banner style is
        // "trial_details_banner" in any letter case, or while the inline container is visible.
        boolean isRelatedTrailOfferAvailable = mRelatedTrialOffer != null && "trial_details_banner".equalsIgnoreCase(mABBannerStyle);
        boolean isInlineFragmentShown = mInlineFragmentContainer != null && mInlineFragmentContainer.getVisibility() == View.VISIBLE;
        return  !(isRelatedTrailOfferAvailable || isInlineFragmentShown);
    }

    @Override
    public void onInlinePlaybackStarted() {
        // Assumes mDetailsPlayButton is a FloatingActionButton.
        UIUtils.setFABVisibility((FloatingActionButton) mDetailsPlayButton, getFABAnchorId(), false);
    }

    /**
     * These two methods switch between the inline player and the static thumbnail; each view is
     * skipped when absent.
     */
    protected void showInlineFragment() {
        if (mInlineFragmentContainer != null) {
            mInlineFragmentContainer.setVisibility(View.VISIBLE);
        }
        if (mDetailsThumb != null) {
            mDetailsThumb.setVisibility(View.GONE);
        }
    }

    protected void showThumbnailView() {
        if (mInlineFragmentContainer != null) {
            mInlineFragmentContainer.setVisibility(View.GONE);
        }
        if (mDetailsThumb != null) {
            mDetailsThumb.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onContentChanged(String refId) {
        // Nothing to do here.
    }

    /**
     * Pauses inline playback when the player scrolls mostly out of view and resumes it when it
     * returns, acting only when the in-view state changes.
     */
    private class InlinePlayerOffsetListener implements AppBarLayout.OnOffsetChangedListener {

        /**
         * Starts false, so the first callback with the player in view calls resumePlayback.
         */
        boolean mInView = false;
        /**
         * Reused on every offset change to avoid allocating a new Rect.
         */
        private final Rect mLocalRect = new Rect();


        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Ignored while finishing, so that playback is not resumed on a closing screen.
            if (!isFinishing()) {
                ViewGroup inlinePlayback = (ViewGroup) findViewById(R.id.playback_video_view);
                if (null != inlinePlayback) {
                    inlinePlayback.getLocalVisibleRect(mLocalRect);
                    // In view while the visible top is above half the height. With a height of
                    // 400, a top of 150 is in view and a top of 250 is not.
                    final boolean currentInView = inlinePlayback.getHeight() / 2 > mLocalRect.top;
                    if (currentInView != mInView) {
                        if (currentInView) {
                            if (null != mInlineFragment)
                                mInlineFragment.resumePlayback();
                        } else {
                            if (null != mInlineFragment)
                                mInlineFragment.pausePlayback();
                        }
                        mInView = currentInView;
                    }
                }
            }
        }
    }

    protected void prepareData() {
        // Defers the load until the startup sequence completes; initLoadData decides whether
        // anything still needs loading.
        subscribeToStartupSequence(new BaseActivity.IStartupSequencerCallback() {
            @Override
            public void onCompleted() {
                initLoadData();
            }
        });
    }

    @Override
    public void updateOrientation(boolean lock) {
        // true requests sensor-driven orientation; false hands the choice to
        // UIUtils.setScreenOrientation.
        if (lock) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else
            UIUtils.setScreenOrientation(this);
    }

    protected void handleActivityStateOnNetworkError() {
        // Finishes unless the inline fragment consumes the back action, for example to leave full
        // screen.
        if (null == mInlineFragment) {
            finish();
        } else {
            if (!mInlineFragment.onBackPressed()) {
                finish();
            }
        }
    }

    /**
     * Called by initLoadData at most once per ref id, after the scroll to top.
     */
    protected abstract void initData();

    private class WatchlistClickListener implements View.OnClickListener {
        private final Button mButton;
        private final String mRefId;
        private final String mContentTitle;
        private final String mRefType;
        /**
         * Blocks a second toggle while one is in flight.
         */
        private boolean mPending = false;

        WatchlistClickListener(Button button, String refId, String contentTitle, String refType) {
            mButton = button;
            mRefId = refId;
            mContentTitle = contentTitle;
            mRefType = refType;
        }

        @Override
        public void onClick(View v) {
            // While a toggle is pending, the click only shows a toast.
            if (mPending) {
                ((AppManager) getApplication()).showToast(getString(R.string.watchlist_action_pending));
                return;
            }

            // Signed-out users get a toast; the toggle itself runs in the action given to
            // Login.performLoginSequence.
            if (!Login.isUserLoggedIn(AppManager.getContext())) {
                ((AppManager) getApplication()).showToast(getString(R.string.sign_in_before_action));
            }
            Login.performLoginSequence(DetailsBaseActivity.this, new Action0() {
                @Override
                public void call() {
                    mPending = true;
                    final PrefsDataModel prefsModel = AppManager.getModels().getPrefDataModel();
                    // The button's selected state decides the direction: a selected button removes
                    // the favorite and an unselected one adds it.
                    Single.just(mButton.isSelected())
                    .flatMap(new Func1<Boolean, Single<Boolean>>() {
                        @Override
                        public Single<Boolean> call(Boolean isFavorite) {
                            return isFavorite ? prefsModel.removeFavorite(mRefId) : prefsModel.addFavorite(mRefId, mRefType);
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleSubscriber<Boolean>() {
                            @Override
                            public void onSuccess(Boolean b) {
                                mPending = false;
                                // The button is updated from the stored favorite state re-read
                                // after the change, not from the returned value, and the action is
                                // logged to analytics.
                                boolean adding = prefsModel.isFavorite(mRefId);
                                mButton.setSelected(adding);
                                mButton.setText(adding ? getString(R.string.watchlist_remove) : getString(R.string.watchlist_add));
                                Analytics.logFavoritesEvent(adding, mContentTitle);
                            }

                            @Override
                            public void onError(Throwable error) {
                                // On failure only the pending flag is cleared, and the button
                                // keeps its previous state.
                                mPending = false;
                            }
                        });
                }
            });
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public enum PlayButton {
        // Labels are read from string resources when the enum class is first initialized, so
        // AppManager's context must exist by then, and the text stays fixed afterwards.
        WATCH(AppManager.getContext().getResources().getString(R.string.details_button_watch)),
        PLAY(AppManager.getContext().getResources().getString(R.string.details_button_play)),
        RESUME(AppManager.getContext().getResources().getString(R.string.details_button_resume)),
        REPLAY(AppManager.getContext().getResources().getString(R.string.details_button_replay));

        private String name;

        PlayButton(String val) {
            name = val;
        }

        @Override
        public final String toString() {
            // Returns the localized label instead of the constant name.
            return name;
        }

    }
}
