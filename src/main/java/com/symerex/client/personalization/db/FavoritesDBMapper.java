/*
 * Two static conversions keyed by the column enum's names. The write adds a profile_id column
 * taken from the caller, and the read does not map that column back into the item.
 */
package com.symerex.client.personalization.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.symerex.client.rest.data.FavoriteListItem;

/**
 * Maps between favorites rows and FavoriteListItem.
 */
public class FavoritesDBMapper extends DBMapper {

    /**
     * Reads only the cursor's current row, so the caller must position it first, e.g. with
     * moveToNext.
     */
    public static FavoriteListItem fromDBCursor(Cursor cur) {
        FavoriteListItem item = new FavoriteListItem();
        item.id = getString(cur, FavoritesTableColumn.ID);
        item.ref_id = getString(cur, FavoritesTableColumn.REF_ID);
        item.ref_type = getString(cur, FavoritesTableColumn.REF_TYPE);
        item.created_time = getLong(cur, FavoritesTableColumn.CREATED_TIME);
        return item;
    }

    public static ContentValues toDbValues(String profileId, FavoriteListItem favorite) {
        ContentValues values = new ContentValues();
        // Keys are the columns' toString values, which are their SQL names, e.g. "ref_id" rather
        // than "REF_ID".
        values.put(FavoritesTableColumn.ID.toString(), favorite.id);
        values.put(FavoritesTableColumn.REF_ID.toString(), favorite.ref_id);
        values.put(FavoritesTableColumn.REF_TYPE.toString(), favorite.ref_type);
        values.put(FavoritesTableColumn.CREATED_TIME.toString(), favorite.created_time);
        values.put(FavoritesTableColumn.PROFILE_ID.toString(), profileId);
        return values;
    }
}
