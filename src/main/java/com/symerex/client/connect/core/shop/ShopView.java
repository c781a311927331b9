package com.symerex.client.connect.core.shop;

import com.symerex.client.vending.Offer;

import java.util.List;

/**
 * MVP View for the shop, driven by {@link ShopPresenter}.
 */
public interface ShopView {

    /**
     * Callback with corresponding offer
     */
    void onItemClicked(Offer offer, boolean isPurchased);

    /**
     * Show loader indicator
     */
    void showLoading();

    /**
     * Hide loader indicator
     */
    void hideLoading();


    /**
     * Call it if offers were recieved
     * @param response offers to display
     */
    void displayItems(List<Offer> response);

    /**
     * Call if exception was thrown
     * @param throwable the error, may be null
     */
    void showError(Throwable throwable);
}
