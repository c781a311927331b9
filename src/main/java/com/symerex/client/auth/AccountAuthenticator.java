/*
 * Android account authenticator that hands out access tokens kept in AccountManager. getAuthToken
 * returns the cached token unless the stored timestamp and lifetime show it has expired. When no
 * usable token is cached, it tries the stored refresh token through AuthAPI and then, unless the
 * options forbid it, the carrier source through AuthTokenAPI. saveAccount writes each new token
 * together with the server-clock timestamp, refresh token and lifetime, which isTokenExpired and
 * the refresh step read back later. addAccount only returns an intent for the login activity, and
 * the other callbacks return null.
 */
package com.symerex.client.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.symerex.client.rest.AuthAPI;
import com.symerex.client.rest.data.AuthTokenResponse;
import com.symerex.client.rest.data.RefreshTokenPostData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Option key and value that together decide whether getAuthToken may fall back to the carrier
     * token source.
     */
    public static final String TOKEN_ACQUISITION_TYPE_KEY = "TOKEN_ACQUISITION_TYPE";
    public static final String TOKEN_ACQUISITION_TYPE_CARRIER = "CARRIER";

    /**
     * User-data keys under which saveAccount stores token details for each account.
     */
    public static final String REFRESH_TOKEN = "REFRESH_TOKEN";
    public static final String AUTH_TOKEN = "AUTH TOKEN";
    public static final String TOKEN_VALID_DURATION = "TOKEN_VALID_DURATION";
    public static final String TOKEN_TIMESTAMP = "TOKEN_TIMESTAMP";
    private final Logger mLogger = LoggerFactory.getLogger(AccountAuthenticator.class);
    private AuthAPI mAuthApi;
    /**
     * Also serves as the clock: both the saved timestamp and the expiry comparison use its server
     * time, not the device clock.
     */
    private AuthTokenAPI mAuthTokenAPI; // carrier api
    private Context mContext;
    private String mAccountType;
    private String mTokenType;
    private Class<?> mLoginActivityClass;

    public AccountAuthenticator(Context context, String accountType, String tokenType, AuthAPI authApi, AuthTokenAPI authTokenAPI, Class<?> loginActivityClass) {
        super(context);

        this.mContext = context;
        this.mAccountType = accountType;
        this.mTokenType = tokenType;
        this.mAuthApi = authApi;
        this.mAuthTokenAPI = authTokenAPI;
        this.mLoginActivityClass = loginActivityClass;
    }

    /**
     * Caches the token through setAuthToken under mTokenType, which is where peekAuthToken in
     * getAuthToken finds it when the caller asks for that same type. It also copies the token into
     * user data.
     */
    private void saveAccount(Account account, AuthTokenResponse token) {
        AccountManager accountManager = AccountManager.get(mContext);

        // store the token data for the current user
        accountManager.setAuthToken(account, mTokenType, token.access_token);
        accountManager.setUserData(account, AUTH_TOKEN, token.access_token);

        accountManager.setUserData(account, TOKEN_TIMESTAMP, Long.toString(mAuthTokenAPI.getCurrentServerTimeMillis()));

        // An empty refresh token in the response leaves the previously stored one in place, so
        // later refreshes keep using it.
        if (!TextUtils.isEmpty(token.refresh_token))
            accountManager.setUserData(account, REFRESH_TOKEN, token.refresh_token);

        // A missing or zero lifetime is not written, so any earlier lifetime stays and is then
        // measured from the new timestamp; if none was ever stored, isTokenExpired never reports
        // expiry.
        if (token.expires_in != null && token.expires_in != 0)
            accountManager.setUserData(account, TOKEN_VALID_DURATION, Long.toString(token.expires_in));
    }

    /**
     * method to get an Access Token from the authentication server using the
     * current refresh_token.
     *
     * @param account The account.
     */
    private AuthTokenResponse getTokenUsingRefreshToken(Account account) {
        mLogger.debug("getTokenUsingRefreshToken called");

        // Returned as null when no refresh token is stored or the call throws a RetrofitError. A
        // response without an access token also gives null and is not saved.
        AuthTokenResponse authTokenResponse = null;

        if (account == null)
            return null;

        RefreshTokenPostData refreshData = createPostDataForRefreshToken(account);
        mLogger.debug("getTokenUsingRefreshToken RefreshTokenPostData has refresh_token: {}", !TextUtils.isEmpty(refreshData.refresh_token));
        if (!TextUtils.isEmpty(refreshData.refresh_token)) {
            try {
                authTokenResponse = mAuthApi.getAuthTokenByRefreshToken(refreshData);
                if (!TextUtils.isEmpty(authTokenResponse.access_token)) {
                    mLogger.debug("getTokenUsingRefreshToken received access_token, has refresh_token: {}", !TextUtils.isEmpty(authTokenResponse.refresh_token));
                    saveAccount(account, authTokenResponse);
                } else {
                    return null;
                }
            } catch (RetrofitError retrofitError) {
                // catching the exception that may be thrown while executing the call
                mLogger.debug("getTokenUsingRefreshToken RetrofitError Message: {}", retrofitError.getMessage());

                // A network failure carries no response, so the reason and body are logged only
                // when the server answered.
                if (retrofitError.getResponse() != null) {
                    mLogger.debug("getTokenUsingRefreshToken RetrofitError Reason: {}", retrofitError.getResponse().getReason());
                    mLogger.debug("getTokenUsingRefreshToken RetrofitError Body : {}", retrofitError.getResponse().getBody());
                }
            }
        }
        return authTokenResponse;
    }

    /**
     * Pick up the proper data to be sent in the getTokenUsingRefreshToken request
     */
    private RefreshTokenPostData createPostDataForRefreshToken(Account account) {

        AccountManager accountManager = AccountManager.get(mContext);

        RefreshTokenPostData postData = new RefreshTokenPostData();

        String refresh_token = null;

        if (account != null) {
            refresh_token = accountManager.getUserData(account, REFRESH_TOKEN);
        }

        postData.refresh_token = refresh_token;

        return postData;
    }

    /**
     * The expiry time is the timestamp plus the lifetime in seconds times 1000, compared with
     * server time. For example, a timestamp of 1,000,000 ms and a lifetime of 3600 give 4,600,000,
     * and the token counts as expired once server time passes that. If either value is missing,
     * the token counts as valid.
     */
    private boolean isTokenExpired(Account account) {

        boolean tokenExpired = false;

        String timestamp;
        String expiresInSeconds;

        AccountManager accountManager = AccountManager.get(mContext);

        timestamp = accountManager.getUserData(account, TOKEN_TIMESTAMP);
        expiresInSeconds = accountManager.getUserData(account, TOKEN_VALID_DURATION);

        mLogger.debug("Auth Library timestamp: {} expiresInSeconds: {}", timestamp, expiresInSeconds);

        if (timestamp != null && expiresInSeconds != null) {
            Long tokenExpirationTime = Long.valueOf(timestamp) + Long.valueOf(expiresInSeconds) * 1000;
            tokenExpired = tokenExpirationTime < mAuthTokenAPI.getCurrentServerTimeMillis();
        }

        mLogger.debug("Auth Library isTokenExpired: {}", tokenExpired);

        return tokenExpired;
    }

    /**
     * Unsupported operations here and below return null.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    /**
     * Automatically called to add an account to the device if doesn't exist
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
            throws NetworkErrorException {
        Bundle result;

        // create Bundle that launches the login activity
        result = getLoginActivityBundle(response);

        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    /**
     * Called when the Android AccountManager looks for the AuthToken to the
     * given account for a given TokenType
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {

        Bundle result;

        // retrieve the cached auth token for the account
        AccountManager accountManager = AccountManager.get(mContext);
        String authToken = accountManager.peekAuthToken(account, authTokenType);
        boolean hasValidToken = true;

        mLogger.debug("Auth Library getAuthToken has authToken: {}", !TextUtils.isEmpty(authToken));

        // An expired token is invalidated in AccountManager so later peeks miss it, and
        // hasValidToken records that a refresh should be tried.
        if (isTokenExpired(account)) {
            accountManager.invalidateAuthToken(account.type, authToken);
            hasValidToken = false;
            authToken = null;
        }

        try {
            // A token that is simply absent, rather than expired, skips the refresh step and goes
            // straight to the carrier source.
            if (TextUtils.isEmpty(authToken)) {
                AuthTokenResponse token = null;

                //When the token is expired, get a new token using the locally stored refresh token
                if (!hasValidToken) {
                    token = getTokenUsingRefreshToken(account);
                    authToken = token != null ? token.access_token : null;

                    mLogger.debug("Auth Library getAuthToken after loginWithRefreshToken has authToken : {}", !TextUtils.isEmpty(authToken));
                }

                boolean tokenAcquisitionCarrier = true;

                // When options are supplied, any value other than CARRIER under the key turns the
                // carrier fallback off. A missing key, or null options, leaves it on.
                if (options != null)
                    tokenAcquisitionCarrier = options.getString(TOKEN_ACQUISITION_TYPE_KEY, TOKEN_ACQUISITION_TYPE_CARRIER).equals(TOKEN_ACQUISITION_TYPE_CARRIER);

                // no token from the refresh token, now look to the carrier (if allowed)
                if (TextUtils.isEmpty(authToken) && tokenAcquisitionCarrier) {
                    token = mAuthTokenAPI.getToken();
                    // An empty carrier token is not saved, but it still replaces token, so the
                    // result below ends up empty.
                    if (token != null && !TextUtils.isEmpty(token.access_token))
                        saveAccount(account, token);
                }

                // token holds the carrier result when that step ran and the refresh result
                // otherwise, so authToken comes from whichever ran last.
                authToken = token != null ? token.access_token : null;
                mLogger.debug("Auth Library getAuthToken account.name: {} authTokenType: {} has authToken: {}", account.name, authTokenType, !TextUtils.isEmpty(authToken));
            }
        } catch (AuthenticationException authEx) {
            authEx.printStackTrace(System.err);
            mLogger.debug("Auth Library getAuthToken AuthenticationException: {}", authEx.getMessage());
        }


        // If we get an authToken - we return it
        if (TextUtils.isEmpty(authToken)) {
            mLogger.debug("Auth Library getAuthToken authToken is empty");
            result = new Bundle();
        } else {
            result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);

            mLogger.debug("Auth Library getAuthToken account.name:" + account.name + ", account.type:" + account.type);
        }

        return result;
    }

    /**
     * Wraps an intent for the login activity that carries the response, so the activity can report
     * its result to AccountManager. Returns null when no activity class was configured.
     */
    private Bundle getLoginActivityBundle(AccountAuthenticatorResponse response) {

        Bundle bundle = null;

        if (mLoginActivityClass != null) {
            Intent intent = new Intent(mContext, mLoginActivityClass);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        }

        return bundle;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        return null;
    }


    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }


    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }
}
