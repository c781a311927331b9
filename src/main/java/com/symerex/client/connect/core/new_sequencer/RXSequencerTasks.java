/*
 * Groups the app's startup and session steps as static nested task classes, each extending either
 * RXSequencerTask, whose execute ends a passed Subscriber, or RXActivityEventSequencerTask, whose
 * execute reports through notifyToFinish, notifyToCancel and notifyToError. Each task has the same
 * three hooks: assertionErrorCheck guards a precondition, isCompletedAlready reports whether the
 * work can be skipped, and execute does the work. Tasks share no fields with one another; they
 * pass state through app-wide singletons such as ClientConfigManager, SharedPrefsManager,
 * VendingManager, GcmManager and AppManager's models. That makes order matter: three tasks refuse
 * to run before a client config is loaded. Results come back through callbacks, RxJava streams or
 * local broadcasts, while some REST calls here run synchronously inside execute.
 */
package com.symerex.client.connect.core.new_sequencer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.localytics.android.Localytics;
import com.symerex.GA.InfoBlocks.AppInfo;
import com.symerex.GA.InfoBlocks.DeviceInfo;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.AppModels;
import com.symerex.client.connect.core.Constants;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.gcm.GcmManager;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.context.EventContext;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.connect.core.media.ClosedCaptionManager;
import com.symerex.client.connect.core.media.playback.NielsenEvents;
import com.symerex.client.connect.core.shop.PurchaseManager;
import com.symerex.client.connect.core.shop.ShopABHelper;
import com.symerex.client.connect.core.ui.alert.AbstractAlert;
import com.symerex.client.connect.core.ui.alert.Alert;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.connect.core.util.FilterManager;
import com.symerex.client.connect.core.util.ForceUpgradeManager;
import com.symerex.client.connect.core.util.NetworkManager;
import com.symerex.client.connect.core.util.PermissionManager;
import com.symerex.client.connect.core.util.SharedPrefsManager;
import com.symerex.client.connect.core.util.SupportedMediaUtil;
import com.symerex.client.connect.core.util.blackout.BlackoutManager;
import com.symerex.client.connect.core.util.rx.EmptySubscriber;
import com.symerex.client.media.MediaInitParams;
import com.symerex.client.media.MediaManager;
import com.symerex.client.media.constants.SupportedMediaType;
import com.symerex.client.media.exceptions.MediaException;
import com.symerex.client.personalization.PrefsDataModel;
import com.symerex.client.personalization.RecentsEvent;
import com.symerex.client.rest.CoreAPI;
import com.symerex.client.rest.CoreAPIv2;
import com.symerex.client.rest.MobiRestConnector;
import com.symerex.client.rest.MobiRestURL;
import com.symerex.client.rest.data.AppCheck;
import com.symerex.client.rest.data.DefaultConstants;
import com.symerex.client.rest.data.Device;
import com.symerex.client.rest.data.DeviceListResponse;
import com.symerex.client.rest.data.FavoriteListItem;
import com.symerex.client.rest.data.ab.ABConfig;
import com.symerex.client.util.AppUtil;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.NetworkUtil;
import com.symerex.client.vending.InitCallback;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.error.VendingException;
import com.symerex.client.vending.offers.RawOffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Holds no state of its own and only serves as a namespace for the task classes. Each task's
 * constructor takes the current Activity and passes it to the parent class.
 */
public class RXSequencerTasks {

    //Start at application launch

    public static class LoadClientConfigSequencerTask extends RXSequencerTask {

        public LoadClientConfigSequencerTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            //always run since client config load has to happen on every load
            return false;
        }

        /**
         * Completion is deferred until ClientConfigManager runs the given Runnable after
         * loadConfig finishes, using the REST connector from AppManager's models. This task never
         * calls onError itself, so a failed load still shows up to the sequencer as a completed
         * step.
         */
        @Override
        public void execute(final Subscriber<? super RXSequenceEvent> subscriber) {
            ClientConfigManager.getInstance().loadConfig(AppManager.getModels().getRestConnector(), new Runnable() {
                @Override
                public void run() {
                    MobiLog.getLog().d("RXSequencerTask", "LoadClientConfig: complete");
                    // The log line runs before onCompleted, so it always appears ahead of any work
                    // the sequencer starts next.
                    subscriber.onCompleted();
                }
            });
        }
    }

    public static class ClearEasterEggOverridesSequencerTask extends RXSequencerTask {

        public ClearEasterEggOverridesSequencerTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        /**
         * The task is skipped when there is no valid application context or when
         * ClientConfigManager.Overrides reports that nothing is stored. It therefore clears
         * overrides only on a run that actually finds some set.
         */
        @Override
        public boolean isCompletedAlready() {
            Context context = getValidAppContext();
            boolean overridesSet = ClientConfigManager.Overrides.areAnyOverridesSet(context);
            boolean canceled = context == null || !overridesSet;
            // The second placeholder is always filled with the constant false. The context is
            // printed through its toString.
            MobiLog.getLog().i("RXSequencerTask", "Clear overrides task: Context == {}, DEBUG build == {}, overrides set == {}, is completed == {}",
                    context, false, overridesSet, canceled);
            return canceled;
        }

        @Override
        public void execute(Subscriber<? super RXSequenceEvent> subscriber) {
            MobiLog.getLog().i("RXSequencerTask", "Clearing overrides");
            ClientConfigManager.Overrides.clearOverrides();
            // Completion is only signalled while the subscriber is still attached. The clearing
            // itself has already happened by then, whether or not anyone is still listening.
            if (!subscriber.isUnsubscribed()) {
                subscriber.onCompleted();
            }
        }
    }

    public static class LoadClientDictionarySequencerTask extends RXSequencerTask {

        public LoadClientDictionarySequencerTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            //always run
            return false;
        }

        @Override
        public void execute(final Subscriber<? super RXSequenceEvent> subscriber) {
            // Works like the client config load: the subscriber completes from the Runnable that
            // downloadDictionary invokes, and no error is reported from this task.
            ClientConfigManager.getInstance().downloadDictionary(new Runnable() {
                @Override
                public void run() {
                    subscriber.onCompleted();
                }
            });
        }
    }

    public static class InitializeAnalyticsTrackerSequencerTask extends RXSequencerTask {

        public InitializeAnalyticsTrackerSequencerTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            // requires a loaded client config
            return ClientConfigManager.getInstance().getClientConfig() != null;
        }

        /**
         * The existence of a tracker is the completion marker. Once Analytics.getTracker returns
         * non-null, later runs in the same process skip this setup.
         */
        @Override
        public boolean isCompletedAlready() {
            return Analytics.getTracker() != null;
        }

        @Override
        public void execute(final Subscriber<? super RXSequenceEvent> subscriber) {
            Context context = getValidAppContext();

            // Without a context the task completes quietly instead of failing. The tracker stays
            // unset, so isCompletedAlready lets a later run try again.
            if (context == null) {
                subscriber.onCompleted();
                return;
            }

            // Analytics is switched off for all the setup steps that follow and switched back on
            // at the end. Keep any new app, device or profile setup between these two calls.
            Analytics.setEnabled(false);
            Analytics.initializeTracker(context);

            ClientConfigManager ccm = ClientConfigManager.getInstance();

            // Builds carrier/product/version from three client config strings. For example,
            // carrier "a", product "b" and version "3" give "a/b/3", which becomes the AppInfo
            // version field next to the configured host.
            StringBuilder cpv = new StringBuilder();
            cpv.append(ccm.getString("CONFIG_CARRIER")).append("/")
                    .append(ccm.getString("CONFIG_PRODUCT")).append("/")
                    .append(ccm.getString("CONFIG_VERSION"));

            AppInfo appInfo = new AppInfo("MobileApp", "examplecarrier", cpv.toString(), ccm.getString("CONFIG_HOST"));
            Analytics.setAppInfo(appInfo);

            // The device record carries the device id from AppUtil and the app name. Three further
            // fields and the last constructor argument are left as empty strings, and the app name
            // is reused as the user agent.
            DeviceInfo deviceInfo = new DeviceInfo(AppUtil.getDeviceId(context), "", "", "",
                    context.getResources().getString(R.string.app_name),
                    "");
            deviceInfo.setUserAgent(context.getResources().getString(R.string.app_name));
            deviceInfo.setDeviceType(AppManager.getDeviceTypeForGA());

            // The system service is taken from AppManager's context rather than the one checked
            // above. The network operator name reported by TelephonyManager becomes the device
            // brand.
            TelephonyManager telephonyManager = (TelephonyManager) AppManager.getContext().
                    getSystemService(Context.TELEPHONY_SERVICE);
            final String carrierName = telephonyManager.getNetworkOperatorName();
            deviceInfo.setBrand(carrierName);

            Analytics.setDeviceInfo(deviceInfo);

            // Only users without an auth token get the "anonymous" profile ID, in both Analytics
            // and Localytics. For signed-in users this task leaves the profile ID untouched.
            Authentication auth = new Authentication(context);
            if (!auth.hasAuthToken()) {
                Analytics.setProfileID("anonymous");
                Localytics.setCustomerId("anonymous");
            }

            Analytics.setEnabled(true);

            // The local broadcast goes out before onCompleted, so in-process receivers registered
            // for GA_INITIALIZE_FINISHED hear about it while the tracker is already enabled.
            Intent gaInitializeIntent = new Intent("com.symerex.mobiconnect.GA_INITIALIZE_FINISHED");
            LocalBroadcastManager.getInstance(AppManager.getContext()).sendBroadcast(gaInitializeIntent);
            subscriber.onCompleted();
        }
    }

    public static class InitializeEventContextSequencerTask extends RXSequencerTask {

        /**
         * The flag is static, so it holds for the whole process across task instances. It is set
         * to true only at the end of execute and is never reset in this code.
         */
        private static boolean initializedEventContext = false;

        public InitializeEventContextSequencerTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            // requires a loaded client config
            return ClientConfigManager.getInstance().getClientConfig() != null;
        }

        @Override
        public boolean isCompletedAlready() {
            return initializedEventContext;
        }

        @Override
        public void execute(final Subscriber<? super RXSequenceEvent> subscriber) {
            // idInfo stays null when the lookup throws any of the three caught exceptions. That
            // leaves advertId null, and the event context is still built, just without an
            // advertising ID.
            AdvertisingIdClient.Info idInfo = null;
            Context context = getValidAppContext();

            if (context == null) {
                subscriber.onCompleted();
                return;
            }

            try {
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (IOException e) {
            } catch (GooglePlayServicesNotAvailableException e) {
            } catch (GooglePlayServicesRepairableException e) {
            }

            String advertId = null;
            if (idInfo != null) {
                advertId = idInfo.getId();
            }

            // The event context's app info combines fixed identifiers with the stored locale from
            // SharedPrefsManager and the host from AppManager's REST settings.
            // DefaultLocaleCheckTask is what fills that locale the first time.
            MobiLog
                    .getLog()
                    .getEventContext()
                    .setAppInfo("examplecarrier",
                            "com.symerex.client.connect.core",
                            "1.0",
                            "Android",
                            SharedPrefsManager.getInstance().getLocale(),
                            AppManager.getModels().getRestSettings().getHost(),
                            "MobileApp");
            EventContext context2 = MobiLog.getLog().getEventContext();

            String deviceId = AppUtil.getDeviceId(context);
            context2.setDeviceInfo(context, deviceId, advertId);

            SharedPrefsManager spm = SharedPrefsManager.getInstance();
            // An empty stored value means no anonymous ID exists yet. A random UUID is generated
            // once and persisted, and later launches reuse it. The value is read back from prefs
            // so the context gets exactly what was stored.
            if ("".equals(spm.getAnonymousUserID())) {
                spm.setAnonymousUserID(UUID.randomUUID().toString());
            }
            context2.setAnonymousUserID(spm.getAnonymousUserID());

            // getDisplayCountry returns the country name in the default locale's language. For
            // example, a default of en_US yields "United States", not a code.
            context2.setCountry(Locale.getDefault().getDisplayCountry());

            // Set only after every step above has run, so the early return for a missing context
            // leaves the flag false and lets the task run again later.
            initializedEventContext = true;

            subscriber.onCompleted();
        }
    }

    public static class StartBlackoutHeartbeatSequencerTask extends RXSequencerTask {

        public StartBlackoutHeartbeatSequencerTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            //always run
            return false;
        }

        @Override
        public void execute(final Subscriber<? super RXSequenceEvent> subscriber) {
            // Runs on every sequence because isCompletedAlready is always false, so initBlackout
            // is called each time. The subscriber completes right after that call returns.
            BlackoutManager.getInstance().initBlackout();
            subscriber.onCompleted();
        }
    }

    public static class DefaultLocaleCheckTask extends RXSequencerTask {

        public DefaultLocaleCheckTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            // The task is skipped once SharedPrefsManager holds a locale that MobiUtil.isValid
            // accepts. The device default is therefore captured once, and a later change of device
            // language does not overwrite the stored value.
            return MobiUtil.isValid(SharedPrefsManager.getInstance().getLocale());
        }

        @Override
        public void execute(final Subscriber<? super RXSequenceEvent> subscriber) {

            // Locale.toString gives forms such as "en_US", or "en" when no country is set. This is
            // the string stored as the app locale.
            String locale = Locale.getDefault().toString();

            SharedPrefsManager.getInstance().setLocale(locale);
            MobiLog.getLog().d("RXSequencerTask", "Default locale set to: {}", locale);

            subscriber.onCompleted();
        }
    }

    public static class InitializeFacebookSDK extends RXSequencerTask {

        public InitializeFacebookSDK(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            // The task is skipped once the Facebook SDK reports that it is initialized. That makes
            // repeated sequences in one process harmless.
            return FacebookSdk.isInitialized();
        }

        @Override
        public void execute(final Subscriber<? super RXSequenceEvent> subscriber) {

            Context appContext = getValidAppContext();
            if (appContext == null) {
                subscriber.onCompleted();
            } else {
                // The application ID comes from the facebook_app_id string resource and is handed
                // to the SDK before sdkInitialize runs.
                FacebookSdk.setApplicationId(appContext.getString(R.string.facebook_app_id));
                FacebookSdk.sdkInitialize(appContext);

                if (!subscriber.isUnsubscribed()) {
                    subscriber.onCompleted();
                }
            }
        }
    }

    public static class CheckGCMRegistrationSequencerTask extends RXSequencerTask {

        public CheckGCMRegistrationSequencerTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            // skipped without a profile id or auth token, or when the user chose to skip
            Authentication authentication = new Authentication(getValidAppContext());
            return !authentication.hasProfileId() || !authentication.hasAuthToken() || GcmManager.getInstance().getUserActionFlag() == 2;
        }

        @Override
        public void execute(final Subscriber<? super RXSequenceEvent> subscriber) {
            // The status string picks one of three paths. "registered" marks registration locally
            // and completes. "previously_registered" registers again and completes when register
            // emits or fails. Any other value simply completes. The comparison ignores case.
            GcmManager.getInstance().isUserRegisteredWithServer(getValidAppContext()).subscribe(new Action1<String>() {
                @Override
                public void call(String registration_status) {
                    if (registration_status.equalsIgnoreCase("registered")) {
                        GcmManager.getInstance().manuallySetRegistration();
                    } else if (registration_status.equalsIgnoreCase("previously_registered")) {
                        GcmManager.getInstance().register(new EmptySubscriber<Boolean>() {
                            @Override
                            public void onNext(Boolean isRegistered) {
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onCompleted();
                            }
                        });
                        // The return keeps the outer onCompleted from firing before register
                        // reports back. Otherwise the task would complete twice: once here and
                        // once in the register callback.
                        return;
                    }
                    subscriber.onCompleted();
                }
            }, new Action1<Throwable>() {
                // A failed status lookup is only logged at debug level and the task still
                // completes, so GCM problems never stop the sequence.
                @Override
                public void call(Throwable throwable) {
                    // The reason stays an empty string when no throwable is delivered, so the log
                    // line never prints a null message.
                    String reason = "";
                    if (throwable != null) {
                        reason = throwable.getMessage();
                    }
                    MobiLog.getLog().d("RXSequencerTask", "check for GCM registration failed: " + reason);
                    subscriber.onCompleted();
                }
            });
        }
    }


    public static class LoadABConfigSequencerTask extends RXSequencerTask {

        /**
         * Captured once in the constructor from the Activity's application context. execute reads
         * this stored value rather than calling getValidAppContext.
         */
        private Context mContext;

        public LoadABConfigSequencerTask(Activity activity) {
            super(activity);
            mContext = activity.getApplicationContext();
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            //this task is only to init experiment cache so always execute
            return false;
        }

        @Override
        public void execute(final Subscriber<? super RXSequenceEvent> subscriber) {
            Context context = mContext;

            // Request parameters for the A/B call. localeID joins language and country, so en_US
            // gives "en_US" and a locale with no country gives "en_". deviceType is "phone" when
            // AppManager.isMobile is true and "tablet" otherwise. osVersion and deviceName come
            // from Build.
            final String version = AppUtil.getApplicationVersion(context);
            final String networkType = NetworkUtil.getNetworkInfo(context).networkType.toString();
            final Locale locale = context.getResources().getConfiguration().locale;
            final String localeID = locale.getLanguage() + "_" + locale.getCountry();
            final String deviceType = AppManager.isMobile() ? "phone" : "tablet";
            final String platform = "android";
            final String osVersion = Build.VERSION.RELEASE;
            final String deviceName = Build.MODEL;


            MobiLog.getLog().d("RXSequencerTask", "Loading A/B Configuration...");
            // The request Observable is turned into a Single. In RxJava 1, toSingle signals
            // onError when the source emits no item or more than one, so those cases end in the
            // error branch below.
            AppManager.getModels()
                    .getRestConnector()
                    .getCoreServices(mContext)
                    .getABConfig(deviceType,
                            networkType,
                            version,
                            platform,
                            osVersion,
                            deviceName,
                            localeID)
                    .toSingle()
                    .subscribe(new SingleSubscriber<ABConfig>() {
                        @Override
                        public void onSuccess(ABConfig config) {
                            MobiLog.getLog().d("RXSequencerTask", "Load A/B Config complete.");
                            // The experiment provider receives a new config only on success. On
                            // failure it keeps whatever it already had, and either way the task
                            // completes.
                            AppManager.getModels().getExperimentProvider().setABConfig(config);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(Throwable error) {
                            // this sequencer task is to initialize the cache so no processing of response is necessary
                            // for either success or failure
                            MobiLog.getLog().d("RXSequencerTask", "Failed to load A/B Config.");
                            subscriber.onCompleted();

                        }
                    });
        }
    }

    public static class InitFilterManagerSequencerTask extends RXSequencerTask {

        public InitFilterManagerSequencerTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            // The task is skipped once FilterManager reports that it is initialized. Otherwise
            // init runs synchronously and the subscriber completes right after it.
            return FilterManager.getInstance().isInited();
        }

        @Override
        public void execute(Subscriber<? super RXSequenceEvent> subscriber) {
            FilterManager.getInstance().init();
            subscriber.onCompleted();
        }
    }

    public static class InitNetworkManagerSequencerTask extends RXSequencerTask {

        public InitNetworkManagerSequencerTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            // The task is skipped when NetworkManager already reports a connection, so init is not
            // repeated while connected.
            return NetworkManager.isConnected();
        }

        @Override
        public void execute(final Subscriber<? super RXSequenceEvent> subscriber) {

            Context appContext = getValidAppContext();

            if (appContext == null) {
                subscriber.onCompleted();
                return;
            }

            // After init, connectivity is checked again. This is one of the few tasks that fails
            // the sequence: it reports onError with an airplane-mode message after showing the
            // airplane error, or with a no-connection message.
            NetworkManager.init(appContext);
            if (NetworkManager.isConnected()) {
                subscriber.onCompleted();
            } else {
                if (NetworkUtil.isAirplaneModeOn(appContext)) {
                    NetworkManager.showAirplaneModeError(appContext);
                    subscriber.onError(new Throwable("airplane mode error"));
                } else {
                    subscriber.onError(new Throwable("no network connection error"));
                }
            }
        }
    }


    //Start at permission checks

    public static class PermissionCheckSequencerTask extends RXActivityEventSequencerTask {

        /**
         * Finishes the owning task on any broadcast it receives. The intent's extras are ignored;
         * only the registered action matters.
         */
        private final class PermissionCheckReceiver extends BroadcastReceiver {
            @Override
            public final void onReceive(Context context, Intent intent) {
                notifyToFinish();
            }
        }

        /**
         * Non-null only between registration in execute and the first finish, cancel or error
         * hook. unregisterReceiver resets it.
         */
        private PermissionCheckReceiver mPermissionCheckReceiver;
        private final Context appContext;

        /**
         * Null-guarded and nulling the field afterwards, so calling it more than once is harmless.
         * That covers the case where more than one end hook runs.
         */
        private void unregisterReceiver() {
            if (mPermissionCheckReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(mPermissionCheckReceiver);
                mPermissionCheckReceiver = null;
            }
        }
        /**
         * Each of the three end hooks unregisters the receiver, so it does not stay attached to
         * LocalBroadcastManager after the task ends.
         */
        @Override
        protected void finishTask() {
            unregisterReceiver();
        }

        @Override
        protected void cancelTask() {
            unregisterReceiver();
        }

        @Override
        protected void errorTask(Throwable throwable) {
            unregisterReceiver();
        }

        public PermissionCheckSequencerTask(Activity activity) {
            super(activity);
            appContext = activity.getApplicationContext();
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            // Runtime permissions exist only from Android M (API 23) on, so older devices skip the
            // check. Newer ones skip it only when every critical permission is already granted.
            return !AppUtils.isAndroidMOrHigher() || PermissionManager.getInstance().hasAppGrantedAllCriticalPermissions();
        }

        /**
         * The receiver is registered before PermissionManager asks the user, so it is already
         * listening when the success broadcast arrives. Only the success action is registered, so
         * in this class the task finishes solely through that broadcast.
         */
        @Override
        public void execute() {
            Activity curActivity = getValidActivity();
            if (curActivity != null) {
                mPermissionCheckReceiver = new PermissionCheckReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.symerex.mobiconnect.PERMISSION_CHECK_FINISHED_SUCCESSFULLY");
                LocalBroadcastManager.getInstance(appContext).registerReceiver(mPermissionCheckReceiver, intentFilter);
                PermissionManager.getInstance().requestUserForPermissions(curActivity);
            } else {
                // A missing activity is treated as an error here, whereas AppCheckSequencerTask
                // finishes quietly in the same case.
                notifyToError(new SimpleException("Permission check failed, no activity found!"));
            }
        }
    }

    public static class AppCheckSequencerTask extends RXActivityEventSequencerTask {

        private final class ForceUpgradeCancelledReceiver extends BroadcastReceiver {
            @Override
            public final void onReceive(Context context, Intent intent) {
                notifyToFinish();
            }
        }

        /**
         * Field initializers run after the super constructor, so this reads the valid context
         * derived from the activity passed to the constructor.
         */
        private final Context appContext = getValidAppContext();
        private ForceUpgradeCancelledReceiver mForceUpgradeCancelledReceiver;
        /**
         * The latest app-check response. It is kept on the task and also handed to
         * ForceUpgradeManager.
         */
        private AppCheck mAppCheck;

        private void unregisterReceiver() {
            if (mForceUpgradeCancelledReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(mForceUpgradeCancelledReceiver);
                mForceUpgradeCancelledReceiver = null;
            }
        }
        @Override
        protected void finishTask() {
            unregisterReceiver();
        }

        @Override
        protected void cancelTask() {
            unregisterReceiver();
        }

        @Override
        protected void errorTask(Throwable throwable) {
            unregisterReceiver();
        }

        public AppCheckSequencerTask(Activity currentActivity) {
            super(currentActivity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            //should always happen at app launch
            return false;
        }

        /**
         * The force-upgrade path ends through the FORCE_UPGRADE_CANCELLED broadcast, so the
         * receiver is registered before any network call or navigation happens.
         */
        @Override
        public void execute() {
            final Activity curActivity = getValidActivity();
            if (curActivity == null) {
                notifyToFinish();
                return;
            }

            mForceUpgradeCancelledReceiver = new ForceUpgradeCancelledReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.symerex.mobiconnect.FORCE_UPGRADE_CANCELLED");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(mForceUpgradeCancelledReceiver, intentFilter);

            CoreAPI coreAPI = AppManager.getRestConnector().getCoreServices(appContext);
            SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();

            // Stored version of the previous launch. It is compared with the running version to
            // detect that an upgrade has just been installed.
            String lastlaunchedAppVersion = sharedPrefsManager.getLastLaunchedAppVersion();


            if (!lastlaunchedAppVersion.equals(AppUtil.getApplicationVersion(appContext))) {

                // Upgrade duration is the finish timestamp minus the start timestamp. For example,
                // start 1000 and finish 4000 give "3000", while zero or negative gives "". Because
                // both timestamps are reset to the same constant below, a repeat of this branch
                // computes 0 and logs an empty duration.
                long upgradeDuration = sharedPrefsManager.getUpgradeFinishTimeStamp() - sharedPrefsManager.getUpgradeStartTimeStamp();
                String upgradeDurationString;
                if (upgradeDuration > 0) {
                    upgradeDurationString = String.valueOf(upgradeDuration);
                } else {
                    upgradeDurationString = "";
                }

                // "UNKNOWN" as the stored version is reported to analytics as an empty previous
                // version.
                if (lastlaunchedAppVersion.equals("UNKNOWN")) {
                    lastlaunchedAppVersion = "";
                }

                Analytics.logUpgradeFinished(AppUtil.getApplicationVersion(appContext), lastlaunchedAppVersion, upgradeDurationString);
                sharedPrefsManager.setUpgradeFinishTimestamp(DefaultConstants.LONG_VALUE);
                sharedPrefsManager.setUpgradeStartTimestamp(DefaultConstants.LONG_VALUE);
            }

            //Fetch app check
            try {
                final String locale;
                Locale locale1 = appContext.getResources().getConfiguration().locale;
                locale = locale1.getLanguage() + "_" + locale1.getCountry();
                // checkForAppUpgrade is a synchronous call that blocks until the server answers.
                // It throws RetrofitError on failure, which the catch below handles. The locale is
                // sent as language_country, for example "en_US".
                mAppCheck = coreAPI.checkForAppUpgrade(AppUtil.getApplicationVersion(appContext), locale);

                ForceUpgradeManager.getInstance().setAppCheck(mAppCheck);

                // The last-launched version is stored only after the check returns. A failed check
                // therefore leaves the old value, and the next launch logs the upgrade-finished
                // event again.
                SharedPrefsManager.getInstance().setLastLaunchedAppVersion(AppUtil.getApplicationVersion(appContext));

                if (mAppCheck != null && MobiUtil.isValid(mAppCheck.target_version)) {
                    Analytics.setUpgradeInfo(mAppCheck.target_version);
                }

                // Decision order: a null response, an invalid app_check, an invalid url, or
                // "allow" all finish the task. Then "deny" blocks with an alert, and any other
                // app_check value leads to the upgrade screen. Because url is tested first, "deny"
                // with an empty url finishes without showing the alert.
                if (mAppCheck == null || !MobiUtil.isValid(mAppCheck.app_check) || !MobiUtil.isValid(mAppCheck.url) || mAppCheck.app_check.equals("allow")) {
                    // No need to upgrade. Notify the sequencer to move to finish state
                    Analytics.logUpgradeCheck("No");
                    notifyToFinish();
                    return;
                }
                if (mAppCheck.app_check.equals("deny")) {
                    // The app can't proceed, so show a blocking alert
                    String errorMessage = MobiUtil.isValid(mAppCheck.message) ? mAppCheck.message
                            : appContext.getString(R.string.device_not_supported);
                    // The deny alert cannot be cancelled. Its message falls back to
                    // device_not_supported when the server sends none. Dismissing it or failing to
                    // show it both cancel the sequence.
                    new ErrorAlert.Builder(ErrorType.GENERIC_ERROR)
                            .title(R.string.error).message(errorMessage)
                            .noAnalytics()
                            .isCancelable(false)
                            .onErrorDismissed(new ErrorAlert.DefaultErrorListener() {
                                @Override
                                public void onUserDismissedError(ErrorType errorType) {
                                    notifyToCancel();
                                }
                            })
                            .onFailedToShowCallback(new AbstractAlert.FailedToShowCallback() {
                                @Override
                                public void onFailedToShow() {
                                    notifyToCancel();
                                }
                            })
                            .queue();
                    return;
                }
                // need to move to force upgrade page
                Analytics.logUpgradeCheck("Yes");
                // Navigates to the upgrade path with request code 1 and an empty intent. The task
                // stays pending until the FORCE_UPGRADE_CANCELLED broadcast calls notifyToFinish.
                final String path = PathHelper.getUpgrade();
                final Intent intent = new Intent();

                //Start force upgrade activity and wait for callback to move to an onFinish state
                Flow.goTo(curActivity, path, null, 1, intent);

            } catch (RetrofitError e) {
                // The backend call failed, tell the user something generic
                if (!curActivity.isFinishing()) {
                    // The server-error alert is queued only while the activity is not finishing.
                    // Otherwise the task reports an error, because no UI can be shown. Dismissing
                    // the alert or failing to show it cancels the sequence.
                    new ErrorAlert.Builder(ErrorType.NETWORK_ERROR)
                            .title(R.string.server_error_title)
                            .message(R.string.obe_server_error)
                            .analyticsErrorMessage(appContext.getString(R.string.obe_server_error))
                            .isCancelable(false)
                            .onErrorDismissed(new ErrorAlert.DefaultErrorListener() {
                                @Override
                                public void onUserDismissedError(ErrorType errorType) {
                                    notifyToCancel();
                                }
                            })
                            .onFailedToShowCallback(new AbstractAlert.FailedToShowCallback() {
                                @Override
                                public void onFailedToShow() {
                                    notifyToCancel();
                                }
                            })
                            .queue();
                } else {
                    notifyToError(new SimpleException("app check retrofit error"));
                }

            }
        }
    }


    //Start at the initialize vending

    public static class VendingRefreshSubscriptions extends RXSequencerTask {

        public VendingRefreshSubscriptions(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            // The task is skipped when there is no context, when vending is not initialized, when
            // vending is in anonymous mode, or when the user is not AUTHENTICATED. It runs only
            // for a signed-in user with non-anonymous vending.
            Context appContext = getValidAppContext();
            return appContext == null ||
                    !VendingManager.getInstance().isInitialized() ||
                    VendingManager.getInstance().isAnonymousMode() ||
                    new Authentication(appContext).getAuthenticationState() != Authentication.AuthState.AUTHENTICATED;
        }

        @Override
        public void execute(final Subscriber<? super RXSequenceEvent> subscriber) {

            // Offers for the user are fetched and passed to refreshSubscriptions. A fetch error is
            // ignored and the task still completes, so this step never fails the sequence.
            ShopABHelper.getInstance().requestAndTransformOfferIdsForUser().subscribe(new Action1<List<RawOffer>>() {
                @Override
                public void call(List<RawOffer> shopOfferData) {
                    VendingManager.getInstance().refreshSubscriptions(shopOfferData);

                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onCompleted();
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onCompleted();
                    }
                }
            });
        }
    }


    public static class InitVendingManagerTask extends RXActivityEventSequencerTask {

        public InitVendingManagerTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            return VendingManager.getInstance().isInitialized();
        }

        /**
         * A missing activity or context finishes the task instead of failing it, leaving vending
         * uninitialized so isCompletedAlready lets a later run try again.
         */
        @Override
        public void execute() {

            final Activity curActivity = getValidActivity();
            Context appContext = getValidAppContext();

            if (curActivity == null || appContext == null) {
                notifyToFinish();
                return;
            }

            // Four API clients are built: v1 and v2 from both the plain and the secure connector.
            // Note that init takes them in the order plain v1, secure v1, plain v2, secure v2,
            // which differs from the declaration order.
            CoreAPI coreAPI = AppManager.getRestConnector().getCoreServices(appContext);
            CoreAPIv2 coreAPIv2 = AppManager.getRestConnector().getCoreV2Services(appContext);
            CoreAPI secureCoreAPI = AppManager.getSecureRestConnector().getCoreServices(appContext);
            CoreAPIv2 secureCoreAPIv2 = AppManager.getSecureRestConnector().getCoreV2Services(appContext);

            // The ghost_packs client config value is passed to VendingManager as a raw JSON
            // string, without parsing here.
            String ghostPacksJSON = ClientConfigManager.getInstance().getString("ghost_packs");

            VendingManager.getInstance().init(appContext, coreAPI, secureCoreAPI, coreAPIv2, secureCoreAPIv2, ghostPacksJSON,
                    new InitCallback() {
                        @Override
                        public void onSuccess() {
                            // On success the PurchaseManager refresh manager is set up before the
                            // task finishes, so later tasks see it ready.
                            PurchaseManager.getInstance().initRefreshManager();
                            notifyToFinish();
                        }

                        @Override
                        public void onFailure(VendingException e) {
                            Analytics.logPurchaseError("Vending failed", "Vending/Subscriptions failed to initialize");
                            // A null error code becomes "", so the message still formats, just
                            // with an empty code. Both ways of closing the alert call
                            // notifyToFinish, so a vending init failure does not stop the
                            // sequence.
                            String errorCode = e.getErrorCode() == null ? "" : e.getErrorCode();
                            final String errorText = curActivity.getString(R.string.vending_error_body) + " "
                                    + curActivity.getString(R.string.vending_error_code, errorCode);
                            new Alert.Builder().title(R.string.server_error_title).message(errorText).onDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    //alert raised but not really an error in here, finish.
                                    notifyToFinish();
                                }
                            }).onFailedToShowCallback(new AbstractAlert.FailedToShowCallback() {
                                @Override
                                public void onFailedToShow() {
                                    //alert failed to show, but anyway finish.
                                    notifyToFinish();
                                }
                            }).show(curActivity);
                        }
                    }, PurchaseManager.getInstance().isPrepaidPurchaseFlow());

            // The offer fetch starts right after init is called, without waiting for InitCallback.
            // Its success does not notify the sequencer, while its failure reports notifyToError.
            ShopABHelper.getInstance().requestAndTransformOfferIdsForUser().subscribe(new Action1<List<RawOffer>>() {
                @Override
                public void call(List<RawOffer> shopOfferData) {
                    VendingManager.getInstance().refreshSubscriptions(shopOfferData);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    notifyToError(throwable);
                }
            });
        }
    }

    /**
     * Shared flow for sign-in and sign-out. Subclasses supply isUserSignedIn and their own skip
     * rule, and every other hook is inherited.
     */
    private static abstract class VendingSignInStatusChange extends RXActivityEventSequencerTask {

        VendingSignInStatusChange(Activity activity) {
            super(activity);
        }

        abstract boolean isUserSignedIn();

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            // Requires an initialized VendingManager, since both subclasses only update existing
            // vending state.
            return VendingManager.getInstance().isInitialized();
        }

        @Override
        public boolean isCompletedAlready() {
            //This needs to happen through-out the lifecycle of the app
            return false;
        }

        @Override
        public void execute() {
            final Activity curActivity = getValidActivity();

            if (curActivity == null) {
                notifyToFinish();
                return;
            }

            // The Authentication instance comes from the application context, while the user ID
            // comes from the static Authentication.getProfileId.
            Authentication authentication = new Authentication(curActivity.getApplicationContext());
            String userId = Authentication.getProfileId();

            // VendingManager is told about the status change first. The offers are then fetched
            // and passed to refreshDataOnSignIn, and both steps run on both sign-in and sign-out.
            VendingManager.getInstance().onUserSignInStatusChanged(isUserSignedIn(), userId, authentication);

            ShopABHelper.getInstance().requestAndTransformOfferIdsForUser().subscribe(new Action1<List<RawOffer>>() {
                @Override
                public void call(List<RawOffer> shopOfferData) {
                    VendingManager.getInstance().refreshDataOnSignIn(shopOfferData, new InitCallback() {
                        @Override
                        public void onSuccess() {
                            // On success, a local SUBSCRIPTION_CHANGED broadcast tells in-process
                            // listeners that entitlements may differ. The purchase refresh manager
                            // is then set up again, and the task finishes.
                            Intent subscriptionChangedIntent = new Intent("com.symerex.vending.SUBSCRIPTION_CHANGED");
                            LocalBroadcastManager.getInstance(curActivity.getApplicationContext()).sendBroadcast(subscriptionChangedIntent);

                            //REFRESH PURCHASE MANAGER
                            PurchaseManager.getInstance().initRefreshManager();
                            notifyToFinish();
                        }

                        @Override
                        public void onFailure(VendingException e) {
                            handleException(e, curActivity);
                        }
                    });
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    handleException(throwable, curActivity);
                }
            });
        }

        /**
         * The analytics label depends on the error type. Only a VendingException whose
         * isNetworkError is true is logged as a network error; everything else is logged as a
         * purchase error. Unlike InitVendingManagerTask, both ways of closing the alert end with
         * notifyToError, so a sign-in or sign-out failure fails the sequence.
         */
        private void handleException(Throwable e, final Activity curActivity) {
            if (e instanceof VendingException && ((VendingException) e).isNetworkError()) {
                Analytics.logNetworkError("Generic network error", curActivity.getString(R.string.obe_server_error));
            } else {
                Analytics.logPurchaseError("Vending failed", "Vending/Subscriptions failed to initialize");
            }
            // The error code is filled only from a VendingException with a non-null code. For
            // example, a code "E1" is formatted through vending_error_code and appended after the
            // body with one space.
            String errorCode = "";


            if (e != null && e instanceof VendingException) {
                VendingException exception = (VendingException) e;
                if (exception.getErrorCode() != null)
                    errorCode = exception.getErrorCode();
            }

            final String errorText = curActivity.getString(R.string.vending_error_body) + " "
                    + curActivity.getString(R.string.vending_error_code, errorCode);
            new Alert.Builder().title(R.string.server_error_title).message(errorText)
                    .onDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            notifyToError(new SimpleException(errorText));
                        }
                    }).onFailedToShowCallback(new AbstractAlert.FailedToShowCallback() {
                @Override
                public void onFailedToShow() {
                    notifyToError(new SimpleException(errorText));
                }
            }).show(curActivity);
        }
    }

    public static class VendingSignIn extends VendingSignInStatusChange {

        public VendingSignIn(Activity activity) {
            super(activity);
        }

        @Override
        boolean isUserSignedIn() {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            // Sign-in is skipped when vending is already out of anonymous mode, so running it
            // twice does not repeat the refresh.
            return !VendingManager.getInstance().isAnonymousMode();
        }

    }

    public static class VendingSignOut extends VendingSignInStatusChange {

        public VendingSignOut(Activity activity) {
            super(activity);
        }

        @Override
        boolean isUserSignedIn() {
            return false;
        }

        @Override
        public boolean isCompletedAlready() {
            // Sign-out is skipped when vending is already in anonymous mode. It is the mirror of
            // VendingSignIn's rule.
            return VendingManager.getInstance().isAnonymousMode();
        }

    }


    public static class GooglePlayServicesCheck extends RXActivityEventSequencerTask {

        public static final String TAG = GooglePlayServicesCheck.class.getSimpleName();

        public GooglePlayServicesCheck(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            // The task is skipped when there is no context, when Play Services are already
            // available, or on a TV device.
            final Context appContext = getValidAppContext();
            return appContext == null ||

                    GcmManager.isPlayServicesAvailable(appContext) ||
                    AppManager.isTVDevice();
        }

        @Override
        public void execute() {

            waitUntilVerified();

        }

        /**
         * Each time the verify stream emits false, the method calls itself and subscribes to a
         * fresh verifyOrUpdatePlayServices call. This repeats until it emits true or errors, with
         * no retry limit here. The activity is fetched again on every round, and a missing one
         * cancels the sequence.
         */
        private void waitUntilVerified() {
            Activity activity = getValidActivity();
            if (activity == null) {
                notifyToCancel();
                return;
            }

            Observable<Boolean> observable = GcmManager.verifyOrUpdatePlayServices(activity);

            observable.subscribe(new EmptySubscriber<Boolean>() {
                @Override
                public void onNext(Boolean verified) {

                    if (verified) {
                        MobiLog.getLog().d(TAG, "Google Play Services have been verified, task complete");
                        notifyToFinish();
                    } else {
                        MobiLog.getLog().d(TAG, "Google Play Services have NOT been verified. Attempting to verify...");
                        waitUntilVerified();
                    }

                }

                // An error from the verify stream cancels the sequence rather than failing it,
                // matching the missing-activity case above.
                @Override
                public void onError(Throwable e) {
                    MobiLog.getLog().e(TAG, "Unrecoverable Google Play Services Error, closing application...");
                    notifyToCancel();
                }
            });

        }
    }

    public static class DeviceRegisterSequencerTask extends RXActivityEventSequencerTask {

        public DeviceRegisterSequencerTask(Activity activity) {
            super(activity);
        }

        /**
         * The auth check runs only when a context is available; with a null context the method
         * returns true. A missing auth token signals onError on the subscriber and returns false.
         */
        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            Context appContext = getValidAppContext();
            boolean canGo = true;
            if (appContext != null) {
                Authentication authentication = new Authentication(appContext);
                if (!authentication.hasAuthToken()) {
                    subscriber.onError(new Throwable("auth error while registering for device"));
                    canGo = false;
                }
            }
            return canGo;
        }

        @Override
        public boolean isCompletedAlready() {
            // Registration is attempted on every sequence. The server answers 200 when the device
            // is already known, which also finishes the task.
            return false;
        }

        @Override
        public void execute() {
            final Activity currentActivity = getValidActivity();
            if (currentActivity == null) {
                notifyToFinish();
                return;
            }

            final Context appContext = currentActivity.getApplicationContext();
            CoreAPI coreAPI = AppManager.getRestConnector().getCoreServices(appContext);
            // The device is described by the AppUtil device ID for AppManager's context,
            // Constants.DEVICE_NAME and the fixed type "phone-android".
            Device thisDevice = new Device(AppUtil.getDeviceId(AppManager.getContext()), Constants.DEVICE_NAME, "phone-android");
            try {
                // registerDevice is a synchronous call that sends the bearer token, the device and
                // the profile ID. 201 means a new registration and 200 means one already exists;
                // both finish the task.
                Response response = coreAPI.registerDevice(new Authentication(appContext).getAuthTokenBearer(), thisDevice, Authentication.getProfileId());
                MobiLog.getLog().d("RXSequencerTask", "Device registration status:{}", response.getStatus());
                switch (response.getStatus()) {
                    case 201:
                        MobiLog.getLog().i("RXSequencerTask", "Initial device registration was successful.");
                        notifyToFinish();
                        break;
                    case 200:
                        MobiLog.getLog().i("RXSequencerTask", "Device has already been registered");
                        notifyToFinish();
                        break;
                    default:
                        break;
                }
            } catch (RetrofitError error) {
                // The status stays -1 when the RetrofitError carries no HTTP response, for example
                // when no response was received. -1 then takes the default branch of
                // showFailureAlert.
                int responseStatus = -1;
                if (error.getResponse() != null) {
                    responseStatus = error.getResponse().getStatus();
                }
                MobiLog.getLog().i("RXSequencerTask", "Failed to register Device. Registration response status:{}", responseStatus);
                showFailureAlert(currentActivity, responseStatus);
            }
        }

        /**
         * Only status 403 leads to an alert: it is treated as the device limit and lists the
         * user's devices. Every other status, including -1, finishes the task quietly. The two
         * extra lookups are synchronous calls.
         */
        private void showFailureAlert(final Activity activity, int registrationStatus) {

            Context context = activity.getApplicationContext();
            String message;
            try {
                switch (registrationStatus) {
                    case 403:
                        CoreAPI coreAPI = AppManager.getRestConnector().getCoreServices(context);
                        // The maximum comes from getAllowedDevices, and the names from
                        // getRegisteredDevices. For example, max 5 with devices "Tablet" and
                        // "Phone" formats the message with 5 and "Tablet, Phone".
                        int maximumAllowed = coreAPI.getAllowedDevices(new Authentication(context).getAuthTokenBearer(),
                                Authentication.getProfileId()).max;
                        DeviceListResponse registeredDevices = coreAPI.getRegisteredDevices(
                                new Authentication(context).getAuthTokenBearer(),
                                Authentication.getProfileId());

                        List<String> deviceNames = new ArrayList<>();
                        for (Device registeredDevice : registeredDevices.devices)
                            deviceNames.add(registeredDevice.device_name);
                        String listOfDeviceNames = MobiUtil.listToString(deviceNames, ", ");
                        message = context.getString(R.string.device_registration_maximum_error_message, maximumAllowed, listOfDeviceNames);
                        Analytics.logDeviceLimitError();
                        break;
                    default:
                        notifyToFinish();
                        return;
                }
            } catch (RetrofitError e) {
                // If either lookup fails, the alert still shows, with the generic registration
                // server error in place of the device list.
                message = context.getString(R.string.device_registration_server_error_message);
            }
            // The alert cannot be cancelled and sends no analytics. Dismissing it or failing to
            // show it both report notifyToError, which fails the sequence.
            new ErrorAlert.Builder(ErrorType.GENERIC_ERROR)
                    .title(R.string.device_registration_error_title)
                    .message(message)
                    .isCancelable(false)
                    .noAnalytics()
                    .onErrorDismissed(new ErrorAlert.DefaultErrorListener() {
                        @Override
                        public void onUserDismissedError(ErrorType errorType) {
                            notifyToError(new Exception("Device registration error"));
                        }
                    })
                    .onFailedToShowCallback(new AbstractAlert.FailedToShowCallback() {
                        @Override
                        public void onFailedToShow() {
                            notifyToError(new Exception("Device registration error"));
                        }
                    }).show(activity);
        }

    }

    public static class InitPersonalizationTask extends RXSequencerTask {

        public InitPersonalizationTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            //Data model may have been switched to the authenticated model in another task
            return AppManager.getModels().isPrefDataModelAuthenticated();
        }

        @Override
        public void execute(final Subscriber<? super RXSequenceEvent> subscriber) {
            Context currentContext = getValidAppContext();
            if (currentContext == null) {
                subscriber.onCompleted();
                return;
            }

            AppModels models = AppManager.getModels();
            // The switch is requested, then the result is checked again. If the model is still not
            // authenticated, the task completes without syncing.
            models.switchToAuthenticatedPrefDataModel(currentContext);
            // The model is fetched again after the switch, so the sync calls run on the
            // authenticated model and not on the one held before.
            final PrefsDataModel model = AppManager.getModels().getPrefDataModel();
            if (models.isPrefDataModelAuthenticated()) {
                MobiLog.getLog().d("RXSequencerTask", "Switched Underlying Personalization Model to User's.");
                // synchronize favorites
                Single<Boolean> favoritesSync = model.synchronizeFavorites()
                        .map(new Func1<List<FavoriteListItem>, Boolean>() {
                            @Override
                            public Boolean call(List<FavoriteListItem> favorites) {
                                MobiLog.getLog().d("RXSequencerTask", "Synchronized Favorites.");
                                return true;
                            }
                        });

                // synchronize recents
                Single<Boolean> recentsSync = model.synchronizeRecents()
                        .map(new Func1<List<RecentsEvent>, Boolean>() {
                            @Override
                            public Boolean call(List<RecentsEvent> recents) {
                                MobiLog.getLog().d("RXSequencerTask", "Synchronized Recently Watched Events.");
                                return true;
                            }
                        });

                // Single.concat subscribes to the recents sync only after the favorites sync
                // succeeds. An error in either one ends the stream, so a favorites failure skips
                // recents for this run. The error is logged and the task still completes.
                Observable<Boolean> sync = Single.concat(favoritesSync, recentsSync);
                sync.subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        MobiLog.getLog().w("Favorites Data Model failed to sync with error: {}", e.getMessage());
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onNext(Boolean synced) {}
                });
            } else {
                subscriber.onCompleted();
            }
        }
    }
    public static class SupportedMediaClassesSequencerTask extends RXSequencerTask {

        public SupportedMediaClassesSequencerTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            // Needs a loaded client config, like the analytics and event context tasks. loadData
            // runs synchronously on every sequence before completion.
            return ClientConfigManager.getInstance().getClientConfig() != null;
        }

        @Override
        public boolean isCompletedAlready() {
            return false;
        }

        @Override
        public void execute(final Subscriber<? super RXSequenceEvent> subscriber) {
            SupportedMediaUtil.getInstance().loadData();
            subscriber.onCompleted();
        }
    }
    public static class InitMediaSequencerTask extends RXSequencerTask {

        public InitMediaSequencerTask(Activity activity) {
            super(activity);
        }

        /**
         * Reads the media_policy_sd client config entry as a two-dimensional string array, which
         * is passed unchanged to MediaInitParams.
         */
        private String[][] getMediaPolicy() {
            return ClientConfigManager.getInstance().getMediaPolicy("media_policy_sd");
        }

        private String getVevoPlayerUrl() {
            ClientConfigManager ccm = ClientConfigManager.getInstance();
            String host = ccm.getString("CONFIG_HOST");
            String carrier = ccm.getString("CONFIG_CARRIER");
            String product = ccm.getString("CONFIG_PRODUCT");
            String version = ccm.getString("CONFIG_VERSION");
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("https://");
            urlBuilder.append(host);
            urlBuilder.append("/core/v5/resource/");
            urlBuilder.append(carrier);
            urlBuilder.append("/");
            urlBuilder.append(product);
            urlBuilder.append("/");
            urlBuilder.append(version);
            urlBuilder.append("/vevo-player.html");

            String url = urlBuilder.toString();
            return url;
        }

        /**
         * A null override_nielsen_settings falls back to the use-client-config resource value. The
         * result is true when the setting equals that value and enable_nielsen_logging is true, or
         * when the setting equals the override-on value. Any other setting returns false.
         */
        private boolean shouldEnableNielsen(Context context) {
            String useClientConfigSetting = context.getString(R.string.pref_nielsen_use_client_config);
            String overrideOnSetting = context.getString(R.string.pref_nielsen_override_on);

            ClientConfigManager ccm = ClientConfigManager.getInstance();
            String overrideNielsenSettings = ccm.getString("override_nielsen_settings");
            if (null == overrideNielsenSettings) {
                overrideNielsenSettings = useClientConfigSetting;
            }
            boolean enableNielsenLogging = ccm.getBool("enable_nielsen_logging");
            MobiLog.getLog().d("RXSequencerTask", "override nielsen settings == {}, enable nielsen logging == {}",
                    overrideNielsenSettings, enableNielsenLogging);

            return (useClientConfigSetting.equals(overrideNielsenSettings) && enableNielsenLogging)
                    || overrideOnSetting.equals(overrideNielsenSettings);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> subscriber) {
            // The profile ID check runs only when a context exists. A missing profile ID signals
            // onError on the subscriber and returns false.
            final Context context = getValidAppContext();
            boolean canContinue = true;
            if (context != null) {
                Authentication authentication = new Authentication(context);
                if (!authentication.hasProfileId()) {
                    // Not having profile id is an error state. Hence canceling all tasks
                    subscriber.onError(new Throwable("auth error while initializing media"));
                    canContinue = false;
                }
            }
            return canContinue;
        }

        @Override
        public boolean isCompletedAlready() {
            return false;
        }

        @Override
        public void execute(final Subscriber<? super RXSequenceEvent> subscriber) {
            final Context context = getValidAppContext();
            if(context != null){
                NielsenEvents nielsen = NielsenEvents.getInstance(context);
                nielsen.init();

                // disableMeter takes the negation of shouldEnableNielsen, so true from the config
                // check leaves the meter running.
                nielsen.disableMeter(!shouldEnableNielsen(context));

                MobiRestURL url = AppManager.getModels().getRestUrl();
                MobiRestURL secureUrl = AppManager.getModels().getSecureRestUrl();
                MobiRestConnector restConnector = AppManager.getRestConnector();
                ClientConfigManager ccm = ClientConfigManager.getInstance();

                // Only LIVE and VOD are declared as supported media types for this init.
                ArrayList<SupportedMediaType> supportedMediaTypes = new ArrayList<>();
                supportedMediaTypes.add(SupportedMediaType.LIVE);
                supportedMediaTypes.add(SupportedMediaType.VOD);

                MediaInitParams mediaInitParams = new MediaInitParams();
                mediaInitParams.setSID(AppManager.getSessionId());
                mediaInitParams.setContext(context);
                mediaInitParams.setCoreAPI(restConnector.getCoreServices(context));
                mediaInitParams.setDeviceType(AppManager.getDeviceTypeAsString());
                mediaInitParams.setAppVersion(ccm.getString("CONFIG_VERSION"));
                mediaInitParams.setSupportedMediaTypes(supportedMediaTypes);
                mediaInitParams.setPolicy(getMediaPolicy());
                mediaInitParams.setProfileID(Authentication.getProfileId());
                mediaInitParams.setAppID("com.symerex.client.connect.core");
                mediaInitParams.enableDRM(true);
                // The LM server URL comes from the secure REST URL and the RM server URL from the
                // plain one, each converted with toExternalForm.
                mediaInitParams.setLMServer(secureUrl.getDrmLMServerURL().toExternalForm());
                mediaInitParams.setRMServer(url.getDrmRMServerURL().toExternalForm());
                // ClientConfigManager is passed as the media delegate, and the token comes from a
                // new Authentication for the same context.
                mediaInitParams.setDelegate(ClientConfigManager.getInstance());
                mediaInitParams.setStreamManagerEnabled(ccm.getBool("CONFIG_STREAM_MANAGER"));
                mediaInitParams.setVevoPlayerUrl(getVevoPlayerUrl());
                mediaInitParams.setVevoPartnerKey(ccm.getString("vevo-partner-key"));
                mediaInitParams.setVevoSiteSection(ccm.getString("vevo-site-section"));
                mediaInitParams.setCarrier(ccm.getString("CONFIG_CARRIER"));
                mediaInitParams.setProduct(ccm.getString("CONFIG_PRODUCT"));
                mediaInitParams.setToken(new Authentication(context).getAuthToken());

                mediaInitParams.enableLog(true);

                //Initialize the media component.
                try {
                    // The latch with a count of 1 makes execute block until MediaManager calls
                    // onInited. The success flag and message are ignored, so the wait ends the
                    // same way for success and failure.
                    final CountDownLatch latch=new CountDownLatch(1);
                    MediaManager.getInstance().init(mediaInitParams, new SimpleMediaCallback(){
                        @Override
                        public void onInited(boolean success, String message) {
                            latch.countDown();
                        }
                    });
                    try {
                        // If the waiting thread is interrupted, the stack trace is printed and
                        // execution falls through to the caption init.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Closed captions are initialized only after media init has reported back
                    // through the latch.
                    ClosedCaptionManager.getInstance().init(getValidAppContext());
                } catch (MediaException e) {
                    // A MediaException from init skips the caption setup and signals onError with
                    // a generic message; the original message goes only to the debug log.
                    MobiLog.getLog().d("RXSequencerTask", "media library initialization exception: {}",e.getMessage());
                    subscriber.onError(new Throwable("Error during init media sequencer task"));
                }
            }
            // Reached when the context is null, so a missing context still completes, and after
            // the media and caption setup finishes.
            subscriber.onCompleted();
        }
    }
}
