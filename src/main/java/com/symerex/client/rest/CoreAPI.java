package com.symerex.client.rest;

import com.symerex.client.rest.data.AppCheck;
import com.symerex.client.rest.data.BlackoutResponse;
import com.symerex.client.rest.data.CancelPostData;
import com.symerex.client.rest.data.CancelResponse;
import com.symerex.client.rest.data.Device;
import com.symerex.client.rest.data.DeviceAllowedResponse;
import com.symerex.client.rest.data.DeviceListResponse;
import com.symerex.client.rest.data.OTAUpdateResponse;
import com.symerex.client.rest.data.OrderList;
import com.symerex.client.rest.data.OrderResponse;
import com.symerex.client.rest.data.PrepaidBillingDetailsData;
import com.symerex.client.rest.data.Profile;
import com.symerex.client.rest.data.PurchasePostData;
import com.symerex.client.rest.data.PurchaseResponse;
import com.symerex.client.rest.data.PurchasedResponse;
import com.symerex.client.rest.data.TemplateResponse;
import com.symerex.client.rest.data.UpdateAdvancedPaymentPostData;
import com.symerex.client.rest.data.UpdateAdvancedPaymentResponse;
import com.symerex.client.rest.data.ab.ABConfig;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

/**
 * Core API: app checks, configuration, device registration, purchases and orders.
 */
public interface CoreAPI {

    /** Symbol for carrier product version */
    public static final String CARRIER_PROD_VER = "/{carrierproductversion}";

    /** Service query parameter key */
    public static final String RESOURCE_PATH_TOKEN = "resource_path";

    /** Service query parameter */
    public static final String RESOURCE_PATH = "{" + RESOURCE_PATH_TOKEN + "}";

    /** Core base url */
    public static final String CORE_HOST = "/core/v5";

    /** Proxy base url */
    public static final String PROXY_HOST = "/proxy/v5";

    /** Endpoint for log transfers to server */
    public static final String LOGGING_URL = CORE_HOST + "/log" + CARRIER_PROD_VER + "/client_log";

    /** Endpoint for checking for app upgrades */
    public static final String GET_APP_CHECK_URL = CORE_HOST + "/config" + CARRIER_PROD_VER + "/app_check.json";

    /** Endpoint for getting a configuration template based on network and device type */
    public static final String GET_TEMPLATE_URL = CORE_HOST + "/config" + CARRIER_PROD_VER + "/{media_class}/{transport}/url_template.json";

    /** Endpoint for getting orders */
    public static final String GET_ORDER_URL = CORE_HOST + "/orders" + CARRIER_PROD_VER + "/{profile_id}/order.json";

    /** Endpoint for registering, listing and de-registering devices */
    public static final String DEVICE_REGISTRATION = CORE_HOST + "/accounts" + CARRIER_PROD_VER + "/{profile_id}/devices.json";

    /** Endpoint for current profile */
    public static final String GET_CURRENT_PROFILE_URL = CORE_HOST + "/session" + CARRIER_PROD_VER + "/current/profile.json";

    /** Endpoint for checking for required OTA updates */
    public static final String GET_FW_UPDATE_URL = CORE_HOST + "/config" + CARRIER_PROD_VER + "/fw_update.json";

    /** Endpoint for purchasing a video or package */
    public static final String PURCHASE_URL = CORE_HOST + "/purchase" + CARRIER_PROD_VER + "/{guide_provider}/{profile_id}/purchase.json";

    /** Endpoint for canceling a scheduled purchase */
    public static final String CANCEL_URL = CORE_HOST + "/purchase" + CARRIER_PROD_VER + "/{guide_provider}/{profile_id}/cancel.json";

    /** Endpoint for List of Purchased Objects */
    public static final String GET_PURCHASED_URL = CORE_HOST + "/purchase" + CARRIER_PROD_VER + "/{profile_id}/purchases.json";

    /** Endpoint for offer ids of an offer type */
    public static final String GET_OFFER_IDS_URL = CORE_HOST + "/offer" + CARRIER_PROD_VER + "/offers/{offer_type}.json";

    /** Endpoint for order details. */
    public static final String GET_ORDER_DETAILS_URL = CORE_HOST + "/orders" + CARRIER_PROD_VER + "/order.json";

    /** Endpoint for offer details. */
    public static final String GET_OFFER_DETAILS_URL = CORE_HOST + "/offer" + CARRIER_PROD_VER + "/offers.json";

    /** Endpoint for A/B Test Config */
    public static final String GET_AB_CONFIG = CORE_HOST + "/config" + CARRIER_PROD_VER + "/ab_config.json";

    /** Endpoint for Client Config */
    public static final String GET_CLIENT_CONFIG_URL = CORE_HOST + "/config" + CARRIER_PROD_VER + "/client_config.json";

    /** Endpoint for Static Dictionary */
    public static final String GET_STATIC_DICTIONARY_URL = CORE_HOST + "/resource" + CARRIER_PROD_VER + "/android/{dictionary_name}";

    /** Endpoint for Static Resource */
    public static final String GET_STATIC_RESOURCE_URL = CORE_HOST + "/resource" + CARRIER_PROD_VER + "/" + RESOURCE_PATH;

    /** Endpoint for Blackout info by IP*/
    public static final String GET_BLACKOUT_INFO_BY_IP = CORE_HOST + "/blackout" + CARRIER_PROD_VER + "/{ref_type}/{ref_id}/ip.json";

    /** Endpoint for Blackout info by zipcode*/
    public static final String GET_BLACKOUT_INFO_BY_ZIPCODE = CORE_HOST + "/blackout" + CARRIER_PROD_VER + "/{ref_type}/{ref_id}/zipcode.json";

    /** Endpoint for prepaid billing details. */
    public static final String GET_PREPAID_BILLING_DETAILS = PROXY_HOST + "/accounts" + CARRIER_PROD_VER + "/{profile_id}/prepaid_billing_details.json";

    /** Endpoint for update advanced payments. */
    public static final String UPDATE_ADVANCED_PAYMENTS = PROXY_HOST + "/accounts" + CARRIER_PROD_VER + "/{guide_provider}" + "/{profile_id}/advance_payment.json";

    /** Endpoint for device registration stats. */
    public static final String DEVICE_REGISTRATION_STATS = CORE_HOST + "/accounts" + CARRIER_PROD_VER + "/{profile_id}/devices/stat.json";

    /** Endpoint for update current profile name. */
    public static final String UPDATE_CURRENT_PROFILE_URL = CORE_HOST + "/accounts" + CARRIER_PROD_VER + "/{profile_id}/profiles.json";

    /** Endpoint for network logo. */
    public static final String NETWORK_LOGO = CORE_HOST + "/resource/client_config" + CARRIER_PROD_VER;

    /** Logo filename on Network Logo endpoint. */
    public static final String NETWORK_LOGO_FILENAME = "logo_filename";

    /** Key for network code on Network Logo endpoint. */
    public static final String NETWORK_LOGO_NETWORK_CODE = "network_code";

    /**
     * Unlike the other endpoints here, this path has neither CORE_HOST nor the carrier product
     * version segment, so it needs no path value filled in. It ends with a slash, so anything
     * appended to it lands beneath /services/roap/ without adding a separator.
     */
    public static final String DRM_RMSERVER_URL = "/services/roap/";

    /**
     * This resolves to "/core/v5/drm2/{carrierproductversion}/register/". The placeholder is still
     * in the string, so it must be filled in before a request is made. The trailing slash means a
     * registration segment can be appended directly.
     */
    public static final String DRM_DEFAULTLM_URL = CORE_HOST + "/drm2" + CARRIER_PROD_VER + "/register/";

    /**
     * Check for update on Apps Stores.
     * @param appVersion
     * @param locale
     * @return
     */
    @GET(GET_APP_CHECK_URL)
    public AppCheck checkForAppUpgrade(@Query("app_version") String appVersion, @Query("locale") String locale) throws RetrofitError;

    /**
     * De-registers current device.
     * @param authorization
     * @param profileId
     * @param nativeDeviceId
     * @return
     */
    @DELETE(DEVICE_REGISTRATION)
    public Response deregisterDevice(@Header("Authorization") String authorization, @Path("profile_id") String profileId, @Query("native_device_id") String nativeDeviceId) throws RetrofitError;

    /**
     * Get list of registered devices
     * @param authorization
     * @param profileId
     * @param nativeDeviceId
     * @return
     */
    @GET(DEVICE_REGISTRATION)
    public DeviceListResponse getRegisteredDevices(@Header("Authorization") String authorization, @Path("profile_id") String profileId, @Query("native_device_id") String nativeDeviceId) throws RetrofitError;

    /**
     * Get list of registered devices
     * @param authorization
     * @param profileId
     * @return
     */
    @GET(DEVICE_REGISTRATION)
    public DeviceListResponse getRegisteredDevices(@Header("Authorization") String authorization, @Path("profile_id") String profileId) throws RetrofitError;

    /**
     * Register current device and also register replace device id in the params if the device limit has been reached.
     * @param authorization
     * @param device
     * @param profileId
     * @param nativeDeviceId
     * @return
     */
    @POST(DEVICE_REGISTRATION)
    public Response registerDevice(@Header("Authorization") String authorization, @Body Device device, @Path("profile_id") String profileId, @Query("native_device_id") String nativeDeviceId) throws RetrofitError;

    /**
     * Register current device.
     * @param authorization
     * @param device
     * @param profileId
     * @return
     */
    @POST(DEVICE_REGISTRATION)
    public Response registerDevice(@Header("Authorization") String authorization, @Body Device device, @Path("profile_id") String profileId) throws RetrofitError;


    /**
     * Get template url.
     * @param mediaClass
     * @param transport
     * @param deviceType
     * @param appVersion
     * @param cellCapabilties
     * @param locale
     * @return
     */
    @GET(GET_TEMPLATE_URL)
    public TemplateResponse getTemplate(@Path("media_class") String mediaClass, @Path("transport") String transport,
                                        @Query("device_type") String deviceType, @Query("app_version") String appVersion,
                                        @Query("cell_cap") String cellCapabilties, @Query("locale") String locale) throws RetrofitError;

    /**
     * Get A/B config.
     * @param deviceType
     * @param cellCap
     * @param appVersion
     * @param platform
     * @param firmware
     * @param device
     * @param locale
     * @return
     * @throws RetrofitError
     */
    @GET(GET_AB_CONFIG)
    public Observable<ABConfig> getABConfig(@Query("device_type") String deviceType, @Query("cell_cap") String cellCap, @Query("app_version") String appVersion, @Query("platform") String platform, @Query("firmware") String firmware, @Query("device") String device, @Query("locale") String locale) throws RetrofitError;

    /**
     * Get Client Config.
     * @param deviceType
     * @param cellCap
     * @param appVersion
     * @param platform
     * @param firmware
     * @param device
     * @param locale
     * @return
     * @throws RetrofitError
     */
    @GET(GET_CLIENT_CONFIG_URL)
    public Observable<Response> getClientConfig(@Query("device_type") String deviceType, @Query("cell_cap") String cellCap, @Query("app_version") String appVersion, @Query("platform") String platform, @Query("firmware") String firmware, @Query("device") String device, @Query("locale") String locale) throws RetrofitError;

    /**
     * Get Static Dictionary.
     * @param dictionaryName
     * @return
     * @throws RetrofitError
     */
    @GET(GET_STATIC_DICTIONARY_URL)
    public Observable<Response> getStaticDictionary(@Path("dictionary_name") String dictionaryName) throws RetrofitError;

    /**
     * Get current profile.
     * @param authorization
     * @return
     * @throws RetrofitError
     */
    @Headers("Content-Type:application/json")
    @GET(GET_CURRENT_PROFILE_URL)
    public Profile getProfile(@Header("Authorization") String authorization) throws RetrofitError;

    /**
     * Get order info
     * @param authorization
     * @param profileId
     * @param orderId
     * @return
     */
    @GET(GET_ORDER_URL)
    public OrderList getOrder(@Header("Authorization") String authorization, @Path("profile_id") String profileId, @Query("order_ids") String orderId) throws RetrofitError;

    /**
     * Get app update config info.
     * @param appVersion
     * @param trialGroupId
     * @return
     * @throws RetrofitError
     */
    @GET(GET_FW_UPDATE_URL)
    public OTAUpdateResponse getOTAUpdate(@Query("app_version") String appVersion, @Query("trial_group_id") String trialGroupId) throws RetrofitError;

    /**
     * Purchase a recording.
     * @param authorization
     * @param purchasePostData
     * @param profileId
     * @param guideProvider
     * @return
     * @throws RetrofitError
     */
    @POST(PURCHASE_URL)
    public PurchaseResponse purchase(@Header("Authorization") String authorization, @Body PurchasePostData purchasePostData, @Path("profile_id") String profileId, @Path("guide_provider") String guideProvider) throws RetrofitError;

    /**
     * Cancel a scheduled recording.
     * @param authorization
     * @param cancelPostData
     * @param profileId
     * @param guideProvider
     * @return
     * @throws RetrofitError
     */
    @POST(CANCEL_URL)
    public CancelResponse cancel(@Header("Authorization") String authorization, @Body CancelPostData cancelPostData, @Path("profile_id") String profileId, @Path("guide_provider") String guideProvider) throws RetrofitError;

    /**
     * Get list of Purchased recordings
     * @param authorization
     * @param profileId
     * @param purchaseType
     * @param offerId
     * @param expiredPurchases 0|1
     * @param scheduledPurchases 0|1
     * @return
     * @throws RetrofitError
     */
    @GET(GET_PURCHASED_URL)
    public PurchasedResponse getPurchased(@Header("Authorization") String authorization, @Path("profile_id") String profileId, @Query("purchase_type") String purchaseType, @Query("offer_ids") String offerId, @Query("expired_purchases") String expiredPurchases, @Query("scheduled_purchases") String scheduledPurchases) throws RetrofitError;

    /**
     * Get offer ids of an offer type.
     * @param offerType
     * @param purchaseType
     * @return
     * @throws RetrofitError
     */
    @GET(GET_OFFER_IDS_URL)
    public Response getOfferIds(@Path("offer_type") String offerType, @Query("purchase_type") String purchaseType) throws RetrofitError;

    /**
     * Get order details infor
     * @param offerIds
     * @return
     * @throws RetrofitError
     */
    @GET(GET_ORDER_DETAILS_URL)
    public OrderResponse getOrderDetails(@Query("offer_ids") String offerIds ) throws RetrofitError;

    /**
     * Get offer details.
     * @param offerIds
     * @return
     * @throws RetrofitError
     */
    @GET(GET_OFFER_DETAILS_URL)
    public Response getOfferDetails(@Query("offer_ids") String offerIds ) throws RetrofitError;

    /**
     * Get blackout info by ip address
     * @param ref_type
     * @param ref_id
     * @param device_type
     * @return
     * @throws RetrofitError
     */
    @GET(GET_BLACKOUT_INFO_BY_IP)
    public Observable<BlackoutResponse> getBlackoutInfoByIp(@Path("ref_type") String ref_type, @Path("ref_id") String ref_id, @Query("device_type") String device_type) throws RetrofitError;


    /**
     * Get blackout info by zipcode
     * @param ref_type
     * @param ref_id
     * @param device_type
     * @param zipcode
     * @return
     * @throws RetrofitError
     */
    @GET(GET_BLACKOUT_INFO_BY_ZIPCODE)
    public Observable<BlackoutResponse> getBlackoutInfoByZipcode(@Path("ref_type") String ref_type, @Path("ref_id") String ref_id, @Query("device_type") String device_type, @Query("zipcode") String zipcode) throws RetrofitError;

    /**
     * Get prepaid billing details information.
     * @param authorization
     * @param profileId
     * @return
     * @throws RetrofitError
     */
    @GET(GET_PREPAID_BILLING_DETAILS)
    public PrepaidBillingDetailsData getPrepaidBillingDetails(@Header("Authorization") String authorization, @Path("profile_id") String profileId) throws RetrofitError;

    /**
     * Update advanced payments.
     * @param authorization
     * @param postData
     * @param profileId
     * @param guideProvider
     * @return
     * @throws RetrofitError
     */
    @POST(UPDATE_ADVANCED_PAYMENTS)
    public UpdateAdvancedPaymentResponse updateAdvancedPayments(@Header("Authorization") String authorization, @Body UpdateAdvancedPaymentPostData postData, @Path("profile_id") String profileId, @Path("guide_provider") String guideProvider) throws RetrofitError;

    /**
     * Get device registration stats.
     * @param authentication
     * @param profileId
     * @return
     * @throws RetrofitError
     */
    @GET(DEVICE_REGISTRATION_STATS)
    public DeviceAllowedResponse getAllowedDevices(@Header("Authorization")String authentication, @Path("profile_id")String profileId) throws RetrofitError;

    /**
     * Update current profile name.
     * @param authentication
     * @param profile
     * @param profileId
     * @param queryProfileId
     * @return
     * @throws RetrofitError
     */
    @POST(UPDATE_CURRENT_PROFILE_URL)
    public Profile updateProfile(@Header("Authorization") String authentication, @Body Profile profile, @Path("profile_id") String profileId, @Query("profile_id") String queryProfileId) throws RetrofitError;
}
