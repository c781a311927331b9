/*
 * Gets vending data for content screens from the VendingManager singleton. One method scans the
 * shop's sorted offers for one that is ready for a trial and carries a requested SKU. The other
 * passes the SKU list straight to the manager's purchase status lookup.
 */
package com.symerex.client.connect.core.util;

import com.symerex.client.vending.Offer;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.constants.VendingConstants;

import java.util.List;

/**
 * Vending look-ups for the content screens.
 */
public final class VendingUtil {

    private VendingUtil() {
    }

    /**
     * @return the first offer, in shop order, that holds one of the given SKUs and whose free trial
     * the user can still start; null when there is none or no SKU is given.
     */
    public static Offer getFirstTrialOfferBySKUIDs(List<String> skuIds) {
        if (skuIds == null || skuIds.isEmpty()) {
            return null;
        }
        // The order of the offers picks the winner, not the order of the SKUs. With SKUs [A, B]
        // and sorted offers O1 holding B and O2 holding A, both ready for a trial, O1 is returned.
        // Offers whose SKU list is null are skipped.
        for (Offer offer : VendingManager.getInstance().getSortedOffers()) {
            List<String> offerSkus = offer.getOfferDetails().getSkus();
            if (offer.getPurchaseState() == VendingConstants.PURCHASE_STATE.TRIAL_AVAILABLE && offerSkus != null) {
                for (String skuId : skuIds) {
                    if (offerSkus.contains(skuId)) {
                        return offer;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return whether the user has bought one of the given SKUs (the badge shown on content)
     */
    public static VendingManager.PurchaseStatus getBadgeStatus(List<String> skuIds) {
        return VendingManager.getInstance().getPurchaseStatusBySkuIds(skuIds);
    }
}
