/*
 * Provides the shared base for the app's mobile activities. It wires a toolbar-backed support
 * action bar, an optional side drawer menu, a soft-remote fragment hosted in a bottom container,
 * network and controller listeners, local broadcast receivers for refresh, filter and restart
 * requests, and screen-view and launch analytics. The lifecycle callbacks drive the shared state:
 * onCreate registers the refresh receiver and records deep-link data, and onStart builds the
 * bottom container and registers the controller listener. onResume attaches the soft remote,
 * completes any pending switch of playback to a remote device and subscribes to network changes
 * and alerts; onPause, onStop and onDestroy undo these steps. Subclasses set mHasSideMenu,
 * mShowSearchMenuItem and mHasBottomContainer, which the hooks here read.
 */
package com.symerex.client.connect.mobile;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.analytics.SoftRemoteAnalytics;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.flow.PathQueryConstants;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.media.softremote.SoftRemote;
import com.symerex.client.connect.core.media.softremote.SoftRemoteFragment;
import com.symerex.client.connect.core.secondscreen.generic.IRemotePlayback;
import com.symerex.client.connect.core.secondscreen.generic.RemotePlayerMetadata;
import com.symerex.client.connect.core.shop.PurchaseManager;
import com.symerex.client.connect.core.ui.MainLayout;
import com.symerex.client.connect.core.ui.alert.AbstractAlert;
import com.symerex.client.connect.core.ui.alert.Alert;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.connect.core.util.ClientDownloadManager;
import com.symerex.client.connect.core.util.ControllerManager;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.core.util.NetworkManager;
import com.symerex.client.connect.core.util.PermissionManager;
import com.symerex.client.connect.core.util.SharedPrefsManager;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.dto.WidgetData;
import com.symerex.client.connect.mobile.details.DetailsVodActivity;
import com.symerex.client.connect.mobile.media.playback.PlaybackActivity;
import com.symerex.client.connect.mobile.menu.MenuLayout;
import com.symerex.client.connect.mobile.shop.OfferDetailsActivity;
import com.symerex.client.connect.mobile.shop.ShopActivity;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.SeriesItem;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.NetworkUtil;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.offers.OfferDetails;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Acts as a ControllerManager listener between onStart and onStop, and as the NetworkManager
 * listener between onResume and onPause.
 */
public abstract class BaseMobileActivity extends BaseActivity implements ControllerManager.ControllerListener,
		NetworkManager.NetworkChangeListener {
	
	/**
	 * Set by initMenu only when mHasSideMenu is true, so it stays null otherwise; onKeyDown checks
	 * for null before using it, and onDestroy detaches its listener and clears it.
	 */
	public DrawerLayout mDrawerLayout;
	/**
	 * Found by initActionBar; while it is null, getSupportActionBar hides any support bar and
	 * returns null.
	 */
	public Toolbar mToolbar;
	
	/**
	 * Set to true by checkDeepLink and never reset to false in this class, so it stays true once
	 * any deep link has been received.
	 */
	public boolean mIsDeepLink = false;
	public void setIsDeepLink(boolean value) { mIsDeepLink = value; }
		
	/**
	 * Constant order must match the side menu rows: selectItem indexes values() by row position
	 * and resetMenuSelection selects the row at valueOf(name).ordinal(). For example, ShopActivity
	 * is row 1 and SettingsActivity is row 2, so reordering the constants moves the rows.
	 */
	@SuppressWarnings("unused")
	private enum menuScreen
	{
		HomeFragment, ShopActivity, SettingsActivity, Game, MediaApp;

		/**
		 * Compares case-insensitively against every constant name; a null argument never matches,
		 * so it yields false.
		 */
		public static boolean containsClass(String className)
		{
			boolean isContain = false;
			menuScreen[] names = menuScreen.values();
			for (menuScreen name : names)
			{
				if (name.name().equalsIgnoreCase(className))
				{
					isContain = true;
					break;
				}
			}
			return isContain;
		}
	}
	
	/**
	 * Row order of the bottom menu: position 0 is LoginLogout, which has no action, and position 1
	 * is EasterEggSettings.
	 */
	@SuppressWarnings("unused")
	private enum bottomMenuScreen
	{
		LoginLogout, EasterEggSettings
	}
	
	protected MenuLayout mMenuDrawerView;
	protected ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Read by onCreateOptionsMenu; when false, the search action is hidden.
	 */
	public boolean mShowSearchMenuItem = false;
	/**
	 * The multiscreen menu item found in onCreateOptionsMenu; updateMultiScreenIndicator drives
	 * its visibility and onPrepareOptionsMenu its clickability.
	 */
	protected MenuItem mMSDeviceListControl;
	
	/**
	 * Set together in onActivityResult when the player returns result 39322. onResume consumes
	 * both once and clears them, because onActivityResult runs before onResume, where the soft
	 * remote is reattached.
	 */
	private boolean mSwitchPlaybackToRemote = false;
	private Intent mCurrentPlaybackData = null;
	
	/**
	 * Gates initMenu, onPostCreate, onKeyDown, onOptionsItemSelected and resetMenuSelection; when
	 * it is true, initMenu must run before onPostCreate, which uses mDrawerToggle.
	 */
	public boolean mHasSideMenu = false;
	/**
	 * The following tag can be used as a hint for dependent Fragments managed by this Activity.
	 */
	protected String mCurrentFragmentTag = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation and flags are set before super.onCreate runs. Because mHasBottomContainer is
		// forced to false here, a subclass that wants a bottom container must set it after
		// super.onCreate returns and before onStart.
		setScreenOrientation();
		mIsMenuItemsEnabled = true;
		mHasBottomContainer = false;
		super.onCreate(savedInstanceState);
		
		// The refresh receiver stays registered for the whole created lifetime and is removed in
		// onDestroy.
		registerSubscribeBroadcastReceiver();
		
		// Checks the launching intent here; onNewIntent repeats the check for intents delivered to
		// an existing instance.
		checkDeepLink(getIntent());
	}

	protected void setScreenOrientation() {
		UIUtils.setScreenOrientation(this);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		getLog().d(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Deprecated
	@Override
	public ActionBar getActionBar() {
		// Only the support action bar is used.
		return null;
	}
	
	@Override
	public android.support.v7.app.ActionBar getSupportActionBar() {
		// While there is no toolbar, any support bar is hidden and null is returned, so callers
		// must null-check. initActionBar sets mToolbar before calling setSupportActionBar, so its
		// own call gets a real bar.
		android.support.v7.app.ActionBar actionBar = super.getSupportActionBar();
		if (mToolbar == null) {
			if (actionBar != null) {
				actionBar.hide();
			}
			actionBar = null;
		}
		
		return actionBar;
	}
	
	/**
	 * Requires a layout containing R.id.toolbar. The title comes from the activity's label
	 * resource in the manifest, and only when that id is nonzero; a lookup failure is only logged.
	 */
	protected void initActionBar() {
		
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (mToolbar != null) {
			mToolbar.setLogoDescription(com.symerex.client.connect.mobile.R.string.logo_description);
			setSupportActionBar(mToolbar);
			android.support.v7.app.ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
			
				try {
					ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), 0);
					if ((info != null) && (info.labelRes != 0)) {
						actionBar.setTitle(getString(info.labelRes));
					}
				} catch (PackageManager.NameNotFoundException e) {
					getLog().d(TAG, " failed to set title");
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// When the stored locale differs from the new system locale, the new value is stored,
		// DateTimeHelper is notified and the app restarts. For example, stored "en_US" and new
		// "fr_FR" trigger a restart. The super call still runs, because restartApp only starts
		// StartupActivity and finishes this activity.
		String locale = SharedPrefsManager.getInstance().getLocale();
		String systemLocale = newConfig.locale.toString();
		if (!systemLocale.equals(locale)) {
			SharedPrefsManager.getInstance().setLocale(systemLocale);
			getLog().d(TAG, "Locale changed to {}.", systemLocale);
			DateTimeHelper.onLocaleChanged();
			restartApp();
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		checkDeepLink(intent);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		getLog().d(TAG, " onStart {} ", this.getClass().getSimpleName());
		
		// The container is added only when the flag is set and main_layout is a MainLayout; it
		// must exist before onResume's addSoftRemoteFragment, which needs mBottomContainer.
		if (mHasBottomContainer) {
			RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.main_layout);
			if(mainLayout != null && mainLayout instanceof MainLayout) {
				addBottomContainer(mainLayout);
			}
		}
	
		ControllerManager.getInstance().registerListener(this);
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        // mDrawerToggle is dereferenced without a null check, so initMenu must already have run
        // whenever mHasSideMenu is true.
        if (mHasSideMenu)
        {
        	// Sync the toggle state after onRestoreInstanceState has occurred.
        	mDrawerToggle.syncState();
        }
    }
	
	/* While the soft remote is visible, volume key presses are forwarded to it
	* to adjust the volume on the remote device.
	*/
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While the soft remote is visible, volume up and down presses are sent to the remote
		// device and consumed by returning true without reaching super. The matching key-up events
		// and all other keys still go to super.
		boolean dispatched = true;
		SoftRemote softRemote = SoftRemote.getInstance();
		if (!softRemote.isVisible()) {
			dispatched = super.dispatchKeyEvent(event);
		} else {
			int keyCode = event.getKeyCode();
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					softRemote.volUpOnDongle();
					return dispatched;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					softRemote.volDownOnDongle();
					return dispatched;
				default:
					break;
				}
			}
			dispatched = super.dispatchKeyEvent(event);
		}
		return dispatched; 
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		// The menu key toggles the drawer at the start edge, but super still receives every key so
		// that key-up handling keeps working.
		if (!mHasSideMenu) {
			return super.onKeyDown(keycode, e);
		}
	    switch (keycode) {
	        case KeyEvent.KEYCODE_MENU:
	        	if (mDrawerLayout != null) {
        			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
        				mDrawerLayout.closeDrawer(GravityCompat.START);
        			} else {
        				mDrawerLayout.openDrawer(GravityCompat.START);
        			}
	        	}
	            return super.onKeyDown(keycode, e); // must be processed to allow/prevent onKeyUp to be processed.
	    }
	    return super.onKeyDown(keycode, e);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Clears the listener so network events stop reaching this paused activity; onResume sets
		// it again.
		NetworkManager.setListener(null);
		
		// The soft-remote fragment is a single instance held by SoftRemote, and a fragment can be
		// attached to only one activity, so it is removed here and re-added by whichever activity
		// resumes next.
		removeSoftRemoteFragment();
		unsubscribeFromAlerts();
		
		// Paired with messageCheck in onResume.
		MobileAppManager.getWarden().cancelMessages();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		getLog().d(TAG, "unregistering controller manager listener {}", this.getClass().toString());
		ControllerManager.getInstance().unregisterListener(BaseMobileActivity.this);
	}
	
	@Override
	protected void onDestroy()
	{	
		super.onDestroy();
		getLog().d(TAG, " onDestroy {} ", this.getClass().getSimpleName());
		Alert.resetDialog();
		
		// The refresh and filter helpers catch their own IllegalArgumentException. This catch
		// covers the restart receiver and lets onDestroy go on to release the drawer.
		try {
			unregisterSubscribeBroadcastReceiver();
			unregisterUniversalFiltersChangedBroadcastReceiver();
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mRequestRestartAppReceiver);
			mRequestRestartAppReceiver = null;
		} catch (IllegalArgumentException ex) {
			getLog().d(TAG, "mCloseAppReceiver is already unregistered");
		}
		
		// Releases the drawer listener and the view references once the activity is destroyed.
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerListener(null);
			mDrawerLayout = null;
		}
		mMenuDrawerView = null;
		mDrawerToggle = null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	    // the player answers SEND_CURRENT_PLAYBACK_TO_REMOTE as its result (PlaybackFragment.sendPlaybackToRemote)
	    switch(resultCode == 39322 ? resultCode : requestCode) { 
	        case 9000: {
	        	
	        	getLog().d(TAG, "GooglePlayServices result code:{} intent:{}", resultCode, data);
	        	
	        	// sending broadcast message to get system notified about play services status update
	        	Intent intent = new Intent("com.symerex.mobiconnect.PLAY_SERVICES_STATUS_UPDATE");
	        	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	        	break;
	        }
	        case 30586: {
	        	
	        	getLog().d(TAG, "Location Settings Request result code:{}", resultCode);
	        	
	        	// sending broadcast message to get system notified about location settings status update
	        	Intent intent = new Intent("com.symerex.mobiconnect.LOCATION_SETTINGS_STATUS_UPDATE");
	        	// The extra uses the same key as the action and carries the raw result code, so
	        	// receivers can tell whether the settings change was accepted.
	        	intent.putExtra("com.symerex.mobiconnect.LOCATION_SETTINGS_STATUS_UPDATE", resultCode);
	        	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	        	break;
	        }
	        case 39322: {
	        	// Deferred because the soft remote is only attached again in onResume, which runs
	        	// after this callback.
	        	mSwitchPlaybackToRemote = true;
	        	mCurrentPlaybackData = data;
	        	break;
	        }
	    } 
	}
	
	@Override
	public boolean navigateUpTo(Intent upIntent)
	{
		// When the platform cannot navigate up, the up intent is started with CLEAR_TOP and
		// SINGLE_TOP so an existing instance of the parent is reused. The method returns true
		// either way.
		if (!super.navigateUpTo(upIntent))
		{
			startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}
		return true;
	}
	
	/**
	 * When mHasSideMenu is true, the layout must contain R.id.menu_drawer and R.id.menu, because
	 * both lookups are used without null checks.
	 */
	public void initMenu()
	{
	    if (mHasSideMenu)
		{
			mDrawerLayout = (DrawerLayout) findViewById(R.id.menu_drawer);
			mDrawerLayout.setScrimColor(getResources().getColor(R.color.side_menu_scrim_color));
			mMenuDrawerView = (MenuLayout) findViewById(R.id.menu);		
			mMenuDrawerView.setDrawerLayout(mDrawerLayout);
			
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close)
			{
				// softRemoteWasHidden records that the drawer hid the soft remote, so closing the
				// drawer can show it again. softRemoteWasCollapsed records that the remote was
				// moving during a slide, so it is maximized once the drawer is fully closed.
				private boolean softRemoteWasHidden = false;
				private boolean softRemoteWasCollapsed = false;
				
				@Override
				public boolean onOptionsItemSelected(MenuItem item) {
					// Tapping the drawer icon first collapses an expanded soft remote, then lets
					// the toggle open or close the drawer.
					SoftRemote remote = SoftRemote.getInstance();
					if (remote.isVisible() && remote.isExpanded()) {
						remote.minimizeSoftRemote();
					}
					return super.onOptionsItemSelected(item);
				}
				
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
					SoftRemote remote = SoftRemote.getInstance();
					
					// If the soft remote is visible and moving
					if (remote.isVisible() && remote.isMoving()) {
						softRemoteWasCollapsed = true;
					}
					
					// If opening the drawer and soft remote is currently visible, slide it out of the way
					if (!softRemoteWasHidden && (remote.isVisible()) && (slideOffset >= 0.5)) {
						getLog().d(TAG, "ActionBarDrawerToggle.onDrawerSlide(), hiding soft remote");
						remote.hide();
						softRemoteWasHidden = true;
					}
										
					// If closing the drawer and soft remote was hidden while open earlier, show it again.
					// Also, show it only if there is an active media session
					if ((softRemoteWasHidden && !remote.isVisible()) && (slideOffset < 0.5)) {						
						// The remote is shown again only when a message connection exists and
						// either playback is starting or the asynchronous metadata reports
						// playing. The hidden flag is cleared at once either way, so a close
						// triggers only one attempt.
						IRemotePlayback messageConnection = ControllerManager.getInstance().getMessageConnection();
						if (messageConnection != null) {
							if (SoftRemote.getInstance().isPlaybackStarting()) {
								getLog().i(TAG, "ActionBarDrawerToggle.onDrawerSlide(), showing soft remote");
								remote.show(false);
							} else {
								messageConnection.getMetadata(new IRemotePlayback.GetRemotePlayerMetadataCallback() {
									@Override
									public void callback(RemotePlayerMetadata metadata) {
										if (metadata != null && metadata.isPlaying()) {
											getLog().d(TAG, "ActionBarDrawerToggle.onDrawerSlide(), showing soft remote");
											remote.show(false);
										}
									}
								});
							}
						}
						softRemoteWasHidden = false;
					}
					
					// Offset 0 means the drawer is fully closed, which is the only point where a
					// remote collapsed during the slide is maximized.
					if (slideOffset == 0) {
						if (softRemoteWasCollapsed) {
							remote.maximizeSoftRemote();
							softRemoteWasCollapsed = false;
						}
					}
				}
				
				@Override
				public void onDrawerOpened(View drawerView) {
					// Disables the menu items while the drawer is open; setMenuItems invalidates
					// the options menu so onPrepareOptionsMenu applies the change, and
					// onDrawerClosed enables them again.
					setMenuItems(false);
										
					// An index of -1 means no row is selected, so the first row (HomeFragment) is
					// selected by default.
					if (mMenuDrawerView.getSelectedRowIndex() == -1) {
						mMenuDrawerView.setSelectedRow(0);					
					}
					
					super.onDrawerOpened(drawerView);
				}
							
				@Override
				public void onDrawerClosed(View view) {
					setMenuItems(true);
					super.onDrawerClosed(view);
				}
			};
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		}
	}
	
	/**
	 * position is used as an ordinal of bottomMenuScreen or menuScreen, depending on isBottomMenu,
	 * so it must be a valid index into the chosen enum.
	 */
	public void selectItem(int position, boolean isBottomMenu) {
		
		if (isBottomMenu) {
			bottomMenuScreen[] names = bottomMenuScreen.values();
			switch (names[position]) {
				case EasterEggSettings:
					Flow.goTo(this, PathHelper.getEasterEgg());
					break;
				case LoginLogout:
				default:
					break;
			}
		}
		else {
			menuScreen[] names = menuScreen.values();
	   		switch(names[position]) {
	   			case HomeFragment:
	   			{
	   				// Inside MainActivity, Home switches the pager to its first page and refreshes
	   				// the fragments. Elsewhere it opens home with CLEAR_TOP and NEW_TASK, plus
	   				// extras asking for the featured view and allowing app launch.
	   				if (this instanceof MainActivity) {
		   				((MainActivity)this).updatePreviouslySelectedTabIndex();
		   				
		   				((MainActivity)this).mViewPager.setCurrentItem(0);
		   				((MainActivity)this).refreshAllFragments();
	   				} else {
	   					int[] flags = new int[2];
	   					flags[0] = Intent.FLAG_ACTIVITY_CLEAR_TOP;
	   					flags[1] = Intent.FLAG_ACTIVITY_NEW_TASK;
	   					Flow.goTo(this, PathHelper.getHome(), flags, -1, new Intent().putExtra(
	   							"goto_featured", true).putExtra("allow_app_launch", true));
	   				}
	   				break;
	   			}
	   			case ShopActivity:
	   				// No navigation happens when the shop is already the current activity.
	   				if (!(this instanceof ShopActivity)) {
						Flow.goTo(this, PathHelper.getShop(), null, -1, null);
					}
					break;
	   			case SettingsActivity:
					Flow.goTo(this, PathHelper.getSettings(), null, -1, null);
					break;
	   			case Game:
	   				handleGameClick();
	   				break;
	   			default:
	
	   				break;
	   		}
		}
	}
	
	/**
	 * Starts StartupActivity in a new task that clears the existing one, then finishes this
	 * activity.
	 */
	protected void restartApp() {
		getLog().d(TAG, "restartApp");
		
		// Restart the app
		Intent intent = new Intent(this, StartupActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		this.startActivity(intent);
		finish();
	}
	
	/**
	 * Holds the activity only weakly, so a registered receiver does not keep a destroyed activity
	 * alive; if the activity has been collected, the broadcast is ignored.
	 */
	private static class RestartReceiver extends BroadcastReceiver {
		final WeakReference<BaseMobileActivity> mBaseActivity; 
	   
		private RestartReceiver(BaseMobileActivity activity) {
			mBaseActivity = new WeakReference<BaseMobileActivity>(activity);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			BaseMobileActivity activity = mBaseActivity.get();
			if (activity != null) {
				activity.restartApp();
			}
		}
	};
	
	/**
	 * Set only by registerRequestRestartAppReceiver; onDestroy unregisters it and sets it to null.
	 */
	protected BroadcastReceiver mRequestRestartAppReceiver;
	
	@Override
	public void logAppLaunchEvent() {
		Intent intent = getIntent();

		String name = getString(R.string.app_name);
		// A launcher intent reports "Home". Otherwise the deep-link URI saved by checkDeepLink is
		// reported once and then cleared, so later calls report an empty string.
		String campaignUri = "";

		if ((intent != null) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
			campaignUri = "Home";
		} else {
			if (mCampaignUri != null) {
				campaignUri = mCampaignUri;
				mCampaignUri = null;
			}
		}

		Analytics.logAppStarted(campaignUri, name);

		String launchType = "";
		if (intent != null) {
			launchType = intent.getStringExtra("com.symerex.client.connect.core.APP_LAUNCH_TYPE");
		}

		/* Special analytics publish for Widget click */
		if (MobiUtil.isValid(launchType) && launchType.equals("widget")) {

			// For a widget launch, the selected item's JSON fills the content info, and both
			// extras are then removed from the intent so a later call does not log the widget
			// launch again.
			String title = "";
			String widgetDataStr = intent.getStringExtra("widget_selected_json_string");
			if (MobiUtil.isValid(widgetDataStr)) {
				WidgetData selectedItem = WidgetData.fromJsonString(widgetDataStr);
				Analytics.fillContentInfo(selectedItem.getRefId(), selectedItem.getRefType(), selectedItem.getTitle());
				title = selectedItem.getTitle();
			}
			Analytics.logAppLaunchFromWidget(title);
			intent.removeExtra("com.symerex.client.connect.core.APP_LAUNCH_TYPE");
			intent.removeExtra("widget_selected_json_string");
		}
	}

	@Override
	public void logScreenView() {
		// Screens that return no name are only logged and send no analytics.
		String screenName = getScreenName();
		if (screenName != null) {
			
			List<String> skuIds = getSkuIds();
			List<OfferDetails> offerData = null;
			
			if (skuIds != null && !skuIds.isEmpty()) {
				VendingManager mVendingManager = VendingManager.getInstance();
				boolean isPurchased = mVendingManager.isPurchasedBySkuIds(skuIds);
				
			    offerData = mVendingManager.getOfferDetailsBySkuIds(skuIds, isPurchased);
			}
			
			// Offer info is filled for every screen except "Shop/Pack Details Page" with null
			// offer data; in that case the previously filled offer info is kept.
			if (!"Shop/Pack Details Page".equals(screenName) || offerData != null) {
				Analytics.fillOfferInfo(offerData);
			}
			
			Object infoObject = getContentInfo();
			if (infoObject != null) {
				// Content info is filled by the concrete type of the object; a type not listed
				// here fills nothing.
				if (infoObject instanceof OnDemandItem) {
					Analytics.fillContentInfo((OnDemandItem)getContentInfo(), null);
				} else if (infoObject instanceof SeriesItem) {
					Analytics.fillContentInfo(null, (SeriesItem)getContentInfo());
				} else if (infoObject instanceof Channel) {
					Analytics.fillContentInfo((Channel)getContentInfo(), null);
				} else if (infoObject instanceof Program) {
					Analytics.fillContentInfo(null, (Program)getContentInfo());
				}
			} else {
				// resetting contentId values for screens where content info is not available
				// (keeping it in case of playback and offer details activities)
				if (!((this instanceof PlaybackActivity) ||	(this instanceof OfferDetailsActivity))) {
					Analytics.resetContentInfo();
				}
				getLog().d(TAG, "getContentInfo() was not implemented for class {}", this.getClass().getSimpleName());
			}
			Analytics.logScreenView(screenName);
		}
		else {
			getLog().d(TAG, "getScreenName() was not implemented for class {}", this.getClass().getSimpleName());
		}
	}

	private void handleGameClick()
	{
		ClientDownloadManager clientDownloadManager = ClientDownloadManager.getInstance();
		// An installed package is launched through its launch intent; otherwise the app is
		// downloaded from the configured URL under the configured file name.
		if (clientDownloadManager.isGamePackageInstalled("com.x18thparallel.appstore"))
		{
			// Start the game activity directly.
			PackageManager pm = getPackageManager();
			Intent appIntent = pm.getLaunchIntentForPackage("com.x18thparallel.appstore");
			startActivity(appIntent);
		} else
		{
			// Download the application
			String downloadUrl = getApplicationContext().getString(R.string.download_game_url);

			clientDownloadManager.downloadApplication(downloadUrl, getString(R.string.game_apk_filename));
		}
	}
	/**
	 * MainActivity maps to the HomeFragment row; for example, SettingsActivity selects row 2.
	 * Classes not listed in menuScreen leave the selection unchanged.
	 */
	private void resetMenuSelection() {
		String className = this.getClass().getSimpleName();
		if("MainActivity".equalsIgnoreCase(className)) className = "HomeFragment";
		if (mHasSideMenu && menuScreen.containsClass(className)) {
			mMenuDrawerView.setSelectedRow(menuScreen.valueOf(className).ordinal());
		}
	}
	
	private void checkDeepLink(Intent intent) {
		if (intent != null) {
			final Uri uri = intent.getData();
			if (uri != null) {
				// The first URI is kept until logAppLaunchEvent consumes it, so a later deep link
				// does not overwrite an unreported one.
				if (mCampaignUri == null) {
					mCampaignUri = uri.toString();
				}

                // With a default of true, a missing parameter counts as a deep link; only a value
                // such as "false" or "0" turns it off.
                boolean isDeeplinkFlag = uri.getBooleanQueryParameter(PathQueryConstants.DEEPLINK_QUERY_KEY, true);
                if (!(this instanceof StartupActivity) && isDeeplinkFlag) {
					getLog().d(TAG, " received deeplink {} ", uri.toString());
					setIsDeepLink(true);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getLog().d(TAG, " onResume {} ", this.getClass().getSimpleName());
		
		// The fragment is attached again before the pending switch below posts playback to it.
		addSoftRemoteFragment();
		
		resetMenuSelection();
		
		// The switch goes ahead only when a remote device is ready and has a route name. The flags
		// are cleared either way, so the switch is never retried on a later resume.
		if (mSwitchPlaybackToRemote) {
			if (ControllerManager.getInstance().hasReadyRemoteDevice()) {
				String name = ControllerManager.getInstance().getCurrentRouteName();
				if (name != null) {
					((AppManager)getApplication()).showToast("Switching to " + name);
					SoftRemoteAnalytics.logShiftToTV();
					SoftRemoteFragment softRemoteFragment = SoftRemote.getInstance().getFragment();
					if (softRemoteFragment != null) {
						softRemoteFragment.postPlayOnDongle(mCurrentPlaybackData);
					}
				}
			}
			
			mSwitchPlaybackToRemote = false;
			mCurrentPlaybackData = null;
		}

		// making sure device discovery is started
		ControllerManager.getInstance().startDeviceDiscovery(getApplicationContext());
		
		// Makes the menu rebuild, so the multiscreen visibility and the search item are
		// recomputed.
		invalidateOptionsMenu();

		logScreenView();
		
		// Paired with the listener clearing and the alert unsubscription in onPause.
		NetworkManager.setListener(this);
		subscribeForAlerts();

		PurchaseManager purchased = PurchaseManager.getInstance();
		purchased.resumeOffer();

		if (mMenuDrawerView != null) {
			mMenuDrawerView.updateMenu();
		}
		
		MobileAppManager.getWarden().messageCheck(this);
	}

	
	/**
	 * This property is used to distinguish between activities which have visual bottom container for fragments related to current view.
	 * If set to true, element "bottomContainer" will be attached to main_layout in base class.
	 */
	public boolean mHasBottomContainer;
	
	/**
	 * Created in onStart by addBottomContainer; while it is null, the soft remote is never
	 * attached or removed.
	 */
	public RelativeLayout mBottomContainer;
	
	/**
	 * Creates a wrap-content container aligned to the parent's bottom and gives it the fixed id
	 * bottomContainer, which the fragment transactions use as their container id.
	 */
	protected void addBottomContainer(RelativeLayout layout)
	{
		mBottomContainer = new RelativeLayout(this);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mBottomContainer.setLayoutParams(layoutParams);
		mBottomContainer.setId(R.id.bottomContainer);
		layout.addView(mBottomContainer);
	}
	
	/**
	 * Add ready fragment to bottom container.
	 * This function is expected to be called from onResume()
	 */
	protected void addSoftRemoteFragment() {
		SoftRemoteFragment softRemoteFragment = SoftRemote.getInstance().getFragment();
		// Make sure activity has an empty fragment container and there is ready fragment
		if (mBottomContainer != null && softRemoteFragment != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(mBottomContainer.getId(), softRemoteFragment);
			// A plain commit is used here because onResume runs while the state is not saved.
			ft.commit();
		}
	}
	
	/**
	 * Remove soft remote from activity.
	 * This function is expected to be called from onPause()
	 */
	protected void removeSoftRemoteFragment() {
		SoftRemoteFragment softRemoteFragment = SoftRemote.getInstance().getFragment();
		// Make sure we had empty fragment container and there is ready fragment
		if (mBottomContainer != null && softRemoteFragment != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(softRemoteFragment);
			// Allows state loss because onPause can run after the state is saved, where a plain
			// commit would throw.
			ft.commitAllowingStateLoss();
		}
	}
	
	@Override
	@Deprecated
	public boolean onNavigateUp() {
		return super.onNavigateUp();
	}
	
	/**
	 * Uses the parent class passed in the intent extras if present.<br>
	 * Otherwise falls back to the implementation from the superclass.<br>
	 */
	@Override
	public Intent getParentActivityIntent() {
		// The extra must hold a fully qualified class name; for example, the name of MainActivity
		// yields an intent for MainActivity. An unknown name falls back to the parent declared in
		// the manifest.
		Intent parentActivityIntent = null;
		Intent curIntent = getIntent();
		if ((curIntent != null) && (curIntent.getExtras() != null) &&
				curIntent.getExtras().containsKey("activity_parent_class_extra")) {
			// Have parent class parameter, so let's open that activity.
			String parentClassStr = curIntent.getExtras().getString("activity_parent_class_extra");
			try {
				Class<?> parentClass;
				parentClass = Class.forName(parentClassStr);
				parentActivityIntent = new Intent(this, parentClass);
			} catch (ClassNotFoundException e) {
				// fall back to the superclass implementation below
			}
		}

		if (parentActivityIntent == null) {
			// Going with the superclass implementation to find the parent class name from the manifest.
			parentActivityIntent = super.getParentActivityIntent();
		}
		
		return parentActivityIntent;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		// Without a side menu, the base class handles everything; with one, super gets the first
		// chance.
		if (!mHasSideMenu) {
			return super.onOptionsItemSelected(item);
		}
		
		// Stays false unless the drawer toggle consumes the home button, so a search selection
		// also returns false.
		boolean retVal = false;

		if (!super.onOptionsItemSelected(item))
		{
			switch(item.getItemId()) 
			{
				case R.id.action_search:
				{
					int[] flags = new int[1];
					flags[0] = Intent.FLAG_ACTIVITY_CLEAR_TOP;
					Flow.goTo(this, PathHelper.getSearch(), flags);
					break;
				}
				case android.R.id.home: 
				{				
					if (mDrawerToggle.onOptionsItemSelected(item)) {
						retVal = true;
					}
					break;
				}
				default:
				{
					break;
				}
			}
			
			// After an unhandled selection, an expanded soft remote is collapsed.
			SoftRemote remote = SoftRemote.getInstance();
			if (remote.isVisible() && remote.isExpanded()) {
				remote.minimizeSoftRemote();
			}
		}
		return retVal;
	}

	/** Builds the options menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Clearing first stops repeated calls from adding duplicate items.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);

		mMSDeviceListControl = menu.findItem(R.id.ms_icon);
		if (mMSDeviceListControl != null) {
			updateMultiScreenIndicator();
		}

		if (!mShowSearchMenuItem)
		{
			MenuItem searchItem = menu.findItem(R.id.action_search);
			// The main menu must contain action_search, because the item is used without a null
			// check.
			searchItem.setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	public void updateMultiScreenIndicator() {
		// The update is posted to mHandler, so controller callbacks update the item on the
		// handler's thread, and visibility is read when the task runs.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mMSDeviceListControl != null) {
					getLog().d(TAG, "updateMultiScreenIndicator(),  calling mMSDeviceListControl.setVisible({})", ControllerManager.getInstance().shouldShowDeviceList());
					mMSDeviceListControl.setVisible(ControllerManager.getInstance().shouldShowDeviceList());
				}
			}
				
		});
	}
	
    /**
     * Set to true in onCreate and to false while the drawer is open.
     */
    private boolean mIsMenuItemsEnabled;
    
    protected void setMenuItems(boolean enable)
    {
        mIsMenuItemsEnabled = enable;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        // enabling or disabling Multiscreen indicator
        if (mMSDeviceListControl != null) {
            // Only the action view's clickability changes; the method always returns true, so the
            // menu is always shown.
            if (mMSDeviceListControl.getActionView() != null) {
            	mMSDeviceListControl.getActionView().setClickable(mIsMenuItemsEnabled);
            }
        }
        
        return true;
    }
    
	@Override
	public boolean onControllerChanged(ControllerManager.ControllerEvent controllerEvent) {
		
		// A change in the device list or connection refreshes the multiscreen icon. Authentication
		// inside PlaybackActivity sends the current playback to the remote. The method always
		// returns true.
		switch (controllerEvent)
		{
			case EVENT_CONTROLLER_DEVICE_LIST_CHANGED:
				// falling through to show/hide multiscreen icon  
			case EVENT_CONTROLLER_DEVICE_CONNECTION_CHANGED:
				updateMultiScreenIndicator();
				break;

			case EVENT_CONTROLLER_DEVICE_AUTHENTICATED:
			{
				if (this instanceof PlaybackActivity) {
					PlaybackActivity playbackActivity = (PlaybackActivity) this;
					playbackActivity.sendPlaybackToRemote();
				}
				break;	
			}
				
			default:
				break;
					
		}
		
		return true;
	}
	
	protected BroadcastReceiver mRefreshReceiver;
	protected BroadcastReceiver mUniversalFiltersReceiver;
	
	private void registerSubscribeBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.symerex.vending.SUBSCRIPTION_CHANGED");
		filter.addAction("com.symerex.mobiconnect.REFRESH_UI");
		mRefreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) { 
				// Runs for both subscription-changed and refresh-UI actions, passing the action
				// through, then updates the purchase details in the log event context.
				refreshUI(intent.getAction());
				MobiLog.getLog().getEventContext().updatePurchaseDetails(VendingManager.getInstance().getAllPurchases());
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshReceiver, filter);		
	}
	
	/**
	 * Registered only when called, and not from onCreate here; each broadcast calls the
	 * onUniversalFilterChanged hook.
	 */
	protected void registerUniversalFiltersChangedBroadcastReceiver() {
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.symerex.mobiconnect.UNIVERSAL_FILTERS_RECEIVED");
		mUniversalFiltersReceiver = new BroadcastReceiver() {
					
			@Override
			public void onReceive(Context context, Intent intent)
			{
				onUniversalFilterChanged();
			}

		};
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mUniversalFiltersReceiver, filter);
	}
	
	protected void registerRequestRestartAppReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.symerex.mobiconnect.REQUEST_RESTART_APP");
		mRequestRestartAppReceiver = new RestartReceiver(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(mRequestRestartAppReceiver, filter);
	}
	
	/**
	 * A no-op hook for subclasses to override.
	 */
	protected void onUniversalFilterChanged() { };

	/**
	 * A receiver that is already unregistered is only logged; the field is always set to null
	 * afterward.
	 */
	private void unregisterSubscribeBroadcastReceiver() {
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshReceiver);
		} catch (IllegalArgumentException e) {
			getLog().d(TAG, "mRefreshReceiver is already unregistered");
		}
		
		mRefreshReceiver = null;
	}

	protected void unregisterUniversalFiltersChangedBroadcastReceiver() {
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mUniversalFiltersReceiver);
		} catch (IllegalArgumentException e) {
			getLog().d(TAG, "mUniversalFiltersReceiver is already unregistered");
		}
		
		mUniversalFiltersReceiver = null;
	}
	
	@Override
	public void onNetworkConnected(NetworkUtil.SymeRexNetworkInfo networkInfo) {
		/* No-op */
	}
	
	@Override		
	public void onNetworkDisconnected() {
		// In airplane mode a dedicated error is shown; otherwise a network error alert is queued.
		if (NetworkUtil.isAirplaneModeOn(AppManager.getContext())) {
			NetworkManager.showAirplaneModeError(AppManager.getContext());
		} else {
			new ErrorAlert.Builder(ErrorType.NETWORK_ERROR)
				.title(R.string.network_error_title)
				.message(R.string.network_connection_error)
				.analyticsErrorType("No connection")
				.button(R.string.close)
				.queue();
		}
	}
	
	public boolean checkIsAutomaticTimeDisabled() {
		boolean shouldShowSettingsDialogAndPreventPlayback = false;
		// The check runs only when the config flag is on and the API level is at least 17, where
		// Settings.Global exists. An unset AUTO_TIME value reads as 0, meaning off.
		if (ClientConfigManager.getInstance().getBool("show_auto_date_time_dialog") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean isAutoTimeEnabled = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
            if (!isAutoTimeEnabled) {
            	new Alert.Builder()
	                .title(R.string.device_error_title)
	                .message(R.string.auto_date_time_off)
	                .isCancelable(false)
	                .positiveButtonText(R.string.close)
	                .onShowListener(new AbstractAlert.OnShowListener() {
	                    @Override
	                    public void onShow(Dialog dialog) {
	                        CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.dialog_checkbox);
	                        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
	                        {
	                            @Override
	                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                                // Ticking the checkbox stores "false", so the dialog is not
	                                // shown again; unticking stores "true".
	                                ClientConfigManager.getInstance().setSetting("show_auto_date_time_dialog",
	                                        Boolean.toString(!isChecked), true);
	                            }
	                        });
	                    }
	                })
	                .customView(R.layout.dialog_with_checkbox)
	                .show(this);
                // Returns true only when the dialog was shown; callers use this to prevent
                // playback. For example, with the flag on and AUTO_TIME 0, the result is true.
                shouldShowSettingsDialogAndPreventPlayback = !isAutoTimeEnabled;
            }
        }
        return shouldShowSettingsDialogAndPreventPlayback;
	}
	
	/**
	 * Moves the widget launch extras from this activity's intent to the given intent and returns
	 * that same object. Removing them from the source means they are forwarded only once, and
	 * missing JSON is sent as an empty string.
	 */
	public Intent updateIntentWithDeeplinkInfo(Intent intent) {
		Intent activityIntent = getIntent();

		String launchType = activityIntent.getStringExtra("com.symerex.client.connect.core.APP_LAUNCH_TYPE");
		if (MobiUtil.isValid(launchType) ) {
			if ("widget".equalsIgnoreCase(launchType)) {
				
				intent.putExtra("com.symerex.client.connect.core.APP_LAUNCH_TYPE", "widget");
				String widgetDataStr = activityIntent.getStringExtra("widget_selected_json_string");
				if (!MobiUtil.isValid(widgetDataStr)) {
					widgetDataStr = "";
				}

				intent.putExtra("widget_selected_json_string", widgetDataStr);
				activityIntent.removeExtra("com.symerex.client.connect.core.APP_LAUNCH_TYPE");
				activityIntent.removeExtra("widget_selected_json_string");
			}
		}
		
		return intent;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results go to PermissionManager after super has handled them.
		PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
	
	@Override
	public void onBackPressed() {
		SoftRemote softRemote = SoftRemote.getInstance();
		// Back first collapses an expanded soft remote; only when it is not expanded does normal
		// back handling run.
		if (softRemote.isExpanded()) {
			softRemote.minimizeSoftRemote();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean isConcreteActivity(String scheme) {
		boolean isConcrete = false;
		// Exact names are matched for two activity classes; any other name yields false, and a
		// null scheme throws NullPointerException in a string switch.
		switch (scheme) {
			case "PlaybackActivity":
				isConcrete = this instanceof PlaybackActivity;
				break;
			case "DetailsVodActivity":
				isConcrete = this instanceof DetailsVodActivity;
				break;
			default:
				break;
		}
		return isConcrete;
	}
}
