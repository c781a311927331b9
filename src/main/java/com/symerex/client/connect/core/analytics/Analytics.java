/*
 * Collects analytics context in static info blocks and reports events, timings and screen views to
 * a Google Analytics tracker, with breadcrumbs sent to Crashlytics. initializeTracker must run
 * first. It builds the tracker from the client config or the XML tracker resource, stores the
 * Context and creates most info blocks; device and app info come only from their setters. The
 * fill, update and set methods overwrite the shared blocks. Each log method returns early with a
 * warning while disabled; otherwise it builds a hit, lets chosen blocks add their fields through
 * addEventInfo, and sends the hit. All state lives in static fields shared by every caller.
 */
package com.symerex.client.connect.core.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.symerex.GA.InfoBlocks.AppInfo;
import com.symerex.GA.InfoBlocks.BufferingInfo;
import com.symerex.GA.InfoBlocks.ContentInfo;
import com.symerex.GA.InfoBlocks.DeviceInfo;
import com.symerex.GA.InfoBlocks.LocationInfo;
import com.symerex.GA.InfoBlocks.MediaInfo;
import com.symerex.GA.InfoBlocks.MediaStatsInfo;
import com.symerex.GA.InfoBlocks.NavigationInfo;
import com.symerex.GA.InfoBlocks.OfferInfo;
import com.symerex.GA.InfoBlocks.PageLoadInfo;
import com.symerex.GA.InfoBlocks.PurchaseInfo;
import com.symerex.GA.InfoBlocks.SubscriptionInfo;
import com.symerex.GA.InfoBlocks.UpgradeInfo;
import com.symerex.GA.InfoBlocks.UserInfo;
import com.symerex.GA.InfoBlocks.WiFiNetworkInfo;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.shop.PurchaseManager;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.core.util.NetworkManager;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.SeriesItem;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.vending.Offer;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.constants.VendingConstants;
import com.symerex.client.vending.offers.OfferDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Manages all Google Analytics activity and reporting
 */
public class Analytics {

    /**
     * Receives the disabled-analytics warnings, the tracker and XML warnings, and every
     * screen-view name.
     */
    protected static final Logger mLogger = LoggerFactory.getLogger(Analytics.class);

    /**
     * Set only through setDeviceInfo. initializeTracker does not create it, so it stays null until
     * a caller supplies one, and most log methods call addEventInfo on it with no null check.
     */
    private static DeviceInfo mDeviceInfo;
    /**
     * Set only through setAppInfo and never created here. Like device info, most log methods
     * attach it without a null check, so it must be set before analytics is enabled.
     */
    private static AppInfo mAppInfo;
    /**
     * Replaced wholesale by every fillContentInfo overload and by resetContentInfo. The
     * reference-type string overload sets it to null when the type is unknown.
     */
    private static ContentInfo mContentInfo;

    /**
     * Gate for every log method. It is false by default, so nothing is sent until
     * setEnabled(true). Several error loggers still write to Crashlytics while it is false.
     */
    private static boolean mEnabled = false;
    /**
     * Rebuilt by each error logger from its code and used only to attach that code to the hit
     * being built at the time.
     */
    private static com.symerex.GA.InfoBlocks.Error mError;
    private static MediaStatsInfo mMediaStats;
    private static MediaInfo mMediaInfo;
    /**
     * Stored by the first initializeTracker call. createAppViewEvent reads a string resource
     * through it and fillWifiNetworkInfo fetches the Wi-Fi service from it, so both need that call
     * first.
     */
    private static Context mContext;
    private static BufferingInfo mBufferingInfo;
    /**
     * Null until initializeTracker runs. createNewTracker may replace it on later calls, and
     * getTracker hands out whichever instance is current.
     */
    private static Tracker mAnalyticsTracker;
    private static UpgradeInfo mUpgradeInfo;
    /**
     * Created at class load rather than in initializeTracker, so setProfileID and the user fields
     * work before the tracker exists.
     */
    private static UserInfo sUserInfo = new UserInfo();
    private static OfferInfo mOfferInfo;
    private static SubscriptionInfo mSubscriptionInfo;
    private static PurchaseInfo mPurchaseInfo;
    private static WiFiNetworkInfo mNetworkInfo;
    private static NavigationInfo mNavigationInfo;
    private static PageLoadInfo mPageLoadInfo;
    private static LocationInfo mLocationInfo;

    /**
     * Name of the last screen view that passed the repeat check. It is null before
     * initializeTracker and empty right after it.
     */
    private static String mPreviousScreenName;

    /**
     * Scans the tracker XML resource event by event. It remembers the name attribute of the latest
     * string start tag and, on a text event while that name is ga_trackingId in any case, takes
     * the text as the id. A later match replaces an earlier one. Returns empty text when nothing
     * matches, and whatever was found before a parse or I/O error, which is only logged.
     */
    private static String getIdFromXml(Context context) {
        String firstTrackerId = "";
        XmlResourceParser xrp = context.getResources().getXml(R.xml.google_analytics_tracker_config);
        String elemName = null;
        try {
            // getEventType() is read again after each next(), so the loop stops as soon as the
            // parser reports END_DOCUMENT.
            while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                    String name = xrp.getName();
                    if ("string".equals(name)) {
                        // elemName persists across end tags; it changes only when another string
                        // start tag appears.
                        elemName = xrp.getAttributeValue(null, "name");
                    }

                } else if (xrp.getEventType() == XmlResourceParser.TEXT) {
                    // The name test ignores case, so an element named GA_TRACKINGID matches as
                    // well.
                    if ("ga_trackingId".equalsIgnoreCase(elemName)) {
                        firstTrackerId = xrp.getText();
                    }
                }
                // Advancing at the bottom means the first event examined is whatever the parser is
                // on when the resource is opened.
                xrp.next();
            }

        } catch (XmlPullParserException | IOException e) {
            mLogger.warn("Error parsing GA XML config file");
        }
        // Runs after the catch, so the parser is closed both after a full scan and after a logged
        // parse error.
        xrp.close();

        return firstTrackerId;
    }

    /**
     * Create a new tracker, trying to load the trackingId from the app config,
     * if that is invalid for whatever reason, try to find the first available tracker in our config.xml
     */
    private static void createNewTracker(Context context) {
        // Use tracking ID as obtained from the client config
        String newTrackingId = ClientConfigManager.getInstance().getString("CONFIG_GA_TRACKING_ID");
        //if the tracking is not valid...  try to find the first valid one

        if (MobiUtil.isValid(newTrackingId)) {
            // The XML id is read only when the configured id passes MobiUtil.isValid. It decides
            // whether a tracker built from the config id is needed at all.
            String firstTrackerId = getIdFromXml(context);
            //Only replace the tracker if it's not the firstTrackerId
            if (!(newTrackingId.equalsIgnoreCase(firstTrackerId))) {
                // The comparison ignores case. A configured id that differs from the XML id gets a
                // fresh tracker on every call, even when a tracker already exists. So two
                // initializeTracker calls with such a config make two newTracker calls, and the
                // second replaces the first.
                mAnalyticsTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(newTrackingId);
            } else if (mAnalyticsTracker == null) {
                // No tracker yet; the configured id is the one in the XML config
                mAnalyticsTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(R.xml.google_analytics_tracker_config);
            }

        } else {
            // When MobiUtil.isValid rejects the config id, the tracker is always rebuilt from the
            // XML resource and replaces any existing one. The advertising-id flag set below
            // applies to whichever tracker is current, including one that was kept.
            mAnalyticsTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(R.xml.google_analytics_tracker_config);
        }
        // Advertising id collection is controlled by the client config
        mAnalyticsTracker.enableAdvertisingIdCollection(ClientConfigManager.getInstance().getBool("allow_idfa_collection"));

    }

    /** initializes our analytical trackers
     * @param context The Activity's Context.
     */
    public static void initializeTracker(Context context) {
        // A null tracker marks the first call. Only then are the GA instance settings applied, the
        // Context stored and the info blocks created. Later calls only re-run createNewTracker, so
        // block contents and the stored Context carry over.
        if (mAnalyticsTracker == null) {
            GoogleAnalytics googleAnalytics =
                    GoogleAnalytics.getInstance(context.getApplicationContext());
            // Opt-out and dry run are both turned off, so hits from this GoogleAnalytics instance
            // are dispatched rather than suppressed.
            googleAnalytics.setAppOptOut(false);
            googleAnalytics.setDryRun(false);
            // Runs after the instance settings above. Every sender dereferences the tracker, so
            // this must finish before any log call.
            createNewTracker(context);
            // Initialize all info blocks
            mContentInfo = new ContentInfo();
            // Starts empty, so any first non-empty screen name counts as new in logScreenView.
            mPreviousScreenName = "";
            // The Context passed in is stored as it is, not its application context. It serves
            // later resource and system-service lookups.
            mContext = context;
            mMediaStats = new MediaStatsInfo();
            // Ten empty strings, one per MediaInfo constructor argument, until fillMediaInfo
            // replaces the whole block.
            mMediaInfo = new MediaInfo("", "", "", "", "", "", "", "", "", "");
            mBufferingInfo = new BufferingInfo("", "");
            mUpgradeInfo = new UpgradeInfo("", "");
            mOfferInfo = new OfferInfo();
            mPurchaseInfo = new PurchaseInfo();
            mSubscriptionInfo = new SubscriptionInfo();
            // Placeholder text for all three Wi-Fi fields. fillWifiNetworkInfo overwrites only the
            // fields it can read, so some placeholders can remain on hits.
            mNetworkInfo = new WiFiNetworkInfo("Network info not available", "Network info not available", "Network info not available");
            mNavigationInfo = new NavigationInfo();
            mPageLoadInfo = new PageLoadInfo();
            // Starts with placeholder text. fillLocationInfo then overwrites only the fields that
            // pass validation.
            mLocationInfo = new LocationInfo("no location received");
        } else {
            // A repeat call may still swap the tracker, as createNewTracker decides, but it keeps
            // every block and the original Context.
            createNewTracker(context);
        }
    }

    /**
     * Returns null before the first initializeTracker call.
     */
    public static Tracker getTracker() {
        return mAnalyticsTracker;
    }

    /**
     * Takes effect on the next log call. While analytics is disabled, the blocks keep filling and
     * logScreenView still records the previous name.
     */
    public static void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Writes "code: message" to the Crashlytics log. For example, code E42 and message Sign-in
     * failed give "E42: Sign-in failed".
     */
    private static void logCrashlytics(String error, String displayMessage) {
        Crashlytics.log(error + ": " + displayMessage);
    }

    /** sets the device info for analytics reports
     * @param deviceInfo device info for analytics reports
     */
    public static void setDeviceInfo(DeviceInfo deviceInfo) {
        // Required before enabling, because most log methods call addEventInfo on this block with
        // no null check.
        mDeviceInfo = deviceInfo;
    }

    /** sets the app info for analytics reports
     * @param appInfo app info for analytics reports
     */
    public static void setAppInfo(AppInfo appInfo) {
        // Required before enabling for the same reason as device info; only a few error and
        // soft-remote paths test it for null.
        mAppInfo = appInfo;
    }

    /** sets the content info for analytics reports
     * @param contentInfo content info for analytics reports
     */
    public static void setContentInfo(ContentInfo contentInfo) {
        // Replaces the shared block, so later hits carry the caller's instance, null included.
        mContentInfo = contentInfo;
    }

    /** gets the device info for analytics reports
     * @return device info for analytics reports
     */
    public static DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /** gets the app info for analytics reports
     * @return app info for analytics reports
     */
    public static AppInfo getAppInfo() {
        return mAppInfo;
    }

    /** gets the user info for analytics reports
     * @return user info for analytics reports
     */
    public static UserInfo getUserInfo() { return sUserInfo; }

    /** gets the  offer info for analytics reports
     * @return offer info for analytics reports
     */
    public static OfferInfo getOfferInfo() {
        // Returns the live shared block, so changes made through it reach later hits until a fill
        // method replaces the block.
        return mOfferInfo;
    }

    /** gets the  subscription info for analytics reports
     * @return subscription info for analytics reports
     */
    public static SubscriptionInfo getSubscriptionInfo() {
        return mSubscriptionInfo;
    }

    /** gets the  purchase info for analytics reports
     * @return purchase info for analytics reports
     */
    public static PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }

    /** gets the content info for analytics reports
     * @return content info for analytics reports
     */
    public static ContentInfo getContentInfo() {
        // Live shared block. It can be null after fillContentInfo(String, String, String) is
        // called with an unknown type.
        return mContentInfo;
    }

    /** gets the media stats info for analytics reports
     * @return media stats info for analytics reports
     */
    public static MediaStatsInfo getMediaStats() {
        // Live shared instance. resetMediaStatsInfo swaps it out, so a reference held across a
        // reset no longer feeds hits.
        return mMediaStats;
    }

    /** gets the analytics media info for analytics reports
     * @return analytics media info for analytics reports
     */
    public static MediaInfo getmMediaInfo() {
        return mMediaInfo;
    }

    /** gets the location info for analytics reports
     * @return location info for analytics reports
     */
    public static LocationInfo getLocationInfo() {
        return mLocationInfo;
    }

    /** returns whether analytics is enabled
     * @return whether analytics is enabled
     */
    public static boolean getEnabled() {
        return mEnabled;
    }

    /** creates an event builder with category and action provided
     * @param category analytics info category
     * @param action analytics info action
     * @return a new event builder
     */
    public static HitBuilders.EventBuilder createEvent(String category, String action) {
        // Every event built here carries an event value of 1.
        return new HitBuilders.EventBuilder(category, action).setValue(1L);
    }

    /** creates a timing event builder with category, name, and time provided
     * @param category analytics info category
     * @param name analytics info name
     * @param time analytics info time
     * @return a new timing event builder
     */
    private static HitBuilders.TimingBuilder createTimingEvent(String category, String name, long time) {
        // Timing hits carry no event value. The time passed in is used as-is as the timing value.
        return new HitBuilders.TimingBuilder(category, name, time);
    }

    /** creates an AppViewBuilder, setting custom dimension stream type based on current streaming device
     * @return HitBuilders.AppViewBuilder
     */
    private static HitBuilders.AppViewBuilder createAppViewEvent() {
        // Stream type is MULTISCREEN only when a streaming device is configured and its name
        // differs, ignoring case, from the this_device string resource. A missing setting or this
        // device gives MOBILE. This reads mContext, so initializeTracker must have run.
        String streamingDevice = ClientConfigManager.getInstance().getString("CONFIG_SELECTED_STREAMING_DEVICE");
        String streamType = "MOBILE";
        if (streamingDevice != null && !streamingDevice.equalsIgnoreCase(mContext.getString(R.string.this_device))) {
            streamType = "MULTISCREEN";
        }
        // Custom dimension 83 carries the stream type on every screen view.
        return new HitBuilders.AppViewBuilder().setCustomDimension(83, streamType);
    }

    /** sets profile ID for analytics info in both Google Analytics and applicable info blocks
     * @param profileID
     */
    public static void setProfileID(String profileID) {
        // Stored on the user block even before initialization, so it reaches later hits through
        // sUserInfo.
        sUserInfo.setProfileId(profileID);
        if (mAnalyticsTracker != null) {
            // &uid is the Measurement Protocol user-id parameter. Once set on the tracker, it goes
            // with every later hit that tracker sends, until a tracker rebuild replaces the
            // tracker.
            mAnalyticsTracker.set("&uid", profileID);
        }
    }

    /** sets target version for upgrade info block
     * @param version target version
     */
    public static void setUpgradeInfo(String version) {
        // Needs initializeTracker first, because that call creates the upgrade block.
        mUpgradeInfo.setTargetVersion(version);
    }

    /** sets offer ID if property for offer info block exists
     * @param offerID
     */
    public static void setOfferID(String offerID) {
        // Edits the current offer block in place. A later fillOfferInfo replaces the whole block
        // and drops this value, and the same holds for the name, type and price setters below.
        mOfferInfo.setOfferID(offerID);
    }

    /**
     * sets offer name if property for offer info block exists
     * @param offerName
     */
    public static void setOfferName(String offerName) {
        mOfferInfo.setOfferName(offerName);
    }

    /**
     * sets offer type if property for offer info block exists
     * @param offerType
     */
    public static void setOfferType(String offerType) {
        mOfferInfo.setOfferType(offerType);
    }

    /**
     * sets offer price  if property for offer info block exists
     * @param offerPrice
     */
    public static void setOfferPrice(String offerPrice) {
        mOfferInfo.setOfferPrice(offerPrice);
    }

    /**
     * resets content info by reinitializing content info object
     */
    public static void resetContentInfo() {
        // Gives a fresh block without the duration, provider or host defaults that
        // fillContentInfo(Channel, Program) writes.
        mContentInfo = new ContentInfo();
    }

    public static void resetMediaStatsInfo() {
        // Drops every stat gathered by the update methods. Calling it between playbacks keeps a
        // new video from carrying the previous one's numbers.
        mMediaStats = new MediaStatsInfo();
    }

    /**
     * Fill content info data based on set channel or program if applicable
     * @param {@link com.symerex.client.guide.Channel}
     * @param {@link com.symerex.client.guide.Program}
     */
    public static void fillContentInfo(Channel channel, Program program) {
        // Starts from a fresh block so fields from earlier content do not carry over. Duration 0
        // and host SymeRex are defaults; only a program overwrites the duration.
        mContentInfo = new ContentInfo();
        // The provider id is always empty on this path, because neither a channel nor a program
        // supplies one.
        String pid = "";
        mContentInfo.setContentDuration("0");
        mContentInfo.setContentProviderID(pid);
        mContentInfo.setContentHost("SymeRex");

        // Channel fields go in first. The asset id passes through getId, so a path-like channel id
        // keeps only its last segment.
        if (channel != null) {
            mContentInfo = mContentInfo
                    .setContentName(channel.getName())
                    .setAssetID(getId(channel.getId()))
                    .setLiveChannelName(channel.getName())
                    .setMediaID(channel.getMediaId())
                    .setContentNetwork(channel.getNetwork())
                    .setContentAssetType(channel.getType())
                    .setContentType("LIVE");
        }
        // Applied after the channel, so when both are given the name and asset type come from the
        // program. Asset id, live channel name, media id and network stay from the channel. The
        // program duration is multiplied by 1000, so 1800 becomes "1800000". The program id is
        // stored without getId. The genre text is empty when the list is null or empty.
        if (program != null) {
            mContentInfo = mContentInfo
                    .setContentName(program.getName())
                    .setContentDuration(Long.toString(program.getDuration() * 1000L))
                    .setProgramID(program.getId())
                    .setContentAssetType(program.getType())
                    .setContentType("LIVE")
                    .setGenreList(program.getGenreList() != null && !program.getGenreList().isEmpty() ? program.getGenreList().toString() : "");

        }
    }

    /**
     * Fill content info data based on set {@link com.symerex.client.ondemand.OnDemandItem} or
     * {@link com.symerex.client.ondemand.SeriesItem} if applicable
     * @param {@link com.symerex.client.ondemand.OnDemandItem}
     * @param {@link com.symerex.client.ondemand.SeriesItem}
     */
    public static void fillContentInfo(OnDemandItem onDemandItem, SeriesItem seriesItem) {
        // Host defaults to SymeRex. Only media classes matching VEVO or dailymotion change it.
        resetContentInfo();
        //Properties to fill
        String host = "SymeRex";
        //Content host depends on the media class
        if (onDemandItem != null) {
            // The media class decides the host. The VEVO enum name or dailymotion, in any case,
            // switches it; any other class keeps SymeRex.
            String mediaClass = onDemandItem.getData().media_class;
            if (MediaConstants.MEDIA_CLASS.VEVO.toString().equalsIgnoreCase(mediaClass)) {
                host = "Vevo";
            } else if ("dailymotion".equalsIgnoreCase(mediaClass)) {
                host = "Dailymotion";
            }

        }
        mContentInfo.setContentHost(host);

        // Duration is seconds times 1000 in a boxed Long, so 95 gives "95000". The asset id goes
        // through getId, and the EM format comes from the item's content type.
        if (onDemandItem != null
                && onDemandItem.getData() != null) {
            Long duration = onDemandItem.getData().duration * 1000L;
            mContentInfo = mContentInfo
                    .setContentName(onDemandItem.getName())
                    .setAssetID(getId(onDemandItem.getData().id))
                    .setMediaID(onDemandItem.getData().media_id)
                    .setGenreList(onDemandItem.getData().genre_list != null && !onDemandItem.getData().genre_list.isEmpty() ? onDemandItem.getData().genre_list.toString() : "")
                    .setContentNetwork(onDemandItem.getData().network)
                    .setContentDuration(duration.toString())
                    .setContentAssetType(onDemandItem.getData().type)
                    .setContentType("VOD")
                    .setContentProviderID(onDemandItem.getData().provider_id)
                    .setContentEMFormat(onDemandItem.getContentType().toString());
        }
        // Series fields are applied last, so the content name becomes the series name. The asset
        // type prefers the on-demand item's type when that item and its data exist, otherwise the
        // series data type. The provider id comes from the series data, or is empty when there is
        // none, and replaces the item's id.
        if (seriesItem != null) {
            mContentInfo = mContentInfo
                    .setContentName(seriesItem.getName())
                    .setSeriesName(seriesItem.getName())
                    .setSeriesID(seriesItem.getId())
                    .setContentType("VOD")
                    .setContentAssetType(onDemandItem != null && onDemandItem.getData() != null ? onDemandItem.getData().type : seriesItem.getData().type)
                    .setContentProviderID(seriesItem.getData() != null ? seriesItem.getData().provider_id : "");
        }
    }

    /**
     * Fill content info specifically for analytics reporting
     * @param refId
     * @param refType
     * @param title
     */
    public static void fillContentInfo(String refId, String refType, String title) {
        // Starts over with a fresh block. Only content type, asset id, asset type and name are
        // set, and refId is stored as given, without getId.
        mContentInfo = new ContentInfo();
        if ("channel".equalsIgnoreCase(refType) || "program".equalsIgnoreCase(refType)) {
            mContentInfo.setContentType("LIVE");
        } else if ("vod".equalsIgnoreCase(refType) || "series".equalsIgnoreCase(refType)) {
            mContentInfo.setContentType("VOD");
        } else {
            // An unknown reference type leaves the shared block null until another fill or reset.
            // Any log method that attaches content info without a null check therefore needs one
            // of those first.
            mContentInfo = null;
            return;
        }
        mContentInfo.setAssetID(refId);
        mContentInfo.setContentAssetType(refType);
        mContentInfo.setContentName(title);
    }

    /**
     * Fill content info data based on set {@link com.symerex.client.connect.core.datasources.ContentData}
     * @param {@link com.symerex.client.connect.core.datasources.ContentData}
     * @param contentOrderingSource source from which content is being ordered
     */
    public static void fillContentInfo(ContentData contentData, String contentOrderingSource) {
        // Resets first so nothing from earlier content survives. Media id and genre list are then
        // forced to empty text.
        resetContentInfo();
        mContentInfo.setAssetID(getId(contentData.getId()));
        mContentInfo.setContentName(contentData.getTitle());
        mContentInfo.setMediaID("");
        mContentInfo.setGenreList("");
        // channel and program count as live, with an empty provider. Every other reference type,
        // unknown ones included, is treated as VOD.
        if ("channel".equalsIgnoreCase(contentData.getRefType()) || "program".equalsIgnoreCase(contentData.getRefType())) {
            mContentInfo.setContentType("LIVE");
            mContentInfo.setContentProviderID("");
        } else {
            mContentInfo.setContentType("VOD");
            String pid = "";
            // For SERIES content, getVodData() is treated as a SeriesItem. Otherwise a provider id
            // is read only from an OnDemandItem that has data; in any other case it stays empty.
            if (contentData.getType() == ContentData.Type.SERIES && ((SeriesItem) contentData.getVodData()).getData() != null) {
                pid = ((SeriesItem) contentData.getVodData()).getData().provider_id;
            } else if (contentData.getVodData() instanceof OnDemandItem && ((OnDemandItem) contentData.getVodData()).getData() != null) {
                pid = ((OnDemandItem) contentData.getVodData()).getData().provider_id;
            }
            mContentInfo.setContentProviderID(pid);
        }
        // Ordering source and asset type, which is the raw reference type, are set on every path.
        mContentInfo.setContentOrderingSource(contentOrderingSource).setContentAssetType(contentData.getRefType());
    }
    /**
     * Fill location info (country, location, latitude, longitude); invalid values are skipped
     * @param country
     * @param location
     * @param latitude
     * @param longitude
     */
    public static void fillLocationInfo(String country, String location, String latitude, String longitude) {
        // Each value is applied only when MobiUtil.isValid accepts it, so a rejected value leaves
        // the previous one in place. For example, a valid country with a rejected latitude updates
        // only the country.
        if (MobiUtil.isValid(country)) {
            mLocationInfo.setLocationCountry(country);
        }
        if (MobiUtil.isValid(location)) {
            mLocationInfo.setLocation(location);
        }
        if (MobiUtil.isValid(latitude)) {
            mLocationInfo.setLatitude(latitude);
        }
        if (MobiUtil.isValid(longitude)) {
            mLocationInfo.setLongitude(longitude);
        }
    }

    /** gets content ID to fill in analytics info block
     * @param id
     * @return the id, or its last path segment if it is not numeric
     */
    private static String getId(String id) {
        // Ids made only of digits come back unchanged; any other id keeps the text after its last
        // slash. For example, "4521" stays as it is, "/vod/items/88a" becomes "88a", and "abc" has
        // no slash (index -1), so substring(0) keeps it whole. Empty text returns empty text. id
        // must be non-null.
        if (!Pattern.matches("[0-9]+", id)) {
            int index = id.lastIndexOf("/");
            id = id.substring(index + 1);
        }
        return id;
    }

    /**
     * Fill in wifi network info for analytics info block
     */
    public static void fillWifiNetworkInfo(){
        // Needs initializeTracker first for mContext. The SSID comes from the current connection;
        // when getConnectionInfo gives null, the SSID keeps its previous value.
        WifiManager wifiInfo = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiGhost = wifiInfo.getConnectionInfo();
        if (wifiGhost != null) {
            mNetworkInfo.setSSID(wifiGhost.getSSID());
        }
        // Frequency and channel come from the first scan result, which need not be the connected
        // network. When MobiUtil.hasFirstItem rejects the list, both keep their previous or
        // placeholder values.
        List<ScanResult> mScanResults = wifiInfo.getScanResults();
        if (MobiUtil.hasFirstItem(mScanResults)) {
            ScanResult mScanResult = mScanResults.get(0);
            int frequency = mScanResult.frequency;
            // For example, a result at 2437 MHz stores frequency "2437" and channel "6".
            int channel = convertFrequencyToChannel(frequency);
            mNetworkInfo.setFrequency(Integer.toString(frequency));
            mNetworkInfo.setChannel(Integer.toString(channel));
        }
    }

    /**
     * convert wifi frequency to channel for analytics info block
     * @param freq frequency
     * @return channel number
     */
    public static int convertFrequencyToChannel(int freq) {
        int channel;
        // 2.4 GHz band, with channels 5 MHz apart starting at 2412. So 2412 gives 1 and 2437 gives
        // (2437-2412)/5+1 = 6. Integer division drops any remainder.
        if (freq >= 2412 && freq <= 2484) {
            channel = (freq - 2412) / 5 + 1;
        } else if (freq >= 5170 && freq <= 5825) {
            channel = (freq - 5170) / 5 + 34;
        } else {
            // Any frequency outside both ranges, 0 and negative values included, returns -1.
            channel = -1;
        }
        return channel;
    }

    /**
     * gets the current time in milliseconds
     * @return current time in milliseconds
     */
    private static String getTimeStampMetric() {
        // Epoch milliseconds as decimal text, used as the metric half of a timestamp pair.
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * gets the current time in Y/M/D/H/M/S format
     * @return current time in Y/M/D/H/M/S format
     */
    private static String getTimeStampDimension() {
        // Formatted form of the current time from DateTimeHelper, used as the dimension half of a
        // timestamp pair.
        long now = System.currentTimeMillis();
        return DateTimeHelper.getDateInFormatYYYYMMDDHHMMSS(now);
    }

    /** updates media startup time for media stats info block
     * @param startupTime startup time
     */
    public static void updateMediaStartupTime(String startupTime) {
        // Like the other update methods, this writes into the shared stats block, so
        // initializeTracker must have run. Values are kept until resetMediaStatsInfo.
        mMediaStats.setMediaStartupTime(startupTime);
    }

    /** updates endReason for media stats info block
     * @param endReason
     */
    public static void updateEndReason(String endReason) {
        mMediaStats.setVideoEndReason(endReason);
    }

    /** updates bitRate for media stats info block
     * @param bitRate
     */
    public static void updateBitRate(String bitRate) {
        mMediaStats.setBitRate(bitRate);
    }

    /** updates bytesReceived for media stats info block
     * @param bytesReceived
     */
    public static void updateBytesReceived(String bytesReceived) {
        mMediaStats.setBytesReceived(bytesReceived);
    }

    /** updates hightestVariant for media stats info block
     * @param hightestVariant
     */
    public static void updateHighestVariant(String hightestVariant) {
        mMediaStats.setHighestVariant(hightestVariant);
    }

    /** updates consumed media duration for media stats info block
     * @param consumedMediaDuration
     */
    public static void updateConsumedMediaDuration(String consumedMediaDuration) {
        mMediaStats.setConsumedMediaDuration(consumedMediaDuration);
    }

    /** updates video start timestamp for media stats info block*/
    public static void updateMediaStartTimestamp() {
        // The clock is read separately for each format, so the dimension and the metric can fall a
        // few milliseconds apart.
        mMediaStats.setVideoStartTimestamp(getTimeStampDimension(), getTimeStampMetric());
    }

    /** updates video end timestamp for media stats info block*/
    public static void updateMediaEndTimestamp() {
        // Same two separate clock readings as the start timestamp, stored as the end pair.
        mMediaStats.setVideoEndTimestamp(getTimeStampDimension(), getTimeStampMetric());
        
    }

    /** updates video start position for media stats info block
     * @param videoStartPosition
     */
    public static void updateMediaStartPosition(String videoStartPosition) {
        mMediaStats.setVideoStartPosition(videoStartPosition);
    }

    /** updates video end position for media stats info block
     * @param videoEndPosition
     */
    public static void updateMediaEndPosition(String videoEndPosition) {
        mMediaStats.setVideoEndPosition(videoEndPosition);
    }

    /** updates buffering info object for buffering info block
     * @param videoBufferingTime buffering time for media
     * @param nBufferingEvents number of buffering events for media
     */
    public static void fillBufferingInfo(String videoBufferingTime, String nBufferingEvents) {
        // Both buffering values are overwritten together. They reach hits only through
        // logVideoEnd, logVideoBufferingDuration and logVodPlaybackEngagement.
        mBufferingInfo.setBufferingTime(videoBufferingTime);
        mBufferingInfo.setNumberOfBufferingEvents(nBufferingEvents);

    }

    /**
     * updates media info object for media info block
     * @param closedCaptionEnabled whether closed captions is enabled
     * @param closedCaptionLanguage closed caption language
     * @param skuID sku id
     * @param name video player name
     * @param codec video player codec
     * @param mediaQuality media quality
     * @param url media url
     * @param aspectRatio media aspect ratio
     * @param drmType digital rights management type
     * @param drmVersion digital rights management version
     */
    public static void fillMediaInfo(String closedCaptionEnabled, String closedCaptionLanguage, String skuID, String name, String codec, String mediaQuality, String url, String aspectRatio, String drmType, String drmVersion) {
        // The constructor gets aspectRatio in sixth place and mediaQuality in seventh, the reverse
        // of this method's parameter order. The whole block is replaced rather than edited.
        mMediaInfo = new MediaInfo(closedCaptionEnabled, closedCaptionLanguage, skuID, name, codec, aspectRatio, mediaQuality, url, drmType, drmVersion);
    }

    /** updates navigation info object for navigation info block
     * @param search search tags for content
     * @param filters filters applied for content
     * @param index index of selected content
     * @param mode user interaction mode
     * @param likeState like/dislike state
     * @param tileType content tile type
     * @param tileName content tile name
     */
    public static void fillNavigationInfo(String search, String filters, Integer index, String mode, String likeState, String tileType, String tileName) {
        // index goes through String.valueOf, so a null index becomes the text "null". The
        // ContentData overload uses empty text instead.
        mNavigationInfo = new NavigationInfo(search, filters, String.valueOf(index), mode, likeState, tileType, tileName);
    }

    /** updates navigation info object for navigation info block, deriving the tile type from the content data
     * @param search search tags for content
     * @param filters filters applied for content
     * @param index index of selected content
     * @param mode user interaction mode
     * @param likeState like/dislike state
     * @param contentData {@link com.symerex.client.connect.core.datasources.ContentData}
     * @param catalogSection category catalog section
     */
    public static void fillNavigationInfo(String search, String filters, Integer index, String mode, String likeState, ContentData contentData, String catalogSection) {
        // Tile type is chosen in this order: series reference type first, then the EM formats
        // episode, segment, music, movies or clip, then channel, then program, else network. For
        // example, refType vod, format clip, a category list containing movies and type
        // RECOMMENDATION give "recommended movie". Without movies but with music, the same content
        // gives "music".
        String tileType;
        if ("series".equalsIgnoreCase(contentData.getRefType())) {
            // Series is checked before the format tests, so a series whose format is episode still
            // gets a show tile type.
            tileType = (ContentData.Type.RECOMMENDATION == contentData.getType()) ? "recommended show" : "vod show";
        } else if ("episode".equalsIgnoreCase(contentData.getEmFormat()) ||
                "segment".equalsIgnoreCase(contentData.getEmFormat()) ||
                "music".equalsIgnoreCase(contentData.getEmFormat()) ||
                "movies".equalsIgnoreCase(contentData.getEmFormat()) ||
                "clip".equalsIgnoreCase(contentData.getEmFormat())) {
            // Movies is tested before music, so content listed under both gets a movie tile.
            if (contentData.getCatList().contains("movies")) {
                tileType = (ContentData.Type.RECOMMENDATION == contentData.getType()) ? "recommended movie" : "vod movie";
            } else if (contentData.getCatList().contains("music")) {
                tileType = "music";
            } else {
                tileType = "vod clip";
            }
        } else if ("channel".equalsIgnoreCase(contentData.getRefType())) {
            tileType = "live channel";
        } else if ("program".equalsIgnoreCase(contentData.getRefType())) {
            tileType = "live content";
        } else {
            tileType = "network";
        }
        // The tile name is the content title. The catalog section is set after construction
        // because the constructor takes no such argument.
        mNavigationInfo = new NavigationInfo(search, filters, index != null ? String.valueOf(index) : "", mode, likeState, tileType, contentData.getTitle());
        mNavigationInfo.setCatalogSection(catalogSection);
    }

    /** updates PageLoad info object for PageLoad info block
     * @param visibleRange visible range based on device size
     * @param loadRange loaded index range
     * @param pageIndexRange total items in response
     * @param highestVisibleIndex highest visible index
     * @param previousPromoCat promo library name
     */
    public static void fillPageLoadInfo(String visibleRange, String loadRange, String pageIndexRange, String highestVisibleIndex, String previousPromoCat) {
        // Replaces the block wholesale. logHighestVisibleIndex reads its last visible index back
        // as the label.
        mPageLoadInfo = new PageLoadInfo(visibleRange, loadRange, pageIndexRange, highestVisibleIndex, previousPromoCat);
    }

    /** updates offer info object for possibly multiple offers
     * @param offerList A {@link java.util.List} of {@link com.symerex.client.vending.offers.OfferDetails}s.
     */
    public static void fillOfferInfo(List<OfferDetails> offerList) {
        // Joins the offers' ids with commas, their names and prices through MobiUtil.listToCSV,
        // and the trial labels of offers the VendingManager knows. The offer type summary comes
        // from all the offers' types. An empty list, or one rejected by MobiUtil.isValid, yields
        // empty id and type text.
        StringBuilder mFormattedOfferId = new StringBuilder();
        String mOfferType = "";
        List<String> mTrialAvailablePackages = new ArrayList<String>();
        List<String> mPackagePrices = new ArrayList<String>();
        List<String> mPackageNames = new ArrayList<String>();
        ArrayList<String> offerTypeList = new ArrayList<String>();

        if (MobiUtil.isValid(offerList)) {

            // Counts down from the list size so a comma follows every id except the last. Three
            // offers a, b and c give "a,b,c".
            int lastListIndex = offerList.size();
            VendingManager vendingManager = VendingManager.getInstance();
            for (OfferDetails offer : offerList) {
                mFormattedOfferId.append(offer.getOfferId());
                Offer storeOffer = vendingManager.getOffer(offer.getOfferId());
                if (storeOffer != null) {
                    // Offers unknown to VendingManager, or whose state maps to empty text, add no
                    // trial label, so this list can be shorter than the names and prices lists.
                    String trialAvailbility = getTrialAvailabilityType(storeOffer.getPurchaseState());
                    if (MobiUtil.isValid(trialAvailbility)) {
                        mTrialAvailablePackages.add(trialAvailbility);
                    }
                }
                if (--lastListIndex > 0) {
                    mFormattedOfferId.append(",");
                }

                offerTypeList.add(offer.getOfferType());
                mPackagePrices.add(offer.getBillingPrice());
                mPackageNames.add(offer.getName());

            }
        }

        // Summary rule: free and subscription types together give "Free & Paid", subscription
        // alone gives "Paid", and anything else, unknown types included, gives "Free".
        if (MobiUtil.isValid(offerTypeList)) {
            if (offerTypeList.contains("free") && offerTypeList.contains("subscription")) {
                mOfferType = "Free & Paid";
            } else if (offerTypeList.contains("subscription")) {
                mOfferType = "Paid";
            } else {
                mOfferType = "Free";
            }
        }
        // A new block replaces the old one, which drops any unsubscribe reason and count and any
        // values set through the single-field setters.
        mOfferInfo = new OfferInfo(mFormattedOfferId.toString(), mOfferType);
        mOfferInfo.setOfferName(MobiUtil.listToCSV(mPackageNames));
        mOfferInfo.setTrialAvailability(MobiUtil.listToCSV(mTrialAvailablePackages));
        mOfferInfo.setOfferPrice(MobiUtil.listToCSV(mPackagePrices));
    }

    /** updates offer info object for single offer
     * @param offerId
     */
    public static void fillOfferInfo(String offerId) {
        // Only the id is set, with an empty type. All other offer fields from the previous block
        // are dropped.
        mOfferInfo = new OfferInfo(offerId, "");
    }

    /**
     * Maps TRIAL_AVAILABLE and TRIAL_ACTIVE to Trial, TRIAL_CANCELED to Premium, FREE to Basic,
     * and any other state to empty text. A switch on an enum needs a non-null state.
     */
    private static String getTrialAvailabilityType(VendingConstants.PURCHASE_STATE purchaseState) {
        String mTrialAvailability = "";

        switch (purchaseState) {
            case TRIAL_AVAILABLE:
                mTrialAvailability = "Trial";
                break;
            case TRIAL_ACTIVE:
                mTrialAvailability = "Trial";
                break;
            case TRIAL_CANCELED:
                mTrialAvailability = "Premium";
                break;
            case FREE:
                mTrialAvailability = "Basic";
                break;
            default:
                mTrialAvailability = "";
            }
        return mTrialAvailability;
    }

    /** updates subscription info object for single subscription
     * @param offerDetails
     */
    public static void fillSubscriptionInfo(OfferDetails offerDetails) {
        // Wraps the single offer in a list so both overloads share one summary rule.
        List<OfferDetails> mCurrentPackageList = new ArrayList<>();
        mCurrentPackageList.add(offerDetails);
        fillSubscriptionInfo(mCurrentPackageList);

    }

    //set for a list of offers
    /** updates subscription info object for possibly multiple subscriptions
     * @param offerList A list of offers.
     */
    public static void fillSubscriptionInfo(List<OfferDetails> offerList) {
        // Each offer is looked up in VendingManager and its purchase state is read. TRIAL_ACTIVE
        // or TRIAL_CANCELED count as Trial; FREE, MRC_ACTIVE, MRC_CANCELED and PREPAID count as
        // Subscribed; any other state adds nothing.
        String mFormattedSubscriptionInfo = null;
        ArrayList<String> mSubscriptionVerificationList = new ArrayList<String>();
        if (MobiUtil.isValid(offerList)) {
            for (OfferDetails offerDetails : offerList) {
                Offer offer = VendingManager.getInstance().getOffer(offerDetails.getOfferId());
                VendingConstants.PURCHASE_STATE purchaseState = offer.getPurchaseState();
                boolean mHasTrialStarted = purchaseState == VendingConstants.PURCHASE_STATE.TRIAL_ACTIVE || purchaseState == VendingConstants.PURCHASE_STATE.TRIAL_CANCELED;
                boolean mIsFreeUser = purchaseState == VendingConstants.PURCHASE_STATE.FREE;
                boolean mIsPurchased =  purchaseState == VendingConstants.PURCHASE_STATE.MRC_ACTIVE ||
                        purchaseState == VendingConstants.PURCHASE_STATE.MRC_CANCELED ||
                        purchaseState == VendingConstants.PURCHASE_STATE.PREPAID;

                if (mHasTrialStarted) {
                    mSubscriptionVerificationList.add("Trial");
                } else if (mIsFreeUser || mIsPurchased) {
                    mSubscriptionVerificationList.add("Subscribed");
                }
            }
        }

        // One Trial and one Subscribed entry give "Trial & Subscribed", only Trial gives "Trial",
        // and only Subscribed gives "Subscribed". With no entries the text stays null, and that
        // null goes into the new block.
        if (!mSubscriptionVerificationList.isEmpty()) {
            if (mSubscriptionVerificationList.contains("Trial") && mSubscriptionVerificationList.contains("Subscribed")) {
                mFormattedSubscriptionInfo = "Trial & Subscribed";
            } else if (mSubscriptionVerificationList.contains("Trial")) {
                mFormattedSubscriptionInfo = "Trial";
            } else {
                mFormattedSubscriptionInfo = "Subscribed";
            }
        }
        mSubscriptionInfo = new SubscriptionInfo(mFormattedSubscriptionInfo);
    }

    /** reports upgrade check events when sufficient upgrade info is met
     * @param isUpgradeRequired whether app upgrade is required
     */
    public static void logUpgradeCheck(String isUpgradeRequired) {
        // This pattern is shared by the log methods below. When disabled, the method returns early
        // with a warning. Otherwise it builds an event, lets each chosen block add its fields
        // through addEventInfo, and sends the hit on the current tracker. Device and app info must
        // already be set.
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        HitBuilders.EventBuilder eventBuilder = createEvent("upgrade", "upgrade check").setLabel(isUpgradeRequired);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        // The upgrade block carries the target version from setUpgradeInfo or logUpgradeFinished.
        mUpgradeInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    /** reports tile selection events when sufficient navigation info is met
     */
    public static void logTileInfo() {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // The label is the tile name from the last fillNavigationInfo call, so navigation info
        // must be filled first for a meaningful value.
        HitBuilders.EventBuilder eventBuilder = createEvent("Browse", "Detail Page Selected").setLabel(mNavigationInfo.getTileName());
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mNavigationInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    /** reports filter selection events when sufficient navigation info is met
     */
    public static void logFilterInfo() {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // The label is the filters text from the current navigation block.
        HitBuilders.EventBuilder eventBuilder = createEvent("Browse", "Filter Selected").setLabel(mNavigationInfo.getFilters());
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mNavigationInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    /** reports page load events with the last visible index
     */
    public static void logHighestVisibleIndex() {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // The label comes from the last fillPageLoadInfo call.
        HitBuilders.EventBuilder eventBuilder = createEvent("Browse", "Last Visible Index").setLabel(mPageLoadInfo.getLastVisibleIndex());
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mPageLoadInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    /** reports authentication error events when sufficient error info is met
     * @param errorCode authentication error code
     * @param userMessage authentication error message
     */
    public static void logAuthError(String errorCode, String userMessage) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // Here Crashlytics is written only when analytics is enabled. The other error loggers
        // write it before the enabled check.
        logCrashlytics(errorCode, userMessage);

        HitBuilders.EventBuilder eventBuilder = createEvent("error_auth", errorCode).setLabel(userMessage);
        // The error block is rebuilt from the code and also kept in mError.
        mError = new com.symerex.GA.InfoBlocks.Error(errorCode);
        mError.addEventInfo(eventBuilder);
        // Device and app blocks are attached only when both are present. If only one of them is
        // set, neither is added.
        if (mDeviceInfo != null && mAppInfo != null) {
            mDeviceInfo.addEventInfo(eventBuilder);
            mAppInfo.addEventInfo(eventBuilder);
        }
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    /** reports purchase error events when sufficient error info is met
     * @param errorCode purchase error code
     * @param userMessage purchase error message
     */
    public static void logPurchaseError(String errorCode, String userMessage) {
        // Crashlytics gets the breadcrumb even while analytics is disabled.
        logCrashlytics(errorCode, userMessage);
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }


        HitBuilders.EventBuilder eventBuilder = createEvent("error_subscription", errorCode).setLabel(userMessage);
        mError = new com.symerex.GA.InfoBlocks.Error(errorCode);
        mError.addEventInfo(eventBuilder);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    /** reports network error events when sufficient error info is met
     * @param errorCode network error code
     * @param userMessage network error message
     */
    public static void logNetworkError(String errorCode, String userMessage) {
        // Same order as the purchase error: the Crashlytics breadcrumb comes first, then the
        // enabled check.
        logCrashlytics(errorCode, userMessage);
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        HitBuilders.EventBuilder eventBuilder = createEvent("error_network", errorCode).setLabel(userMessage);
        mError = new com.symerex.GA.InfoBlocks.Error(errorCode);
        mError.addEventInfo(eventBuilder);
        if (mDeviceInfo != null && mAppInfo != null) {
            mDeviceInfo.addEventInfo(eventBuilder);
            mAppInfo.addEventInfo(eventBuilder);
        }
        sUserInfo.addEventInfo(eventBuilder);
        // Unlike most senders, this checks the tracker. Before initializeTracker it skips sending
        // and logs a warning instead.
        if (mAnalyticsTracker != null) {
            mAnalyticsTracker.send(eventBuilder.build());
        } else {
            mLogger.warn("Analytics tracker not initialized!");
        }
    }

    /** reports location error events when sufficient error info is met
     * @param errorCode location error code
     * @param userMessage location error message
     */
    public static void logLocationError(String errorCode, String userMessage) {
        // The Crashlytics breadcrumb is written regardless of the enabled flag. The event category
        // is "location error".
        logCrashlytics(errorCode, userMessage);
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        HitBuilders.EventBuilder eventBuilder = createEvent("location error", errorCode).setLabel(userMessage);
        mError = new com.symerex.GA.InfoBlocks.Error(errorCode);
        mError.addEventInfo(eventBuilder);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logDeviceLimitError() {
        // Code and message are the same fixed text, so the event action and label match.
        String errorCode = "Register Device Limit Exceeded";
        String userMessage = "Register Device Limit Exceeded";

        logCrashlytics(errorCode, userMessage);
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        HitBuilders.EventBuilder eventBuilder = createEvent("error_device", errorCode).setLabel(userMessage);
        mError = new com.symerex.GA.InfoBlocks.Error(errorCode);
        mError.addEventInfo(eventBuilder);
        if (mDeviceInfo != null && mAppInfo != null) {
            mDeviceInfo.addEventInfo(eventBuilder);
            mAppInfo.addEventInfo(eventBuilder);
        }
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logUpgradeConsent(String isConsented) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // The label is the caller's consent text. The upgrade block adds whatever version data it
        // holds at this point.
        HitBuilders.EventBuilder eventBuilder = createEvent("upgrade", "upgrade consent").setLabel(isConsented);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mUpgradeInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logUpgradeFinished(String appVersion, String sourceVersion, String upgradeDuration) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        HitBuilders.EventBuilder eventBuilder = createEvent("upgrade", "upgrade finished");
        // Versions and duration are written into the shared upgrade block, so later upgrade-check
        // and consent events carry them too.
        mUpgradeInfo.setTargetVersion(appVersion);
        mUpgradeInfo.setSourceVersion(sourceVersion);
        mUpgradeInfo.setUpgradeDuration(upgradeDuration);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mUpgradeInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logAppStarted(String firstLaunchUtmMediumTag, String appLicationVersionName) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        HitBuilders.EventBuilder eventBuilder = createEvent("System", "App Started").setLabel(appLicationVersionName);
        // Campaign medium: exactly "Home" sets &cm to "App Icon", and text containing utm_medium
        // is parsed as campaign URL parameters. Anything else, including a value rejected by
        // MobiUtil.isValid, sends no campaign data.
        if (MobiUtil.isValid(firstLaunchUtmMediumTag) && firstLaunchUtmMediumTag.equals("Home")) {
            eventBuilder.set("&cm", "App Icon");
        } else if (MobiUtil.isValid(firstLaunchUtmMediumTag) && firstLaunchUtmMediumTag.contains("utm_medium")) {
            eventBuilder.setCampaignParamsFromUrl(firstLaunchUtmMediumTag);
        }
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logAppUsageDuration(String appLicationVersionName) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // Built without createEvent, so this hit has no event value of 1.
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder("App Usage", "App Usage Duration").setLabel(appLicationVersionName);
        // The network type is refreshed from NetworkManager right before attaching. The Wi-Fi
        // block carries whatever fillWifiNetworkInfo last read, or its placeholders.
        mDeviceInfo.setNetworkType(NetworkManager.getGANetworkType());
        mDeviceInfo.addEventInfo(eventBuilder);
        mNetworkInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logMediaError(String category, String errorId, String errorCode, String title, String message) {
        // Title and message are joined with no separator after Title. For example, title News and
        // message Timeout give "TitleNews, message: Timeout". That text is both the Crashlytics
        // line and the event label.
        String userMessage = "Title" + title + ", message: " + message;
        logCrashlytics(category, userMessage);
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // The category is the caller's and the action is errorCode. Content info is attached
        // directly, so the block must not be null here.
        HitBuilders.EventBuilder eventBuilder = createEvent(category, errorCode).setLabel(userMessage);
        mError = new com.symerex.GA.InfoBlocks.Error(errorCode);
        mError.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logVideoStart(String title) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // Attaches the app, user, device, content, Wi-Fi, offer, subscription, media stats and
        // media blocks. Each must exist, so initializeTracker and the device and app setters must
        // run first.
        HitBuilders.EventBuilder eventBuilder = createEvent("video", "video start").setLabel(title);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mDeviceInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mNetworkInfo.addEventInfo(eventBuilder);
        mOfferInfo.addEventInfo(eventBuilder);
        mSubscriptionInfo.addEventInfo(eventBuilder);
        mMediaStats.addEventInfo(eventBuilder);
        mMediaInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logVideoEnd(String title) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        HitBuilders.EventBuilder eventBuilder = createEvent("video", "video end").setLabel(title);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mDeviceInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mNetworkInfo.addEventInfo(eventBuilder);
        mOfferInfo.addEventInfo(eventBuilder);
        mSubscriptionInfo.addEventInfo(eventBuilder);
        mMediaStats.addEventInfo(eventBuilder);
        // Of the start and end pair, only the end event adds the buffering block.
        mBufferingInfo.addEventInfo(eventBuilder);
        mMediaInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logVideoWatchDuration(String title, long duration) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // A timing hit rather than an event. The duration is passed straight through
        // createTimingEvent, and the label is set on the timing builder.
        HitBuilders.TimingBuilder eventBuilder = createTimingEvent("video", "Video Watch Duration", duration).setLabel(title);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mDeviceInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mNetworkInfo.addEventInfo(eventBuilder);
        mOfferInfo.addEventInfo(eventBuilder);
        mSubscriptionInfo.addEventInfo(eventBuilder);
        mMediaStats.addEventInfo(eventBuilder);
        mMediaInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logVideoBufferingDuration(String title, long duration) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // Same blocks as the watch-duration timing, plus buffering info, which fillBufferingInfo
        // must have set.
        HitBuilders.TimingBuilder eventBuilder = createTimingEvent("video", "Buffering Duration", duration).setLabel(title);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mDeviceInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mNetworkInfo.addEventInfo(eventBuilder);
        mOfferInfo.addEventInfo(eventBuilder);
        mSubscriptionInfo.addEventInfo(eventBuilder);
        mMediaStats.addEventInfo(eventBuilder);
        mMediaInfo.addEventInfo(eventBuilder);
        mBufferingInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }


    public static void logVodPlaybackEngagement(String milestone) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // The VOD engagement event includes buffering info; the live engagement event below does
        // not.
        HitBuilders.EventBuilder eventBuilder = createEvent("video", "vod playback engagement").setLabel(milestone);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mDeviceInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mNetworkInfo.addEventInfo(eventBuilder);
        mOfferInfo.addEventInfo(eventBuilder);
        mSubscriptionInfo.addEventInfo(eventBuilder);
        mBufferingInfo.addEventInfo(eventBuilder);
        mMediaStats.addEventInfo(eventBuilder);
        mMediaInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logLivePlaybackEngagement(String milestone) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // The label is the milestone. The blocks match the VOD engagement event except for
        // buffering info.
        HitBuilders.EventBuilder eventBuilder = createEvent("video", "live engagement").setLabel(milestone);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mDeviceInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mNetworkInfo.addEventInfo(eventBuilder);
        mOfferInfo.addEventInfo(eventBuilder);
        mSubscriptionInfo.addEventInfo(eventBuilder);
        mMediaStats.addEventInfo(eventBuilder);
        mMediaInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logVideoPlay(String title) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // Same blocks as logVideoStart, under the action "video play".
        HitBuilders.EventBuilder eventBuilder = createEvent("video", "video play").setLabel(title);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mDeviceInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mNetworkInfo.addEventInfo(eventBuilder);
        mOfferInfo.addEventInfo(eventBuilder);
        mSubscriptionInfo.addEventInfo(eventBuilder);
        mMediaStats.addEventInfo(eventBuilder);
        mMediaInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logScreenViewForced(String screenName) {
        // Forced views skip the repeated-name check.
        logScreenView(screenName, true);
    }
    /**
     * Log screen view
     * @param screenName the screen view to log
     */
    public static void logScreenView(String screenName) {
        logScreenView(screenName, false);
    }

    private static void logScreenView(String screenName, boolean forced) {

        // Null or empty names are ignored entirely: no hit, no Crashlytics key and no log line.
        if (screenName == null || screenName.isEmpty()) {
            return;
        }
        // && binds tighter than ||, so a forced call bypasses both the repeat test and the tracker
        // null test. An unforced call needs a new name and a tracker. For example, with Home as
        // the previous name, an unforced Home sends nothing and keeps the previous name.
        if (forced || !screenName.equals(mPreviousScreenName) && mAnalyticsTracker != null) {
            // With analytics disabled, nothing is sent, but the name is still recorded below.
            // After enabling, the same screen is not sent again until another name comes in
            // between.
            if (mEnabled) {
                mAnalyticsTracker.setScreenName(screenName);

                HitBuilders.AppViewBuilder appViewBuilder = createAppViewEvent();
                if (mDeviceInfo != null) {
                    mDeviceInfo.addEventInfo(appViewBuilder);
                }
                // Content info is skipped for shop screens, meaning names containing Shop/, unless
                // PurchaseManager allows it. It is also skipped when the block is null.
                if (mContentInfo != null && (!screenName.contains("Shop/") || PurchaseManager.getInstance().shouldContentInfoLogged())) {
                    mContentInfo.addEventInfo(appViewBuilder);
                }
                if (mAppInfo != null) {
                    mAppInfo.addEventInfo(appViewBuilder);
                }
                if (mOfferInfo != null) {
                    mOfferInfo.addEventInfo(appViewBuilder);
                }
                sUserInfo.addEventInfo(appViewBuilder);
                mAnalyticsTracker.send(appViewBuilder.build());
            }
            // Updated only when the repeat check passed, whether or not a hit was sent.
            mPreviousScreenName = screenName;
        }
        // Every non-empty name reaches Crashlytics and the log, even a repeated one that sent
        // nothing.
        Crashlytics.setString("last_screen_view", screenName);
        mLogger.info("Screen View: {}", screenName);
    }

    public static void logSoftRemotePairingSuccess() {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        HitBuilders.EventBuilder eventBuilder = createEvent("soft remote", "connect").setLabel("success");
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logSoftRemoteDisconnect(boolean isUserDisconnect, String errorCode) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // The label is "user disconnect", or, for code E7, "connection lost - E7". Only a lost
        // connection attaches an error block.
        HitBuilders.EventBuilder eventBuilder = createEvent("soft remote", "disconnect").setLabel(isUserDisconnect ? "user disconnect" : "connection lost - "+ errorCode);
        if(!isUserDisconnect){
            mError = new com.symerex.GA.InfoBlocks.Error(errorCode);
            mError.addEventInfo(eventBuilder);
        }
        if (mDeviceInfo != null && mAppInfo != null) {
            mDeviceInfo.addEventInfo(eventBuilder);
            mAppInfo.addEventInfo(eventBuilder);
        }
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logSoftRemotePlay(boolean isRemoteExpanded) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // Custom dimension 64 records FULL when the remote is expanded and MINI otherwise. The
        // other soft-remote playback events use the same dimension and attach content info.
        HitBuilders.EventBuilder eventBuilder = createEvent("soft remote", "play").setCustomDimension(64, isRemoteExpanded ? "FULL" : "MINI");
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logSoftRemoteResume(boolean isRemoteExpanded) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // Resume follows the play pattern: dimension 64 plus the content block.
        HitBuilders.EventBuilder eventBuilder = createEvent("soft remote", "resume").setCustomDimension(64, isRemoteExpanded ? "FULL" : "MINI");
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logSoftRemoteStop(boolean isRemoteExpanded) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // Stop follows the same dimension 64 and content pattern.
        HitBuilders.EventBuilder eventBuilder = createEvent("soft remote", "stop").setCustomDimension(64, isRemoteExpanded ? "FULL" : "MINI");
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logSoftRemotePause(boolean isRemoteExpanded) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // Pause follows the same dimension 64 and content pattern.
        HitBuilders.EventBuilder eventBuilder = createEvent("soft remote", "pause").setCustomDimension(64, isRemoteExpanded ? "FULL" : "MINI");
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logSoftRemoteSeek(boolean isForward, boolean isRemoteExpanded) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // isForward picks forward or rewind as the action; the dimension still reflects the remote
        // size.
        HitBuilders.EventBuilder eventBuilder = createEvent("soft remote", isForward ? "forward" : "rewind").setCustomDimension(64, isRemoteExpanded ? "FULL" : "MINI");
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logSoftRemoteSkip(boolean isRemoteExpanded) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // Skip uses the same dimension 64 and content pattern.
        HitBuilders.EventBuilder eventBuilder = createEvent("soft remote", "skip").setCustomDimension(64, isRemoteExpanded ? "FULL" : "MINI");
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logSoftRemoteModeChange(boolean isMinimize) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        String eventAction = isMinimize ? "button to minimize" : "button to maximize";
        // Dimension 64 is FULL when minimizing and MINI when maximizing. No content info is
        // attached.
        HitBuilders.EventBuilder eventBuilder = createEvent("soft remote", eventAction).setCustomDimension(64, isMinimize ? "FULL" : "MINI");
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logSoftRemoteShiftToTV() {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // No label. The content block tells which content was shifted.
        HitBuilders.EventBuilder eventBuilder = createEvent("soft remote", "shift to tv");
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logSoftRemoteShiftFromTV() {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // Mirrors the shift to tv event with the opposite action.
        HitBuilders.EventBuilder eventBuilder = createEvent("soft remote", "shift from tv");
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logSoftRemoteCC(boolean enabled) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // The label is On or Off, following the closed-caption flag.
        HitBuilders.EventBuilder eventBuilder = createEvent("soft remote", "CC").setLabel(enabled ? "On" : "Off");
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }


    //logPurchase with category name
    public static void logSubscriptionPurchase(OfferDetails offerDetails) {
        // Routes to logPurchase with the label "premium purchase".
        logPurchase(offerDetails, "premium purchase");
    }

    public static void logTrialPurchase(OfferDetails offerDetails) {
        // Routes to logPurchase with the label "trial start".
        logPurchase(offerDetails, "trial start");
    }

    private static void logPurchase(OfferDetails offerDetails, String categoryName) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // Rebuilds the offer block from this single offer first, so the action is that offer's
        // name and any earlier offer fields are discarded.
        fillOfferInfo(Collections.singletonList(offerDetails));
        HitBuilders.EventBuilder eventBuilder = createEvent("Purchase", mOfferInfo.getOfferName()).setLabel(categoryName);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mOfferInfo.addEventInfo(eventBuilder);

        // Content info is attached only when PurchaseManager allows it.
        if (PurchaseManager.getInstance().shouldContentInfoLogged()) {
            mContentInfo.addEventInfo(eventBuilder);
        }
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logTrialPurchaseResult(OfferDetails offerDetails, String result) {
        logPurchaseResult(offerDetails, "trial start", result);
    }

    public static void logSubscriptionPurchaseResult(OfferDetails offerDetails, String result) {
        logPurchaseResult(offerDetails, "premium purchase", result);
    }

    //Log purchase result
    private static void logPurchaseResult(OfferDetails offer, String categoryName, String result) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        fillOfferInfo(Collections.singletonList(offer));
        // The result string becomes the event category and also the purchase-success field.
        HitBuilders.EventBuilder eventBuilder = createEvent(result, mOfferInfo.getOfferName()).setLabel(categoryName);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mOfferInfo.addEventInfo(eventBuilder);
        // The purchase block is edited in place, so the result persists for later hits that attach
        // it.
        mPurchaseInfo.setPurchaseSuccess(result);
        mPurchaseInfo.addEventInfo(eventBuilder);

        if (PurchaseManager.getInstance().shouldContentInfoLogged()) {
            mContentInfo.addEventInfo(eventBuilder);
        }
        mAnalyticsTracker.send(eventBuilder.build());
    }

    //Log on screen name view
    public static void logPurchaseTransactionScreenName(String purchaseType, OfferDetails offer) {
        // The store offer is looked up by id. When the VendingManager knows no such offer, nothing
        // is logged.
        Offer storeOffer = VendingManager.getInstance().getOffer(offer.getOfferId());
        logPurchaseTransactionScreenName(purchaseType, offer, storeOffer);
    }

    public static void logPurchaseTransactionScreenName(String purchaseType, OfferDetails offer, Offer storeOffer) {
        // The screen name is Shop/ then purchaseType, then Premium or Trial, then the offer name.
        // For example, type Subscribe, state TRIAL_ACTIVE and name Gold give
        // Shop/Subscribe/Trial/Gold. Each listed state also sets trial availability on the current
        // offer block; any other state adds Premium and leaves availability alone.
        if (storeOffer != null && offer != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Shop/").append(purchaseType).append("/");
            switch (storeOffer.getPurchaseState()) {
                case FREE:
                    sb.append("Premium");
                    mOfferInfo.setTrialAvailability("Basic");
                    break;
                case TRIAL_ACTIVE:
                    sb.append("Trial");
                    mOfferInfo.setTrialAvailability("Trial");
                    break;
                case TRIAL_AVAILABLE:
                    sb.append("Premium");
                    mOfferInfo.setTrialAvailability("Trial");
                    break;
                case TRIAL_CANCELED:
                    sb.append("Trial");
                    mOfferInfo.setTrialAvailability("Premium");
                    break;
                default:
                    sb.append("Premium");
            }
            sb.append("/").append(offer.getName());
            // Goes through the unforced path, so a repeat of the previous name sends nothing. The
            // Shop/ prefix makes content info depend on PurchaseManager.
            logScreenView(sb.toString());
        }
    }


    public static void logPackageUnsubscribeEvent(OfferDetails offer) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // Replacing the offer block here drops any unsubscribe reason, so fillOfferUnsubscribeInfo
        // belongs after this call and before logPackageUnsubscribeSurvey.
        fillOfferInfo(Collections.singletonList(offer));
        //fill subscription only after getting offer info
        fillSubscriptionInfo(offer);
        // The action is the offer name and the label is the subscription summary, such as "Trial"
        // or "Subscribed".
        HitBuilders.EventBuilder eventBuilder = createEvent("Unsubscribe", mOfferInfo.getOfferName()).setLabel(mSubscriptionInfo.getSubscriptionInfo());
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mOfferInfo.addEventInfo(eventBuilder);
        mSubscriptionInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void fillOfferUnsubscribeInfo(String unsubscribeReason, int userCount) {
        // Writes into the current offer block. The count becomes decimal text, so 3 gives "3".
        mOfferInfo.setOfferUnsubscribeReason(unsubscribeReason);
        mOfferInfo.setOfferUnsubscribeReasonCount(String.valueOf(userCount));
    }

    public static void logPackageUnsubscribeEventResult(String result) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // Reuses the offer and subscription blocks left by logPackageUnsubscribeEvent without
        // refilling them.
        HitBuilders.EventBuilder eventBuilder = createEvent(result, mOfferInfo.getOfferName()).setLabel(mSubscriptionInfo.getSubscriptionInfo());
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mOfferInfo.addEventInfo(eventBuilder);
        mSubscriptionInfo.addEventInfo(eventBuilder);
        // Editing the purchase block in place means later purchase-result hits overwrite this
        // value.
        mPurchaseInfo.setPurchaseSuccess(result);
        mPurchaseInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logPackageUnsubscribeSurvey() {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // The action is the unsubscribe reason and the label is its count, both taken from
        // fillOfferUnsubscribeInfo.
        HitBuilders.EventBuilder eventBuilder = createEvent("Unsubscribe Survey", mOfferInfo.getOfferUnsubscribeReason()).setLabel(mOfferInfo.getUnsubscribeReasonCount());
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mOfferInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    //Log an impression of the current navigation tile
    public static void logImpressionEvent() {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // The label is the current tile name. The value is set to 1 again, as createEvent already
        // does.
        HitBuilders.EventBuilder eventBuilder = createEvent("Browse", "Impression").setLabel(mNavigationInfo.getTileName()).setValue(1L);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mNavigationInfo.addEventInfo(eventBuilder);
        mContentInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    /**
     * Log location services event
     */
    public static void logLocationEvent() {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // The action is the country and the label is the location, both read from the location
        // block.
        HitBuilders.EventBuilder eventBuilder = createEvent("location check", mLocationInfo.getCountry()).setValue(1L).setLabel(mLocationInfo.getLocation());
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mLocationInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logSearch(String query, int count) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // The action is the raw query and the label is the result count as text.
        HitBuilders.EventBuilder eventBuilder = createEvent("Search", query).setLabel(String.valueOf(count));
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logSocialEvents(String label, String accountType) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // The label carries the account type under the External Auth category.
        HitBuilders.EventBuilder eventBuilder = createEvent("External Auth", label).setLabel(accountType);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }
    //log very first time app is started -- diff from logAppStart
    public static void logAppFirstLaunch(String version) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // Custom dimension 111 also carries the version.
        HitBuilders.EventBuilder eventBuilder = createEvent("System", "First App Started").setLabel(version).setCustomDimension(111, version);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    /**
     * Reports app launch from widget event
     * @param widgetTileName corresponding name of tile from app launch
     */
    public static void logAppLaunchFromWidget(String widgetTileName) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // The screen view goes first and follows the repeat rule. The event then attaches content
        // info only when the block exists and the tile name passes MobiUtil.isValid.
        logScreenView("OBE/Widget Launch");
        HitBuilders.EventBuilder eventBuilder = createEvent("System", "Widget Selected").setLabel(widgetTileName);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        if (mContentInfo != null && MobiUtil.isValid(widgetTileName)) {
            mContentInfo.addEventInfo(eventBuilder);
        }
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logFavoritesEvent(boolean isAdded, String name) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        HitBuilders.EventBuilder eventBuilder;
        // The action is Set Favorite or Remove Favorite, and the label is the name either way.
        if (isAdded) {
            eventBuilder = createEvent("Favorites", "Set Favorite").setLabel(name);
        } else {
            eventBuilder = createEvent("Favorites", "Remove Favorite").setLabel(name);
        }
        mContentInfo.addEventInfo(eventBuilder);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logEulaAccepted(String eulaVersion) {

        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // The label is the EULA version under the System category.
        HitBuilders.EventBuilder eventBuilder = createEvent("System", "Accept EULA").setLabel(eulaVersion);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    private static void logAuthStatus(String statusMessage, String type) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }

        // Shared by logSignIn and logSignOut under the External Auth category, which
        // logSocialEvents and logLinkAccount also use.
        HitBuilders.EventBuilder eventBuilder = createEvent("External Auth", statusMessage).setLabel(type);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }

    public static void logSignIn(String provider) {
        // The action is Sign In and the label is the provider name.
        logAuthStatus("Sign In", provider);
    }

    public static void logSignOut() {
        // Sign-out uses fixed text for both the action and the label.
        logAuthStatus("Sign out", "Sign Out");
    }

    public static void logLinkAccount(String type) {
        if (!mEnabled) {
            mLogger.warn("Analytics not enabled");
            return;
        }
        // Same category as sign-in, with the account type as the label.
        HitBuilders.EventBuilder eventBuilder = createEvent("External Auth", "Link Account").setLabel(type);
        mDeviceInfo.addEventInfo(eventBuilder);
        mAppInfo.addEventInfo(eventBuilder);
        sUserInfo.addEventInfo(eventBuilder);
        mAnalyticsTracker.send(eventBuilder.build());
    }
}
