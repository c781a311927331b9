package com.symerex.client.ondemand;

import com.symerex.client.rest.GuideAPIv2;
import com.symerex.client.rest.MobiRestConnector;
import com.symerex.client.rest.data.ExtendedMetaData;
import com.symerex.client.rest.data.Navigator;
import com.symerex.client.rest.data.ProgramData;
import com.symerex.client.rest.data.SearchDetailsResponse;
import com.symerex.client.rest.data.SearchHit;
import com.symerex.client.rest.data.SearchHitDetails;
import com.symerex.client.rest.data.SearchResponse;
import com.symerex.client.rest.data.SearchSuggestionResponse;
import com.symerex.client.rest.data.SeriesData;
import com.symerex.client.rest.data.SeriesResponse;
import com.symerex.client.rest.data.SuggestionData;
import com.symerex.client.rest.data.VideoOnDemandData;
import com.symerex.client.rest.data.VideoOnDemandResponse;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

/**
 * Class that makes a set of requests to the Guide service for On Demand data.
 */
public class OnDemand {

    private static final String ERROR_INVALID_REQUEST = "Request parameters are invalid";
    private static final String ERROR_NO_HITS = "Search request resulted in no hits";
    private static final String ERROR_NO_INVENTORY = "Get request resulted in no inventories";

    private static final String REF_TYPE_SERIES = "series";
    private static final String REF_TYPE_VOD = "vod";

    private static final String EM_FORMAT_SSI = "em_format_ssi";
    private static final String EM_FORMAT_EPISODE = "episode";
    private static final String EM_FORMAT_SEGMENT = "segment";
    private static final String EM_FORMAT_CLIP = "clip";
    private static final String EM_FORMAT_FEATURE = "feature";

    /**
     * List of possible on demand content formats.
     */
    public enum ContentType {
        SERIES,
        EPISODE,
        SEGMENT,
        CLIP,
        FEATURE,
        PROGRAM
    }

    private final Logger mLogger = LoggerFactory.getLogger(OnDemand.class);

    private GuideAPIv2 mGuideApi;
    private GuideAPIv2 mGuideApiSecure;

    /**
     * Constructor that takes the connection instances for retrieving data.
     *
     * @param guideAPI the connection instance for performing non secure service calls
     * @param guideApiSecure the connection instance for performing secure service calls
     */
    public OnDemand(GuideAPIv2 guideAPI, GuideAPIv2 guideApiSecure) {
        assert guideAPI != null;
        assert guideApiSecure != null;
        mGuideApi = guideAPI;
        mGuideApiSecure = guideApiSecure;
    }

    /**
     * Method for retrieving the list of networks currently searchable.
     *
     * @param req SearchRequest object with various parameters related to building the request.
     * @return Observable that should emit a List of Navigator objects from the search response.
     * List may be empty if no data was returned.
     */
    public Observable<List<Navigator>> searchNetworks(SearchRequest req) {
        // Starts as an error so that a request with no ref types fails without any network call;
        // it is replaced only when at least one type was added.
        Observable<List<Navigator>> topNetworkList = Observable.error(new Exception(ERROR_INVALID_REQUEST));

        if (req.getRefTypesList().size() > 0) {
            topNetworkList = performSearch(req).map(new Func1<SearchDetailsResponse, List<Navigator>>() {
                @Override
                public List<Navigator> call(SearchDetailsResponse searchDetailsResponse) {
                    // A missing or empty navigator list becomes an empty list, so subscribers
                    // never receive null.
                    return MobiUtil.hasFirstItem(searchDetailsResponse.navigators) ? searchDetailsResponse.navigators : new ArrayList<Navigator>();
                }
            });
        }

        return topNetworkList;
    }

    /**
     * Uses the plain search call, unlike performSearchDetails, which uses searchDetails with the
     * same parameters.
     */
    private Observable<SearchDetailsResponse> performSearch(SearchRequest req) {
        return mGuideApi.search(req.getCacheExpireTime(), req.getSearchString(), req.getRefTypes(), req.getSortBy(), req.getSortDirection(),
                req.getOffset(), req.getLength(), req.getFacets(), req.getFilter());
    }


    /**
     * Method for getting search suggestions.
     * Request with a search string and it will get list of possible suggestions
     *
     * @param req SearchRequest object with various parameters related to building the request.
     * @return Observable that should emit a List of strings representing the possible search suggestions.
     */
    public Observable<List<String>> getSearchSuggestions(SearchRequest req) {
        // Names are kept in server order; a response without suggestions yields an empty list
        // rather than an error.
        return mGuideApi.searchSuggestions(req.getSearchString(), req.getLength(), req.getRefTypes()).map(new Func1<SearchSuggestionResponse, List<String>>() {
            @Override
            public List<String> call(SearchSuggestionResponse response) {
                List<String> result = new ArrayList<>();
                if (MobiUtil.hasFirstItem(response.search_suggestions)) {
                    for (SuggestionData searchData : response.search_suggestions) {
                        result.add(searchData.name);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Performs a detailed search among On Demand items.  The SearchRequest supports the following properties
     * <ul>
     *     <li>Facets</li>
     *     <li>Sort by</li>
     *     <li>Starting Index</li>
     *     <li>Results range</li>
     *     <li>search string (only one allowed through the builder)</li>
     *     <li>Content Type (series, vod, channel, program)</li>
     *     <li>Cached time</li>
     * </ul>
     *
     * @param req SearchRequest object with various parameters related to building the search request.
     * @return Observable with the raw search details response.
     */
    private Observable<SearchDetailsResponse> performSearchDetails(SearchRequest req) {
        return mGuideApi.searchDetails(req.getCacheExpireTime(), req.getSearchString(), req.getRefTypes(), req.getSortBy(), req.getSortDirection(),
                req.getOffset(), req.getLength(), req.getFacets(), req.getFilter());
    }

    /**
     * Performs a detailed search with a full query string.  A null cache expire time falls back to the default.
     */
    private Observable<SearchDetailsResponse> performSearchDetails(String cacheExpireTime, String fullQueryString) {
        // A non-null value is passed through unchanged.
        cacheExpireTime = cacheExpireTime == null ? MobiRestConnector.CACHE_TIME_DEFAULT : cacheExpireTime;
        return mGuideApi.searchDetails(cacheExpireTime, fullQueryString);
    }

    /**
     * Turns a raw details response into an OnDemandResponse. The offset is only used to work out
     * whether another page exists.
     */
    private Observable<OnDemandResponse> mapSearchDetailsData(Observable<SearchDetailsResponse> searchDetailsRequestObservable, final int offset){
        return searchDetailsRequestObservable.map(new Func1<SearchDetailsResponse, OnDemandResponse>() {
            @Override
            public OnDemandResponse call(SearchDetailsResponse searchDetails) {
                OnDemandResponse response;
                // A null response or null hit list gives an empty response instead of an error.
                if (searchDetails == null || searchDetails.hits == null) {
                    response = new OnDemandResponse();
                } else {
                    // More data exists when the hits seen so far fall short of the total. For
                    // example, total 50, offset 20 and 20 hits gives 40 < 50, so true. With a
                    // total of 40 it gives false. This counts raw hits, including ones skipped
                    // below.
                    boolean hasMoreData = searchDetails.total > offset + searchDetails.hits.size();
                    List<BaseOnDemandItem> dataToReturn = new ArrayList<>();

                    for (SearchHitDetails result : searchDetails.hits) {

                        // Hits without a result are skipped, so the item list can be shorter than
                        // the hit list.
                        if (result.result == null) {
                            continue;
                        }

                        BaseOnDemandItem item;

                        SeriesData series = result.result.series;
                        VideoOnDemandData vod = result.result.vod;
                        ProgramData program = result.result.program;
                        ContentType type;

                        // When a hit carries several kinds of data, vod wins over series, and
                        // series wins over program.
                        if (vod != null) {
                            // A vod whose format is not recognized is dropped from search results.
                            type = getInventoryItemType(vod); // null when the format is unknown
                            if (type != null) {
                                item = new OnDemandItem(vod, type);
                                dataToReturn.add(item);
                            }
                        } else if (series != null) {
                            item = new SeriesItem(series, ContentType.SERIES);
                            dataToReturn.add(item);
                        } else if (program != null) {
                            item = new ProgramItem(program, ContentType.PROGRAM);
                            dataToReturn.add(item);
                        }
                    }
                    // The server total is passed on as is, not the number of items kept.
                    response = new OnDemandResponse(dataToReturn, hasMoreData,searchDetails.total);
                }
                return response;
            }
        });
    }

    /**
     * Searches among On Demand items using the parameters of the given request.
     *
     * @param searchRequest SearchRequest object with various parameters related to building the search request.
     * @return Observable with the mapped data for the search request.
     */
    public Observable<OnDemandResponse> search(SearchRequest searchRequest) {
        Observable<OnDemandResponse> searchObservable;
        // Without ref types the request is rejected before any service call.
        if (searchRequest.getRefTypesList().size() == 0) {
            searchObservable = Observable.error(new Exception(ERROR_INVALID_REQUEST));
        } else {
            searchObservable = mapSearchDetailsData(performSearchDetails(searchRequest), searchRequest.getOffset());
        }
        return searchObservable;
    }

    /**
     * Searches with a full query string, which has to start with "?".
     *
     * @param fullQuery the full query string
     * @param cacheExpire cache expire time, the default is used when null
     * @param hasMoreOffset offset used to work out whether more data is available
     * @return Observable with the mapped data for the search request.
     */
    public Observable<OnDemandResponse> searchWithFullQueryString(String fullQuery, String cacheExpire, int hasMoreOffset) {
        Observable<OnDemandResponse> searchObservable;
        // The query must already carry its leading "?". A null fullQuery throws
        // NullPointerException here instead of producing an error Observable.
        if (!fullQuery.startsWith("?")) {
            searchObservable = Observable.error(new Exception(ERROR_INVALID_REQUEST));
        } else {
            searchObservable = mapSearchDetailsData(performSearchDetails(cacheExpire, fullQuery), hasMoreOffset);
        }
        return searchObservable;
    }

    /**
     * Requests the recommendations for the profile of the request and fetches the details of the recommended
     * series and inventories, keeping the order of the recommendations.
     *
     * @param req SearchRequest object with various parameters related to building the recommendation request.
     * @return Observable that should emit an OnDemandResponse with the recommended items.
     * The response may be empty if no data was returned.
     */
    public Observable<OnDemandResponse> getRecommendation(final SearchRequest req) {
        // Records the ref ids in the order the service ranked them. The merged details arrive in
        // no fixed order, so this list is used to restore the ranking.
        final List<String> sortedRecommendationIds = new ArrayList<>();
        return mGuideApiSecure.getRecommendations(req.getProfileID(), req.getAuthBearer(), req.getRecommendationTypes(), req.getFacets(), req.getOffset(), req.getLength()
        ).flatMap(new Func1<SearchResponse, Observable<OnDemandResponse>>() {
            @Override
            public Observable<OnDemandResponse> call(final SearchResponse searchResponse) {
                Observable<OnDemandResponse> onDemandObservable;

                // No hits gives an empty response rather than an error.
                if (searchResponse == null || MobiUtil.isEmpty(searchResponse.hits)) {
                    onDemandObservable = Observable.just(new OnDemandResponse());
                } else {
                    List<String> inventoryIds = new ArrayList<>();
                    List<String> seriesIds = new ArrayList<>();
                    for (SearchHit searchHit : searchResponse.hits) {
                        // Every hit id is recorded, including types that are neither series nor
                        // vod. Those find no matching item and drop out when the list is
                        // reordered.
                        sortedRecommendationIds.add(searchHit.ref_id);
                        if (REF_TYPE_SERIES.equals(searchHit.ref_type)) {
                            seriesIds.add(searchHit.ref_id);
                        } else if (REF_TYPE_VOD.equals(searchHit.ref_type)) {
                            inventoryIds.add(searchHit.ref_id);
                        }
                    }

                    // The two details requests run on separate threads. A failure in either one
                    // turns into an empty response, so one failing request does not fail the whole
                    // recommendation.
                    Observable<OnDemandResponse> seriesObservable = createRecommendationDetailsObservable(seriesIds, true);
                    Observable<OnDemandResponse> inventoryObservable = createRecommendationDetailsObservable(inventoryIds, false);

                    // Merge emits items from whichever request answers first, so the order here
                    // does not follow the ranking.
                    onDemandObservable = Observable.merge(inventoryObservable, seriesObservable).flatMap(new Func1<OnDemandResponse, Observable<BaseOnDemandItem>>() {
                        @Override
                        public Observable<BaseOnDemandItem> call(OnDemandResponse onDemandResponse) {
                            if (MobiUtil.hasFirstItem(onDemandResponse.getItems())) {
                                return Observable.from(onDemandResponse.getItems());
                            } else {
                                return Observable.empty();
                            }

                        }
                    }).lift(OperatorToObservableList.<BaseOnDemandItem>instance()).map(new Func1<List<BaseOnDemandItem>, OnDemandResponse>() {
                        @Override
                        public OnDemandResponse call(List<BaseOnDemandItem> recommendationItems) {
                            List<BaseOnDemandItem> orderedRecommendationsList = new ArrayList<>();
                            // Walks the ranked ids and takes the first item with each id. Ids that
                            // have no details are left out.
                            for (String refId : sortedRecommendationIds) {
                                for (BaseOnDemandItem item : recommendationItems) {
                                    if (item.getId().equals(refId)) {
                                        orderedRecommendationsList.add(item);
                                        break;
                                    }
                                }
                            }

                            // The same page check as for search. For example, total 30, offset 0
                            // and 10 hits gives 10 < 30, so more data exists.
                            boolean hasMoreData = searchResponse.total > req.getOffset() + searchResponse.hits.size();

                            // If no recommended item could be matched to details, the result is an
                            // empty response.
                            return !orderedRecommendationsList.isEmpty() ? new OnDemandResponse(orderedRecommendationsList, hasMoreData,searchResponse.total) : new OnDemandResponse();
                        }
                    });
                }

                return onDemandObservable;
            }
        });
    }

    private Observable<OnDemandResponse> createRecommendationDetailsObservable(List<String> list, boolean isSeries) {
        // An empty id list gives an empty Observable, so the merge waits only on the other
        // request. Errors become an empty response so the merge still completes.
        return list.isEmpty() ? Observable.<OnDemandResponse>empty() : (isSeries ? getSeries(new InventoryRequest(list)) : getInventories(new InventoryRequest(list))).subscribeOn(Schedulers.newThread()).onErrorReturn(new Func1<Throwable, OnDemandResponse>() {
            @Override
            public OnDemandResponse call(Throwable throwable) {
                return new OnDemandResponse();
            }
        });
    }

    /**
     * Returns null when there is no extended metadata, no em_format_ssi entry, or a value matching
     * none of the formats.
     */
    private ContentType getInventoryItemType(VideoOnDemandData vod) {
        ContentType result = null;
        if (vod.extended_metadata_attribute != null) {
            for (ExtendedMetaData meta : vod.extended_metadata_attribute) {
                // see if the metadata is sending us content type attributes
                if (EM_FORMAT_SSI.equals(meta.fieldName)) {
                    // This is a substring match, checked in the order episode, segment, clip,
                    // feature; the first match wins.
                    if (meta.fieldValue.contains(EM_FORMAT_EPISODE)) {
                        result = ContentType.EPISODE;
                    } else if (meta.fieldValue.contains(EM_FORMAT_SEGMENT)) {
                        result = ContentType.SEGMENT;
                    } else if (meta.fieldValue.contains(EM_FORMAT_CLIP)) {
                        result = ContentType.CLIP;
                    } else if (meta.fieldValue.contains(EM_FORMAT_FEATURE)) {
                        result = ContentType.FEATURE;
                    }
                    // Only the first em_format_ssi entry is considered, even if it matched no
                    // format.
                    break;
                }
            }
        }

        return result;
    }

    /**
     * This method requests the content related to the reference id of the request and fetches the series or
     * inventory details of the related items, depending on the reference type.
     *
     * @param searchRequest SearchRequest object with various parameters related to building the request.
     * @return Observable that should emit an OnDemandResponse with the related items.
     */
    public Observable<OnDemandResponse> getRelatedContent(final SearchRequest searchRequest) {
        Observable<OnDemandResponse> relatedContentObservable;

        // Both a ref id and at least one ref type are required; otherwise the Observable fails
        // with IllegalArgumentException.
        if (MobiUtil.isEmpty(searchRequest.getRefId()) || MobiUtil.isEmpty(searchRequest.getRefTypes())) {
            relatedContentObservable = Observable.error(new IllegalArgumentException(ERROR_INVALID_REQUEST));
        } else {
            String refId = searchRequest.getRefId();
            relatedContentObservable = mGuideApi.getRelatedContent(searchRequest.getRefTypes(), refId, searchRequest.getRecommendationTypes(), searchRequest.getFacets(), searchRequest.getLength()).flatMap(new Func1<SearchResponse, Observable<SearchHit>>() {
                @Override
                public Observable<SearchHit> call(SearchResponse searchResponse) {
                    // A null response or one without hits contributes no ids.
                    return searchResponse != null && MobiUtil.hasFirstItem(searchResponse.hits) ? Observable.from(searchResponse.hits) : Observable.<SearchHit>empty();
                }
            }).map(new Func1<SearchHit, String>() {
                @Override
                public String call(SearchHit searchHit) {
                    return searchHit.ref_id;
                }
            }).lift(OperatorToObservableList.<String>instance()).flatMap(new Func1<List<String>, Observable<OnDemandResponse>>() {
                @Override
                public Observable<OnDemandResponse> call(List<String> refIds) {
                    Observable<OnDemandResponse> relatedContent;
                    String reqRefType = searchRequest.getRefTypes();
                    // No related ids means the Observable ends with ERROR_NO_HITS instead of an
                    // empty response.
                    if (MobiUtil.hasFirstItem(refIds)) {
                        InventoryRequest inventoryRequest = new InventoryRequest(refIds);
                        // The comparison is against the whole comma-joined ref type value, so it
                        // matches only when exactly one type was added to the request.
                        if (reqRefType.equalsIgnoreCase(SearchRequest.MediaType.SERIES.toString())) {
                            relatedContent = getSeries(inventoryRequest);
                        } else if (reqRefType.equalsIgnoreCase(SearchRequest.MediaType.VOD.toString())) {
                            relatedContent = getInventories(inventoryRequest);
                        } else {
                            relatedContent = Observable.error(new IllegalArgumentException(ERROR_INVALID_REQUEST));
                        }
                    } else {
                        relatedContent = Observable.error(new Exception(ERROR_NO_HITS));
                    }
                    return relatedContent;
                }
            });
        }

        return relatedContentObservable;
    }

    /**
     * This method performs a request for a specific series based on the series id
     *
     * @param inventoryId series id as a String
     * @return Observable that should emit an OnDemandResponse containing a List of SeriesItem objects.
     * List may be empty if no data was returned.
     */
    public Observable<OnDemandResponse> getSeries(String inventoryId) {
        Observable<OnDemandResponse> response;

        // A single id is wrapped in a one-element request; an empty id fails without a service
        // call.
        if (MobiUtil.isEmpty(inventoryId)) {
            response = Observable.error(new Throwable("Series ID is empty!"));
        } else {
            List<String> inventoryIdList = new ArrayList<>(1);
            inventoryIdList.add(inventoryId);
            InventoryRequest request = new InventoryRequest(inventoryIdList);
            response = getSeries(request);
        }
        return response;
    }

    /**
     * This method gets the series details from the Guide v2 series call, making the request to the server with the
     * list of series ids in the request.
     *
     * @param request InventoryRequest object with various parameters related to building the inventory request.
     * @return Observable that should emit an OnDemandResponse containing a List of SeriesItem objects.
     * List may be empty if no data was returned.
     */
    public Observable<OnDemandResponse> getSeries(InventoryRequest request) {
        Observable<OnDemandResponse> response;
        if (MobiUtil.isEmpty(request.getInventoryIds())) {
            response = Observable.error(new Throwable("Series ids list is empty!"));
        } else {
            // All ids go out in one call as a comma-separated list.
            String params = MobiUtil.listToCSV(request.getInventoryIds());
            response = mGuideApi.getSeriesDetails(request.getCacheExpireTime(), params).map(new Func1<SeriesResponse, OnDemandResponse>() {
                @Override
                public OnDemandResponse call(SeriesResponse response) {
                    List<SeriesItem> series = new ArrayList<>();
                    // A null response or one without inventories yields an empty item list, not an
                    // error.
                    if (response != null && MobiUtil.hasFirstItem(response.inventories)) {
                        for (SeriesData seriesData : response.inventories) {
                            series.add(new SeriesItem(seriesData, ContentType.SERIES));
                        }
                    }
                    return new OnDemandResponse(series);
                }
            });
        }
        return response;
    }

    /**
     * This method performs a request for details for a given OnDemandItem id.
     *
     * @param inventoryId id of the onDemand item
     * @return Observable that should emit an OnDemandResponse containing a List of OnDemandItem objects.
     * List may be empty if no data was returned.
     */
    public Observable<OnDemandResponse> getInventories(String inventoryId) {
        Observable<OnDemandResponse> response;

        if (MobiUtil.isEmpty(inventoryId)) {
            response = Observable.error(new Throwable("Inventory ID is empty!"));
        } else {
            List<String> inventoriesIds = new ArrayList<>(1);
            inventoriesIds.add(inventoryId);
            InventoryRequest request = new InventoryRequest(inventoriesIds);
            response = getInventories(request);
        }

        return response;
    }

    /**
     * This method performs a request for details for the OnDemandItem ids of the given InventoryRequest object.
     *
     * @param request InventoryRequest object with various parameters related to building the on Demand Inventory request.
     * @return Observable that should emit an OnDemandResponse containing a List of OnDemandItem objects.
     * List may be empty if no data was returned.
     */
    public Observable<OnDemandResponse> getInventories(InventoryRequest request) {
        Observable<OnDemandResponse> videoData;

        if (MobiUtil.isEmpty(request.getInventoryIds())) {
            videoData = Observable.error(new Throwable("Inventory ids list is empty!"));
        } else {
            String params = MobiUtil.listToCSV(request.getInventoryIds());
            videoData = mGuideApi.getOnDemand(params).flatMap(new Func1<VideoOnDemandResponse, Observable<VideoOnDemandData>>() {
                @Override
                public Observable<VideoOnDemandData> call(VideoOnDemandResponse response) {
                    // A null response or one without inventories emits no items, so the final list
                    // is empty.
                    return response != null && MobiUtil.hasFirstItem(response.inventories) ? Observable.from(response.inventories) : Observable.<VideoOnDemandData>empty();
                }
            }).map(new Func1<VideoOnDemandData, OnDemandItem>() {
                @Override
                public OnDemandItem call(VideoOnDemandData onDemandData) {
                    // Unlike the search mapping, an item whose format is not recognized is kept
                    // here, with a null type.
                    return new OnDemandItem(onDemandData, getInventoryItemType(onDemandData));
                }
            }).lift(OperatorToObservableList.<OnDemandItem>instance()).map(new Func1<List<OnDemandItem>, OnDemandResponse>() {
                @Override
                public OnDemandResponse call(List<OnDemandItem> onDemandItems) {
                    return new OnDemandResponse(onDemandItems);
                }
            });
        }

        return videoData;
    }

    /**
     * Gets the inventory details of the children of the given series data item.
     *
     * @param data series item to get the child object ids for.
     * @return Observable that should emit an OnDemandResponse with the children details.
     * List may be empty if no data was returned.
     */
    Observable<OnDemandResponse> getSeriesChildren(SeriesData data) {
        Observable<OnDemandResponse> response;
        // Fails when the children are null or their length is zero; otherwise the ids come from
        // inventory_ids_list.
        if (data.children == null || data.children.length == 0) {
            response = Observable.error(new Throwable("Missing children ids, can't search!"));
        } else {
            InventoryRequest request = new InventoryRequest(data.children.inventory_ids_list);
            response = getInventories(request);
        }
        return response;
    }
}
