/*
 * Starts the process: onCreate loads client configuration, sets up crash reporting and analytics,
 * detects the device type, builds the shared AppModels, configures the image pipeline, and
 * registers clock and bus listeners. The results sit in static fields, and the static getters read
 * them, so they return null or throw until onCreate has run. Order matters inside onCreate:
 * configuration is loaded before crash reporting and AppModels read its keys, and AppModels exists
 * before the image pipeline asks it for an HTTP client. Network connectors and data models are
 * reached through the current AppModels, which cleanupConfiguration can replace.
 */
package com.symerex.client.connect.core;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.core.CrashlyticsListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;
import com.localytics.android.PushNotificationOptions;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.gcm.GcmManager;
import com.symerex.client.connect.core.log.ConfigureLog4J;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.EventConstants;
import com.symerex.client.connect.core.media.AudioManager;
import com.symerex.client.connect.core.new_sequencer.ConnectLifeCycle;
import com.symerex.client.connect.core.new_sequencer.RXSequenceEvent;
import com.symerex.client.connect.core.util.BusProvider;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.connect.core.util.SharedPrefsManager;
import com.symerex.client.media.MediaManager;
import com.symerex.client.rest.MobiRestConnector;
import com.symerex.client.util.AppUtil;
import com.symerex.client.util.ServerClock;

import io.fabric.sdk.android.Fabric;

import rx.Observable;

public class AppManager extends Application {

    public static final String TAG = AppManager.class.getSimpleName();


    /**
     * Holds the Application instance itself once onCreate assigns it; it stays null before then,
     * so static helpers that use it must not run earlier.
     */
    private static Context mContext;

    /**
     * Tracks the activity lifecycle state of the app
     */
    private static ConnectLifeCycle mLifeCycle;


    /*
     * Shared data models, kept here so they can be re-used across Activities and Fragments
     * instead of being instantiated in each context.
     */
    private static AppModels mAppModels = null;

    /**
     * Built lazily by getSessionId and then reused for the rest of the process.
     */
    private static String mSessionId = null;

    private Context mApplicationContext;

    private LocalyticsActivityLifecycleCallbacks mLocalyticsCallbacks;

    private static DeviceType mDeviceType;

    /**
     * Public and mutable; set at the end of onCreate from the app_name string resource, and null
     * before that.
     */
    public static String APP_NAME = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can be loaded before
        // onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;

        // Registered first so the lifecycle tracker sees every activity callback;
        // isAppBackgrounded, isAppForegroundActive and getStartUpSequence all read it.
        mLifeCycle = new ConnectLifeCycle();
        this.registerActivityLifecycleCallbacks(mLifeCycle);

        mApplicationContext = this.getApplicationContext();

        //Configure Log4J for logging
        ConfigureLog4J.configure(mApplicationContext);
        // Sets the logging limit to INFO.
        MobiLog.setLimitLogLevel(EventConstants.LogLevel.INFO);

        MobiRestConnector.setEnableStetho(false);
        // Must run before initCrashlytics and before AppModels is built, because both read
        // configuration keys such as CONFIG_HOST and CONFIG_CARRIER.
        initClientConfigManager();

        initCrashlytics();

        initLocalytics();
        detectDeviceType();
        // The AppModels constructor reads REST settings from the configuration loaded above.
        mAppModels = new AppModels(mApplicationContext);

        // Must follow the AppModels creation: initFresco calls getRestConnector, which
        // dereferences mAppModels and would throw a NullPointerException if it were still null.
        initFresco();

        ServerClock.getInstance().registerToReceiveTimeChangeActions(mContext);

        // Use 16 volume increments.
        AudioManager.setVolumeIncrements(16);

        //initialize PathHelper
        PathHelper.init(mContext);

        // Registers the application object itself as a bus subscriber; onTerminate unregisters it.
        BusProvider.getInstance().register(mContext);

        APP_NAME = mContext.getString(R.string.app_name);

    }

    protected void initFresco() {

        // Image requests reuse the HTTP client of the plain REST connector instead of building a
        // separate client.
        ImagePipelineConfig config = OkHttpImagePipelineConfigFactory.newBuilder(
                mApplicationContext,
                AppManager.getRestConnector().getHttpClient(mApplicationContext)
        ).build();
        Fresco.initialize(mApplicationContext, config);
    }

    protected void initClientConfigManager() {
        ClientConfigManager ccm = ClientConfigManager.getInstance();
        ccm.loadSharedPreferences(mApplicationContext);

        //detect fresh install/upgrade
        String appVersionInPref = ccm.getString("CONFIG_APP_VERSION");
        // First-launch branch: a missing stored version, or a stored value equal to this fixed
        // version string, are both handled as a fresh install and the current version is stored.
        if (appVersionInPref == null || appVersionInPref.equals("0.0.100")) {
            //no stored version yet: first launch
            SharedPrefsManager.getInstance().setAppLaunchFirstTime(true);
            ccm.setSetting("CONFIG_APP_VERSION", AppUtil.getApplicationVersion(mContext), true);
        //upgrade from one version to other
        } else if (!appVersionInPref.equalsIgnoreCase(AppUtil.getApplicationVersion(mContext))) {
            ccm.restoreDefaultValues();
            ccm.setSetting("CONFIG_APP_VERSION", AppUtil.getApplicationVersion(mContext), true);
            GcmManager.getInstance().resetStateOnUpgrade();
        }
    }

    protected void initCrashlytics() {
        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .listener(new CrashlyticsListener() {
                    @Override
                    public void crashlyticsDidDetectCrashDuringPreviousExecution() {
                        // Runs when a crash from the previous run is detected and records it under
                        // APP_CRASH_RECORD in the default shared preferences; commit writes
                        // synchronously.
                        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                                .putBoolean("APP_CRASH_RECORD", true).commit();

                    }
                }).build();

        // Fabric must be started before the Crashlytics.setString calls below.
        Fabric.with(mApplicationContext, new Crashlytics.Builder().core(core)
                .build());
        ClientConfigManager ccm = ClientConfigManager.getInstance();

        Crashlytics.setString("build_user", "jenkinsslave");
        Crashlytics.setString("device_serial", Build.SERIAL);
        Crashlytics.setString("device_name", Constants.DEVICE_NAME);
        Crashlytics.setString("git_sha", "e22256c39c07833d96c9e550d49a80e08ada98b5");
        Crashlytics.setString("server", ccm.getString("CONFIG_HOST"));
        // Joins carrier, product and version with slashes; for example "a", "b" and "c" give
        // "a/b/c".
        Crashlytics.setString("vid",
                ccm.getString("CONFIG_CARRIER") + "/" + ccm.getString("CONFIG_PRODUCT") + "/" + ccm.getString("CONFIG_VERSION"));
        Crashlytics.setString("media_engine_version", MediaManager.getMediaEngineVersion());
    }

    protected void initLocalytics() {
        Localytics.setLoggingEnabled(false);
        // Kept in a field so onTerminate can unregister the same callbacks object.
        mLocalyticsCallbacks = new LocalyticsActivityLifecycleCallbacks(this);
        this.registerActivityLifecycleCallbacks(mLocalyticsCallbacks);
        Localytics.setPushNotificationOptions(new PushNotificationOptions.Builder()
                .setSmallIcon(R.drawable.icon_notification)
                .setAccentColor(this.getResources().getColor(R.color.actionbar_bg_color))
                .build());


    }

    /**
     * Detects the device type. Phones and tablets are told apart by screen size; TV devices
     * by the UI mode, with Amazon Fire TV recognized by model and manufacturer.
     */
    private void detectDeviceType() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // The TV check comes first, so a device in television UI mode is never classed as a tablet
        // or phone.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            // Both conditions must hold: the model string contains "AFT" and the manufacturer
            // matches ignoring case; any other TV device becomes ANDROID_TV.
            if (Build.MODEL.contains("AFT") && Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
                mDeviceType = DeviceType.FIRE_TV;
            } else {
                mDeviceType = DeviceType.ANDROID_TV;
            }
        } else {
            // Outside TV mode, the tablet or mobile choice comes from a boolean resource rather
            // than from a size calculation made here.
            boolean isTablet = this.getResources().getBoolean(R.bool.is_tablet);
            if (isTablet) {
                mDeviceType = DeviceType.TABLET;
            } else {
                mDeviceType = DeviceType.MOBILE;
            }
        }
    }

    /**
     * Delegates to the lifecycle tracker; throws a NullPointerException if called before onCreate.
     */
    public static Boolean isAppBackgrounded() {
        return mLifeCycle.isAppBackgrounded();
    }

    public static Boolean isAppForegroundActive() {
        return mLifeCycle.isAppForegroundActive();
    }

    public static Observable<RXSequenceEvent> getStartUpSequence() {
        return mLifeCycle.getStartUpSequence();
    }

    @Override
    public void onTerminate() {
        this.unregisterActivityLifecycleCallbacks(mLifeCycle);
        this.unregisterActivityLifecycleCallbacks(mLocalyticsCallbacks);
        BusProvider.getInstance().unregister(this);
        Fresco.shutDown();
        super.onTerminate();
    }

    /**
     * Recreates the shared data models, if they exist
     */
    public static void cleanupConfiguration() {

        // Only recreates the models when they already existed. The new instance reads
        // configuration again, and its lazily built connectors and models are rebuilt on demand,
        // but callers that kept references to the old objects still hold them.
        if (mAppModels != null) {
            mAppModels = null;
            mAppModels = new AppModels(mContext);
        }
    }

    public static void deepLinkReceived() {
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // for this action receive the intent.
        Intent deepLinkIntent = new Intent("com.symerex.mobiconnect.DEEPLINK_RECEIVED");
        LocalBroadcastManager.getInstance(AppManager.getContext()).sendBroadcast(deepLinkIntent);
    }

    public static void pushNotificationReceived() {
        Intent intent = new Intent("com.symerex.mobiconnect.PUSH_NOTIFICATION_RECEIVED");
        LocalBroadcastManager.getInstance(AppManager.getContext()).sendBroadcast(intent);
    }

    public static AppModels getModels() {
        return mAppModels;
    }

    /**
     * Each connector getter asks the current mAppModels, so after cleanupConfiguration they return
     * connectors from the new instance.
     */
    public static MobiRestConnector getRestConnector() {
        return mAppModels.getRestConnector();
    }

    public static MobiRestConnector getCarrierRestConnector() {
        return mAppModels.getCarrierRestConnector();
    }

    public static MobiRestConnector getSecureRestConnector() {
        return mAppModels.getSecureRestConnector();
    }

    public static String getSessionId() {
        // Computed on first use as device info followed by whole seconds since the epoch; for
        // example, 12345678 ms gives the suffix 12345.
        if (mSessionId == null) {
            mSessionId = AppUtil.getDeviceInfo() + System.currentTimeMillis()/ 1000;
        }
        return mSessionId;
    }

    public Toast showToast(String message) {
        // The toast is created on the calling thread, but show is posted to the main looper; the
        // returned Toast may not be visible yet when this method returns.
        final Toast t = Toast.makeText(mApplicationContext,
                message, Toast.LENGTH_LONG);
        new Handler(AppManager.this.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        t.show();
                    }
                });
        return t;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Device checks compare mDeviceType, which is null before onCreate, so each of them returns
     * false then.
     */
    public static boolean isTablet() {
        return mDeviceType == DeviceType.TABLET;
    }

    public static boolean isMobile() { return  mDeviceType == DeviceType.MOBILE; }

    public static boolean isTVDevice() {
        return  mDeviceType == DeviceType.ANDROID_TV || mDeviceType == DeviceType.FIRE_TV;
    }

    public static DeviceType getDeviceType() {
        return mDeviceType;
    }

    /**
     * Read from string resources, not derived from mDeviceType.
     */
    public static String getDeviceTypeAsString() {
        return mContext.getResources().getString(R.string.device_type);
    }

    public static String getDeviceTypeForGA() {
        return mContext.getResources().getString(R.string.device_type_ga);
    }

    /**
     * Device types used for device specific layout, settings etc.
     */
    public static enum DeviceType {
        MOBILE,
        TABLET,
        ANDROID_TV,
        FIRE_TV
    }

}
