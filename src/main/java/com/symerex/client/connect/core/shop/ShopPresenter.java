package com.symerex.client.connect.core.shop;

/**
 * MVP presenter of the shop, driving a {@link ShopView}.
 */
public interface ShopPresenter {

    /**
     * Reads the shop offers and hands them to the view.
     */
    void loadData();

    /**
     * Drops the view; loadData must not be called afterwards.
     */
    void onViewDetached();
}
