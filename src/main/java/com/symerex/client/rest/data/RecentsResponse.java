/*
 * Response holding the recents list; it defaults to empty.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class RecentsResponse {
    public List<RecentsListItem> recentslist_items = new ArrayList<RecentsListItem>();
}
