/*
 * Turns a list of offer details into four string fields for an event payload. The offer IDs, trial
 * availability labels and billing prices become JSON array text, and the offer types collapse into
 * one label. update fills all four fields from the same list. Each helper maps the list through an
 * Observable in list order and collects the results with a blocking toList. Trial labels come from
 * looking up each offer ID in the VendingManager singleton. Until update runs, every field holds
 * an empty string.
 */
package com.symerex.client.connect.core.log.event.payload;

import com.symerex.client.util.MobiUtil;
import com.symerex.client.vending.Offer;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.constants.VendingConstants;
import com.symerex.client.vending.offers.OfferDetails;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

import rx.Observable;
import rx.functions.Func1;

public class OfferInfo {
    public String OfferID;
    public String OfferType;
    public String TrialAvailability;
    public String OfferPrice;

    public OfferInfo() {
        OfferID = "";
        OfferType = "";
        TrialAvailability = "";
        OfferPrice = "";
    }

    /**
     * The three array fields keep the input order, so index i in OfferID, TrialAvailability and
     * OfferPrice all describe the same offer.
     */
    public void update(List<OfferDetails> offers) {
        // all arrays are formatted as JSON
        OfferID = new JSONArray(getOfferIds(offers)).toString();
        OfferType = getOfferType(offers);
        TrialAvailability = new JSONArray(getTrialAvailabilityTypes(offers)).toString();
        OfferPrice = new JSONArray(getBillingPrices(offers)).toString();
    }

    private List<String> getOfferIds(List<OfferDetails> offers) {
        // toList always emits exactly one list, which is empty for an empty input, so an empty
        // offers list produces the text "[]".
        return Observable.from(offers)
                .map(new Func1<OfferDetails, String>() {
                    @Override
                    public String call(OfferDetails offerDetails) {
                        return offerDetails.getOfferId();
                    }
                }).toList().toBlocking().singleOrDefault(Collections.<String>emptyList());
    }

    private String getOfferType(List<OfferDetails> offers) {
        String offerType = "";
        List<String> types = Observable.from(offers)
                .map(new Func1<OfferDetails, String>() {
                    @Override
                    public String call(OfferDetails offerDetails) {
                        return offerDetails.getOfferType();
                    }
                }).toList().toBlocking().singleOrDefault(Collections.<String>emptyList());
        // If the type list is not valid, the label stays "". For example, ["subscription","free"]
        // gives "Free & Paid" and ["subscription"] gives "Paid". Any list without "subscription"
        // gives "Free", even one containing neither value.
        if(MobiUtil.isValid(types)) {
            boolean isSub = types.contains("subscription");
            boolean isFree = types.contains("free");
            if (isSub && isFree) {
                offerType = "Free & Paid";
            } else if(isSub) {
                offerType = "Paid";
            } else {
                offerType = "Free";
            }
        }

        return offerType;
    }

    private List<String> getTrialAvailabilityTypes(List<OfferDetails> offers) {
        final VendingManager vendingManager = VendingManager.getInstance();
        return Observable.from(offers)
                .map(new Func1<OfferDetails, String>() {
                    @Override
                    public String call(OfferDetails offer) {
                        // Each offer ID must be known to VendingManager, because the returned
                        // Offer is used without a null check.
                        Offer vendingOffer = vendingManager.getOffer(offer.getOfferId());
                        return getTrialAvailabilityType(vendingOffer.getPurchaseState());
                    }
                }).toList().toBlocking().singleOrDefault(Collections.<String>emptyList());
    }

    /**
     * Maps a purchase state to its display label. Both trial states share the "Trial" label.
     */
    private String getTrialAvailabilityType(VendingConstants.PURCHASE_STATE purchaseState) {
        switch (purchaseState) {
            case FREE:
                return "Basic";
            case TRIAL_CANCELED:
                return "Premium";
            case TRIAL_AVAILABLE:
            case TRIAL_ACTIVE:
                return "Trial";
            // Any other state yields an empty string rather than being dropped, so the array keeps
            // one entry per offer.
            default:
                return "";
        }
    }

    private List<String> getBillingPrices(List<OfferDetails> offers) {
        return Observable.from(offers)
                .map(new Func1<OfferDetails, String>() {
                    @Override
                    public String call(OfferDetails offerDetails) {
                        return offerDetails.getBillingPrice();
                    }
                }).toList().toBlocking().singleOrDefault(Collections.<String>emptyList());
    }

}
