/*
 * A profile's favourites as read back; the list starts empty.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class FavoriteList {
    public List<FavoriteListItem> favoritelist_items = new ArrayList<FavoriteListItem>();
}
