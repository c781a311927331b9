/*
 * Stands in for the signed-in subscriptions while the user is anonymous. Every query answers with
 * nothing: null lookups, new empty collections, an empty map Single and request time 0, which
 * Offer.getExpirationTimeSeconds treats as unknown. requestPurchased succeeds at once on the
 * caller's thread, while purchase and cancel always fail with GENERIC_ERROR.
 */
package com.symerex.client.vending.subscriptions;

import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.error.VendingException;
import com.symerex.client.vending.offers.OfferDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Single;

/**
 * Subscriptions of an anonymous user: nothing is purchased, and nothing can be bought or cancelled
 * until the user signs in.
 */
public class EmptySubscriptions implements Subscriptions {

    private static final String NOT_SIGNED_IN = "User is not signed in";

    @Override
    public void setTrialOfferDetails(List<OfferDetails> trialOfferDetails) {
        // No purchases are requested, so the trial offers are not needed.
    }

    @Override
    public void requestPurchased(GetPurchasedCallback callback) {
        // The callback runs synchronously inside this call; a null callback is ignored.
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public HashMap<String, PurchasedDetails> getAllPurchaseDetails() {
        // A new map each call, so a caller changing it affects nothing here.
        return new HashMap<>();
    }

    @Override
    public Single<Map<String, PurchasedDetails>> getPurchaseDetailsSingle() {
        return Single.just(Collections.<String, PurchasedDetails>emptyMap());
    }

    @Override
    public PurchasedDetails getPurchasedDetails(String offerId) {
        return null;
    }

    @Override
    public String getPurchasedSkuId(List<String> skuIds) {
        return null;
    }

    @Override
    public String getPrepaidSkuId(List<String> skuIds) {
        return null;
    }

    @Override
    public List<String> getPurchasedOfferIds(String skuId) {
        return new ArrayList<>();
    }

    @Override
    public void purchase(String offerId, TransactionCallback callback) {
        // Goes to the three-argument form with no date, so both overloads fail the same way.
        purchase(offerId, null, callback);
    }

    @Override
    public void purchase(String offerId, String mrcDate, TransactionCallback callback) {
        if (callback != null) {
            // A null callback means the failure is dropped silently.
            callback.onFailure(new VendingException(VendingManager.ErrorType.GENERIC_ERROR, NOT_SIGNED_IN));
        }
    }

    @Override
    public void cancel(String offerId, TransactionCallback callback) {
        if (callback != null) {
            callback.onFailure(new VendingException(VendingManager.ErrorType.GENERIC_ERROR, NOT_SIGNED_IN));
        }
    }

    @Override
    public long getPurchasedRequestTimeSec() {
        // Zero makes Offer.getExpirationTimeSeconds return 0, since it requires a request time
        // above 0.
        return 0;
    }
}
