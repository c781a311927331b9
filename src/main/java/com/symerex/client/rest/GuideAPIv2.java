package com.symerex.client.rest;

import com.symerex.client.rest.data.SearchDetailsResponse;
import com.symerex.client.rest.data.SearchResponse;
import com.symerex.client.rest.data.SearchSuggestionResponse;
import com.symerex.client.rest.data.SeriesResponse;
import com.symerex.client.rest.data.VideoOnDemandResponse;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import rx.Observable;

/**
 * V2 Version Guide API interface.
 */
public interface GuideAPIv2 {

    /**
     * Every guide path below except OFFER_ROOT and GET_OFFERS includes this provider segment, so
     * changing it moves all of them at once. It keeps its leading slash because it is concatenated
     * straight after CARRIER_PROD_VER.
     */
    public static final String GUIDE_PROVIDER = "/default";
    /**
     * This has no leading slash or extension because LINEUP adds both. LINEUP resolves to
     * "/guide/v5/lineup/{carrierproductversion}/default/live/mobile-channels.json".
     */
    public static final String LIVE_LINEUP_RESOURCE_ID = "mobile-channels";
    /**
     * This placeholder string is declared separately in each API interface, so editing it here
     * does not change the other interfaces.
     */
    public static final String CARRIER_PROD_VER = "/{carrierproductversion}";
    public static final String GUIDE_HOST = "/guide/v5";
    public static final String NETWORK = GUIDE_HOST + "/lineup" + CARRIER_PROD_VER + GUIDE_PROVIDER + "/network.json";
    public static final String LINEUP = GUIDE_HOST + "/lineup" + CARRIER_PROD_VER + GUIDE_PROVIDER + "/live" + "/" + LIVE_LINEUP_RESOURCE_ID + ".json";
    public static final String PROGRAMS = GUIDE_HOST + "/program" + CARRIER_PROD_VER + GUIDE_PROVIDER + "/programs.json";
    public static final String PROGRAM = GUIDE_HOST + "/program" + CARRIER_PROD_VER + GUIDE_PROVIDER + "/program" + "/{program_id}" + ".json";
    /**
     * The dimensions are two placeholders around a literal "x". For example, w=320 and h=180 give
     * ".../{thumbnail_id}/320x180.{color_scheme}.{file_ext}".
     */
    public static final String TV_LOGO = GUIDE_HOST + "/thumbnail" + CARRIER_PROD_VER + GUIDE_PROVIDER + "/{thumbnail_id}/{w}x{h}.{color_scheme}.{file_ext}";
    /**
     * This template is the same string as TV_LOGO. Changing one does not change the other.
     */
    public static final String ON_DEMAND_THUMBNAIL = GUIDE_HOST + "/thumbnail" + CARRIER_PROD_VER + GUIDE_PROVIDER + "/{thumbnail_id}/{w}x{h}.{color_scheme}.{file_ext}";
    public static final String ON_DEMAND_SERIES = GUIDE_HOST + "/lineup" + CARRIER_PROD_VER + GUIDE_PROVIDER + "/ondemand" + "/series.json";
    public static final String ON_DEMAND_INVENTORIES = GUIDE_HOST + "/lineup" + CARRIER_PROD_VER + GUIDE_PROVIDER + "/ondemand" + "/inventories.json";
    /**
     * The search paths add "/" themselves because GUIDE_PROVIDER has no trailing slash.
     */
    public static final String SEARCH = GUIDE_HOST + "/search" + CARRIER_PROD_VER + GUIDE_PROVIDER + "/" + "search.json";
    /**
     * The searchDetails overload that takes a prebuilt query appends "{fullquery}" directly after
     * "details.json", with no separator. Whatever is passed there must start with the characters
     * that should follow ".json".
     */
    public static final String SEARCH_DETAILS = GUIDE_HOST + "/search" + CARRIER_PROD_VER + GUIDE_PROVIDER + "/" + "search/details.json";
    public static final String SEARCH_SUGGESTION = GUIDE_HOST + "/search" + CARRIER_PROD_VER + GUIDE_PROVIDER + "/" + "search/suggest.json";
    /**
     * The offer paths use "/offers" and leave out GUIDE_PROVIDER, unlike the "/offer" paths in the
     * core API. OFFER_ROOT has no file name, so callers append one.
     */
    public static final String OFFER_ROOT = GUIDE_HOST + "/offers" + CARRIER_PROD_VER;
    public static final String GET_OFFERS = GUIDE_HOST + "/offers" + CARRIER_PROD_VER + "/offers.json";
    public static final String CONTENT_RECOMMENDATION = GUIDE_HOST + "/recommendations" + CARRIER_PROD_VER + GUIDE_PROVIDER + "/" + "content/recommendation.json";
    /**
     * The profile id is a path segment here, while CONTENT_RECOMMENDATION passes its reference
     * through query parameters.
     */
    public static final String GET_RECOMMENDATION_URL = GUIDE_HOST + "/recommendations" + CARRIER_PROD_VER + GUIDE_PROVIDER + "/" + "profile/{profile_id}/recommendation.json";
    public static final String GET_FEATURED_MANAGED_LIST = GUIDE_HOST + "/managedlist" + CARRIER_PROD_VER + GUIDE_PROVIDER + "/" + "list_items.json";

    /**
     * Get recommended
     * @param profileId
     * @param authorization
     * @param action
     * @param genre
     * @param offset
     * @param length
     * @return
     */
    @GET(GET_RECOMMENDATION_URL)
    public Observable<SearchResponse> getRecommendations(@Path("profile_id") String profileId, @Header("Authorization") String authorization, @Query("recommendation_type") String action, @Query("genre") String genre, @Query("offset") int offset, @Query("length") int length);

    /**
     * Get related content.
     * @param ref_type
     * @param ref_id The guide id of the content.
     * @param recommendation_type
     * @param genre
     * @param length
     * @return
     */
    @GET(CONTENT_RECOMMENDATION)
    public Observable<SearchResponse> getRelatedContent(@Query("ref_type") String ref_type, @Query("ref_id") String ref_id, @Query("recommendation_type") String recommendation_type, @Query("genre") String genre, @Query("length") int length);

    /**
     * Get series details.
     * @param seriesIds
     * @param cacheControl
     * @return
     */
    @GET(ON_DEMAND_SERIES)
    public Observable<SeriesResponse> getSeriesDetails(@Header("Cache-Control") String cacheControl, @Query("series_ids") String seriesIds);

    /**
     * Get search results.
     * @param cacheControl
     * @param query
     * @param ref_types
     * @param sort_by
     * @param sort_direction
     * @param offset
     * @param length
     * @param facets
     * @param options
     * @return
     */
    @GET(SEARCH)
    public Observable<SearchDetailsResponse> search(@Header("Cache-Control") String cacheControl, @Query("q") String query, @Query("ref_types") String ref_types, @Query("sort_by") String sort_by, @Query("sort_direction") String sort_direction, @Query("offset") int offset, @Query("length") int length, @Query("facets") String facets, @QueryMap Map<String, String> options);

    /**
     * Get onDemand inventories.
     * @param inventory_ids
     * @return
     */
    @GET(ON_DEMAND_INVENTORIES)
    public Observable<VideoOnDemandResponse> getOnDemand(@Query("inventory_ids") String inventory_ids);

    /**
     * Get search details.
     * @param cacheControl
     * @param query
     * @param ref_types
     * @param sort_by
     * @param sort_direction
     * @param offset
     * @param length
     * @param facets
     * @param options
     * @return
     */
    @GET(SEARCH_DETAILS)
    public Observable<SearchDetailsResponse> searchDetails(@Header("Cache-Control") String cacheControl, @Query("q") String query, @Query("ref_types") String ref_types, @Query("sort_by") String sort_by, @Query("sort_direction") String sort_direction, @Query("offset") int offset, @Query("length") int length, @Query("facets") String facets, @QueryMap Map<String, String> options);

    /**
     * Get searchSuggestions.
     * @param query
     * @param length
     * @param content_types
     * @return
     */
    @GET(SEARCH_SUGGESTION)
    public Observable<SearchSuggestionResponse> searchSuggestions(@Query("q") String query, @Query("length") int length, @Query("content_types") String content_types);

    /**
     * Get search details with a prebuilt query string appended to the endpoint.
     * @param cacheControl
     * @param fullQuery
     * @return
     */
    public @GET(SEARCH_DETAILS + "{fullquery}")
    Observable<SearchDetailsResponse> searchDetails(@Header("Cache-Control") String cacheControl, @Path("fullquery") String fullQuery);
}
