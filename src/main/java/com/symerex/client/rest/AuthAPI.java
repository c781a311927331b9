package com.symerex.client.rest;

import com.symerex.client.rest.data.AuthTokenFromCodePostData;
import com.symerex.client.rest.data.AuthTokenResponse;
import com.symerex.client.rest.data.AuthorizationCodePostData;
import com.symerex.client.rest.data.AuthorizationCodeResponse;
import com.symerex.client.rest.data.CarrierGatewayPostData;
import com.symerex.client.rest.data.RefreshTokenPostData;
import com.symerex.client.rest.data.ThirdPartyLoginPostData;
import com.symerex.client.rest.data.UsernamePasswordPostData;

import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Interface for SymeRex Authentication API.
 */
public interface AuthAPI {

    /** Authentication base url */
    public static final String IDENTITY_HOST = "/identity/v5";

    /** Placeholder for prod version */
    public static final String CARRIER_PROD_VER = "/{carrierproductversion}";

    /** Identity version 5 authentication url template. is an endpoint */
    public static final String GET_AUTHENTICATION_URL = IDENTITY_HOST + "/oauth2" + CARRIER_PROD_VER + "/tokens.json";

    /** Identity version 5 authorization_code url template. is an endpoint */
    public static final String GET_AUTHORIZATION_CODE_URL = IDENTITY_HOST + "/oauth2" + CARRIER_PROD_VER + "/authorization_code.json";


    /**
     * Get auth token using the refresh token
     * @param rollingToken
     * @return
     */
    @Headers("Connection:Close")
    @POST(GET_AUTHENTICATION_URL)
    public AuthTokenResponse getAuthTokenByRefreshToken(@Body RefreshTokenPostData rollingToken) throws RetrofitError;

    /**
     * Get rolling token using username and password
     * @param usernamePasswordPostData
     * @return
     */
    @Headers("Connection:Close")
    @POST(GET_AUTHENTICATION_URL)
    public AuthTokenResponse getAuthTokenByUsername(@Body UsernamePasswordPostData usernamePasswordPostData) throws RetrofitError;

    /**
     * Get rolling token using carrier gateway authorization information
     * @param cgPostData
     * @param msisdn
     * @return
     */
    @Headers("Connection:Close")
    @POST(GET_AUTHENTICATION_URL)
    public AuthTokenResponse getAuthTokenThroughCarrierGatewayMSISDN(@Body CarrierGatewayPostData cgPostData, @Header("MSISDN") String msisdn) throws RetrofitError;

    /**
     * Get rolling token using carrier gateway authorization information
     * @param cgPostData
     * @param msisdn
     * @return
     */
    @Headers("Connection:Close")
    @POST(GET_AUTHENTICATION_URL)
    public AuthTokenResponse getAuthTokenThroughCarrierGatewayMSISDNXL(@Body CarrierGatewayPostData cgPostData, @Header("User-Identity-Forward-MSISDN") String msisdn) throws RetrofitError;

    /**
     * Get rolling token using carrier gateway authorization information
     * @param cgPostData
     * @param userAgent
     * @param clientId
     * @param appAuth
     * @param cookie
     * @param uri
     * @return
     */
    @Headers("Connection:Close")
    @POST("/")
    public AuthTokenResponse getAuthTokenThroughCarrierGatewayPSA(@Body CarrierGatewayPostData cgPostData, @Header("x-wap-profile") String userAgent, @Header("clientid") String clientId, @Header("AppAuth") String appAuth, @Header("Cookie") String cookie, @Query("uri") String uri) throws RetrofitError;

    /**
     * Get rolling token using carrier gateway authorization information
     * @param cgPostData
     * @param userAgent
     * @param clientId
     * @return
     */
    @Headers("Connection:Close")
    @POST(GET_AUTHENTICATION_URL)
    public AuthTokenResponse getAuthTokenThroughCarrierGatewayXWAP(@Body CarrierGatewayPostData cgPostData, @Header("x-wap-profile") String userAgent, @Header("clientid") String clientId) throws RetrofitError;

    /**
     * Get rolling token using carrier gateway authorization information
     * @param cgPostData
     * @param vuid
     * @return
     */
    @Headers("Connection:Close")
    @POST(GET_AUTHENTICATION_URL)
    public AuthTokenResponse getAuthTokenThroughCarrierGatewayPhoneNumber(@Body CarrierGatewayPostData cgPostData, @Header("x-symerex-vuid") String vuid) throws RetrofitError;

    /**
     * Get auth token
     * @param postData
     * @return
     */
    @Headers("Connection:Close")
    @POST(GET_AUTHENTICATION_URL)
    public AuthTokenResponse getAuthToken(@Body UsernamePasswordPostData postData) throws RetrofitError;

    /**
     * Get rolling token using a third party login
     * @param thirdPartyPostData
     * @return
     */
    @Headers("Connection:Close")
    @POST(GET_AUTHENTICATION_URL)
    public AuthTokenResponse getAuthTokenFromThirdPartyAuth(@Body ThirdPartyLoginPostData thirdPartyPostData) throws RetrofitError;

    /**
     * Get authorization code
     * @param authzCodePostData
     * @param mobiSID
     * @return
     */
    @Headers("Connection:Close")
    @POST(GET_AUTHORIZATION_CODE_URL)
    public AuthorizationCodeResponse getAuthorizationCode(@Body AuthorizationCodePostData authzCodePostData, @Header("x-symerex-sid") String mobiSID) throws RetrofitError;

    /**
     * Get auth token from an authorization code
     * @param atfcPostData Authorization code post data
     * @return Auth token response
     */
    @Headers("Connection:Close")
    @POST(GET_AUTHENTICATION_URL)
    public AuthTokenResponse getAuthTokenFromCode(@Body AuthTokenFromCodePostData atfcPostData) throws RetrofitError;
}
