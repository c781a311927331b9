/*
 * One related offer, named only by its id, empty by default.
 */
package com.symerex.client.rest.data;

public class RelatedOfferDetail {
    public String related_offer_id = "";
}
