/*
 * Detailed search page: hits, a total that stays -1 when omitted, and facet navigators. Both lists
 * are empty by default.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class SearchDetailsResponse {
    public List<SearchHitDetails> hits = new ArrayList<SearchHitDetails>();
    public int total = DefaultConstants.INTEGER_VALUE;
    public List<Navigator> navigators = new ArrayList<Navigator>();
}
