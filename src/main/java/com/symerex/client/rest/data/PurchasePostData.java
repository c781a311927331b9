/*
 * Body for a purchase request naming the offer and its start date.
 */
package com.symerex.client.rest.data;

/**
 * POST Data class for purchase request
 */
public class PurchasePostData {
    public String offer_id;
    public String start_date;

    /**
     * Starts both fields as empty strings so no field is null.
     */
    public PurchasePostData() {
        offer_id = "";
        start_date = "";
    }

    public PurchasePostData(String aOffer_id, String aStart_date) {
        offer_id = aOffer_id;
        start_date = aStart_date;
    }
}
