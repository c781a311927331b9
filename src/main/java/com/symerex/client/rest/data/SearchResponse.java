/*
 * total stays -1 when omitted, so check for -1 before comparing it with hits.size().
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

/**
 * total counts all hits, of which this page holds hits.
 */
public class SearchResponse {
    public List<SearchHit> hits = new ArrayList<SearchHit>();
    public int total = DefaultConstants.INTEGER_VALUE;
}
