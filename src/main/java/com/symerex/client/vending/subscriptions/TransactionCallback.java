/*
 * onSuccess carries no data; a failure arrives as a VendingException through onFailure.
 */
package com.symerex.client.vending.subscriptions;

import com.symerex.client.vending.error.VendingException;

/**
 * Result of a purchase or cancel request.
 */
public interface TransactionCallback {
    void onSuccess();

    void onFailure(VendingException exception);
}
