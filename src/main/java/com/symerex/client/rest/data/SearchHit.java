/*
 * One search result reference with rank and type.
 */
package com.symerex.client.rest.data;

public class SearchHit {
    public int rank = DefaultConstants.INTEGER_VALUE;
    public String type = "";
    public String ref_id = "";
    public String ref_type = "";
}
