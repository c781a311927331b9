/*
 * Declares the purchase operations: a refresh that reports through GetPurchasedCallback, lookups
 * of purchases by offer id or SKU id, and purchase and cancel requests that report through
 * TransactionCallback.
 */
package com.symerex.client.vending.subscriptions;

import com.symerex.client.vending.error.VendingException;
import com.symerex.client.vending.offers.OfferDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Single;

/**
 * The user's purchases. RealSubscriptions answers for a signed-in user, EmptySubscriptions for an
 * anonymous one.
 */
public interface Subscriptions {

    /**
     * Told when a purchases refresh has finished.
     */
    interface GetPurchasedCallback {
        /**
         * Carries no result; the refreshed purchases are read afterwards through getters such as
         * getAllPurchaseDetails.
         */
        void onSuccess();

        void onFailure(VendingException exception);
    }

    void setTrialOfferDetails(List<OfferDetails> trialOfferDetails);

    void requestPurchased(GetPurchasedCallback callback);

    HashMap<String, PurchasedDetails> getAllPurchaseDetails();

    /**
     * Offers the purchase map as a single-value RxJava Single, for callers that compose streams.
     */
    Single<Map<String, PurchasedDetails>> getPurchaseDetailsSingle();

    PurchasedDetails getPurchasedDetails(String offerId);

    String getPurchasedSkuId(List<String> skuIds);

    String getPrepaidSkuId(List<String> skuIds);

    List<String> getPurchasedOfferIds(String skuId);

    void purchase(String offerId, TransactionCallback callback);

    void purchase(String offerId, String mrcDate, TransactionCallback callback);

    void cancel(String offerId, TransactionCallback callback);

    long getPurchasedRequestTimeSec();
}
