/*
 * Gives the guide's periodic sync an authority to attach to while holding no data: every query,
 * type lookup and insert answers null, and every delete and update reports zero rows, so no caller
 * gets results from it.
 */
package com.symerex.client.connect.core.epg;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The guide's content authority (com.symerex.client.connect.core.epg.provider), which Login registers
 * for the periodic sync that {@link EpgSyncService} performs. The guide itself is kept and read
 * through TVGuide's cache, so this provider serves no rows and takes no changes.
 */
public class EpgProvider extends ContentProvider {

    /**
     * The authority string Login registers the periodic guide sync under.
     */
    public static final String AUTHORITY = "com.symerex.client.connect.core.epg.provider";

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; there is nothing to open or load.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
