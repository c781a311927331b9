/*
 * Joins one offer's details with the user's purchase record and works out the shop state from
 * both. getPurchaseState is the single decision point: isPurchased, isInTrial and
 * getExpirationTimeSeconds all call it and never cache the result. Expiry turns the remaining
 * durations, which are relative to the purchases request, into absolute server seconds by adding
 * that request's time.
 */
package com.symerex.client.vending;

import com.symerex.client.vending.constants.VendingConstants;
import com.symerex.client.vending.constants.VendingConstants.PURCHASE_STATE;
import com.symerex.client.vending.constants.VendingConstants.PURCHASED_STATUS;
import com.symerex.client.vending.offers.OfferDetails;
import com.symerex.client.vending.subscriptions.PurchasedDetails;

/**
 * An offer's details together with the user's purchase of it, if any. The purchase state is
 * worked out from both: a trial is running while trial time remains, an expired trial can't be
 * taken again.
 */
public class Offer {
    private final OfferDetails mOfferDetails;
    private final PurchasedDetails mPurchasedDetails;
    /**
     * Server time in seconds of the purchases request that gave mPurchasedDetails, -1 if unknown.
     */
    private final long mPurchasedRequestTimeSec;

    public Offer(OfferDetails offerDetails, PurchasedDetails purchasedDetails, long purchasedRequestTimeSec) {
        mOfferDetails = offerDetails;
        mPurchasedDetails = purchasedDetails;
        mPurchasedRequestTimeSec = purchasedRequestTimeSec;
    }

    public OfferDetails getOfferDetails() {
        return mOfferDetails;
    }

    /**
     * @return the purchase of this offer, or null when the user has none.
     */
    public PurchasedDetails getPurchasedDetails() {
        return mPurchasedDetails;
    }

    public PURCHASE_STATE getPurchaseState() {
        // A FREE offer type wins over any purchase record, whatever its status; the comparison
        // ignores case.
        if (VendingConstants.OFFER_TYPE.FREE.getValue().equalsIgnoreCase(mOfferDetails.getOfferType())) {
            return PURCHASE_STATE.FREE;
        }
        // Status is null without a purchase or for a string fromString does not know; null and
        // EXPIRED both fall through to the not-purchased branch below.
        PURCHASED_STATUS status = (mPurchasedDetails == null) ? null
                : PURCHASED_STATUS.fromString(mPurchasedDetails.getStatus());
        // A trial counts as running only while its remaining duration is above 0; an ACTIVE
        // purchase with 3600 left is TRIAL_ACTIVE, with 0 left it is MRC_ACTIVE.
        boolean inTrialPeriod = mPurchasedDetails != null && mPurchasedDetails.getTrialRemainingDuration() > 0;

        if (status == PURCHASED_STATUS.SCHEDULED) {
            return PURCHASE_STATE.PREPAID;
        } else if (status == PURCHASED_STATUS.ACTIVE) {
            return inTrialPeriod ? PURCHASE_STATE.TRIAL_ACTIVE : PURCHASE_STATE.MRC_ACTIVE;
        } else if (status == PURCHASED_STATUS.CANCELED) {
            return inTrialPeriod ? PURCHASE_STATE.TRIAL_CANCELED : PURCHASE_STATE.MRC_CANCELED;
        }
        // Not purchased: a trial is offered only to a user who never had this offer (an expired
        // trial is kept as a purchase record).
        return (mPurchasedDetails == null && hasTrial()) ? PURCHASE_STATE.TRIAL_AVAILABLE : PURCHASE_STATE.MRC_AVAILABLE;
    }

    /**
     * True for a paid, prepaid or free offer the user holds. A running trial is not a purchase.
     */
    public boolean isPurchased() {
        // Follows getPurchaseState's order, so a FREE offer counts as purchased even with no
        // purchase record.
        PURCHASE_STATE state = getPurchaseState();
        return state == PURCHASE_STATE.FREE || state == PURCHASE_STATE.MRC_ACTIVE
                || state == PURCHASE_STATE.MRC_CANCELED || state == PURCHASE_STATE.PREPAID;
    }

    public boolean isInTrial() {
        PURCHASE_STATE state = getPurchaseState();
        return state == PURCHASE_STATE.TRIAL_ACTIVE || state == PURCHASE_STATE.TRIAL_CANCELED;
    }

    /**
     * @return server time in seconds when the current period (trial or paid) ends, or 0 when it
     * is not known.
     */
    public long getExpirationTimeSeconds() {
        // Both a purchase and a request time above 0 are needed; with no purchase, or a request
        // time of 0 or -1, the result is 0.
        if (mPurchasedDetails == null || mPurchasedRequestTimeSec <= 0) {
            return 0;
        }
        // The trial's remaining duration is used during a trial, otherwise the paid one; request
        // time 1000 with 3600 remaining gives 4600, and remaining 0 gives 0.
        long remaining = isInTrial() ? mPurchasedDetails.getTrialRemainingDuration()
                : mPurchasedDetails.getRemainingDuration();
        return remaining > 0 ? mPurchasedRequestTimeSec + remaining : 0;
    }

    /**
     * Only OPT_IN and OPT_OUT count, compared ignoring case; a null or any other trial type means
     * the offer has no trial.
     */
    private boolean hasTrial() {
        String trialType = mOfferDetails.getTrialType();
        return VendingConstants.TRIAL_TYPE.OPT_IN.getValue().equalsIgnoreCase(trialType)
                || VendingConstants.TRIAL_TYPE.OPT_OUT.getValue().equalsIgnoreCase(trialType);
    }

    @Override
    public String toString() {
        return "Offer [" + mOfferDetails + ", purchase=" + mPurchasedDetails + "]";
    }
}
