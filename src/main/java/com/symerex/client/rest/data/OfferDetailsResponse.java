/*
 * Offer details answer; offers starts as an empty list.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class OfferDetailsResponse {
    public List<OfferData> offers = new ArrayList<OfferData>();
}
