/*
 * Supplies the account authenticator with this app's login activity, account and token types, REST
 * service and a token source. The token source obtains an auth token through the carrier gateway,
 * sending the device id as client id. It refuses on Wi-Fi unless a config flag bypasses the
 * network check, and it saves the account only when the response holds a valid access token. A
 * RetrofitError is logged and becomes a null response, so callers see network failures, Wi-Fi
 * refusals and empty tokens alike as null.
 */
package com.symerex.client.connect.mobile.login;

import android.content.Context;

import com.symerex.client.auth.AuthTokenAPI;
import com.symerex.client.auth.AuthenticatorService;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.rest.AuthAPI;
import com.symerex.client.rest.data.AuthTokenResponse;
import com.symerex.client.rest.data.CarrierGatewayPostData;
import com.symerex.client.util.AppUtil;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.NetworkType;
import com.symerex.client.util.NetworkUtil;
import com.symerex.client.util.ServerClock;

import retrofit.RetrofitError;

public class AuthenticatorServiceImpl extends AuthenticatorService {
    public final static String TAG = AuthenticatorServiceImpl.class.getSimpleName();

    @Override
    public AuthAPI getAuthAPI() {
        // Uses the secure REST connector, while the token fetch below uses the carrier connector.
        return AppManager.getSecureRestConnector().getAuthService(getApplicationContext());
    }

    @Override
    public Class<?> getLoginActivityClass() {
        return LoginActivity.class;
    }

    @Override
    public String getAccountType() {
        return getApplicationContext().getString(R.string.ACCOUNT_TYPE);
    }

    @Override
    public String getTokenType() {
        return getApplicationContext().getString(R.string.AUTH_TOKEN_TYPE);
    }

    @Override
    public AuthTokenAPI getTokenAPI() {
        // Returns a new stateless anonymous implementation on each call.
        return new AuthTokenAPI() {

            @Override
            public AuthTokenResponse getToken() {
                // Stays null when a RetrofitError is caught, so the error details survive only in
                // the debug log.
                AuthTokenResponse authTokenResponse = null;
                try {
                    final Context context = getApplicationContext();
                    final String deviceId = AppUtil.getDeviceId(context);
                    authTokenResponse = loginThroughCarrierGatewayWithMSISDN(context, deviceId);
                } catch (RetrofitError retrofitError) {

                    // Log Retrofit Error
                    MobiLog.getLog().d(TAG, "loginThroughCarrierGateway RetrofitError Message: {}", retrofitError.getMessage());
                    if (retrofitError.getResponse() != null) {
                        MobiLog.getLog().d(TAG, "loginThroughCarrierGateway RetrofitError Reason: {}", retrofitError.getResponse().getReason());
                        MobiLog.getLog().d(TAG, "loginThroughCarrierGateway RetrofitError Body :{}", retrofitError.getResponse().getBody());
                    }
                }
                return authTokenResponse;
            }

            @Override
            public long getCurrentServerTimeMillis() {
                return ServerClock.getInstance().getCurrentServerTimeMillis();
            }
        };
    }

    /**
     * Builds the request before checking the network. With the bypass flag off, Wi-Fi returns null
     * without contacting the server, and on other networks the MSISDN is sent as null. With the
     * flag on, the Wi-Fi check is skipped and the configured MSISDN is sent.
     */
    private AuthTokenResponse loginThroughCarrierGatewayWithMSISDN(final Context context,
                                                                   final String deviceId)
            throws RetrofitError {
        // Post data object with params
        final CarrierGatewayPostData postData = createCarrierGatewayPostData(deviceId);
        final AuthAPI authAPI = AppManager.getCarrierRestConnector().getAuthService(context);

        final boolean isBypassCarrierNetworkEnabled = ClientConfigManager.getInstance().getBool(
                "CONFIG_BYPASS_CARRIER_NETWORK_CHECK");
        if (!isBypassCarrierNetworkEnabled && NetworkUtil.getNetworkInfo(context).networkType == NetworkType.WIFI) {
            // return no auth token when on WIFI network
            MobiLog.getLog().d(TAG, "On wifi, we cannot get an access token");
            return null;
        }
        final String msisdn = ClientConfigManager.getInstance().getString("CONFIG_MSISDN");

        final AuthTokenResponse authTokenResponse = authAPI.getAuthTokenThroughCarrierGatewayMSISDN(postData,
                isBypassCarrierNetworkEnabled ? msisdn : null);
        // Saving the account and logging the sign-in happen only for a valid token; otherwise the
        // response is dropped and null returned.
        if (MobiUtil.isValid(authTokenResponse.access_token)) {
            new Authentication(context).saveAccount(authTokenResponse);
            Analytics.logSignIn("Gateway Header");
        } else {
            return null;
        }
        return authTokenResponse;
    }

    /**
     * The given id becomes client_id, the only field set on the post data here.
     */
    private CarrierGatewayPostData createCarrierGatewayPostData(final String clientID) {
        CarrierGatewayPostData postData = new CarrierGatewayPostData();
        postData.client_id = clientID;
        return postData;
    }
}
