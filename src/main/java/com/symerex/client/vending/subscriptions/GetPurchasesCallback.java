/*
 * Reports the end of a purchases fetch: onSuccess receives the purchase map, and onFailure
 * receives the VendingException.
 */
package com.symerex.client.vending.subscriptions;

import com.symerex.client.vending.error.VendingException;

import java.util.Map;

/**
 * Receives the refreshed purchases, keyed by offer id, from VendingManager.getAllPurchases.
 */
public interface GetPurchasesCallback {
    void onSuccess(Map<String, PurchasedDetails> purchases);

    void onFailure(VendingException exception);
}
