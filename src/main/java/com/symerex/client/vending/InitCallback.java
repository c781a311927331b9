/*
 * Receives the outcome of a VendingManager init: onSuccess with no data, or onFailure with its
 * VendingException.
 */
package com.symerex.client.vending;

import com.symerex.client.vending.error.VendingException;

/**
 * Answers one VendingManager init or sign-in refresh: success once offers and purchases are
 * loaded, failure with the error of the purchases request.
 */
public interface InitCallback {
    void onSuccess();

    void onFailure(VendingException e);
}
