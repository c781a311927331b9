package com.symerex.client.connect.mobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.epg.ChannelRequestInfo;
import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.gcm.GcmManager;
import com.symerex.client.connect.core.media.softremote.SoftRemote;
import com.symerex.client.connect.core.ui.CustomSwipeViewPager;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.core.util.BusEvent;
import com.symerex.client.connect.core.util.BusProvider;
import com.symerex.client.connect.core.util.NetworkManager;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.epg.LiveGuideFragment;
import com.symerex.client.util.MobiUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Home screen that hosts the tab fragments in a ViewPager. The tabs come from the home_tabs
 * resource arrays.
 */
public class MainActivity extends BaseMobileActivity implements ViewPager.OnPageChangeListener {

    protected CustomSwipeViewPager mViewPager;

    private ViewPagerAdapter mPagerAdapter;
    /** Request code of the last activity result, or the value set when pausing. */
    private int mActivityResult;
    /** Avoids exiting application if someone doesn't intend to do so. */
    private boolean mBackKeyPressedDetected = false;
    /** currently selected tab if deeplinking is called. */
    protected int mCurrentItem = 0;
    /** Minimum time in the background before data is refreshed on resume. */
    private final int BACKGROUND_REFRESH_DELAY = 5 * 60 * 1000;
    /** The start time when the app went into the background. */
    private long mBackgroundStartTime = 0;

    /** The delay when the back key was pressed. */
    private final int BACK_KEY_PRESSED_DELAYED = 3000;
    /** The home screen fragments TAG. */
    private ArrayList<String> mFragmentTags = new ArrayList<String>();

    /** previously selected tab index. */
    private int mPreviouslySelectedTabIndex;

    /**
     * Static, so it is shared by every instance. Each initViewPager puts the same class-name keys
     * again.
     */
    public static final HashMap<String, Class<? extends MainFragment>> sAllFragments =
            new HashMap<String, Class<? extends MainFragment>>();

    /** Stores all fragment objects in a map */
    private Map<Integer, MainFragment> mAllFragments = new HashMap<Integer, MainFragment>();

    /**
     * Maps a deep link path to its tab position. Home is stored as -1, but checkDeepLinkData
     * matches home first and uses position 0.
     */
    private HashMap<String, Integer> mViewPagerPath = new HashMap<String, Integer>();

    private Toast mBackKeyPressedToast;

    private TabLayout mTabLayout;

    /** Flag to check for network error call back */
    private boolean mIsNetworkErrorCallback = false;

    /**
     * These tags are compared by equals with mCurrentFragmentTag, so they must match the
     * home_tabs_array entries exactly.
     */
    public static final String FEATURED_FRAGMENT = "com.symerex.client.connect.mobile.FeaturedFragment";

    public static final String LIVE_GUIDE_FRAGMENT =
            "com.symerex.client.connect.mobile.epg.LiveGuideFragment";

    public static final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShowSearchMenuItem = true;
        registerUniversalFiltersChangedBroadcastReceiver();
        registerRequestRestartAppReceiver();
        BusProvider.getInstance().register(this);

        setContentView(R.layout.activity_main);

        mHasSideMenu = true;
        mHasBottomContainer = true;

        // The pager is set up before the deep link check because that check reads mViewPagerPath,
        // which initViewPager fills.
        initViewPager();
        initEpg();
        initActionBar();
        initMenu();
        checkDeepLinkData(getIntent());
        // The tab layout is attached only after the pager has its adapter.
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        UIUtils.setupWithViewPager(mTabLayout, mViewPager);
        GcmManager.getInstance().increaseAppLaunchCount();
    }

    /**
     * One-time service calls used for global/main activity purposes
     * (calls that are common to all landing fragments).
     */
    private void initEpg() {
        EpgData.getInstance().getChannels(
                new ChannelRequestInfo(ChannelRequestInfo.RequestType.CHANNEL_ALL, null, null));
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.drawable.actionbar_icon);
        }
    }

    /**
     * Initialize top tabs, implemented by a View Pager {@link #mViewPager} and an array of
     * fragments {@link #sAllFragments}.
     */
    private void initViewPager() {
        // The three arrays are read at the same index, so their entries must line up with
        // home_tabs_array.
        ArrayList<String> tabTitles = new ArrayList<String>();
        TypedArray homeTabsArray = getResources().obtainTypedArray(R.array.home_tabs_array);
        TypedArray homeTabsTitle = getResources().obtainTypedArray(R.array.home_tabs_title);
        TypedArray tabsPath = getResources().obtainTypedArray(R.array.home_tabs_path);
        mViewPagerPath.put(getResources().getString(R.string.path_home), -1);
        for (int i = 0; i < homeTabsArray.length(); i++) {
            try {
                String tab = homeTabsArray.getString(i);
                // This cast is not checked, so a listed class that is not a MainFragment fails
                // only when its tab is created.
                Class<? extends MainFragment> fragment =
                        (Class<? extends MainFragment>) Class.forName(tab);
                sAllFragments.put(tab, fragment);
                mFragmentTags.add(tab);

                // save entry points and position if it's defined
                String path = tabsPath.getString(i);
                mViewPagerPath.put(path, i);

                tabTitles.add(homeTabsTitle.getString(i));

            } catch (ClassNotFoundException e) {
                getLog().e(TAG, e.getMessage());
            }
        }

        mPagerAdapter = new ViewPagerAdapter(getApplicationContext(), getSupportFragmentManager(),
                tabTitles) {
            @Override
            public Fragment getItem(int position) {
                // Fragments are cached by position and built with the no-arg constructor on first
                // request. A failed build returns null.
                MainFragment fragment = mAllFragments.get(position);

                if (fragment == null) {
                    try {
                        fragment = sAllFragments.get(mFragmentTags.get(position)).newInstance();

                        // save this mAllFragments so we do not have to recreate it
                        mAllFragments.put(position, fragment);
                    } catch (InstantiationException | IllegalAccessException e) {
                        getLog().e(TAG, e.toString());
                    }
                }

                return fragment;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager drop and re-request every page on
                // notifyDataSetChanged. refreshAllFragments relies on this after clearing the
                // cache.
                return POSITION_NONE;
            }

            @Override
            public int getCount() {
                return mFragmentTags.size();
            }
        };
        mViewPager = (CustomSwipeViewPager) findViewById(R.id.landing_pager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
        // Swiping between tabs is enabled only on mobile.
        mViewPager.setSwipe(AppManager.isMobile());
    }

    /**
     * This method is called to check the deeplink data sent to the app launcher intent. Will send
     * view update if intent includes viewPath
     *
     * @param intent : the intent which was started by the app launch
     */
    private void checkDeepLinkData(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String path = uri.getPath();
                getLog().d(TAG, "checkDeepLinkData Path {} ", path);
                if (path != null) {
                    // Only the home path is compared case-insensitively. Other paths must match a
                    // key of mViewPagerPath exactly.
                    if (path.compareToIgnoreCase(getResources().getString(
                            R.string.path_home)) == 0) {
                        // go to home no need to call go
                        mCurrentItem = 0;
                    } else if (mViewPagerPath.containsKey(path)) {
                        // call go to update the current view
                        mCurrentItem = mViewPagerPath.get(path);
                    } else {
                        // if invalid path display error and queue user back to home
                        new ErrorAlert.Builder(ErrorType.DEEPLINK_ERROR).onErrorDismissed(
                                new ErrorAlert.DefaultErrorListener() {
                                    @Override
                                    public void onUserDismissedError(ErrorType errorType) {
                                        // send user back to page 0
                                        if (mAllFragments != null) {
                                            mViewPager.setCurrentItem(0, true);
                                        }
                                    }
                                }).queue();
                    }
                }
            }

            // Extras are checked even when the intent has no data URI.
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("goto_app_extra_uri")) {
                Flow.goTo(this, extras.getString("goto_app_extra_uri"));
            }
        }
    }

    protected void refreshAllFragments() {
        // The cache is cleared first, so the getItem calls that follow notifyDataSetChanged build
        // fresh instances.
        mAllFragments.clear();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPagerAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        // goto_featured jumps to the first tab and skips deep link handling.
        if (extras != null && extras.containsKey("goto_featured")) {
            mViewPager.setCurrentItem(0);
            mCurrentItem = 0;
        } else {
            checkDeepLinkData(intent);
            mViewPager.setCurrentItem(mCurrentItem, true);
        }
        // setIntent makes later getIntent calls return this intent, not the launch one.
        setIntent(intent);
    }

    @Override
    public String toString() {
        return "Values=[" + "mCurrentItem=" + mCurrentItem + ", mCurrentFragmentTag="
                + getSimpleTagName() + "]";
    }

    @Override
    protected void onResume() {
        super.onResume();

        getLog().d(TAG, "MainActivity: onResume(). {}", toString());
        mBackKeyPressedDetected = false;
        final long currentTime = System.currentTimeMillis();
        // The refresh needs the marker from onPause and at least 300000 ms (5 * 60 * 1000) away.
        // Any onActivityResult after the pause overwrites the marker, so no refresh happens then.
        if (mActivityResult == 39325
                && (currentTime - mBackgroundStartTime >= BACKGROUND_REFRESH_DELAY)) {
            // EPG data is reset before the fragments are asked to reload.
            EpgData.getInstance().reset();
            // Fragments should have a same service called, which refreshes the view.
            refreshData();

        }
        // When we pause from live while it is disabled, when we resume we should check
        // if it is enabled again.
        if (LIVE_GUIDE_FRAGMENT.equals(mCurrentFragmentTag)
                && checkIsAutomaticTimeDisabled()) {
            // The live tab is found through the position stored for its path. It stays null if
            // that tab was never created.
            LiveGuideFragment fragment = (LiveGuideFragment) mAllFragments
                    .get(mViewPagerPath.get(getResources().getString(R.string.path_live)));
            if (fragment != null) {
                fragment.refreshLayout();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        getLog().d(TAG, "MainActivity: onStart(). {}", toString());

        if (MobiUtil.hasFirstItem(mFragmentTags)) {
            // The modulo keeps the tag index in range. With 4 tabs, item 5 maps to tag 1.
            mCurrentFragmentTag = mFragmentTags.get(mCurrentItem % mFragmentTags.size());
            mViewPager.setCurrentItem(mCurrentItem);
        }
    }

    /**
     * Asks all landing fragments to refresh their data.
     */
    private void refreshData() {
        // Only fragments already created are refreshed. Those that don't implement LandingFragment
        // are skipped.
        if (!mAllFragments.isEmpty()) {
            for (MainFragment fragment : mAllFragments.values()) {
                if (fragment instanceof LandingFragment) {
                    ((LandingFragment) fragment).refreshData();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        getLog().d(TAG, "MainActivity: onPause(). {}", toString());
        // Marks the pause so a long enough background period triggers a refresh on resume
        mActivityResult = 39325;
        mBackgroundStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result overwrites the marker set in onPause.
        mActivityResult = requestCode;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    /**
     * This method is called when user selects a Tab. Needed to know what Tab was
     * selected. Sets currently displayed Tab.
     * 
     * @param position Currently selected item position
     */
    @Override
    public void onPageSelected(int position) {
        String previousTab = getSimpleTagName();
        // The modulo keeps the tag index in range, as in onStart.
        mCurrentFragmentTag = mFragmentTags.get(position % mFragmentTags.size());
        mCurrentItem = position;
        String newTab = getSimpleTagName();
        getLog().d(TAG, "Tab selected: {} Previous tab: {}", newTab, previousTab);

        // When we select the live tab while it is disabled, we should check
        // if it is enabled again.
        if (LIVE_GUIDE_FRAGMENT.equals(mCurrentFragmentTag)) {
            checkIsAutomaticTimeDisabled();
        }

        // Send highest page index for previous tab before switching to new tab
        sendHighestIndexLog();
        // Analytics: send the tab item that was selected
        logScreenView();

        // The connectivity check is skipped once, for the switch back made after an error
        // dismissal. The flag is cleared on every selection.
        if (!mIsNetworkErrorCallback) {
            if (!NetworkManager.isConnected()) {
                new ErrorAlert.Builder(ErrorType.NETWORK_ERROR).queue();
            }
        }
        mIsNetworkErrorCallback = false;
    }

    /**
     * Passes the leaving tab's highest index to its fragment. A fragment not yet created is only
     * logged.
     */
    public void sendHighestIndexLog() {
        if (mAllFragments != null) {
            int id = mPreviouslySelectedTabIndex;
            MainFragment MainFragment = mAllFragments.get(id);
            if (MainFragment != null) {
                MainFragment.sendHighestIndexLog();
            } else {
                getLog().e(TAG, "Updating Highest index failed because fragment with id {} doesn't exist!", id);
            }
        }
    }

    public void updatePreviouslySelectedTabIndex() {
        mPreviouslySelectedTabIndex = mViewPager.getCurrentItem();
    }

    @Override
    public String getScreenName() {
        String screen = null;
        try {
            // "Home/Featured" is returned before any fragment exists. Any exception yields null.
            if (mAllFragments != null && mAllFragments.size() > 0 && MobiUtil.hasFirstItem(mFragmentTags)) {
                int position = mFragmentTags.indexOf(mCurrentFragmentTag);
                // An unknown tag gives position -1, which is never a key, so the result is null.
                screen = mAllFragments.containsKey(position) ? mAllFragments.get(position).getScreenName() : null;
            } else {
                screen = "Home/Featured";
            }
        } catch (Exception exception) {
        }
        return screen;
    }

    @SuppressLint("NewApi")
    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    /**
     * Gets Tag of currently selected landing section fragment.
     * 
     * @return tag of current fragment
     */
    public String getCurrentFragmentTag() {
        return mCurrentFragmentTag;
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer. An expanded soft remote is left to the base handling.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (SoftRemote.getInstance().isExpanded()) {
            super.onBackPressed();
        } else {
            // A second press within 3000 ms exits. The first press shows a toast and arms the
            // flag, and the handler disarms it later.
            if (!mBackKeyPressedDetected) {
                mBackKeyPressedDetected = true;

                mBackKeyPressedToast =
                        ((AppManager) getApplicationContext())
                                .showToast(getString(R.string.exit_with_back_key));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBackKeyPressedDetected = false;

                        // stops the toast message
                        if (mBackKeyPressedToast != null) {
                            mBackKeyPressedToast.cancel();
                            mBackKeyPressedToast = null;
                        }
                    }
                }, BACK_KEY_PRESSED_DELAYED);

            } else {
                if (mBackKeyPressedToast != null) {
                    // stops the toast message
                    mBackKeyPressedToast.cancel();
                }

                // Exit path: EPG reset, usage logging and the close request all run before the
                // base handling.
                EpgData.getInstance().reset();

                // Log total life time of app
                Analytics.logAppUsageDuration(getString(R.string.app_name));

                // Request to close the app
                AppUtils.sendRequestCloseApp();

                super.onBackPressed();
            }
        }
    }

    @Override
    public void refreshUI(String action) {
        if (!mAllFragments.isEmpty()) {
            for (MainFragment fragment : mAllFragments.values()) {
                fragment.refreshUI(action);
            }
        }
    }

    @Override
    public void onUniversalFilterChanged() {
        super.onUniversalFilterChanged();

        if (!mAllFragments.isEmpty()) {
            for (MainFragment fragment : mAllFragments.values()) {
                fragment.notifyUniversalFilterChanged();
            }
        }
    }

    private String getSimpleTagName() {
        // "a.b.FeaturedFragment" becomes "FeaturedFragment". An empty tag becomes "EMPTY_TAG".
        return MobiUtil.isEmpty(mCurrentFragmentTag) ? "EMPTY_TAG"
                : (mCurrentFragmentTag.contains(".") ? mCurrentFragmentTag
                        .substring(mCurrentFragmentTag.lastIndexOf(".") + 1) : mCurrentFragmentTag);
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        return new ErrorAlert.DefaultErrorListener() {
            @Override
            public void onUserDismissedError(ErrorType errorType) {
                // Unless the fragment was refreshing manually, dismissing the error returns to the
                // previous tab. The manual flag is cleared either way.
                int position = mFragmentTags.indexOf(mCurrentFragmentTag);
                if (mAllFragments != null) {
                    if (mAllFragments.containsKey(position)) {
                        boolean previousRefreshStatus =
                                mAllFragments.get(position).mIsManualRefresh;
                        mAllFragments.get(position).mIsManualRefresh = false;
                        if (!previousRefreshStatus) {
                            // The flag is toggled, not set, so onPageSelected skips its network
                            // check for this switch.
                            mIsNetworkErrorCallback = !mIsNetworkErrorCallback;
                            mViewPager.setCurrentItem(mPreviouslySelectedTabIndex, true);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        getLog().d(TAG, "onDestroy");
    	// The bus is unregistered before super. The views and adapter are nulled after.
    	BusProvider.getInstance().unregister(this);
        super.onDestroy();
        mPagerAdapter = null;
        mViewPager = null;
        mTabLayout = null;
    }

    /**
     * called when end of month event comes. We want to scroll to top such that if user selects a
     * future month the results are for that month(unless no results from Today)
     * 
     * @param onEOMBrowseEvent
     */
    @Subscribe
    public void eomBrowseEvent(BusEvent.onEOMBrowseEvent onEOMBrowseEvent) {
    	// getItem may create and cache the fragment if it doesn't exist yet. Only
    	// BaseContentFragment pages scroll to the top.
    	Object item = mPagerAdapter.getItem(mViewPager.getCurrentItem());
    	if (item instanceof BaseContentFragment) {
    		BaseContentFragment baseContentFragment =
    				(BaseContentFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
        	if (baseContentFragment != null) {
        	    baseContentFragment.scrollToTop();
        	}
    	}
    }
}
