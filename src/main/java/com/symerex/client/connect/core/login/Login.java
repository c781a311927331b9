/*
 * Drives the app's sign-in and sign-out flows as RxJava pipelines around the Android account
 * system. A login first settles the account token (silently, through the account UI, or by reusing
 * a stored one), then runs the post-authentication sequence: a profile fetch followed by several
 * service start-up tasks in parallel. A shared static flag records whether that sequence has
 * finished, and the isUserLoggedIn, sign-out and restore code paths all read it. Logout tears
 * services down in a fixed order and clears the flag, and a local REFRESH_UI broadcast is sent
 * whenever the flag changes state through the sequence or logout.
 */
package com.symerex.client.connect.core.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.FacebookSdk;
import com.facebook.internal.ImageRequest;
import com.facebook.login.LoginManager;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.gcm.GcmManager;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.auth.AuthSignInEvent;
import com.symerex.client.connect.core.log.event.auth.AuthSignOutEvent;
import com.symerex.client.connect.core.log.event.payload.AuthPlatform;
import com.symerex.client.connect.core.log.event.payload.AuthService;
import com.symerex.client.connect.core.new_sequencer.RXActivityEventSequencerTask;
import com.symerex.client.connect.core.new_sequencer.RXSequenceEvent;
import com.symerex.client.connect.core.new_sequencer.RXSequencerTask;
import com.symerex.client.connect.core.new_sequencer.RXSequencerTasks;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.connect.core.util.SharedPrefsManager;
import com.symerex.client.connect.core.util.rx.EmptySubscriber;
import com.symerex.client.connect.core.util.rx.ObservableValue;
import com.symerex.client.media.MediaManager;
import com.symerex.client.rest.data.ProfileErrorResponse;
import com.symerex.client.util.DailySyncCreator;
import com.symerex.client.util.MobiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

import rx.Completable;
import rx.CompletableSubscriber;
import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class Login {

    public static final String TAG = Login.class.getSimpleName();

    private static final String AUTHORITY_EPG = "com.symerex.client.connect.core.epg.provider";
    private static final int SYNC_INTERVAL_IN_HRS = 4;
    /**
     * Process-wide login flag. It starts false, is set true only when the post-auth sequence
     * completes, and is set false by logout cleanup, so after a process restart it reads false
     * until the sequence runs again.
     */
    private static ObservableValue<Boolean> sLoginSeqComplete = new ObservableValue<>(false);
    /**
     * Single named thread used as the subscribe scheduler for fullLogin and forced interactive
     * logins, so these requests queue behind one another while one of them holds the thread, for
     * example while the blocking account UI is open.
     */
    private static final Executor sSequenceExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("Login thread");
            return thread;
        }
    });

    /**
     * The Post Bass Authentication Login Sequence is a sequence kicked off upon the Authentication of a secure session
     * The sequence fetches the internal User Profile and Initializes services including the following:
     *   Profile
     *   Purchase Manager
     *   Device Registration
     *   Media Cube Services
     *   Personalization Services
     *
     * @param activity Any Activity Base Class
     * @return Single value to indicate when sequence has completed
     */
    @WorkerThread
    public static Single<Boolean> postAuthLoginSequence(@NonNull final Activity activity) {

        // The work starts only on subscription. No scheduler is applied here, so the profile fetch
        // runs on whatever thread subscribes, which is why the method is marked for worker
        // threads.
        return Single.create(new Single.OnSubscribe<Boolean>() {

            @Override
            public void call(final SingleSubscriber<? super Boolean> singleSubscriber) {

                // Short-circuits repeat calls once a previous run has succeeded; the flag is
                // cleared only by logoutCleanupActions.
                if (sLoginSeqComplete.get()) {
                    singleSubscriber.onSuccess(true);
                    return;
                }

                // Concat makes the profile fetch finish before anything else starts, because later
                // tasks rely on the stored profile. The merged branches then run in parallel, each
                // on a new thread, except that vending sign-in is chained after vending
                // initialisation. The whole observable completes only after every branch
                // completes.
                Observable observable = Observable.concat(
                        Observable.create(new FetchProfileTask(activity)),
                        Observable.merge(
                                Observable.create(new UpdateProfileEulaAcceptanceTask(activity)).subscribeOn(Schedulers.newThread()),
                                Observable.create(new RXSequencerTasks.DeviceRegisterSequencerTask(activity)).subscribeOn(Schedulers.newThread()),
                                Observable.concat(
                                        Observable.create(new RXSequencerTasks.InitVendingManagerTask(activity)),
                                        Observable.create(new RXSequencerTasks.VendingSignIn(activity))).subscribeOn(Schedulers.newThread()),
                                Observable.create(new RXSequencerTasks.InitMediaSequencerTask(activity)).subscribeOn(Schedulers.newThread()),
                                Observable.create(new RXSequencerTasks.InitPersonalizationTask(activity)).subscribeOn(Schedulers.newThread())
                        ));

                observable.subscribe(new Subscriber<RXSequenceEvent>() {

                    @Override
                    public void onCompleted() {
                        // Set before the broadcast so receivers refreshing their UI already see
                        // the user as logged in.
                        sLoginSeqComplete.set(true);
                        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("com.symerex.mobiconnect.REFRESH_UI"));
                        if (!singleSubscriber.isUnsubscribed()) {
                            singleSubscriber.onSuccess(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        MobiLog.getLog().e(TAG, "Login sequence error occurred {}", e);
                        // Any failure, including the profile fetch error, rolls the session back
                        // through logout and reports false instead of propagating the error to the
                        // caller.
                        logout(activity).subscribe();
                        if (!singleSubscriber.isUnsubscribed()) {
                            singleSubscriber.onSuccess(false);
                        }
                    }

                    @Override
                    public void onNext(RXSequenceEvent event) {
                        // Tasks finish by completing, so any emitted event means the sequence was
                        // stopped. A cancelled event and any other event both end in
                        // unsubscribing, logging out and reporting false; only the log level
                        // differs.
                        if (event.getEventType().equals("cancelled")) {
                            MobiLog.getLog().d(TAG, "Login cancelled");
                        } else {
                            MobiLog.getLog().e(TAG, "Unexpected event occurred during login: {}", event.getEventType());
                        }
                        unsubscribe();
                        logout(activity).subscribe();
                        if(!singleSubscriber.isUnsubscribed()){
                            singleSubscriber.onSuccess(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Attempts to log in the user without displaying UI.
     *
     * @param activity current activity
     * @return single returning true if the login succeeded
     *
     * @note must not be called on main thread
     */
    private static Single<Boolean> silentLogin(@NonNull final Activity activity) {
        // Deferred so the token fetch happens at subscription time on the subscriber's thread, not
        // when the Single is built.
        return Single.defer(new Callable<Single<Boolean>>() {
            @Override
            public Single<Boolean> call() throws Exception {
                Authentication authentication = new Authentication(activity);

                // Without a carrier token the post-auth sequence never runs, so the result is
                // false with no sign-in event. The event is logged only if the following sequence
                // also succeeds.
                if (authentication.fetchCarrierAuthToken().getResult() != AuthenticateResult.ResultType.SUCCESS) {
                    return Single.just(false);
                } else {
                    return Login.postAuthLoginSequence(activity)
                            .doOnSuccess(new Action1<Boolean>() {
                                @Override
                                public void call(Boolean success) {
                                    if (success) {
                                        MobiLog.getLog().handleEvent(new AuthSignInEvent(AuthPlatform.SYMEREX, AuthService.SYMEREX_AUTH));
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Performs a full login sequence, including showing UI.
     *
     * @param activity current activity
     * @param onCompletedCallback callback to be executed when the login sequence ends successfully
     *
     * @note must be called on the main thread, as it may show UI
     */
    @MainThread
    public static void performLoginSequence(@NonNull final Activity activity, @Nullable final Action0 onCompletedCallback) {
        // Results are delivered on the main thread, so the callback may touch UI. A false result
        // is only logged, and the callback is not called.
        Login.fullLogin(activity)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        if (success) {
                            if (onCompletedCallback != null) {
                                onCompletedCallback.call();
                            }
                        } else {
                            MobiLog.getLog().d(TAG, "login sequence cancelled");
                        }
                    }
                });
    }

    /**
     * Forces the login UI to be shown, even if the user is already logged in.
     *
     * @param activity current activity
     * @param onCompletedCallback callback to be executed when the login sequence ends successfully
     *
     * @note must be called on the main thread, as it may show UI
     */
    @MainThread
    public static void forceInteractiveLoginSequence(@NonNull final Activity activity, @Nullable final Action0 onCompletedCallback) {
        // Skips the auth-state check entirely and goes straight to the account UI on the login
        // thread, because loginUserWithUI blocks and cannot run on the main thread.
        Single.defer(new Callable<Single<Boolean>>() {
            @Override
            public Single<Boolean> call() throws Exception {
                return Single.just(Login.loginUserWithUI(activity));
            }
        })
                .subscribeOn(Schedulers.from(sSequenceExecutor))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        if (success) {
                            if (onCompletedCallback != null) {
                                onCompletedCallback.call();
                            }
                        } else {
                            MobiLog.getLog().d(TAG, "login sequence cancelled");
                        }
                    }
                });
    }

    /**
     * Performs a full, silent login. Show user login etc if needed.
     * @param activity current activity
     * @return single returning true iif the login succeeded
     */
    public static Single<Boolean> fullLogin(@NonNull final Activity activity) {
        // The auth state is read inside defer so it reflects the moment of subscription. The whole
        // branch then runs on the login thread.
        return Single.defer(new Callable<Single<Boolean>>() {
            @Override
            public Single<Boolean> call() throws Exception {
                Authentication authentication = new Authentication(activity);
                Authentication.AuthState authState = authentication.getAuthenticationState();

                final Single<Boolean> result;
                switch (authState) {
                    case NO_TOKEN:
                    case NEEDS_REAUTH:
                        // Tries the silent path first and opens the account UI only if that
                        // returns false. Example: with state NEEDS_REAUTH and a failed carrier
                        // token fetch, silentLogin yields false, so loginUserWithUI runs and its
                        // boolean becomes the result.
                        result = Login.silentLogin(activity)
                                .flatMap(new Func1<Boolean, Single<? extends Boolean>>() {
                                    @Override
                                    public Single<? extends Boolean> call(Boolean success) {
                                        return success ? Single.just(true)
                                                : Single.just(Login.loginUserWithUI(activity));
                                    }
                                });
                        break;
                    case AUTHENTICATED:
                        // The token already exists, so only the post-auth sequence is needed; it
                        // returns true at once if it already completed.
                        result = Login.postAuthLoginSequence(activity);
                        break;
                    default:
                        // This should never happen.
                        throw new IllegalStateException("Unknown authentication state " + authState);
                }

                return result;
            }
        })
                .subscribeOn(Schedulers.from(sSequenceExecutor));
    }

    /**
     * Shows the login UI.
     * Returns true iif the user logged in successfully.
     *
     * @note must not be called on main thread
     *
     * @param activity current activity
     * @return true iif the user is logged in successfully
     */
    private static boolean loginUserWithUI(@NonNull final Activity activity) {
        // Returns true once an auth token exists after the account flow. It does not itself run
        // the post-auth sequence or set the login flag.
        final Authentication authentication = new Authentication(activity);
        AccountManager accountManager = AccountManager.get(activity);
        try {
            // Passing the activity lets AccountManager launch the authenticator's add-account
            // screen on top of it. Both null option bundles mean no extra options are sent.
            AccountManagerFuture<Bundle> future = accountManager.addAccount(activity.getString(R.string.ACCOUNT_TYPE),
                    activity.getString(R.string.AUTH_TOKEN_TYPE), null, null, activity,
                    null, null);
            // getResult blocks the calling thread until the account flow ends. The returned bundle
            // is ignored, and success is judged by the stored token on the next line.
            future.getResult(); // Wait for the Activity to close
            // The token is checked even on a normal return, because the flow can finish without
            // storing one.
            if (authentication.hasAuthToken()) {
                MobiLog.getLog().d(TAG, "user is authenticated");
                Account account = authentication.getAccount();
                ArrayList<String> authorities = new ArrayList<>();
                authorities.add(AUTHORITY_EPG);
                DailySyncCreator syncCreator = new DailySyncCreator();
                // Registers periodic sync of the EPG content provider for the signed-in account,
                // passing an interval of 4 hours.
                syncCreator.initNightlySync(activity, account, authorities, SYNC_INTERVAL_IN_HRS);

                MobiLog.getLog().handleEvent(new AuthSignInEvent(AuthPlatform.SYMEREX, AuthService.SYMEREX_AUTH));
                return true;

            } else {
                MobiLog.getLog().d(TAG, "user is NOT authenticated");
            }
        } catch (OperationCanceledException ignore) {
            MobiLog.getLog().d(TAG, "user cancelled authentication");
        } catch (IOException e) {
            MobiLog.getLog().d(TAG, "IOException: {}", e);
        } catch (AuthenticatorException e) {
            MobiLog.getLog().d(TAG, "AuthenticatorException: {}", e);
        }

        return false;
    }

    /**
     * GCM unregistration is done first and must signal completion before local account data is
     * wiped by logout. Everything is subscribed on the IO scheduler.
     */
    public static Completable performLogoutSequence(final Activity activity) {
        return Completable.concat(
                unregisterGCM(),
                logout(activity)
        ).subscribeOn(Schedulers.io());
    }

    private static Completable unregisterGCM() {
        return Completable.create(new Completable.OnSubscribe() {
            @Override
            public void call(final CompletableSubscriber completableSubscriber) {
                // Completes when the GCM manager delivers any onNext value, whether true or false;
                // errors and a missing onNext are not forwarded to the Completable.
                GcmManager.getInstance().onUserLoggedOut(new EmptySubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        completableSubscriber.onCompleted();
                    }
                });
            }
        });
    }

    private static Completable logout(final Activity activity) {

        // Steps run strictly in order: media service shutdown, then local account and data
        // cleanup, then vending sign-out. onErrorComplete turns any failure into completion, so
        // callers such as the sequence's error path can subscribe without an error handler.
        return Completable.concat(
                closeMediaManager().subscribeOn(Schedulers.io()),
                logoutCleanupActions(activity).subscribeOn(Schedulers.io()),
                Completable.fromObservable(Observable.create(new RXSequencerTasks.VendingSignOut(activity))).subscribeOn(Schedulers.io())
                ).onErrorComplete();
    }

    private static Completable logoutCleanupActions(final Activity activity) {
        // Local cleanup is synchronous: it deletes the account, wipes the current preference data
        // model and switches to the default one, then logs out of Facebook.
        return Completable.fromAction(new Action0() {
                                          @Override
                                          public void call() {
                                              MobiLog.getLog().i(TAG, "Logging out...");
                                              new Authentication(activity.getApplicationContext()).deleteAccount();
                                              AppManager.getModels().getPrefDataModel().destroyAllData();
                                              AppManager.getModels().switchToDefaultPrefDataModel();
                                              LoginManager.getInstance().logOut();

                                              // The sign-out analytics and event are logged only
                                              // if a login sequence had actually finished, so
                                              // rolling back a failed login logs no sign-out.
                                              if (sLoginSeqComplete.get()) {
                                                  Analytics.logSignOut();
                                                  MobiLog.getLog().handleEvent(new AuthSignOutEvent(AuthPlatform.SYMEREX, AuthService.SYMEREX_AUTH));
                                              }

                                              // Reset after the check above, then UI listeners are
                                              // told to refresh with the flag already false.
                                              sLoginSeqComplete.set(false);
                                              LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("com.symerex.mobiconnect.REFRESH_UI"));
                                          }
                                      }
        );
    }

    /**
     * Closes MediaManager service in background thread.
     */
    private static Completable closeMediaManager() {
        // Completes only when MediaManager invokes the close callback, which lets logout wait for
        // the media service to shut down before cleanup continues.
        return Completable.create(new Completable.OnSubscribe() {
            @Override
            public void call(final CompletableSubscriber completableSubscriber) {
                MediaManager.getInstance().close(new Runnable() {
                    @Override
                    public void run() {
                        completableSubscriber.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * @param context any valid Android context
     * @return true iif the user is logged in
     */
    public static boolean isUserLoggedIn(Context context) {
        // All three must hold: a stored profile id, an auth token, and a finished sequence in this
        // process. A token left over from a previous run is not enough.
        Authentication authentication = new Authentication(context);
        return authentication.hasProfileId()
                && authentication.hasAuthToken()
                && sLoginSeqComplete.get();
    }

    public static boolean isFacebookSupported(@NonNull Context context) {
        // Reads a boolean resource, so support can differ by build resources.
        return context.getResources().getBoolean(R.bool.is_facebook_supported);
    }

    /**
     * Facebook is checked first and wins even when no auth token is present. Otherwise the token
     * decides: none gives UNAUTHORIZED, and any token gives CARRIER.
     */
    public static AuthType getAuthType(Context context) {
        final Authentication auth = new Authentication(context);
        final String secondaryAccountType = auth.peekSecondaryAccountType();

        if (context.getString(R.string.secondary_account_type_facebook).equals(secondaryAccountType)) {
            return AuthType.FACEBOOK;
        } else if (!auth.hasAuthToken()) {
            return AuthType.UNAUTHORIZED;
        } else {
            return AuthType.CARRIER;
        }
    }

    @Nullable
    public static String getSecondaryAccountDisplayName(@NonNull Context context) {
        // The application context is used so that no activity reference is kept by the lookups
        // below.
        context = context.getApplicationContext();

        if (Login.AuthType.FACEBOOK == Login.getAuthType(context)) {
            final JSONObject profileInfo = new Authentication(context).peekSecondaryAccountExtraInfo();
            if (profileInfo != null) {
                // optString returns an empty string, not null, when the displayName key is
                // missing. Null is returned only for non-Facebook users or missing extra info.
                return profileInfo.optString("displayName");
            }
        }

        return null;
    }

    @Nullable
    public static Uri getSecondaryAccountProfilePictureUri(@NonNull Context context, int width, int height) {
        context = context.getApplicationContext();

        if (Login.AuthType.FACEBOOK == Login.getAuthType(context)) {
            final JSONObject profileInfo = new Authentication(context).peekSecondaryAccountExtraInfo();
            if (profileInfo != null) {
                // The Facebook user id from the stored extra info is turned into a Graph
                // profile-picture URI of the requested size. An id that fails MobiUtil.isValid
                // gives null.
                final String userId = profileInfo.optString("userId");
                if (MobiUtil.isValid(userId)) {
                    return ImageRequest.getProfilePictureUri(userId, width, height);
                }
            }
        }

        return null;
    }

    public static Observable<Boolean> getLoginStatusObservable() {
        // Emits changes to the login flag, which is true after a completed sequence and false
        // after logout.
        return sLoginSeqComplete.getObservable();
    }

    /**
     * Class restores the login state of the app.
     */
    public static class RestoreLoginStateTask extends RXActivityEventSequencerTask {

        /**
         * Picks a login path from the stored auth state when the app starts up and finishes once
         * that path reports a result.
         */
        public RestoreLoginStateTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> sub) {
            Context appContext = getValidAppContext();

            if (appContext != null) {
                if(isFacebookSupported(appContext)){
                    return FacebookSdk.isInitialized();
                }
            }
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            Context context = getValidAppContext();
            return (context == null || Login.isUserLoggedIn(context));
        }

        @Override
        public void execute() {
            // With no valid activity there is nothing to show UI on, so the task just finishes.
            Activity activity = getValidActivity();

            if (activity == null) {
                notifyToFinish();
                return;
            }

            final Authentication authentication = new Authentication(activity.getApplicationContext());
            final Authentication.AuthState authState = authentication.getAuthenticationState();

            final Single<Boolean> loginSequenceSingle;
            switch (authState) {
                // Missing or stale tokens first clear leftover local session data through logout,
                // which is subscribed and not awaited, before any login attempt.
                case NO_TOKEN:
                    logout(activity).subscribe();

                    ClientConfigManager.getInstance().getBool("CONFIG_BYPASS_SILENT_LOGIN_AT_STARTUP");
                    // Only the silent path is tried at startup when no token exists, so the
                    // account UI is never opened here.
                    loginSequenceSingle = Login.silentLogin(activity);
                    break;
                case NEEDS_REAUTH:
                    logout(activity).subscribe();
                    // fullLogin may fall back to the account UI, and it runs on the login thread.
                    loginSequenceSingle = Login.fullLogin(activity);
                    break;
                case AUTHENTICATED:
                    loginSequenceSingle = Login.postAuthLoginSequence(activity);
                    break;
                default:
                    MobiLog.getLog().w("RXSequencerTask", "Unexpected authentication state {}", authState);
                    loginSequenceSingle = Single.just(false);
                    break;
            }

            // The task finishes whatever the boolean result is. Success or failure is only visible
            // through the login flag.
            loginSequenceSingle
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean success) {
                            notifyToFinish();
                        }
                    });
        }
    }

    public enum AuthType {
        CARRIER,
        FACEBOOK,
        UNAUTHORIZED
    }


    /**
     * Pushes local EULA acceptance to the server profile during the post-auth sequence.
     */
    private static class UpdateProfileEulaAcceptanceTask extends RXActivityEventSequencerTask {

        UpdateProfileEulaAcceptanceTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> sub) {
            return MobiUtil.isValid(Authentication.getProfileId());
        }

        @Override
        public boolean isCompletedAlready() {
            return Boolean.parseBoolean(Authentication.getProfileEulaStatus()) || !SharedPrefsManager.getInstance().getEULAState();
        }

        @Override
        public void execute() {
            // The application context from AppManager is used, not the task's activity.
            Authentication auth = new Authentication(AppManager.getContext());
            if (auth.hasProfileId()) {
                // The first argument is null and the second is "true", the acceptance value sent
                // to the server.
                auth.createUpdateProfileObservable(null, "true")
                        .subscribe(new Action1<ProfileErrorResponse>() {
                            @Override
                            public void call(ProfileErrorResponse profileErrorResponse) {

                                // A server error does not fail the sequence: it is only logged,
                                // and the task still finishes.
                                if (profileErrorResponse != null) {
                                    MobiLog.getLog().w("RXSequencerTask", "ERROR: we locally set eula acceptance to true, but when we updated the profile on the server, we encountered an error. response: " + profileErrorResponse.error_message);

                                }
                                notifyToFinish();
                            }
                        });
            }
        }
    }

    /**
     * First step of the post-auth sequence. Unlike the other tasks it reports through the
     * subscriber directly, so a failure can abort the whole sequence.
     */
    private static class FetchProfileTask extends RXSequencerTask {

        FetchProfileTask(Activity activity) {
            super(activity);
        }

        @Override
        public boolean assertionErrorCheck(Subscriber<? super RXSequenceEvent> sub) {
            return true;
        }

        @Override
        public boolean isCompletedAlready() {
            return MobiUtil.isValid(Authentication.getProfileId());
        }

        @Override
        public void execute(Subscriber<? super RXSequenceEvent> sub) {
            Context context = getValidAppContext();

            if (context != null) {
                // The fetch is synchronous and returns whether the profile was fetched and stored.
                boolean result = new Authentication(context).fetchAndStoreProfile();
                // Nothing is signalled to a subscriber that has already unsubscribed.
                if (!sub.isUnsubscribed()) {
                    if (result) {
                        sub.onCompleted();
                    } else {
                        // This error fails the concat in postAuthLoginSequence, which triggers
                        // logout and a false result.
                        sub.onError(new Throwable("Error fetching profile"));
                    }
                }
            }
        }
    }
}
