/*
 * Describes an offer in custom dimensions 60 to 63 and 65 to 67. Getters read back the name, the
 * unsubscribe reason and its count.
 */
package com.symerex.GA.InfoBlocks;

public final class OfferInfo extends InfoBlockBase {
    public OfferInfo() {
        // Starts offer id and type as empty strings rather than absent, so they are sent as empty
        // dimensions until set.
        this("", "");
    }

    public OfferInfo(String offerId, String offerType) {
        setOfferID(offerId);
        setOfferType(offerType);
    }

    public final void setOfferID(String offerId) {
        addDimension(60, offerId);
    }

    public final void setOfferType(String offerType) {
        addDimension(61, offerType);
    }

    public final void setOfferName(String offerName) {
        addDimension(62, offerName);
    }

    public final String getOfferName() {
        return getDimension(62);
    }

    public final void setOfferPrice(String offerPrice) {
        addDimension(63, offerPrice);
    }

    public final void setTrialAvailability(String trialAvailability) {
        addDimension(65, trialAvailability);
    }

    public final void setOfferUnsubscribeReason(String reason) {
        addDimension(66, reason);
    }

    public final String getOfferUnsubscribeReason() {
        return getDimension(66);
    }

    public final void setOfferUnsubscribeReasonCount(String count) {
        // The count is stored as a dimension, so it is sent as text and never checked as a number.
        addDimension(67, count);
    }

    public final String getUnsubscribeReasonCount() {
        return getDimension(67);
    }
}
