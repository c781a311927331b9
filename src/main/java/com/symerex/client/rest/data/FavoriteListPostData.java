/*
 * Batch of favourites to send. add appends in call order and keeps duplicates and nulls, since the
 * list is a plain ArrayList.
 */
package com.symerex.client.rest.data;

import java.util.ArrayList;
import java.util.List;

public class FavoriteListPostData {
    public List<FavoriteListItemPostData> favoritelist_items = new ArrayList<FavoriteListItemPostData>();

    public void add(FavoriteListItemPostData item) {
        favoritelist_items.add(item);
    }
}
