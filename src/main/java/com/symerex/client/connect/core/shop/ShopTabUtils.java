/*
 * Splits offers into two shop tabs and gives each tab a title. groupOffersByType puts purchased or
 * in-trial offers under key 1 and all others under key 0, and sorts only the purchased list by
 * purchase creation time. getShopTabTitleByPosition turns a tab position into its localized title.
 */
package com.symerex.client.connect.core.shop;

import android.content.Context;

import com.symerex.client.connect.core.R;
import com.symerex.client.vending.Offer;
import com.symerex.client.vending.subscriptions.PurchasedDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ShopTabUtils {
    private ShopTabUtils() {
    }

    /**
     * Matches the two keys that groupOffersByType fills.
     */
    public static final int TABS_COUNT = 2;

    private static final int SHOP_TAB_AVAILABLE = 0;
    private static final int SHOP_TAB_PURCHASED = 1;

    public static Map<Integer, List<Offer>> groupOffersByType(List<Offer> offerList) {
        Map<Integer, List<Offer>> groupedByType = new HashMap<>();
        List<Offer> availableOffers = new ArrayList<>();
        List<Offer> purchasedOffers = new ArrayList<>();

        for (Offer offer : offerList) {
            if (offer.isPurchased() || offer.isInTrial()) {
                // Put purchased offers and offers with trial into purchased tab
                purchasedOffers.add(offer);
            } else {
                availableOffers.add(offer);
            }
        }

        // Only the purchased tab is sorted, so available offers keep the order they arrived in.
        Collections.sort(purchasedOffers, getSortingComparator());

        groupedByType.put(SHOP_TAB_AVAILABLE, availableOffers);
        groupedByType.put(SHOP_TAB_PURCHASED, purchasedOffers);

        return groupedByType;
    }

    private static Comparator<Offer> getSortingComparator() {
        return new Comparator<Offer>() {
            @Override
            public int compare(Offer o1, Offer o2) {

                PurchasedDetails offerDetails1 = o1.getPurchasedDetails();
                PurchasedDetails offerDetails2 = o2.getPurchasedDetails();

                int r;
                // Orders offers by createdTime, oldest first, and places offers without purchase
                // details after those that have them; for created times 200 and 100, the offer
                // created at 100 comes first.
                if (offerDetails1 == null && offerDetails2 == null) {
                    r = 0;
                } else if (offerDetails1 == null) {
                    r = 1;
                } else if (offerDetails2 == null) {
                    r = -1;
                } else if (offerDetails1.getCreatedTime() < offerDetails2.getCreatedTime()) {
                    r = -1;
                } else {
                    r = 1;
                }
                return r;
            }

        };
    }

    public static String getShopTabTitleByPosition(int position, Context context) {
        if (context == null)
            return "";

        switch (position) {
            case SHOP_TAB_AVAILABLE: {
                return context.getString(R.string.shop_tab_available);
            }
            // Any position other than 0, such as 1 or 5, gets the purchased tab title.
            default: {
                return context.getString(R.string.shop_tab_purchased);
            }
        }
    }
}
