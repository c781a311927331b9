/*
 * Base for Robolectric tests of carrier sign-in, on top of Start.Device. Before each test it gives
 * the shadow TelephonyManager a network operator and grants ACCOUNT_MANAGER, and @Config installs
 * two shadows. The Accounts shadow sends addAccount and getAuthToken to the app's authenticator
 * service, which is bound once on the main looper. Each call returns a Request that is both the
 * authenticator's response callback and the caller's future. The Wifi shadow swaps the active
 * network and broadcasts the change. Static helpers seed the account store and the backend's
 * purchases, and read back the stored token.
 */
package com.symerex.client.connect.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.rest.data.AuthTokenResponse;
import com.symerex.client.rest.data.CarrierGatewayPostData;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The parts of the device that carrier sign-in needs and Start.Device does not play yet: a T-Mobile SIM,
 * the system account service working through the app's own authenticator (Robolectric's AccountManager
 * never binds one), and the phone falling back to the carrier's mobile network when Wi-Fi is turned off.
 */
@Config(shadows = {CarrierPhone.Accounts.class, CarrierPhone.Wifi.class})
public abstract class CarrierPhone extends Start.Device {

    // JUnit runs this before each test, ahead of any @Before in a subclass, so the SIM is in place
    // before a test launches the app.
    @Before
    public void insertSim() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Sets the operator code and name that the shadow TelephonyManager will report to the app.
        shadowOf(telephony).setNetworkOperator("310260");
        shadowOf(telephony).setNetworkOperatorName("T-Mobile");
        // the system itself calls the authenticator, holding the permission its binder checks
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
    }

    /** The country (ISO code) the phone's mobile network reports, which the location checks read. */
    public static void inCountry(String iso) {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkCountryIso(iso);
    }

    /** Opens the side menu at once (as "tap:Open menu" does with its slide). */
    public static void openDrawer(Start app) throws Exception {
        ((DrawerLayout) app.current().findViewById(R.id.menu_drawer)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation; settling 300 ms lets the menu's views update before
        // the next read.
        app.settle(300);
    }

    /**
     * The account an earlier carrier sign-in on this device left in the account store (token pair from the
     * backend for the MSISDN, saved as the app saves it).
     */
    public static Account signedInEarlier(String msisdn) {
        // Gets a real token pair from the backend through the app's own REST connector and stores
        // it with Authentication.saveAccount. It then returns the first account of the app's type,
        // so the store must be empty or hold only this account beforehand.
        Application app = RuntimeEnvironment.getApplication();
        CarrierGatewayPostData post = new CarrierGatewayPostData();
        post.client_id = "earlier-sign-in";
        AuthTokenResponse token = AppManager.getSecureRestConnector().getAuthService(app)
                .getAuthTokenThroughCarrierGatewayMSISDN(post, msisdn);
        new Authentication(app, null, AccountManager.get(app)).saveAccount(token);
        return AccountManager.get(app).getAccountsByType(app.getString(R.string.ACCOUNT_TYPE))[0];
    }

    /** Alex (p_1001, 14255550101) bought the Basic Pack and began a Movie Pack trial 4 days ago (billing never does: the test does). */
    public static void alexsPurchases() {
        // Writes the purchase state straight into the stub backend, with the trial dated 4 days
        // back.
        server.Backend.markPaid("p_1001", "offer_basic");
        server.Backend.markTrial("p_1001", "offer_movies", 4);
    }

    /** The app's token in the account store, or null. */
    public static String storedToken() {
        Application app = RuntimeEnvironment.getApplication();
        Account[] accounts = AccountManager.get(app).getAccountsByType(app.getString(R.string.ACCOUNT_TYPE));
        // Only the first account of the app's type is read; the result is null when there is no
        // account or it has no token of AUTH_TOKEN_TYPE.
        return accounts.length == 0 ? null : AccountManager.get(app).peekAuthToken(accounts[0], app.getString(R.string.AUTH_TOKEN_TYPE));
    }

    /** Turning Wi-Fi off leaves the phone on the carrier's LTE network; turning it on joins Wi-Fi again. */
    @Implements(android.net.wifi.WifiManager.class)
    public static class Wifi extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean setWifiEnabled(boolean enabled) {
            // The base shadow runs first so its own Wi-Fi state stays current, and its result is
            // returned unchanged.
            boolean result = super.setWifiEnabled(enabled);
            Application app = RuntimeEnvironment.getApplication();
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The network never goes away: on is a connected Wi-Fi network, off is a connected
            // mobile LTE network.
            shadowOf(connectivity).setActiveNetworkInfo(enabled
                    ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                            true, NetworkInfo.State.CONNECTED)
                    : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                            TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
            // The broadcast lets receivers registered for connectivity changes react as they would
            // on a device.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            return result;
        }
    }

    /**
     * The system account service: one account store for the whole app; addAccount and getAuthToken go to
     * the authenticator service the manifest declares, as AccountManagerService does (a cached token is
     * answered without it, a token it returns is cached, an intent it returns is started for the caller's
     * activity and the request waits for that activity's answer).
     */
    @Implements(AccountManager.class)
    public static class Accounts extends ShadowAccountManager {

        @Implementation
        protected static AccountManager get(Context context) {
            // Always goes through the application context, so activities and the application share
            // one AccountManager and so one account store.
            return (AccountManager) context.getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
        }

        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            // The activity is kept so an intent the authenticator returns can be started; no
            // account or token type is given, so a token in an addAccount result is not cached.
            Request request = new Request(activity, null, null);
            try {
                // The authenticator always gets a Bundle, never null.
                authenticator().addAccount(request, accountType, authTokenType, requiredFeatures,
                        options != null ? options : new Bundle());
            } catch (Exception e) {
                // A failure to bind or to call the authenticator completes the future with an
                // error, so the caller sees it from getResult rather than here.
                request.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, String.valueOf(e));
            }
            return request;
        }

        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
            // A getAuthToken request has no activity, so an intent the authenticator returns does
            // not start anything. The future completes with the bundle that holds KEY_INTENT, and
            // the caller starts it.
            Request request = new Request(null, account, authTokenType);
            // A token already in the store answers at once, and the authenticator is not called.
            String cached = peekAuthToken(account, authTokenType);
            Bundle result = new Bundle();
            if (cached != null) {
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, cached);
                request.onResult(result);
                return request;
            }
            try {
                // The authenticator answers through request, either inside this call or later from
                // another thread.
                authenticator().getAuthToken(request, account, authTokenType, options != null ? options : new Bundle());
            } catch (Exception e) {
                request.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, String.valueOf(e));
            }
            return request;
        }

        /**
         * Bound on first use and reused by every later call on this shadow. It is volatile so a
         * thread other than the binding one sees the set value.
         */
        private volatile IAccountAuthenticator mAuthenticator;

        /** Binds the app's service for android.accounts.AccountAuthenticator (created on the main thread). */
        private IAccountAuthenticator authenticator() throws Exception {
            if (mAuthenticator == null) {
                FutureTask<IAccountAuthenticator> bind = new FutureTask<>(new Callable<IAccountAuthenticator>() {
                    @Override
                    public IAccountAuthenticator call() throws Exception {
                        Application app = RuntimeEnvironment.getApplication();
                        // setPackage limits the lookup to the app's own package, so only its
                        // authenticator can match.
                        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
                        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                        if (info == null) {
                            throw new IllegalStateException("The manifest declares no account authenticator");
                        }
                        // The service class named in the manifest is built and created through
                        // Robolectric, and its onBind binder is wrapped as an
                        // IAccountAuthenticator.
                        Service service = Robolectric.buildService(
                                Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create().get();
                        return IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
                    }
                });
                // On the main thread the task runs inline, because posting it and then blocking in
                // get would wait forever. From any other thread it is posted, and get blocks until
                // the main looper runs it.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    bind.run();
                } else {
                    new Handler(Looper.getMainLooper()).post(bind);
                }
                mAuthenticator = bind.get();
            }
            return mAuthenticator;
        }

        /** One request to the authenticator and its future, as AccountManager's AmsTask. */
        private final class Request extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
            /**
             * Released once, by a final onResult or by onError; later countDowns have no effect,
             * so the first answer decides the result.
             */
            private final CountDownLatch mDone = new CountDownLatch(1);
            private final Activity mActivity;
            private final Account mAccount;
            private final String mTokenType;
            private Bundle mResult;
            private Exception mError;

            Request(Activity activity, Account account, String tokenType) {
                mActivity = activity;
                mAccount = account;
                mTokenType = tokenType;
            }

            @Override
            public void onResult(Bundle result) {
                final Intent intent = result != null ? (Intent) result.getParcelable(AccountManager.KEY_INTENT) : null;
                // With an intent and an activity the latch is left alone. The caller keeps waiting
                // until a later onResult or onError on this same response.
                if (intent != null && mActivity != null) {
                    // the request stays open until the started activity answers through the response it carries
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.startActivity(intent);
                        }
                    });
                    return;
                }
                // A null bundle fails the request with ERROR_CODE_INVALID_RESPONSE.
                if (result == null) {
                    onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle returned");
                    return;
                }
                // Error codes are positive and -1 stands for no code, so a bundle carrying
                // KEY_ERROR_CODE fails the request. A bundle that also holds an intent does not.
                if (intent == null && result.getInt(AccountManager.KEY_ERROR_CODE, -1) > 0) {
                    onError(result.getInt(AccountManager.KEY_ERROR_CODE), result.getString(AccountManager.KEY_ERROR_MESSAGE));
                    return;
                }
                String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                // Only getAuthToken requests carry an account, so only their tokens are written to
                // the store for the next peekAuthToken.
                if (mAccount != null && token != null) {
                    setAuthToken(mAccount, mTokenType, token);
                }
                // The result is stored before the latch opens, and the latch makes it visible to
                // the thread waiting in getResult.
                mResult = result;
                mDone.countDown();
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // Error codes become the exception types AccountManager uses. For example,
                // ERROR_CODE_REMOTE_EXCEPTION from the catch blocks above falls to the default
                // case as an AuthenticatorException.
                switch (code) {
                    case AccountManager.ERROR_CODE_CANCELED:
                        mError = new OperationCanceledException(message);
                        break;
                    case AccountManager.ERROR_CODE_NETWORK_ERROR:
                        mError = new IOException(message);
                        break;
                    case AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION:
                        mError = new UnsupportedOperationException(message);
                        break;
                    case AccountManager.ERROR_CODE_BAD_ARGUMENTS:
                        mError = new IllegalArgumentException(message);
                        break;
                    default:
                        mError = new AuthenticatorException(message);
                        break;
                }
                mDone.countDown();
            }

            @Override
            public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
                // Without a timeout, a caller waits up to 10 minutes.
                return getResult(10, TimeUnit.MINUTES);
            }

            @Override
            public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
                // Waiting on the main thread is refused only while the request is still open,
                // since the binding and any started activity need the main looper. A finished
                // request can be read there.
                if (Looper.myLooper() == Looper.getMainLooper() && mDone.getCount() > 0) {
                    throw new IllegalStateException("calling this from your main thread can lead to deadlock");
                }
                try {
                    // A wait that runs out of time is reported as a cancellation, not as a null
                    // result.
                    if (!mDone.await(timeout, unit)) {
                        throw new OperationCanceledException("timed out");
                    }
                } catch (InterruptedException e) {
                    throw new OperationCanceledException(e);
                }
                // The stored error is rethrown as its own type. UnsupportedOperationException and
                // IllegalArgumentException reach the last branch as unchecked exceptions.
                if (mError instanceof OperationCanceledException) {
                    throw (OperationCanceledException) mError;
                } else if (mError instanceof IOException) {
                    throw (IOException) mError;
                } else if (mError instanceof AuthenticatorException) {
                    throw (AuthenticatorException) mError;
                } else if (mError != null) {
                    throw (RuntimeException) mError;
                }
                return mResult;
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Requests cannot be cancelled: cancel always answers false and isCancelled never
                // turns true.
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                // Done as soon as the latch opens, whether with a result or an error.
                return mDone.getCount() == 0;
            }
        }
    }
}
