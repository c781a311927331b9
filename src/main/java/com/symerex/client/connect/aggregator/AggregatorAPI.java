/*
 * Declares the HTTP GET calls for the aggregator managed-list service. Each call requests one JSON
 * tile file under the same versioned path and sends the caller's Cache-Control header value. The
 * responses are parsed into home-screen tile lists or a channel listing.
 */
package com.symerex.client.connect.aggregator;

import com.symerex.client.connect.core.aggregator.rest.ChannelListingResponse;
import com.symerex.client.connect.core.aggregator.rest.HomeScreenResponse;

import retrofit.http.GET;
import retrofit.http.Header;

public interface AggregatorAPI {
    public static final String AGGREGATOR_PATH = "/aggregator/v5/managedlist";


    /**
     * All three paths share the AGGREGATOR_PATH prefix and the same placeholder segment; only the
     * final tile file name differs.
     */
    @GET(AGGREGATOR_PATH + "/{carrierproductversion}/tile/marketing-tiles.json")
    HomeScreenResponse.Tiles getMarketingTiles(@Header("Cache-Control") String cacheControl);

    @GET(AGGREGATOR_PATH + "/{carrierproductversion}/tile/world-news.json")
    HomeScreenResponse.Tiles getNewsList(@Header("Cache-Control") String cacheControl);

    @GET(AGGREGATOR_PATH + "/{carrierproductversion}/tile/channel-listing.json")
    ChannelListingResponse getChannelListing(@Header("Cache-Control") String cacheControl);
}
