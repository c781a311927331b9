/*
 * One favourite to send: the reference only, with no id or time.
 */
package com.symerex.client.rest.data;

public class FavoriteListItemPostData {
    public String ref_id = "";
    public String ref_type = "";
}
