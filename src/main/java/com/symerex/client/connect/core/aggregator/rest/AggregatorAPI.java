/*
 * Declares the aggregator endpoints as Retrofit GET calls that return RxJava Observables. Every
 * path sits under the shared managed-list base path, and all calls except the channel listing send
 * their argument as the Cache-Control header.
 */
package com.symerex.client.connect.core.aggregator.rest;

import retrofit2.http.GET;
import retrofit2.http.Header;

import rx.Observable;

public interface AggregatorAPI {
    /**
     * Joined into each annotation path below; it is a compile-time constant, which annotation
     * values require.
     */
    String AGGREGATOR_PATH = "/aggregator/v5/managedlist";


    @GET(AGGREGATOR_PATH+"/{carrierproductversion}/tile-list/home-screen.json")
    Observable<HomeScreenResponse> getTiles(@Header("Cache-Control") String cacheControl);

    @GET(AGGREGATOR_PATH+"/{carrierproductversion}/tile-list-v2/featured-screen.json")
    Observable<HomeScreenResponse> getTilesV2(@Header("Cache-Control") String cacheControl);

    @GET(AGGREGATOR_PATH+"/{carrierproductversion}/tile/channel-listing.json")
    Observable<ChannelListingResponse> getChannelListing();

    @GET(AGGREGATOR_PATH+"/{carrierproductversion}/tile/marketing-tiles.json")
    Observable<HomeScreenResponse.Tiles> getMarketingTiles(@Header("Cache-Control") String cacheControl);

    @GET(AGGREGATOR_PATH + "/{carrierproductversion}/tile/shop-offers.json")
    Observable<ShopOffersResponse> getShopOffers(@Header("Cache-Control") String cacheControl);
}
