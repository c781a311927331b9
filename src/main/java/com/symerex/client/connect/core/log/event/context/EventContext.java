package com.symerex.client.connect.core.log.event.context;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v7.media.MediaRouter;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.secondscreen.ChromecastPlayback;
import com.symerex.client.connect.core.util.ControllerManager;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.NetworkType;
import com.symerex.client.util.NetworkUtil;
import com.symerex.client.util.ServerClock;
import com.symerex.client.vending.constants.VendingConstants;
import com.symerex.client.vending.subscriptions.PurchasedDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Wraps up the context info attached to every log event: app, device, location, network, user and screen info.
 * 
 * These values should be set when the app opens or when they change. E.g. when a screen becomes viewable the
 * InViewScreenName is set to the view name etc.
 * 
 * 
 */
public class EventContext {

    /**
     * Application level info.
     */
    public AppInfo appInfo;

    /**
     * Device level info.
     */
    public DeviceInfo deviceInfo;

    /**
     * Location level info.
     */
    public LocationInfo locationInfo;

    /**
     * Network level info.
     */
    public NetworkInfo networkInfo;

    /**
     * User level info.
     */
    public UserInfo userInfo;

    /**
     * Screen level info.
     */
    public ScreenInfo screenInfo;

    /**
     * Constructor.
     */
    public EventContext() {
        appInfo = new AppInfo();
        deviceInfo = new DeviceInfo();
        locationInfo = new LocationInfo();
        networkInfo = new NetworkInfo();
        userInfo = new UserInfo();
        screenInfo = new ScreenInfo();
    }

    /**
     * Set the LocationInfo.
     * 
     * @param latitude The lat.
     * @param longitude The lon.
     */
    public void setLocationInfo(double latitude, double longitude) {
        // Coordinates are stored as decimal strings, e.g. 37.5 becomes "37.5".
        locationInfo.LocationLatitude = String.valueOf(latitude);
        locationInfo.LocationLongitude = String.valueOf(longitude);

        // A new formatter is built on each call because SimpleDateFormat is not safe to share
        // across threads. Locale.US keeps the digits ASCII, and Z appends a numeric offset such as
        // -0800.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);

        // The timestamp comes from server time, not the device clock.
        locationInfo.LocationUpdatedTS = sdf.format(new Date(ServerClock.getInstance().getCurrentServerTimeMillis()));
    }

    /**
     * Set the ScreenInfo.
     * 
     * @param screenName The screen name.
     * @param dialogName The dialog name.
     */
    public void setScreenInfo(String screenName, String dialogName) {
        // Names that MobiUtil.isValid rejects, null included, are reported as "NONE".
        screenInfo.InViewScreenName = MobiUtil.isValid(screenName) ? screenName : "NONE";
        screenInfo.InViewDialogName = MobiUtil.isValid(dialogName) ? dialogName : "NONE";
    }

    /**
     * Get current network info and populate NetworkInfo.
     * 
     * @param appContext The context.
     */
    public void updateNetworkInfo(Context appContext) {
        NetworkUtil.SymeRexNetworkInfo currNetworkInfo = NetworkUtil.getNetworkInfo(appContext);

        // UNKNOWN is reported as ETHERNET. A type not listed here leaves the previous
        // NetworkTypeActive unchanged.
        switch (currNetworkInfo.networkType) {
        case ETH:
        case UNKNOWN:
            networkInfo.NetworkTypeActive = "ETHERNET";
            break;
        case LTE:
        case _3G:
        case _2G:
            networkInfo.NetworkTypeActive = "CELLULAR";
            break;
        case WIFI:
            networkInfo.NetworkTypeActive = "WIFI";
            break;
        default:
            break;
        }

        // The carrier name is read for every type except ETH and WIFI, UNKNOWN included.
        if (currNetworkInfo.networkType != NetworkType.ETH && currNetworkInfo.networkType != NetworkType.WIFI) {
            TelephonyManager telephonyManager = (TelephonyManager) appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            networkInfo.NetworkCarrierName = telephonyManager.getNetworkOperatorName();
        } else {
            networkInfo.NetworkCarrierName = "";
        }
        networkInfo.NetworkCarrierType = currNetworkInfo.gaNetworkType.getValue();

        // Wi-Fi fields are refreshed on every call, whatever the active network type.
        updateWifiInfo(appContext);
    }

    /**
     * Update the Wi-Fi SSID and whether the connected Wi-Fi is secured.
     *
     * @param appContext The context.
     */
    private void updateWifiInfo(Context appContext) {
        WifiManager wifimanager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo conn_info = wifimanager.getConnectionInfo();
        // When there is no connection info, both Wi-Fi fields become empty strings rather than
        // null.
        if (conn_info != null) {
            networkInfo.NetworkWiFiSSID = conn_info.getSSID();
            // Stored as the string "true" or "false".
            networkInfo.NetworkWifiSecured = String.valueOf(getIsSecured(appContext, conn_info.getSSID()));
        } else {
            networkInfo.NetworkWiFiSSID = "";
            networkInfo.NetworkWifiSecured = "";
        }
    }

    /**
     * Using the SSID it loops round all the possible wifi networks to see if the connected one is WPA/WEP secured. It
     * will then return a Boolean based on that.
     * 
     * @param context The current context.
     * @param SSID The service set identifier.
     * @return Returns a boolean of whether the wifi is secured or not.
     */
    private boolean getIsSecured(Context context, String SSID) {
        // The connection info reports the SSID in quotes, scan results do not.
        String ssid = SSID;
        // Strips one pair of surrounding quotes, so "\"Guest\"" becomes "Guest". The length check
        // leaves a lone quote character as it is.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> networkList = wifimanager.getScanResults();
        if (networkList != null) {
            for (ScanResult network : networkList) {
                // The first scan result with a matching SSID decides the answer; later entries
                // with the same SSID are never checked.
                if (ssid.equals(network.SSID)) {
                    String capabilities = network.capabilities;
                    if (capabilities.contains("WPA2") || capabilities.contains("WPA")
                            || capabilities.contains("WEP")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            // No matching network in the scan, and no scan results at all, both count as
            // unsecured.
            return false;
        }
        return false;
    }

    /**
     * Set the app info.
     * 
     * @param appCarrier The app carrier.
     * @param appId The app id.
     * @param appVersion The app version.
     * @param appPlatform The app platform.
     * @param appLocale The app locale.
     * @param appDataHostName The app data host name.
     * @param appDataOrigin The app data original source.
     */
    public void setAppInfo(/* @formatter:off */ 
            String appCarrier, 
            String appId, 
            String appVersion,
            String appPlatform, 
            String appLocale, 
            String appDataHostName, 
            String appDataOrigin) {
    /* @formatter:on */
        appInfo.AppCarrier = appCarrier;
        appInfo.AppDataHostName = appDataHostName;
        appInfo.AppDataOrigin = appDataOrigin;
        appInfo.AppID = appId;
        appInfo.AppLocale = appLocale;
        appInfo.AppPlatform = appPlatform;
        appInfo.AppVersion = appVersion;
    }

    /**
     * Set the device Info.
     * 
     * @param appContext The app context object.
     * @param mobileDeviceID The mobile device id
     * @param adID The ad id.
     */
    public void setDeviceInfo(Context appContext, String mobileDeviceID, String adID) {
        double screenSize = screenSizeInInches(appContext);
        Context applicationContext = appContext.getApplicationContext();
        deviceInfo.DeviceID = !MobiUtil.isValid(mobileDeviceID) ? "" : mobileDeviceID;
        // TV devices report Build.PRODUCT as their type; every other device reports "Android".
        deviceInfo.DeviceType = AppManager.isTVDevice() ? Build.PRODUCT : "Android";
        deviceInfo.DeviceModel = Build.MODEL;
        deviceInfo.DeviceClass = getDeviceClass(screenSize);
        deviceInfo.DeviceScreenSize = String.valueOf(screenSize);
        deviceInfo.DeviceScreenResolution = screenResolution(applicationContext);
        deviceInfo.DeviceBrandName = Build.BRAND;
        deviceInfo.DeviceMfg = Build.MANUFACTURER;
        deviceInfo.DeviceOS = "Android";
        deviceInfo.DeviceOSVersion = Build.VERSION.RELEASE;
        deviceInfo.DeviceUserAgentString = WebSettings.getDefaultUserAgent(applicationContext);
        deviceInfo.DeviceFirmwareVersion = Build.VERSION.RELEASE;

        // An ad id that MobiUtil.isValid rejects is reported as "NA" with tracking "false", so the
        // two fields always agree.
        deviceInfo.DeviceAdID = MobiUtil.isValid(adID) ? adID : "NA";
        deviceInfo.DeviceAdTrackingEnabled = String.valueOf(MobiUtil.isValid(adID));

        deviceInfo.DeviceTimeZone = TimeZone.getDefault().getID();
        deviceInfo.DeviceAdIDDomain = "GOOGLE_ADID";
    }

    /**
     * Update the paired device info.
     * 
     * @param appContext The app context.
     */
    public void updatePairedDeviceInfo(Context appContext) {
        final String connectedDeviceID = ControllerManager.getInstance().getConnectedDeviceID();
        // If the connected id belongs to the default route, there is no paired device and the id
        // is left blank.
        deviceInfo.DevicePairedDeviceID = isDefaultRoute(appContext, connectedDeviceID) ? "" : connectedDeviceID;

        final MediaRouter.RouteInfo routeInfo = ControllerManager.getInstance().getSelectedDevice();
        // Only Chromecast routes get a type; any other route leaves the type empty.
        deviceInfo.DevicePairedDeviceType = (ChromecastPlayback.isThisTypeOfRoute(routeInfo) ? "CHROMECAST" : "");

    }

    /**
     * Is default route.
     * 
     * @param context The context.
     * @param routeID The route id.
     * @return true or false.
     */
    private boolean isDefaultRoute(Context context, String routeID) {
        MediaRouter mediaRouter = MediaRouter.getInstance(context);
        MediaRouter.RouteInfo defaultRoute = mediaRouter.getDefaultRoute();
        // A null routeID compares unequal, so it is not treated as the default route.
        return defaultRoute.getId().equals(routeID);
    }

    /**
     * Get device class.
     * 
     * @param screenSize The screen size.
     * @return The device class.
     */
    private String getDeviceClass(double screenSize) {
        // Stays null when the device is none of tablet, mobile or TV.
        String deviceClass = null;

        if (AppManager.isTablet()) {
            deviceClass = "TABLET";
        } else if (AppManager.isMobile()) {
            // A mobile above 5 inches on the diagonal counts as PHABLET. Exactly 5 stays MOBILE.
            deviceClass = screenSize > 5 ? "PHABLET" : "MOBILE";
        } else if (AppManager.isTVDevice()) {
            deviceClass = "TV";
        }

        return deviceClass;
    }

    /**
     * Get the screen size in inches.
     * 
     * @param context The context.
     * @return The screen size.
     */
    private double screenSizeInInches(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        // Diagonal computed from physical width and height. For example, 1080 px at 480 dpi is
        // 2.25 in and 1920 px at 480 dpi is 4.0 in, so sqrt(2.25² + 4.0²) ≈ 4.59 in.
        double x = Math.pow((double) dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow((double) dm.heightPixels / dm.ydpi, 2);
        return Math.sqrt(x + y);
    }

    /**
     * Get the screen resolution.
     * 
     * @param context The context.
     * @return String representing pixels of X AND Y.
     */
    private String screenResolution(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        // Width comes first, e.g. "1080x1920". Both values follow the current orientation.
        return String.format(Locale.getDefault(), "%dx%d", dm.widthPixels, dm.heightPixels);
    }

    /**
     * Set sets the Profile and Account ID's.
     * 
     * @param profileID The Profile ID.
     * @param accountID The Account ID.
     */
    public void setProfileInfo(String profileID, String accountID) {
        // IDs that MobiUtil.isValid rejects are stored as empty strings, never null.
        userInfo.UserID = !MobiUtil.isValid(profileID) ? "" : profileID;
        userInfo.UserAccountID = !MobiUtil.isValid(accountID) ? "" : accountID;
    }

    /**
     * Set the users anonymous id.
     * 
     * @param anonymousUserID The anonymous user id.
     */
    public void setAnonymousUserID(String anonymousUserID) {
        userInfo.UserAnonymousID = !MobiUtil.isValid(anonymousUserID) ? "" : anonymousUserID;
    }

    /**
     * Set the user country.
     * 
     * @param country The country being used by the user.
     */
    public void setCountry(String country) {
        userInfo.UserPrimaryCountry = !MobiUtil.isValid(country) ? "" : country;
    }

    /**
     * Update with the current active subscription list.
     * 
     * @param purchasedDetailsCollection The purchased details collection.
     */
    public void updatePurchaseDetails(/* @formatter:off */ 
            Collection<PurchasedDetails> purchasedDetailsCollection) {
    /* @formatter:on */

        /*
         * Split the active purchases into trial offers (trial time remaining) and premium offers.
         */
        List<String> premiumOfferIds = new ArrayList<>();
        List<String> trialOfferIds = new ArrayList<>();
        // The collection must not be null. Only ACTIVE purchases are counted, and one with trial
        // time left goes to the trial list instead of premium, so each purchase lands in at most
        // one list.
        for (PurchasedDetails purchasedDetails : purchasedDetailsCollection) {

            if (VendingConstants.PURCHASED_STATUS.ACTIVE.getValue().equals(purchasedDetails.getStatus())) {
                if (purchasedDetails.getTrialRemainingDuration() > 0) {
                    trialOfferIds.add(purchasedDetails.getOfferId());
                } else {
                    premiumOfferIds.add(purchasedDetails.getOfferId());
                }
            }
        }

        // Both premium and trial fields are always overwritten, so a call with no active purchases
        // clears earlier values. Each count always equals the size of its list.
        if (premiumOfferIds.size() > 0) {
            userInfo.UserPremiumSubscriber = true;
            userInfo.UserPremiumSubscriptionCount = premiumOfferIds.size();
            // The stored lists are read-only views, so users of UserInfo cannot add to them.
            userInfo.UserPremiumSubscriptionList = Collections.unmodifiableList(premiumOfferIds);

        } else {
            userInfo.UserPremiumSubscriber = false;
            userInfo.UserPremiumSubscriptionCount = 0;
            userInfo.UserPremiumSubscriptionList = Collections.emptyList();
        }
        if (trialOfferIds.size() > 0) {
            userInfo.UserTrialSubscriber = true;
            userInfo.UserTrialSubscriptionCount = trialOfferIds.size();
            userInfo.UserTrialSubscriptionList = Collections.unmodifiableList(trialOfferIds);

        } else {
            userInfo.UserTrialSubscriber = false;
            userInfo.UserTrialSubscriptionCount = 0;
            userInfo.UserTrialSubscriptionList = Collections.emptyList();
        }
    }
}
