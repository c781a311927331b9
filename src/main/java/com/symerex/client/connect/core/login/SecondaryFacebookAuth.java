/*
 * Runs a Facebook web login and exchanges the result for a backend account session, returning an
 * AuthenticateResult through an RxJava Single. createFacebookLoginSingle drives the Facebook SDK
 * and emits the LoginResult, or null when the user cancels. createFacebookSecondaryAuthSingle
 * moves that result to the io scheduler, where performLoginWithFacebookCredentials fetches the
 * email and name, posts them to the backend and saves the account. Every failure becomes an error
 * result, and the final value is delivered on the main thread. The login callbacks arrive through
 * the given CallbackManager, so the activity must pass its activity results to it.
 */
package com.symerex.client.connect.core.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.auth.AuthSignInEvent;
import com.symerex.client.connect.core.log.event.auth.AuthSignOutEvent;
import com.symerex.client.connect.core.log.event.payload.AuthPlatform;
import com.symerex.client.connect.core.log.event.payload.AuthService;
import com.symerex.client.connect.core.ui.alert.AbstractAlert;
import com.symerex.client.connect.core.ui.alert.Alert;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.rest.data.AuthTokenResponse;
import com.symerex.client.rest.data.ProfileErrorResponse;
import com.symerex.client.rest.data.ThirdPartyLoginPostData;
import com.symerex.client.util.MobiUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * This is class which is responsible for implementing facebook logic to authenticate with facebook
 * and retrieve access token and user name that can be used in the backend to authenticate an account.
 */
public class SecondaryFacebookAuth {

    /**
     * Backend error code meaning the Facebook identity has no linked account; it swaps the raw
     * error text for a localized explanation.
     */
    public static final String ACCOUNT_NOT_LINKED_CODE = "IDM4002";

    public static final String TAG = SecondaryFacebookAuth.class.getSimpleName();

    /**
     * Requested on every login attempt, and a login is accepted only when the granted token holds
     * all of these.
     */
    private final Set<String> FB_PERMISSIONS = new HashSet<>(Arrays.asList("email", "public_profile"));

    /**
     * Keys of the JSON extraData stored with the secondary account, shared with code in this
     * package that reads the saved Facebook user.
     */
    static final String extraDataDisplayNameKey = "displayName";
    static final String extraDataUserIdKey = "userId";

    /**
     * The Single does not fail with onError, because onErrorReturn turns Facebook and mapping
     * exceptions into an AUTHENTICATION_ERROR result. The io hop before map is required because
     * the credential step makes blocking network calls.
     */
    public final Single<AuthenticateResult> createFacebookSecondaryAuthSingle(final Activity activity, final CallbackManager callbackManager) {
        return createFacebookLoginSingle(activity, callbackManager)
                .observeOn(Schedulers.io())
                .map(new Func1<LoginResult, AuthenticateResult>() {
                    @Override
                    public AuthenticateResult call(LoginResult loginResult) {
                        AuthenticateResult authenticateResult;

                        // Null comes from onCancel or from declining the permission retry, and is
                        // reported as CANCELLED rather than as an error.
                        if (loginResult == null) {
                            authenticateResult = new AuthenticateResult(AuthenticateResult.ResultType.CANCELLED);
                        } else if (!MobiUtil.isValid(loginResult.getAccessToken().getToken())) {
                            authenticateResult = new AuthenticateResult(new ErrorAlert.Builder(ErrorType.AUTHENTICATION_ERROR)
                                    .message("Could not authenticate with facebook").build());
                        } else {
                            authenticateResult = performLoginWithFacebookCredentials(activity, loginResult.getAccessToken());
                        }
                        return authenticateResult;
                    }
                })
                .onErrorReturn(new Func1<Throwable, AuthenticateResult>() {
                    // Catches errors from both the login Single and the map step, so subscribers
                    // always receive a result.
                    @Override
                    public AuthenticateResult call(Throwable throwable) {
                        MobiLog.getLog().d(TAG, "Facebook exception: {}", throwable);
                        return new AuthenticateResult(new ErrorAlert.Builder(ErrorType.AUTHENTICATION_ERROR)
                                .message("Facebook error: " + throwable.getMessage()).build());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Blocks on a Graph request and a synchronous backend call, so it must not run on the main
     * thread. It returns SUCCESS only after the account is saved.
     */
    private AuthenticateResult performLoginWithFacebookCredentials(Context context, AccessToken accessToken) {
        AuthenticateResult authenticateResult;

        // No callback is given because executeAndWait returns the response directly.
        GraphRequest meRequest = GraphRequest.newMeRequest(accessToken, null);
        Bundle parameters = new Bundle();
        // Limits the Graph response to the two fields read below.
        parameters.putString("fields", "email,name");
        meRequest.setParameters(parameters);
        GraphResponse meResponse = meRequest.executeAndWait();

        String facebookEmail = null;
        String facebookUserId = accessToken.getUserId();
        String facebookName = null;

        // A null response or body leaves email and name null, which fails the check below.
        if (meResponse != null && meResponse.getJSONObject() != null) {
            facebookEmail = meResponse.getJSONObject().optString("email");
            facebookName = meResponse.getJSONObject().optString("name");
        }

        // A user whose Facebook profile returns no email cannot sign in this way and gets a
        // SERVER_ERROR.
        if (!MobiUtil.isValid(facebookEmail) || !MobiUtil.isValid(facebookUserId)) {
            MobiLog.getLog().i(TAG, "Error getting me object for facebook user");
            authenticateResult = new AuthenticateResult(new ErrorAlert.Builder(ErrorType.SERVER_ERROR).message("Error communicating with facebook").build());
        } else {
            MobiLog.getLog().d(TAG, "Got email {} and user id {} from facebook", facebookEmail, facebookUserId);

            try {
                ThirdPartyLoginPostData loginPostData = new ThirdPartyLoginPostData();
                loginPostData.email = facebookEmail;
                loginPostData.ext_app_id = context.getPackageName();
                loginPostData.ext_credential = facebookUserId;
                // The assertion token is read from the SDK's current token, which the successful
                // login has just set.
                loginPostData.ext_assertion = AccessToken.getCurrentAccessToken().getToken();
                loginPostData.ext_assertion_source = "facebook";
                // A synchronous Retrofit call; HTTP and network failures surface as RetrofitError,
                // caught below.
                AuthTokenResponse authTokenResponse = AppManager.getSecureRestConnector()
                        .getAuthService(context).getAuthTokenFromThirdPartyAuth(loginPostData);

                Authentication.SecondaryAccountInfo secondaryAccountInfo = new Authentication.SecondaryAccountInfo();
                secondaryAccountInfo.secondaryAccountType = context.getString(R.string.secondary_account_type_facebook);
                // Save the facebook display name and id for facebook API calls.
                JSONObject extraData = new JSONObject();
                extraData.put(extraDataUserIdKey, facebookUserId);
                extraData.put(extraDataDisplayNameKey, facebookName);
                secondaryAccountInfo.extraData = extraData;

                // The account is saved only after the backend returns a token, so a failed
                // exchange leaves no partial account.
                Authentication authentication = new Authentication(context);
                authentication.saveAccount(authTokenResponse, secondaryAccountInfo);

                authenticateResult = new AuthenticateResult(AuthenticateResult.ResultType.SUCCESS);
                // Sign-in analytics are logged only on this success path.
                Analytics.logSignIn("Facebook");
            } catch (RetrofitError e) {
                MobiLog.getLog().i(TAG, "thirdPartyTokenLogin RetrofitError Message: {}", e.getMessage());
                String errorMessage = e.getMessage();

                // A failure with no HTTP response, such as a network error, keeps the raw
                // exception message.
                if (e.getResponse() != null) {
                    ProfileErrorResponse errorResponse = (ProfileErrorResponse)e.getBodyAs(ProfileErrorResponse.class);

                    MobiLog.getLog().i(TAG, "thirdPartyTokenLogin RetrofitError Code: {}", errorResponse.error_code);
                    MobiLog.getLog().i(TAG, "thirdPartyTokenLogin RetrofitError Details: {}", errorResponse.error_detail);
                    MobiLog.getLog().i(TAG, "thirdPartyTokenLogin RetrofitError Message : {}", errorResponse.error_message);

                    // The comparison ignores case, so "idm4002" also matches. The message then
                    // becomes the not-connected string formatted with the carrier name.
                    if (ACCOUNT_NOT_LINKED_CODE.equalsIgnoreCase(errorResponse.error_code)) {
                        errorMessage = context.getString(R.string.secondary_auth_not_connected, context.getString(R.string.carrier_name));
                    }
                }
                authenticateResult = new AuthenticateResult(new ErrorAlert.Builder(ErrorType.SERVER_ERROR)
                        .title(R.string.auth_failure_header).message(errorMessage).build());
            } catch (JSONException e) {
                MobiLog.getLog().e(TAG, "JSONException storing extra account data: {}", e);
                authenticateResult = new AuthenticateResult(new ErrorAlert.Builder(ErrorType.APPLICATION_ERROR).build());
            }
        }

        return authenticateResult;
    }

    /**
     * Each subscription logs out any existing session, registers the callback on the shared
     * LoginManager and starts a web login. The Single emits exactly once, from one of the
     * callbacks below.
     */
    private Single<LoginResult> createFacebookLoginSingle(final Activity activity, final CallbackManager callbackManager) {
        return Single.create(new Single.OnSubscribe<LoginResult>() {
            @Override
            public void call(final SingleSubscriber<? super LoginResult> singleSubscriber) {
                final LoginManager loginManager = LoginManager.getInstance();
                // Clearing the previous token makes the user sign in afresh, and a sign-out event
                // is logged for it.
                if (AccessToken.getCurrentAccessToken() != null) {
                    loginManager.logOut();
                    MobiLog.getLog().handleEvent(new AuthSignOutEvent(AuthPlatform.SOCIAL,
                                                                      AuthService.FACEBOOK));
                }
                // WEB_ONLY forces the web login dialog instead of any installed Facebook app.
                loginManager.setLoginBehavior(LoginBehavior.WEB_ONLY);
                loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        MobiLog.getLog().handleEvent(new AuthSignInEvent(AuthPlatform.SOCIAL,
                                                                         AuthService.FACEBOOK));
                        // If the user grants only public_profile and withholds email, containsAll
                        // is false, so the retry alert is shown instead of emitting.
                        if (loginResult.getAccessToken().getPermissions().containsAll(FB_PERMISSIONS)) {
                            // Skips emitting when the subscriber has already gone, for example
                            // after the caller unsubscribed while the dialog was open.
                            if (!singleSubscriber.isUnsubscribed()) {
                                singleSubscriber.onSuccess(loginResult);
                            }
                        } else {
                            new Alert.Builder()
                                    .title(R.string.facebook_permissions_not_granted_title)
                                    .message(R.string.facebook_permissions_not_granted_message)
                                    .positiveButtonText(R.string.facebook_permissions_not_granted_try_again_button)
                                    .negativeButtonText(R.string.facebook_permissions_not_granted_cancel_button)
                                    .buttonListener(new AbstractAlert.ButtonListener() {
                                        @Override
                                        public void onDialogButtonClicked(int buttonClicked) {
                                            if (buttonClicked == DialogInterface.BUTTON_POSITIVE) {
                                                // The retry starts a new login whose result comes
                                                // back through this same registered callback, so the
                                                // Single completes on that later attempt.
                                                loginManager.logInWithReadPermissions(activity, FB_PERMISSIONS);
                                            } else {
                                                // Declining logs out the partially granted token and
                                                // emits null, which maps to CANCELLED.
                                                loginManager.logOut();
                                                if (!singleSubscriber.isUnsubscribed()) {
                                                    singleSubscriber.onSuccess(null);
                                                }
                                            }
                                        }
                                    }).show(activity);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A user cancel is emitted as null rather than as an error, so it becomes
                        // CANCELLED downstream.
                        if (!singleSubscriber.isUnsubscribed()) {
                            singleSubscriber.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // Passed on as onError, which onErrorReturn turns into an
                        // AUTHENTICATION_ERROR result.
                        if (!singleSubscriber.isUnsubscribed()) {
                            singleSubscriber.onError(e);
                        }
                    }
                });
                // Login starts only after the callback is registered, so no result can arrive
                // unhandled.
                loginManager.logInWithReadPermissions(activity, FB_PERMISSIONS);
            }
        });
    }
}
