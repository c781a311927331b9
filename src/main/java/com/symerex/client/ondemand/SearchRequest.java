/*
 * Collects the parameters of a Guide service request through the nested Builder, which fills a
 * private SearchRequest and copies its fields into a new one on build(). OnDemand reads the values
 * through the package-private getters. The type, recommendation-type and facet lists reach the
 * service as comma-joined strings from toQueryValue, while OnDemand checks the raw type list to
 * reject requests that name no type.
 */
package com.symerex.client.ondemand;

import com.symerex.client.rest.MobiRestConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that holds all of the parameters for a request to the Guide Service.
 */
public class SearchRequest {

    /**
     * Each list keeps the order in which the builder added values and holds no duplicates, because
     * every adder checks contains first; that order is the order of the comma-joined query value.
     */
    private List<MediaType> mTypes = new ArrayList<>();
    private List<RecommendationType> mRecTypes = new ArrayList<>();
    private Map<String, String> mFilters = new HashMap<>();
    private List<Facet> mFacets = new ArrayList<>();

    private String mSearchString;
    private String mSortBy;
    private String mSortDirection;
    /**
     * Defaults used when inRange is never called: start at the first item and ask for up to 100.
     */
    private int mOffset = 0;
    private int mMaxResults = 100;
    private String mCacheExpireTime = MobiRestConnector.CACHE_TIME_DEFAULT;

    private String mProfileID;
    private String mAuthBearer;
    private String mRefId;

    /**
     * Private, so instances come only from Builder.
     */
    private SearchRequest() {
        //Prevent construction
    }

    String getRefTypes(){
        return toQueryValue(mTypes);
    }

    /**
     * Returns the live list rather than a string; OnDemand.search and searchNetworks fail with an
     * invalid-request error when it is empty.
     */
    List<MediaType> getRefTypesList() { return mTypes; }

    String getRecommendationTypes() {
        return toQueryValue(mRecTypes);
    }

    List<RecommendationType> getRecommendationTypesList() {
        return mRecTypes;
    }

    String getFacets(){
        return toQueryValue(mFacets);
    }

    Map<String, String> getFilter(){
        return mFilters;
    }

    String getSearchString(){
        return mSearchString;
    }

    String getCacheExpireTime(){
        return mCacheExpireTime;
    }

    String getSortBy(){
        return mSortBy;
    }

    String getSortDirection(){
        return mSortDirection;
    }

    /**
     * OnDemand adds this to the number of hits returned to decide whether more data exists: offset
     * 20, 10 hits and a total of 35 give 35 > 30, so more data.
     */
    int getOffset(){
        return mOffset;
    }

    int getLength(){
        return mMaxResults;
    }

    public String getProfileID(){
        return mProfileID;
    }

    public String getAuthBearer(){
        return mAuthBearer;
    }

    public String getRefId(){
        return mRefId;
    }

    /**
     * Joins the toString values with commas and no spaces, so a type list of VOD then SERIES
     * yields "vod,series".
     */
    private String toQueryValue(List<?> list){
        StringBuilder stringBuilder = new StringBuilder();

        for(Object Id : list){
            if (stringBuilder.length() > 0) {
                stringBuilder.append(",");
            }

            stringBuilder.append(Id.toString());
        }

        // An empty list yields null rather than an empty string, so the getters return null for a
        // request with no values.
        return stringBuilder.length() > 0 ? stringBuilder.toString() : null;
    }

    /**
     * toString gives the lowercase key sent to the service. OnDemand.getRelatedContent compares
     * the whole ref-type string to SERIES or VOD ignoring case, so there it only accepts a request
     * with exactly one of those two types.
     */
    public enum MediaType {

        VOD("vod"),
        SERIES("series"),
        CHANNEL("channel"),
        PROGRAM("program");

        private String name;

        MediaType(String key) {
            name = key;
        }

        @Override
        public final String toString() {
            return name;
        }
    }

    public enum RecommendationType {

        SERIES("series"),
        MOVIE("movie"),
        CLIP("clip");

        private String name;

        RecommendationType(String key) {
            name = key;
        }

        @Override
        public final String toString() {
            return name;
        }
    }

    public enum Facet {
        GENRE_LIST("genre_list"),
        NETWORK("network"),
        CATEGORY("category");

        private String name;

        Facet(String key) {
            name = key;
        }

        @Override
        public final String toString() {
            return name;
        }
    }

    public static class Builder {

        private SearchRequest buildData;

        public Builder() {
            buildData = new SearchRequest();
        }

        /**
         * Method for adding desired media types to request.
         */
        public Builder ofType(MediaType type){
            // Adding a type that is already present leaves the list unchanged, so ofType(VOD)
            // twice still sends "vod" once.
            if (!buildData.mTypes.contains(type)) {
                buildData.mTypes.add(type);
            }
            return this;
        }

        public Builder ofRecommendationType(RecommendationType type) {
            if (!buildData.mRecTypes.contains(type)) {
                buildData.mRecTypes.add(type);
            }
            return this;
        }

        /**
         * Method for building request that's a list.
         * @param initialIndex the index of the first element to retrieve for this request.
         * @param maxResults the maximum number of elements for this request.
         */
        public Builder inRange(int initialIndex, int maxResults){
            // Values are stored as given with no range check.
            buildData.mOffset = initialIndex;
            buildData.mMaxResults = maxResults;
            return this;
        }

        public Builder withSearchString(String searchString){
            buildData.mSearchString = searchString;
            return this;
        }

        public Builder sortBy(String by, String direction){
            buildData.mSortBy = by;
            buildData.mSortDirection = direction;
            return this;
        }

        public Builder applyingFilter(String key, String value){
            // A second filter with the same key replaces the first value.
            buildData.mFilters.put(key, value);
            return this;
        }

        public Builder withFacet(Facet facet){
            if (!buildData.mFacets.contains(facet)) {
                buildData.mFacets.add(facet);
            }
            return this;
        }

        public Builder applyCacheExpireTime(String cacheTime){
            buildData.mCacheExpireTime = cacheTime;
            return this;
        }

        public Builder applyProfileId(String profileId){
            buildData.mProfileID = profileId;
            return this;
        }

        public Builder applyAuthBearer(String authBearer){
            buildData.mAuthBearer = authBearer;
            return this;
        }

        public Builder refId(String refId){
            buildData.mRefId = refId;
            return this;
        }

        public SearchRequest build() {
            SearchRequest request = new SearchRequest();
            // The lists and map are handed over by reference, not copied, so further calls on this
            // builder after build() also change the built request.
            request.mTypes = buildData.mTypes;
            request.mRecTypes = buildData.mRecTypes;
            request.mFilters = buildData.mFilters;
            request.mFacets = buildData.mFacets;
            request.mSearchString = buildData.mSearchString;
            request.mSortBy = buildData.mSortBy;
            request.mSortDirection = buildData.mSortDirection;
            request.mOffset = buildData.mOffset;
            request.mMaxResults = buildData.mMaxResults;
            request.mCacheExpireTime = buildData.mCacheExpireTime;
            request.mProfileID = buildData.mProfileID;
            request.mAuthBearer = buildData.mAuthBearer;
            request.mRefId = buildData.mRefId;

            return request;
        }
    }

}
