package com.symerex.client.connect.core.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.localytics.android.Localytics;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.SharedPrefsManager;
import com.symerex.client.rest.CoreAPI;
import com.symerex.client.rest.data.AuthTokenResponse;
import com.symerex.client.rest.data.Profile;
import com.symerex.client.rest.data.ProfileErrorResponse;
import com.symerex.client.util.AuthDelegate;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.ServerClock;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Performs user authentication.
 */
public final class Authentication implements AuthDelegate {

	public static final String TAG = Authentication.class.getSimpleName();
    /**
     * fetchAuthToken makes at most this many attempts before reporting an error.
     */
    private static final int NUM_TRIES = 2;
    /**
     * Static, so every instance shares the last profile fetched or updated. The static getters
     * return "" while it is null.
     */
    private static Profile sProfile;
	private final AccountManager mAccountManager;
    private final CoreAPI mCoreAPI;
	protected final Context mContext;
    /**
     * When passed to saveAccount, extraData must be non-null because its toString() is stored.
     */
    static class SecondaryAccountInfo {
        String secondaryAccountType;
        JSONObject extraData;
    }

    public enum AuthState {
        // The user is not authenticated.
        NO_TOKEN,
        // The user is authenticated and logged in.
        AUTHENTICATED,
        // The user is authenticated but needs to re-authenticate.
        NEEDS_REAUTH
    }

	public Authentication(Context context) {
        this(context,
                AppManager.getModels().getSecureRestConnector().getCoreServices(context),
                AccountManager.get(context));
    }

    public Authentication(Context context, CoreAPI coreAPI, AccountManager accountManager) {
        mContext = context;
        mAccountManager = accountManager;
        mCoreAPI = coreAPI;
    }

    /**
     * An expired token triggers a blocking refresh through getAuthToken, so this must not run on
     * the main thread. NEEDS_REAUTH is reported only when the token is still expired after that
     * attempt.
     */
    public final AuthState getAuthenticationState() {
        AuthState state;
        if (!hasAuthToken()) {
            state = AuthState.NO_TOKEN;
        } else if (isAuthTokenExpired()) {
            getAuthToken();
            if (isAuthTokenExpired()) {
                state = AuthState.NEEDS_REAUTH;
            } else {
                state = AuthState.AUTHENTICATED;
            }
        } else {
            state = AuthState.AUTHENTICATED;;
        }

        return state;
    }

    /**
     * Blocking network call. On success the profile and account IDs are pushed to the event
     * context, analytics and crash reporting, and then the profile is cached. On failure the cache
     * and the event context are cleared.
     */
    public final boolean fetchAndStoreProfile() {
        boolean result;
        Profile profile = fetchProfile();
        if (profile != null) {
            MobiLog.getLog().getEventContext().setProfileInfo(profile.profile_id, profile.account_id);
            Analytics.setProfileID(profile.profile_id);
            Crashlytics.setString("account_id", profile.account_id);
            Crashlytics.setUserIdentifier(profile.profile_id);
            Crashlytics.setString("profile_id", profile.profile_id);
            Localytics.setCustomerId(profile.profile_id);

            Boolean flag = false;
            // parseBoolean yields true only for "true", ignoring case. Any other value leaves the
            // stored EULA state untouched, so a stored true is never reset here.
            if(MobiUtil.isValid(profile.eula_accepted)) {
                flag = Boolean.parseBoolean(profile.eula_accepted);
            }

            // If the parsed value is true, true will be saved to Shared Preferences,
            // otherwise nothing will be do because of defaulting value already been "false".
            if (flag) {
                SharedPrefsManager.getInstance().setEULAState(flag);
            }

            sProfile = profile;
            result = true;
        } else {
            sProfile = null;
            MobiLog.getLog().getEventContext().setProfileInfo(null, null);
            result = false;
        }
        return result;
    }

    /**
     * At least one of email and eula_acceptance must be non-null. Each subscription fetches the
     * profile, overlays the non-null fields and sends the whole profile back. It emits null on
     * success and also when the profile fetch fails. A server error emits the parsed error body,
     * or an empty ProfileErrorResponse when the body cannot be parsed.
     */
    public final Observable<ProfileErrorResponse> createUpdateProfileObservable(final String email, final String eula_acceptance) {
        if (email == null && eula_acceptance == null) {
            throw new IllegalArgumentException("email is null and eula acceptance is null");
        }

        // Nothing runs until subscription. The work then runs on the AsyncTask serial executor,
        // off the caller's thread and queued behind other serial tasks.
        Observable<ProfileErrorResponse> observable = Observable.create(new Observable.OnSubscribe<ProfileErrorResponse>() {
            @Override
            public void call(final Subscriber<? super ProfileErrorResponse> subscriber) {
                final Profile profile = fetchProfile();
                ProfileErrorResponse response = null;
                if (profile != null) {
                    final String authToken = getAuthTokenBearer();

                    if (email != null) {
                        profile.email = email;
                    }

                    if (eula_acceptance != null) {
                        profile.eula_accepted = eula_acceptance;
                    }

                    try {
                        // A successful update replaces the cached profile with the server's reply.
                        sProfile = mCoreAPI.updateProfile(authToken, profile, profile.profile_id,
                                profile.profile_id);
                    } catch (RetrofitError e){
                        response = (ProfileErrorResponse) e.getBodyAs(ProfileErrorResponse.class);

                        if (response != null) {
                            MobiLog.getLog().d(TAG, "Update Profile Error code = " + response.error_code);
                            MobiLog.getLog().d(TAG, "Update Profile Error message = " + response.error_message);
                            MobiLog.getLog().d(TAG, "Update Profile Error details = " + response.error_detail);
                        } else {
                            response = new ProfileErrorResponse();
                        }
                    }
                }
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(response);
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.from(AsyncTask.SERIAL_EXECUTOR));

        return observable;
    }

    /**
     * Returns null on any Retrofit error. With no usable token, the header passed is null.
     */
    private Profile fetchProfile() {
        Profile profile;
        try {
            profile = mCoreAPI.getProfile(getAuthTokenBearer());
        } catch (RetrofitError error) {
            Analytics.logNetworkError("Generic server error", error.getLocalizedMessage());
            profile = null;
        }
        return profile;
    }

    public final boolean hasProfileId() {
        return MobiUtil.isValid(getProfileId());
    }

    /**
     * Checks only that a cached token exists, not whether it has expired.
     */
    public final boolean hasAuthToken() {
        return MobiUtil.isValid(peekAuthToken());
    }

    /**
     * Save or overwrite credentials to the Android Account Manager for the logged-in user.
     * @param response The valid auth token response that was returned from the backend server.
     */
    public final void saveAccount(AuthTokenResponse response) {
        saveAccount(response, null);
    }

    /**
     * Save or overwrite credentials to the Android Account Manager for the logged-in user.
     * @param response The valid auth token response that was returned from the backend server.
     * @param secondaryAccountInfo the account data for the secondary account type,
     *                             as well as any associated account data
     */
    final void saveAccount(AuthTokenResponse response, SecondaryAccountInfo secondaryAccountInfo) {
        if (response == null) {
            throw new IllegalArgumentException("Need a valid auth token response!");
        }
        MobiLog.getLog().i(TAG, "Saving credentials to account.");
        String accountType = mContext.getString(R.string.AUTH_TOKEN_TYPE);
	
    	Account account = createAccount();
    	mAccountManager.setAuthToken(account, accountType, response.access_token);
    	mAccountManager.setUserData(account, "AUTH TOKEN", response.access_token);
    	// The timestamp is server time at the moment of saving. TOKEN_VALID_DURATION is in
    	// seconds, and isAuthTokenExpired combines the two.
    	mAccountManager.setUserData(account, 
    			"TOKEN_TIMESTAMP", 
    			Long.toString(ServerClock.getInstance().getCurrentServerTimeMillis()));
    	// A missing refresh token, or a null or zero expires_in, leaves the previously stored
    	// value in place rather than clearing it.
    	if (MobiUtil.isValid(response.refresh_token)) {
    		mAccountManager.setUserData(account, "REFRESH_TOKEN", response.refresh_token);
    	}
    	if (response.expires_in != null && response.expires_in != 0) {
    		mAccountManager.setUserData(account,
    				"TOKEN_VALID_DURATION", Long.toString(response.expires_in));
    	}
        // A null secondaryAccountInfo clears both secondary keys, so later refreshes in
        // getAuthToken fall back to "CARRIER".
        if (secondaryAccountInfo != null) {
            mAccountManager.setUserData(account,
                    mContext.getString(R.string.key_secondary_account_type),
                    secondaryAccountInfo.secondaryAccountType);
            mAccountManager.setUserData(account,
                    mContext.getString(R.string.key_secondary_account_extra_json_data),
                    secondaryAccountInfo.extraData.toString());
        } else { // remove all associated data
            mAccountManager.setUserData(account,
                    mContext.getString(R.string.key_secondary_account_type),
                    null);
            mAccountManager.setUserData(account,
                    mContext.getString(R.string.key_secondary_account_extra_json_data),
                    null);
        }
	}
    /**
     * Blocks on the account manager result. With no account it reports success. The cached profile
     * and the analytics and crash reporting IDs are reset to "anonymous" whether or not removal
     * succeeded.
     */
    final boolean deleteAccount() {
        boolean deleteSuccess = false;
        Account account = getAccount();

        if(account != null) {
            AccountManagerFuture accountManagerFuture = mAccountManager.removeAccount(account, null, null);
            try {
                deleteSuccess = (Boolean) accountManagerFuture.getResult();
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                e.printStackTrace();
            }

            if(deleteSuccess) {
                MobiLog.getLog().d(TAG, "Account : {} Deleted", account.name);
            }else {
                MobiLog.getLog().w(TAG, "Account: {} cannot be removed.", account.name );
            }
        } else {
            deleteSuccess = true;
        }

        sProfile = null;
        Analytics.setProfileID("anonymous");
        Crashlytics.setString("account_id", "anonymous");
        Crashlytics.setUserIdentifier("anonymous");
        Crashlytics.setString("profile_id", "anonymous");
        Localytics.setCustomerId("anonymous");

        return deleteSuccess;
    }

	final Account getAccount() {
		String accountType = mContext.getString(R.string.ACCOUNT_TYPE);
		Account accounts[] = mAccountManager.getAccountsByType(accountType);
		// Only the first account of the app's type is ever used.
		return (accounts.length > 0 ? accounts[0] : null);
	}

    final Account createAccount() {
    	Account account = getAccount();
        if (account == null) {
            account = new Account(mContext.getString(R.string.ACCOUNT_NAME),
                    mContext.getString(R.string.ACCOUNT_TYPE));
            // The account is created without a password or user data, and the result of
            // addAccountExplicitly is not checked.
            mAccountManager.addAccountExplicitly(account, null, null);
        }
        return account;
    }

    /**
     * Gets the user's profile's email, if one has been retrieved.
     * @see MobiUtil#isValid(String)
     * @return The user's email, otherwise an empty string.
     */
    public static String getProfileEmail() {
        return (sProfile != null ? sProfile.email : "");
    }

    /**
     * Gets the user's profile ID, if one has been retrieved.
     * @see MobiUtil#isValid(String)
     * @return The user's profile ID, otherwise an empty string.
     */
    public static String getProfileId() {
        return (sProfile != null ? sProfile.profile_id : "");
    }

    public static String getProfileEulaStatus() {
        return (sProfile != null ? sProfile.eula_accepted : "");
    }

	/**
	 * Gets the user's account id, if one has been retrieved.
	 * @return The user's account id, otherwise an empty string.
     */
	public static String getAccountId() {
		return (sProfile != null ? sProfile.account_id : "");
	}

	/**
     * Fetches an auth token and stores it.
     * Must NOT be called from the main thread!
	 * @param secondaryAccountType specify 'carrier' or 'market' to acquire an auth token;
	 *                             or, <code>null</code> will default to 'carrier',
	 *                             which may cause a carrier auth token to be stored in
	 *                             the account manager!
	 * @return an AuthenticationResult, which holds either a success, a cancel, or an error.
     */
    final AuthenticateResult fetchAuthToken(String secondaryAccountType) {
        ErrorAlert.Builder errorBuilder = null;
        int numTries = 0;
        String accountType = mContext.getString(R.string.AUTH_TOKEN_TYPE);
    	String authToken = null;
    	// numTries is incremented before the check, so the body runs at most NUM_TRIES times. The
    	// loop stops early once a token is obtained.
    	do {
	    	try {
                Bundle options = new Bundle();
                if (MobiUtil.isValid(secondaryAccountType)) {
                    options.putString("TOKEN_ACQUISITION_TYPE", secondaryAccountType);
                } else {
                    // defaults to carrier
                    options.putString("TOKEN_ACQUISITION_TYPE", "CARRIER");
                }
                // With notifyAuthFailure false, an authenticator that needs user input returns an
                // intent instead of a token, which ends up in the empty-token branch.
                AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(
                        createAccount(), 
						accountType,
                        options,
                        false, /*notifyAuthFailure*/
                        null, /*callback*/
                        null /*handler*/);
	    		Bundle tokenBundle = future.getResult();
                if (tokenBundle != null) {
                    authToken = tokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
                    if (MobiUtil.isValid(authToken)) {
                        return new AuthenticateResult(AuthenticateResult.ResultType.SUCCESS);
                    } else {
                        // empty token, so force authentication error below
                        errorBuilder = new ErrorAlert.Builder(ErrorType.AUTHENTICATION_ERROR);
                    }
                } else {
                    // no result, so force authentication error below
                    errorBuilder = new ErrorAlert.Builder(ErrorType.AUTHENTICATION_ERROR);
                }
	        } catch (OperationCanceledException e) {
	        	authToken = null;
                if (numTries >= NUM_TRIES) {
                    return new AuthenticateResult(AuthenticateResult.ResultType.CANCELLED);
                } else {
                    errorBuilder = new ErrorAlert.Builder(ErrorType.AUTHENTICATION_ERROR);
                }
	        } catch (IOException e) {
	        	authToken = null;
                errorBuilder = new ErrorAlert.Builder(ErrorType.NETWORK_ERROR);
	        } catch (AuthenticatorException e) {
	        	authToken = null;
                errorBuilder = new ErrorAlert.Builder(ErrorType.AUTHENTICATION_ERROR);
	        }
    	} while (++numTries < NUM_TRIES && !MobiUtil.isValid(authToken));
        // Every path that leaves the loop without returning has set errorBuilder, so it is
        // non-null here.
        return new AuthenticateResult(errorBuilder.build());
    }

    /**
     * Fetches an auth token from the carrier the user is on. Must NOT be called from the main thread!
     * @see #fetchAuthToken
     * @return An AuthenticationResult with a status and/or an error.
     */
    public final AuthenticateResult fetchCarrierAuthToken() {
        return fetchAuthToken("CARRIER");
    }

    /**
     * Retrieves an auth token only if token is still valid. If token is not valid, this function
     * fetches a new token synchronously with the current account's acquisition type and stores it.
     * If there is an error fetching the token, this function returns null.
     */
	@Override
	public final String getAuthToken() {
		final String accountType = mContext.getString(R.string.AUTH_TOKEN_TYPE);
    	Account account = getAccount();

		String authToken = null;
    	if (account != null) {
            // A token that has not expired is returned from the cache with no network call.
            if (isAuthTokenExpired()) {
                // The account manager hands back a cached token if one exists, so it is
                // invalidated first to force the authenticator to issue a new one. If the fetch
                // then fails, null is returned and the old token is already gone.
                authToken = peekAuthToken();
                mAccountManager.invalidateAuthToken(account.type, authToken);

                // fetch "new" token with same authentication method as current account
                authToken = null;
                // Passing the stored secondary type refreshes with the same method the account was
                // saved with. A null type defaults to "CARRIER".
                AuthenticateResult authenticateResult = fetchAuthToken(peekSecondaryAccountType());
                if (authenticateResult.getResult() != AuthenticateResult.ResultType.SUCCESS) {
                    return authToken;
                }
            }
            authToken = peekAuthToken();
        }
        return authToken;
	}

    /**
     * Retrieves the cached auth token from the Android account manager.
     * @return Either null or an auth token.
     */
    private String peekAuthToken() {
        Account account = getAccount();
        String peekedToken = null;
        String accountType = null;
        if (account != null) {
            accountType = mContext.getString(R.string.AUTH_TOKEN_TYPE);
            peekedToken = mAccountManager.peekAuthToken(account, accountType);
        }
        return peekedToken;
    }

    /**
     * @return The secondary account type, which is used to further break down
     * the authentication method, or just null.
     */
    final String peekSecondaryAccountType() {
        Account account = getAccount();
        String type = null;
        if (account != null) {
            type = mAccountManager.getUserData(account,
                    mContext.getString(R.string.key_secondary_account_type));
        }
        return type;
    }

    /**
     * @return Extra secondary account info in JSON format that was sent from the secondary authenticator,
     * or null.
     */
    final JSONObject peekSecondaryAccountExtraInfo() {
        JSONObject extraInfo = null;
        Account account = getAccount();
        if (account != null) {
            try {
                String rawString = mAccountManager.getUserData(account,
                        mContext.getString(R.string.key_secondary_account_extra_json_data));
                if (rawString != null) {
                    extraInfo = new JSONObject(rawString);
                }
            } catch (JSONException e) {
                // Malformed JSON is logged and treated as absent, so null is returned.
                MobiLog.getLog().e(TAG, "JSON exception getting secondary account extra data from account manager! {}", e);
            }
        }
        return extraInfo;
    }

    /**
     * Checks if auth token is expired using timestamp and expiration time stored in account manager.
     * @return True if current auth token is expired.
     */
    public final boolean isAuthTokenExpired() {
    	boolean tokenExpired = true;
    	Account account = getAccount();
    	if (account != null) {
    		String tokenTimeStamp = mAccountManager.getUserData(account, "TOKEN_TIMESTAMP");
    		String tokenDuration = mAccountManager.getUserData(account, "TOKEN_VALID_DURATION");
    		if (tokenTimeStamp != null && tokenDuration != null ) {
    			// A missing timestamp or duration counts as expired, as does reaching the expiry
    			// exactly. For example, a timestamp of 1,000,000 ms and a duration of 3600 s give
    			// an expiry of 4,600,000 ms.
    			long expiry = Long.valueOf(tokenTimeStamp) + (Long.valueOf(tokenDuration) * 1000);
                tokenExpired = expiry <= ServerClock.getInstance().getCurrentServerTimeMillis();
    		}
    	}
    	return tokenExpired;
    }

	@Override
	public final String getAuthTokenBearer() {
		// May trigger a blocking token refresh. Returns null when no token is available, otherwise
		// the value for an Authorization header.
		String authToken = getAuthToken();
		return (authToken != null ? "Bearer " + authToken : null);
	}

}
