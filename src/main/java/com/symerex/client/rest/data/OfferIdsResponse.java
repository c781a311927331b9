/*
 * One page of offer ids; total stays -1 when the answer omits it.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class OfferIdsResponse {
    public List<String> offer_ids = new ArrayList<String>();
    public int total = DefaultConstants.INTEGER_VALUE;
}
