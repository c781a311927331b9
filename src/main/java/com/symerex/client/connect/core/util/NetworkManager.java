/*
 * Tracks device connectivity through static state and passes each change to a single registered
 * listener. An instance registered as a broadcast receiver handles connectivity broadcasts by
 * re-running the status check. That check updates the static connected flag, analytics and
 * crash-report fields, then calls the listener's connected or disconnected method. Airplane-mode
 * broadcasts, when the mode is now on, show a blocking alert instead. init must run first, because
 * the status check does nothing while the stored context is null, and a listener set after init
 * only hears from the next connectivity broadcast.
 */
package com.symerex.client.connect.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.alert.AbstractAlert;
import com.symerex.client.connect.core.ui.alert.Alert;
import com.symerex.client.util.NetworkType;
import com.symerex.client.util.NetworkUtil;

import rx.Observable;
import rx.Subscriber;

/**
 * {@link NetworkManager} class handles checking of system network connection
 * & fires listener callback on {@link NetworkChangeListener}
 */
public class NetworkManager extends BroadcastReceiver {

    public static final String TAG = NetworkManager.class.getSimpleName();
    //Context instance for the intent filter
    private static Context mContext;
    //NetworkManager instance
    private static NetworkManager mInstance;
    //network change listener
    private static NetworkChangeListener mListener;
    /**
     * Result of the last availability check; stays false until a status check runs with a context
     * set.
     */
    private static boolean isConnected;

    /**
     * This method returns instance of {@link NetworkManager}
     *
     * @return NetworkManager - required to determine network change
     */
    public static NetworkManager getInstance() {
        // Creates the instance on the first call and returns that same object afterwards, so
        // register and unregister calls made through it refer to one receiver.
        if (mInstance == null) {
            mInstance = new NetworkManager();
        }
        return mInstance;
    }

    /**
     * This method returns context to be used for retrieving system service, shared preference etc
     *
     * @return Context
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * This method initialize Context to be used for retrieving system service, shared preference etc
     *
     * @param cxt Context
     */
    public static void init(Context cxt) {
        // The context has to be stored before the status check below, which skips all work while
        // it is null.
        mContext = cxt;
        // Initialize network status to check whether wifi/cellular connection is active or not on app launch
        getNetworkStatus();
    }

    /**
     * True only when a network is available and its type is neither UNKNOWN nor WIFI, so an active
     * Wi-Fi connection yields false. It reads its context from AppManager rather than from init,
     * and queries network info again for the log and for each comparison.
     */
    public static boolean isMobileNetworkAvailable() {
        Context context = AppManager.getContext();
        MobiLog.getLog().d(TAG, "NetworkAvailable: ", "Network Type: "
                + NetworkUtil.getNetworkInfo(context).networkType);
        return NetworkUtil.isNetworkAvailable(context)
                && NetworkUtil.getNetworkInfo(context).networkType != NetworkType.UNKNOWN
                && NetworkUtil.getNetworkInfo(context).networkType != NetworkType.WIFI;
    }

    /**
     * Uses the context stored by init.
     */
    public static String getNetworkType() {
        return NetworkUtil.getNetworkInfo(mContext).networkType.getValue();
    }

    public static String getGANetworkType() {
        return NetworkUtil.getNetworkInfo(mContext).gaNetworkType.getValue();
    }

    private static void getNetworkStatus() {
        // Without a context, neither the flag, analytics nor the listener are touched.
        if (mContext != null) {

            //Check network status
            if (isConnected = NetworkUtil.isNetworkAvailable(mContext)) {
                // The assignment in the condition both stores the flag and picks the branch, so
                // the operator name is recorded as the device brand only when connected.
                TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                Analytics.getDeviceInfo().setBrand(tManager.getNetworkOperatorName());
            }
            // Log context, analytics and the Crashlytics network_type field are refreshed on every
            // run, whether connected or not.
            MobiLog.getLog().getEventContext().updateNetworkInfo(mContext);
            NetworkUtil.SymeRexNetworkInfo networkInfo = NetworkUtil.getNetworkInfo(mContext);
            MobiLog.getLog().i(TAG, "getNetworkStatus, isConnected={}, networkType={}",
                    isConnected, networkInfo.networkType);

            Analytics.fillWifiNetworkInfo();
            Analytics.getDeviceInfo().setNetworkType(networkInfo.gaNetworkType.getValue());
            Crashlytics.setString("network_type", networkInfo.networkType.getValue());

            // The listener is called on every run, including the one from init, so repeated
            // connectivity broadcasts can report the same state more than once.
            if (mListener != null) {
                if (isConnected) {
                    mListener.onNetworkConnected(networkInfo);
                } else {
                    mListener.onNetworkDisconnected();
                }
            } else {
                MobiLog.getLog().d(TAG, "getNetworkStatus, listener is null.");
            }
        }

    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Turning airplane mode off shows nothing; only a broadcast arriving while the mode is on
        // raises the alert.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            getNetworkStatus();
        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction()) && NetworkUtil.isAirplaneModeOn(context)) {
            showAirplaneModeError(context);
        }
    }

    public static boolean isConnected() {
        return isConnected;
    }

    /**
     * This method register a listener for receiving callbacks from Network status
     *
     * @param networkChangeListener - listener
     */
    public static void setListener(NetworkChangeListener networkChangeListener) {
        mListener = networkChangeListener;
    }

    /**
     * The alert cannot be cancelled. Whichever button is pressed, a local CLOSE_APP broadcast is
     * sent afterwards, so choosing settings opens the airplane-mode settings and still asks the
     * app to close.
     */
    public static void showAirplaneModeError(final Context context) {
        new Alert.Builder()
                .title(R.string.airplane_mode_error_title)
                .message(R.string.airplane_mode_error_message)
                .isCancelable(false)
                .positiveButtonText(R.string.airplane_mode_error_exit_button)
                .negativeButtonText(R.string.airplane_mode_settings_button)
                .buttonListener(new AbstractAlert.ButtonListener() {
                    @Override
                    public void onDialogButtonClicked(final int buttonClicked) {
                        if (buttonClicked == DialogInterface.BUTTON_NEGATIVE) {
                            Flow.goToExternal(BaseActivity.getCurrentActivity(), new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS), 0);
                        }
                        Intent killIntent = new Intent("com.symerex.mobiconnect.CLOSE_APP");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(killIntent);
                    }
                }).queue();
    }

    /**
     * Registers this instance for both connectivity and airplane-mode broadcasts; the same
     * instance must later be passed to unregisterReceiver.
     */
    public void registerReceiver(final Context context) {
        MobiLog.getLog().d(TAG, "registerReceiver() - {}" + context);
        if (context != null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            context.registerReceiver(NetworkManager.this, filter);
        }
    }

    /**
     * The platform throws IllegalArgumentException for a receiver that is not registered; catching
     * it lets callers unregister twice without failing.
     */
    public void unregisterReceiver(final Context context) {
        MobiLog.getLog().d(TAG, "unregisterReceiver() - {}" + context);
        if (context != null) {
            try {
                context.unregisterReceiver(NetworkManager.this);
            } catch (IllegalArgumentException e) {
                MobiLog.getLog().d(TAG, "NetworkManager is already unregistered");
            }
        }
    }

    /**
     * Work runs on the subscribing thread unless a scheduler is applied. Wi-Fi is switched off,
     * then the code polls once per second, up to the max_mobile_network_available_retry resource
     * value. With a value of 5 it waits at most about five seconds. It needs the context set by
     * init.
     */
    public final Observable<Boolean> createSwitchToMobileNetworkObservable() {

        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                //disable the local wifi to force the network to switch to the mobile network.
                ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);

                // Check if system network has been switched to mobile or not within MAX_RETRY times.
                int maxRetry = mContext.getResources().getInteger(R.integer.max_mobile_network_available_retry);
                // The check runs before each sleep, so no sleep happens if mobile data is already
                // available. An interrupted sleep just ends that wait early, and the loop goes on.
                for (int trys = 0; !NetworkManager.isMobileNetworkAvailable() && trys < maxRetry; trys++) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        //ignore interrupt
                    }
                }
                // A fresh check is emitted once, then the stream completes; nothing is emitted to
                // a subscriber that has already unsubscribed.
                if (!subscriber.isUnsubscribed()) { // Check if current subscriber is still subscribed or not
                    subscriber.onNext(NetworkManager.isMobileNetworkAvailable());
                    subscriber.onCompleted();
                }
            }
        });
    }


    /**
     * {@link NetworkChangeListener} is the callback which received on network connect & disconnection
     */
    public interface NetworkChangeListener {

        /**
         * Receives the network info computed in the same status check that decided the device is
         * connected.
         */
        void onNetworkConnected(NetworkUtil.SymeRexNetworkInfo networkInfo);

        void onNetworkDisconnected();
    }
}
