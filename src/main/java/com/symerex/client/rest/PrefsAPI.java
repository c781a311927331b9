/*
 * Retrofit interface for the preference service's recents, notification settings and favorites
 * calls, plus the stream session call. Its path constants are built from shared fragments, so most
 * URLs resolve under "/core/v5/prefs/{carrierproductversion}/default/{profile_id}". Retrofit fills
 * each {name} segment from the matching @Path argument and sends the caller's token in the
 * Authorization header. Request failures surface as RetrofitError.
 */
package com.symerex.client.rest;

import com.symerex.client.rest.data.FavoriteList;
import com.symerex.client.rest.data.FavoriteListPostData;
import com.symerex.client.rest.data.MultiRESTStatus;
import com.symerex.client.rest.data.NotificationSettingsResponse;
import com.symerex.client.rest.data.RecentsPostData;
import com.symerex.client.rest.data.RecentsResponse;
import com.symerex.client.rest.data.SaveNotificationSettingsPostData;
import com.symerex.client.rest.data.StreamManagerPostData;
import com.symerex.client.rest.data.StreamManagerResponse;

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

public interface PrefsAPI {
    /**
     * Example: action "start" and format "json" give "/start.json".
     */
    public static final String ACTION = "/{action}.{format}";
    public static final String REF_TYPE = "/{ref_type}";
    public static final String GUIDE_PROVIDER = "/default";
    public static final String CORE_HOST = "/core/v5";
    public static final String CARRIER_PROD_VER = "/{carrierproductversion}";
    public static final String PROFILE_ID_PATH = "/{profile_id}";

    public static final String PREFS_HOST = "/core/v5/prefs";
    /**
     * Expands to "/core/v5/prefs/{carrierproductversion}/default"; the recents and notification
     * roots are the same string.
     */
    public static final String REMINDER_ROOT = PREFS_HOST + CARRIER_PROD_VER + GUIDE_PROVIDER;
    public static final String REMINDER_SUB_URL = REMINDER_ROOT + PROFILE_ID_PATH + "/watchlists";
    public static final String DELETE_REMINDER_URL = REMINDER_SUB_URL + "/watchlist/{item_id_list}.json";
    public static final String GET_REMINDER_PROFILE = REMINDER_SUB_URL + "/reminder_profile.json";
    public static final String SET_REMINDER_URL = REMINDER_SUB_URL + "/watchlist.json";
    public static final String GET_REMINDER = REMINDER_SUB_URL + "/watchlist.json?ref_type={ref_type}";

    public static final String RECENT_ROOT = PREFS_HOST + CARRIER_PROD_VER + GUIDE_PROVIDER;
    public static final String RECENT_SUB_URL = RECENT_ROOT + PROFILE_ID_PATH;
    public static final String GET_RECENT_URL = RECENT_SUB_URL + "/recents.json";
    /**
     * Same path as GET_RECENT_URL; only the HTTP verb separates reading from adding.
     */
    public static final String ADD_RECENT_URL = RECENT_SUB_URL + "/recents.json";
    public static final String DELETE_RECENT_URL = RECENT_SUB_URL + "/recents/{recent_id}.json";

    public static final String NOTIFICATION_ROOT = PREFS_HOST + CARRIER_PROD_VER + GUIDE_PROVIDER;
    public static final String NOTIFICATION_SUB_URL = NOTIFICATION_ROOT + PROFILE_ID_PATH;
    public static final String GET_NOTIFICATION_SETTING = NOTIFICATION_SUB_URL + "/notification_settings.json";
    public static final String SAVE_NOTIFICATION_SETTING = NOTIFICATION_SUB_URL + "/notification_settings.json";
    public static final String UPDATE_NOTIFICATION_SETTING = NOTIFICATION_SUB_URL + "/{notification_id}.json";
    /**
     * Get, save and delete share one path and differ only by verb and body.
     */
    public static final String DELETE_NOTIFICATION_SETTING = NOTIFICATION_SUB_URL + "/notification_settings.json";

    /**
     * Written out with CORE_HOST plus "/prefs", this resolves to the same prefix as PREFS_HOST,
     * ending in ".../{profile_id}/favorite_lists".
     */
    public static final String FAVORITE_ROOT = CORE_HOST + "/prefs" + CARRIER_PROD_VER + GUIDE_PROVIDER + PROFILE_ID_PATH
            + "/favorite_lists";
    public static final String FAVORITE_LIST_URL = FAVORITE_ROOT + "/favorites.json";
    public static final String DELETE_FAVORITE_URL = FAVORITE_ROOT + "/favorites/{favorite_id_list}.json";

    public static final String STREAM_MANAGER_HOST = "/core/v5/stream_sessions";
    public static final String STREAMMANAGER_ROOT = STREAM_MANAGER_HOST + CARRIER_PROD_VER + PROFILE_ID_PATH;
    /**
     * Resolves to
     * "/core/v5/stream_sessions/{carrierproductversion}/{profile_id}/{ref_type}/{action}.{format}",
     * with no "/default" segment.
     */
    public static final String STREAMMANAGER_URL = STREAMMANAGER_ROOT + REF_TYPE + ACTION;

    /**
     * The no-cache header asks intermediaries not to serve a stored copy, so each call reflects
     * the latest recents.
     */
    @GET(GET_RECENT_URL)
    @Headers("Cache-Control: no-cache")
    public RecentsResponse getRecents(@Path("profile_id") String profileId, @Header("Authorization") String auth_token,
            @Query("completed") String completed)
            throws RetrofitError;

    /**
     * Returns the raw Response, leaving status and body handling to the caller.
     */
    @POST(ADD_RECENT_URL)
    public Response addRecents(@Path("profile_id") String profileId, @Header("Authorization") String auth_token,
            @Body RecentsPostData recents_post_data)
            throws RetrofitError;

    @DELETE(DELETE_RECENT_URL)
    public Response removeRecents(@Path("profile_id") String profileId, @Header("Authorization") String auth_token,
            @Path("recent_id") String recent_id)
            throws RetrofitError;

    @GET(GET_NOTIFICATION_SETTING)
    public NotificationSettingsResponse getNotificationSetting(@Header("Authorization") String auth_token,
            @Path("profile_id") String profileId)
            throws RetrofitError;

    @POST(SAVE_NOTIFICATION_SETTING)
    public Response saveNotificationSetting(@Header("Authorization") String auth_token,
            @Path("profile_id") String profileId, @Body SaveNotificationSettingsPostData aSNSPD)
            throws RetrofitError;

    /**
     * Deletion sends the settings to remove in a request body, so it uses the DELETE_WITH_BODY
     * annotation instead of the plain DELETE used by the other removals.
     */
    @DELETE_WITH_BODY(DELETE_NOTIFICATION_SETTING)
    public Response deleteNotificationSetting(@Header("Authorization") String auth_token,
            @Path("profile_id") String profileId, @Body SaveNotificationSettingsPostData aSNSPD)
            throws RetrofitError;

    /**
     * Adding and removing favorites both return MultiRESTStatus instead of a raw Response.
     */
    @POST(FAVORITE_LIST_URL)
    public MultiRESTStatus addFavorites(@Header("Authorization") String auth_token, @Path("profile_id") String profileId,
            @Body FavoriteListPostData favorite_post_data)
            throws RetrofitError;

    @GET(FAVORITE_LIST_URL)
    @Headers("Cache-Control: no-cache")
    public FavoriteList getFavorites(@Header("Authorization") String auth_token, @Path("profile_id") String profileId)
            throws RetrofitError;

    /**
     * favorite_id_list fills a single path segment before ".json".
     */
    @DELETE(DELETE_FAVORITE_URL)
    public MultiRESTStatus removeFavorites(@Header("Authorization") String auth_token,
            @Path("profile_id") String profileId, @Path("favorite_id_list") String favoriteIdList)
            throws RetrofitError;

    /**
     * Every path segment is supplied by the caller, and current_state is sent as a query parameter
     * alongside the posted body.
     */
    @POST(STREAMMANAGER_URL)
    public StreamManagerResponse stream_sessions(@Path("profile_id") String profileId, @Path("ref_type") String ref_type,
            @Path("action") String action, @Path("format") String format, @Query("current_state") String current_state,
            @Header("Authorization") String authorization, @Body StreamManagerPostData stream_manager_post_data)
                throws RetrofitError;
}
