package com.symerex.client.rest.data;

/**
 * POST Data class for cancel request
 */
public class CancelPostData {
    public String offer_id;

    /**
     * The no-arg form sends an empty offer_id, not null.
     */
    public CancelPostData() {
        offer_id = "";
    }

    public CancelPostData(String aOffer_id) {
        offer_id = aOffer_id;
    }
}
