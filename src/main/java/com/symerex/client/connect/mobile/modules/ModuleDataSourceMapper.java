/*
 * Turns a child screen's extras into a ContentDataSource and the request object to fetch with,
 * returned together in a DataSourceContainer. An app-prefixed query picks an in-app source by
 * module id. A query containing search.json? becomes a full search. Otherwise a title that passes
 * MobiUtil.isValid becomes a genre request against the aggregator list. When no branch yields a
 * source the result is null, and a source without a request object gets one from its
 * createRequestData.
 */
package com.symerex.client.connect.mobile.modules;

import android.support.annotation.Nullable;

import com.symerex.client.connect.core.Constants;
import com.symerex.client.connect.core.aggregator.rest.GenreRequest;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.util.MobiUtil;

import static com.symerex.client.connect.mobile.modules.ModuleConstants.APP_DATA_SOURCE_CLIP_RECOMMENDATIONS;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.APP_DATA_SOURCE_LIVE_PROGRAMS;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.APP_DATA_SOURCE_NETWORKS;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.APP_DATA_SOURCE_RECOMMENDATIONS;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.APP_DATA_SOURCE_RESUME_WATCHING;
import static com.symerex.client.connect.mobile.modules.ModuleConstants.APP_QUERY_PREFIX;

public class ModuleDataSourceMapper {
    public DataSourceContainer mapToDataSource(@Nullable String title, @Nullable String moduleId, @Nullable String fullSearchQuery) {

        Object requestObject = null;
        ContentDataSource contentDataSource = null;
        // An app-prefixed query whose module id matches none of the five cases leaves the source
        // null. Because the other branches are then skipped, the result is null even when a title
        // is present.
        if (MobiUtil.isValid(fullSearchQuery) && fullSearchQuery.startsWith(APP_QUERY_PREFIX) && MobiUtil.isValid(moduleId)) {

            switch (moduleId) {
                case APP_DATA_SOURCE_RECOMMENDATIONS:
                    contentDataSource = ContentDataFactory.createSource(ContentData.Type.RECOMMENDATION);
                    // The request object is the builder itself, carrying both series and movie
                    // recommendation types.
                    requestObject = new SearchRequest.Builder()
                            .ofRecommendationType(SearchRequest.RecommendationType.SERIES)
                            .ofRecommendationType(SearchRequest.RecommendationType.MOVIE);
                    break;
                case APP_DATA_SOURCE_CLIP_RECOMMENDATIONS:
                    contentDataSource = ContentDataFactory.createSource(ContentData.Type.RECOMMENDATION);
                    requestObject = new SearchRequest.Builder().ofRecommendationType(SearchRequest.RecommendationType.CLIP);
                    break;
                case APP_DATA_SOURCE_RESUME_WATCHING:
                    contentDataSource = ContentDataFactory.createSource(ContentData.Type.RECENTLY_WATCHED);
                    break;
                case APP_DATA_SOURCE_NETWORKS:
                    contentDataSource = ContentDataFactory.createSource(ContentData.Type.NETWORK);
                    break;
                case APP_DATA_SOURCE_LIVE_PROGRAMS:
                    contentDataSource = ContentDataFactory.createSource(ContentData.Type.LIVE);
                    break;
            }
        } else if (MobiUtil.isValid(fullSearchQuery) && fullSearchQuery.contains("search.json?")) {
            // received data source string is a search request, and we need to extract it
            contentDataSource = ContentDataFactory.createSource(ContentData.Type.FULL_SEARCH_QUERY);
            // Keeps everything from the first question mark on, mark included: a query
            // "x/search.json?q=a" gives "?q=a".
            requestObject = fullSearchQuery.substring(fullSearchQuery.indexOf("?"));
        } else if (MobiUtil.isValid(title)) {
            contentDataSource = ContentDataFactory.createSource(ContentData.Type.AGGREGATOR_LIST);
            requestObject = new GenreRequest(Constants.HomeChildRequestType.GENRE, title);
        }

        if (contentDataSource == null) {
            return null;
        } else {
            // Resume watching, networks and live programs set no request object, so they get the
            // source's default here.
            if (requestObject == null) {
                requestObject = contentDataSource.createRequestData();
            }

            return new DataSourceContainer(contentDataSource, requestObject);
        }
    }
}
