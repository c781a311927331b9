/*
 * Fills a ShopView with the vending manager's sorted offers, dropping suspended ones unless the
 * user is in trial or has purchased them, and shows an error when nothing is left. The view given
 * to the constructor is used until onViewDetached clears it, so loadData has to run before that
 * call.
 */
package com.symerex.client.connect.core.shop;

import com.symerex.client.util.MobiUtil;
import com.symerex.client.vending.Offer;
import com.symerex.client.vending.VendingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shop Presenter
 */
public final class ShopPresenterImpl implements ShopPresenter {

    private ShopView mShopView;

    public ShopPresenterImpl(ShopView view) {
        mShopView = view;
    }

    @Override
    public final void loadData() {
        mShopView.showLoading();
        mShopView.hideLoading();
        final List<Offer> offers = getShopOffers();
        showItems(offers);
    }

    private List<Offer> getShopOffers() {
        List<Offer> resultOffersList = new ArrayList<>();
        // Hide suspended offers, that are not in trial or purchased!
        for (Offer offer: VendingManager.getInstance().getSortedOffers()) {
            boolean suspendedOffer = offer.getOfferDetails().isSuspended();
            boolean isInTrialOrPurchased = offer.isInTrial() || offer.isPurchased();

            // An offer is dropped only when it is suspended and has neither a trial nor a
            // purchase, so a suspended but purchased offer is still kept.
            if (!suspendedOffer || isInTrialOrPurchased) {
                resultOffersList.add(offer);
            }
        }
        return resultOffersList;
    }

    private void showItems(List<Offer> response) {
        if (MobiUtil.isEmpty(response)) {
            mShopView.showError(null);
        } else {
            mShopView.displayItems(response);
        }
    }

    @Override
    public final void onViewDetached() {
        mShopView = null;
    }
}
