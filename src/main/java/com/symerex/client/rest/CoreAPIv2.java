package com.symerex.client.rest;

import com.symerex.client.rest.data.PurchasedResponse;
import com.symerex.client.rest.data.RelatedOffersResponse;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * V2 Version Core API Interface.
 */
public interface CoreAPIv2 {

    /** Symbol for carrier product version */
    public static final String CARRIER_PROD_VER = "/{carrierproductversion}";

    /** Core base url */
    public static final String CORE_HOST = "/core/v5";

    /** Endpoint for List of Purchased Objects */
    public static final String GET_PURCHASED_URL = CORE_HOST + "/purchase" + CARRIER_PROD_VER + "/{profile_id}/purchases.json";

    /** Endpoint for Related Offers. */
    public static final String GET_RELATED_OFFERS_URL = CORE_HOST + "/offer" + CARRIER_PROD_VER + "/related_offers.json";

    /**
     * Get list of Purchased recordings.
     * @param authorization
     * @param profileId
     * @param purchaseType
     * @param offerId
     * @param expiredPurchases 0|1
     * @param scheduledPurchases 0|1
     * @return
     */
    @GET(GET_PURCHASED_URL)
    public Observable<PurchasedResponse> getPurchased(@Header("Authorization") String authorization, @Path("profile_id") String profileId, @Query("purchase_type") String purchaseType, @Query("offer_ids") String offerId, @Query("expired_purchases") String expiredPurchases, @Query("scheduled_purchases") String scheduledPurchases);

    /**
     * Get Related Offers.
     * @param offerIds comma separated offer ids
     * @return Related offers.
     */
    @GET(GET_RELATED_OFFERS_URL)
    public Observable<RelatedOffersResponse> getRelatedOffers(@Query("offer_ids") String offerIds);
}
