/*
 * A thin view over one PurchasedData record. Every getter reads the matching field of the wrapped
 * object directly, so a change to that object shows up at once. markAsCancelled is the only method
 * here that writes, and toString gives a short summary for logs.
 */
package com.symerex.client.vending.subscriptions;

import com.symerex.client.rest.data.PurchasedData;
import com.symerex.client.vending.constants.VendingConstants;

import java.util.List;

/**
 * Wraps one purchase record of the purchases API. Durations are in seconds.
 */
public class PurchasedDetails {

    /**
     * The record is kept by reference and getData hands out the same object, so changes made
     * through it, or through markAsCancelled, are seen on both sides.
     */
    private final PurchasedData mPurchasedData;

    /**
     * purchasedData must be non-null, since every getter dereferences it.
     */
    public PurchasedDetails(PurchasedData purchasedData) {
        mPurchasedData = purchasedData;
    }

    public PurchasedData getData() {
        return mPurchasedData;
    }

    public long getId() {
        return mPurchasedData.id;
    }

    public String getOfferId() {
        return mPurchasedData.offer_id;
    }

    public String getStatus() {
        return mPurchasedData.status;
    }

    public String getOfferType() {
        return mPurchasedData.offer_type;
    }

    public List<String> getSkuIds() {
        return mPurchasedData.sku_ids;
    }

    public boolean getHasTrial() {
        return mPurchasedData.has_trial;
    }

    public long getCreatedTime() {
        return mPurchasedData.created_time;
    }

    public long getRemainingDuration() {
        return mPurchasedData.remaining_duration;
    }

    public long getTrialRemainingDuration() {
        return mPurchasedData.trial_remaining_duration;
    }

    /**
     * Marks the purchase cancelled right after a successful cancel request, before the next
     * refresh brings the server's record.
     */
    public void markAsCancelled() {
        // Writes the CANCELED constant's status string into the shared record, so getStatus
        // returns it from then on.
        mPurchasedData.status = VendingConstants.PURCHASED_STATUS.CANCELED.getValue();
    }

    @Override
    public String toString() {
        // Leaves out the id, offer type, trial flag and the other durations; sku_ids prints
        // through the list's own toString.
        return "PurchasedDetails [offerId=" + mPurchasedData.offer_id + ", status=" + mPurchasedData.status
                + ", skuIds=" + mPurchasedData.sku_ids + ", trialRemaining=" + mPurchasedData.trial_remaining_duration + "]";
    }
}
