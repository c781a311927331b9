/*
 * created_time stays -1 from DefaultConstants when the answer omits it.
 */
package com.symerex.client.rest.data;

/**
 * id is the server's id of the favourite; created_time is in milliseconds.
 */
public class FavoriteListItem {
    public String id = "";
    public String ref_id = "";
    public String ref_type = "";
    public long created_time = DefaultConstants.LONG_VALUE;
}
