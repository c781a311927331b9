/*
 * Related offers answer; related_offers starts as an empty list.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class RelatedOffersResponse {
    public List<RelatedOffer> related_offers = new ArrayList<RelatedOffer>();
}
