/*
 * Keeps the push opt-in state and this device's push registration in one private preferences file,
 * reached through a single lazily created instance. The opt-in dialog flow reads and writes the
 * user action and the launch count; registration gets a token from InstanceID, stores it, then
 * saves it on the server for the signed-in profile, while unregistration removes the server
 * setting and deletes the token. Every network step runs on the io scheduler and errors become
 * false, so callers see booleans or status strings rather than errors. Whenever the registered
 * flag changes it is mirrored into SharedPrefsManager.
 */
package com.symerex.client.connect.core.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.connect.core.util.SharedPrefsManager;
import com.symerex.client.rest.PrefsAPI;
import com.symerex.client.rest.data.NotificationSettingsResponse;
import com.symerex.client.rest.data.SaveNotificationSettingsPostData;
import com.symerex.client.util.MobiUtil;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * Push notification opt-in and GCM registration.
 * <p/>
 * It remembers what the user answered to the opt-in dialog (user action: -1 never asked, 1 accepted,
 * 2 declined or cancelled), counts app launches (the dialog is asked again after a decline once
 * enough launches have passed), and registers this device for push: a GCM token from InstanceID,
 * then the token saved as the profile's notification setting on the server (PrefsAPI).
 */
public class GcmManager {

    public static final String TAG = GcmManager.class.getSimpleName();

    /** Request code of the Play Services resolution dialog; its result is broadcast by the activity. */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Action of the local broadcast that ends a pending verifyOrUpdatePlayServices; the activity
     * sends it with the resolution result, and the dialog code sends it itself on cancel or when
     * no dialog can be shown.
     */
    public static final String PLAY_SERVICES_STATUS_UPDATE = "com.symerex.mobiconnect.PLAY_SERVICES_STATUS_UPDATE";

    /**
     * Status strings emitted by isUserRegisteredWithServer.
     */
    public static final String REGISTERED = "registered";
    public static final String PREVIOUSLY_REGISTERED = "previously_registered";
    public static final String NOT_REGISTERED = "not_registered";

    /** Notification types this device registers for. */
    public static final String NOTIFICATION_TYPE_PUSH = "push";

    /**
     * Private preferences file holding every key below.
     */
    private static final String PREFS_NAME = "com.symerex.client.connect.core.GCM_PREFERENCES";
    /**
     * Keys are this prefix joined directly to the key name, with no separator.
     */
    private static final String KEY_PREFIX = "com.symerex.client.connect.core";
    /** Launches counted since the last time the dialog was shown (read by MessageWarden). */
    public static final String KEY_LAUNCH_COUNT = KEY_PREFIX + "NOTIFICATION_LAUNCH_APP_COUNT";
    private static final String KEY_USER_ACTION = KEY_PREFIX + "NOTIFICATION_USER_ACTION";
    private static final String KEY_SHOW_AFTER_DENIED = KEY_PREFIX + "NOTIFICATION_SHOW_AFTER_USER_DENIED";
    /**
     * The last token obtained; removeRegistration needs it to delete the server setting and clears
     * it afterwards.
     */
    private static final String KEY_REGISTRATION_TOKEN = KEY_PREFIX + "GCM_REGISTRATION_TOKEN";
    /**
     * Local record of a successful server save; setRegistered keeps it equal to
     * SharedPrefsManager's push flag.
     */
    private static final String KEY_REGISTERED_WITH_SERVER = KEY_PREFIX + "GCM_REGISTERED_WITH_SERVER";

    private static GcmManager sInstance;

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized GcmManager getInstance() {
        if (sInstance == null) {
            sInstance = new GcmManager();
        }
        return sInstance;
    }

    private GcmManager() {
    }

    private Context getContext() {
        return AppManager.getContext();
    }

    public SharedPreferences getGCMPreferences() {
        // Writes here use apply, which updates the in-memory values at once, so later reads in
        // this process see them before they reach disk.
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ------------------------------------------------------------------------------------------
    // Play Services
    // ------------------------------------------------------------------------------------------

    public static boolean isPlayServicesAvailable(Context context) {
        // Any status other than SUCCESS, including ones the user could resolve, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Emits true when Play Services are usable. Otherwise, if the user can fix it, shows the Play
     * Services dialog and emits whether they are usable once the user has acted on it (or cancelled
     * it); when it cannot be fixed the observable fails.
     */
    public static Observable<Boolean> verifyOrUpdatePlayServices(final Activity activity) {
        // Nothing is checked or shown until someone subscribes; each subscription checks again.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                final int status = availability.isGooglePlayServicesAvailable(activity);
                if (status == ConnectionResult.SUCCESS) {
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                    return;
                }
                // A status the user cannot resolve ends with onError rather than false, so
                // subscribers must handle both outcomes.
                if (!availability.isUserResolvableError(status)) {
                    subscriber.onError(new IllegalStateException("Google Play Services unavailable: " + status));
                    return;
                }
                // Local broadcasts stay within this app's process.
                final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity.getApplicationContext());
                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Unregisters itself first so that a second broadcast cannot emit twice.
                        broadcastManager.unregisterReceiver(this);
                        if (!subscriber.isUnsubscribed()) {
                            // Availability is checked again, so a dismissed dialog or an update
                            // that did not help emits false.
                            subscriber.onNext(isPlayServicesAvailable(context));
                            subscriber.onCompleted();
                        }
                    }
                };
                broadcastManager.registerReceiver(receiver, new IntentFilter(PLAY_SERVICES_STATUS_UPDATE));
                // Unsubscribing before any broadcast arrives also removes the receiver.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        broadcastManager.unregisterReceiver(receiver);
                    }
                }));
                // The dialog has to be created and shown on the UI thread, while the subscription
                // may run on another thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialog dialog = availability.getErrorDialog(activity, status, PLAY_SERVICES_RESOLUTION_REQUEST,
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        // A cancelled dialog ends the wait through the same
                                        // broadcast, and the receiver then emits the current
                                        // availability.
                                        broadcastManager.sendBroadcast(new Intent(PLAY_SERVICES_STATUS_UPDATE));
                                    }
                                });
                        if (dialog != null && !activity.isFinishing()) {
                            dialog.show();
                        } else {
                            // With no dialog, or an activity that is finishing, the wait ends at
                            // once with the current availability.
                            broadcastManager.sendBroadcast(new Intent(PLAY_SERVICES_STATUS_UPDATE));
                        }
                    }
                });
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // Opt-in state
    // ------------------------------------------------------------------------------------------

    /** @return -1 when never asked, 1 when the user accepted, 2 when declined or cancelled */
    public int getUserActionFlag() {
        // -1 is what an unset key reads as, meaning the user was never asked.
        return getGCMPreferences().getInt(KEY_USER_ACTION, -1);
    }

    public void setUserAction(int userAction) {
        SharedPreferences.Editor editor = getGCMPreferences().edit().putInt(KEY_USER_ACTION, userAction);
        // Only a decline also restarts the launch count at 0 and allows the dialog again after the
        // wait; 1 and other values store just the action.
        if (userAction == 2) {
            // Declining starts the wait before the dialog may be shown again.
            editor.putInt(KEY_LAUNCH_COUNT, 0).putBoolean(KEY_SHOW_AFTER_DENIED, true);
        }
        editor.apply();
    }

    public void increaseAppLaunchCount() {
        SharedPreferences prefs = getGCMPreferences();
        // A missing count reads as 0, so the first launch stores 1.
        prefs.edit().putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1).apply();
    }

    public void setLaunchCount(int count) {
        getGCMPreferences().edit().putInt(KEY_LAUNCH_COUNT, count).apply();
    }

    public int getLaunchCount() {
        return getGCMPreferences().getInt(KEY_LAUNCH_COUNT, 0);
    }

    /** @return whether the dialog may be shown again after the user declined it */
    public boolean shouldShowNotificationAfterNoThanks() {
        // Defaults to true, so a user who never declined is not held back by this flag.
        return getGCMPreferences().getBoolean(KEY_SHOW_AFTER_DENIED, true);
    }

    public void setShouldShowWindowAfterUserDenied(boolean shouldShow) {
        getGCMPreferences().edit().putBoolean(KEY_SHOW_AFTER_DENIED, shouldShow).apply();
    }

    /**
     * After an app upgrade, a user who declined push is asked again once enough launches of the new
     * version have passed.
     */
    public void resetStateOnUpgrade() {
        // Only a decline is reset; an accepted or never-asked state is left alone.
        if (getUserActionFlag() == 2) {
            getGCMPreferences().edit()
                    .putBoolean(KEY_SHOW_AFTER_DENIED, true)
                    .putInt(KEY_LAUNCH_COUNT, 0)
                    .apply();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Registration
    // ------------------------------------------------------------------------------------------

    /**
     * Gets a push token and saves it on the server for the signed-in profile. Emits true when the
     * device is registered, false when it could not be. subscriber may be null.
     */
    public void register(Subscriber<Boolean> subscriber) {
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Context context = getContext();
                // Blocking token request for the sender id from resources; run keeps it on the io
                // scheduler.
                String token = InstanceID.getInstance(context)
                        .getToken(context.getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                // Stored before the credential check, so the token is kept even when the server
                // step is skipped and false is emitted.
                getGCMPreferences().edit().putString(KEY_REGISTRATION_TOKEN, token).apply();
                Authentication authentication = new Authentication(context);
                String profileId = Authentication.getProfileId();
                String bearer = authentication.getAuthTokenBearer();
                // Without a signed-in profile and a bearer token the server step is skipped, false
                // is emitted and the registered flag is left as it was.
                if (!MobiUtil.isValid(profileId) || !MobiUtil.isValid(bearer)) {
                    return false;
                }
                // If the save throws, setRegistered is not reached and run turns the error into
                // false.
                getPrefsAPI(context).saveNotificationSetting(bearer, profileId, createSetting(token));
                // Marked registered only after the server call has returned.
                setRegistered(true);
                return true;
            }
        }, subscriber);
    }

    /**
     * Removes this device's notification setting from the server and drops the push token. Emits
     * whether the server removal succeeded. subscriber may be null.
     */
    public void unregister(Subscriber<Boolean> subscriber) {
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Errors propagate to run, which emits false for them.
                return removeRegistration();
            }
        }, subscriber);
    }

    /**
     * Called before signing out, while the credentials still exist: the registration is removed
     * from the server and locally. Always emits (true when the server removal succeeded).
     */
    public void onUserLoggedOut(Subscriber<Boolean> subscriber) {
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    // Unlike unregister, failures are caught here so the registered flag is still
                    // cleared when the server or InstanceID call fails.
                    return removeRegistration();
                } catch (Exception e) {
                    MobiLog.getLog().w(TAG, "Push unregistration at sign-out failed: {}", e.toString());
                    setRegistered(false);
                    return false;
                }
            }
        }, subscriber);
    }

    private boolean removeRegistration() throws Exception {
        Context context = getContext();
        // A null token means this device holds no registration, so the server delete is skipped.
        String token = getGCMPreferences().getString(KEY_REGISTRATION_TOKEN, null);
        boolean removed = false;
        String profileId = Authentication.getProfileId();
        String bearer = new Authentication(context).getAuthTokenBearer();
        // The server entry is identified by a setting built from the stored token, matching the
        // one register saved.
        if (token != null && MobiUtil.isValid(profileId) && MobiUtil.isValid(bearer)) {
            getPrefsAPI(context).deleteNotificationSetting(bearer, profileId, createSetting(token));
            removed = true;
        }
        // Runs whether or not the server step ran, so the device's push token is dropped in every
        // case that gets this far.
        InstanceID.getInstance(context).deleteToken(context.getString(R.string.gcm_sender_id),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        getGCMPreferences().edit().remove(KEY_REGISTRATION_TOKEN).apply();
        setRegistered(false);
        // true only when the server delete was made and did not throw.
        return removed;
    }

    /**
     * Emits REGISTERED when the server holds this device's token for the profile,
     * PREVIOUSLY_REGISTERED when the user accepted push and the device had a token the server no
     * longer holds (so it should register again), NOT_REGISTERED otherwise.
     */
    public Observable<String> isUserRegisteredWithServer(final Context context) {
        // Deferred until subscription and run on the io scheduler; the caller chooses the thread
        // it observes on.
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String token = getGCMPreferences().getString(KEY_REGISTRATION_TOKEN, null);
                String profileId = Authentication.getProfileId();
                String bearer = new Authentication(context).getAuthTokenBearer();
                // Without a stored token or credentials the server is not asked, and a user who
                // accepted push is reported as previously registered so the caller can register
                // again.
                if (token == null || !MobiUtil.isValid(profileId) || !MobiUtil.isValid(bearer)) {
                    return getUserActionFlag() == 1 ? PREVIOUSLY_REGISTERED : NOT_REGISTERED;
                }
                NotificationSettingsResponse response = getPrefsAPI(context).getNotificationSetting(bearer, profileId);
                if (response != null && response.notification_settings != null) {
                    for (SaveNotificationSettingsPostData setting : response.notification_settings) {
                        // Matched by device token only; settings of other devices on the same
                        // profile are ignored.
                        if (token.equals(setting.device_token)) {
                            return REGISTERED;
                        }
                    }
                }
                return getUserActionFlag() == 1 ? PREVIOUSLY_REGISTERED : NOT_REGISTERED;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Marks the device as registered when the server already holds its registration.
     */
    public void manuallySetRegistration() {
        // Sets the local flag and the SharedPrefsManager push flag without calling the server.
        setRegistered(true);
    }

    public boolean isRegistered() {
        return getGCMPreferences().getBoolean(KEY_REGISTERED_WITH_SERVER, false);
    }

    private void setRegistered(boolean registered) {
        getGCMPreferences().edit().putBoolean(KEY_REGISTERED_WITH_SERVER, registered).apply();
        // Keeps the app-wide push preference in step with the registration flag.
        SharedPrefsManager.getInstance().setAllowPushNotification(registered);
    }

    private static SaveNotificationSettingsPostData createSetting(String token) {
        SaveNotificationSettingsPostData setting = new SaveNotificationSettingsPostData();
        setting.device_token = token;
        setting.platform = "android";
        // The platform is fixed to android and the only notification type is push.
        setting.notification_types.add(NOTIFICATION_TYPE_PUSH);
        return setting;
    }

    private static PrefsAPI getPrefsAPI(Context context) {
        return AppManager.getSecureRestConnector().getPrefService(context);
    }

    private static void run(Callable<Boolean> work, Subscriber<Boolean> subscriber) {
        // fromCallable defers the work until subscription, onErrorReturn turns any thrown error
        // into a logged false, and the chain runs on the io scheduler, so subscribers get onNext
        // and onCompleted but never onError.
        Observable<Boolean> observable = Observable.fromCallable(work)
                .onErrorReturn(new rx.functions.Func1<Throwable, Boolean>() {
                    @Override
                    public Boolean call(Throwable throwable) {
                        MobiLog.getLog().w(TAG, "Push registration call failed: {}", throwable.toString());
                        return false;
                    }
                })
                .subscribeOn(Schedulers.io());
        if (subscriber != null) {
            observable.subscribe(subscriber);
        } else {
            // With no subscriber the work still runs; its result is dropped.
            observable.subscribe();
        }
    }
}
