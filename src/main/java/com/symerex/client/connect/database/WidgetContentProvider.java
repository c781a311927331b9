/*
 * Exposes two SQLite tables, WidgetData and WidgetSettings, through two content URIs. Each insert,
 * query, update, delete and bulk insert is routed by the URI matcher's code to the matching table,
 * using the DatabaseHelper created in onCreate. Insert, update and delete notify observers of the
 * given URI after writing. A query on the WidgetData URI does not read rows directly: it walks
 * every settings row, picks a rotating window of indices for each tile type, merges the matching
 * data rows into one cursor and advances each tile's stored current index, so the next such query
 * returns the following window.
 */
package com.symerex.client.connect.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.symerex.client.util.MobiUtil;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WidgetContentProvider extends ContentProvider
{
    private static final Logger mLogger = LoggerFactory.getLogger(WidgetContentProvider.class.getSimpleName());

    /**
     * Both content URIs and both matcher entries are built from this authority string.
     */
    private static final String AUTHORITY = "com.symerex.client.tmobiletvhd.widget.contentprovider";

    /**
     * Codes returned by the matcher; any other URI, including one with an id appended to the path,
     * falls to the default branches and raises IllegalArgumentException.
     */
    private static final int CATEGORY = 10;
    private static final int SETTINGS = 30;

    public static final Uri CONTENT_URI_WIDGET_DATA = Uri.parse("content://" + AUTHORITY + "/WidgetData");
    public static final Uri CONTENT_URI_SETTINGS = Uri.parse("content://" + AUTHORITY + "/WidgetSettings");

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static
    {
        sURIMatcher.addURI(AUTHORITY, "WidgetData", CATEGORY);
        sURIMatcher.addURI(AUTHORITY, "WidgetSettings", SETTINGS);
    }

    /**
     * Replaced by resetDatabase, so each method fetches the database from the helper on every call
     * rather than keeping one.
     */
    private DatabaseHelper mDbHelper;

    @Override
    public boolean onCreate()
    {
        mDbHelper = new DatabaseHelper(getContext());
        return false;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        Uri insertUri;
        final int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long id;
        switch (uriType) {
            case CATEGORY:
            {
                // The returned URI carries the new row id, or -1 when SQLite rejects the row.
                id = db.insert("WidgetData", null, values);
                insertUri = Uri.parse("WidgetSettings/" + id);
                break;
            }
            case SETTINGS:
            {
                // With CONFLICT_IGNORE, a row that breaks a constraint is skipped instead of
                // failing the call or replacing the stored row.
                id = db.insertWithOnConflict("WidgetSettings",
                                          null, values, SQLiteDatabase.CONFLICT_IGNORE);
                insertUri = Uri.parse("WidgetSettings/" + id);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        // Observers are notified only after the switch, so an unknown URI throws before any
        // notification is sent.
        getContext().getContentResolver().notifyChange(uri, null);
        return insertUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        // Uisng SQLiteQueryBuilder instead of query() method
        Cursor cursor;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (sURIMatcher.match(uri))
        {
            case CATEGORY:
            {
                // The WidgetData URI ignores projection, selection, arguments and sort order and
                // returns the rotated display cursor. That cursor is null when there are no
                // settings rows, and each call also advances the stored indices.
                cursor = getWidgetDataForDisplay();
                break;
            }
            case SETTINGS:
            {
                // Settings queries pass the caller's arguments straight to the builder, with no
                // grouping or having clause.
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                queryBuilder.setTables("WidgetSettings");

                cursor = queryBuilder.query(db,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int rowsDeleted;
        final int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        switch (uriType) {
            case CATEGORY:
            {
                rowsDeleted = db.delete("WidgetData", selection, selectionArgs);
                break;
            }
            case SETTINGS:
            {
                rowsDeleted = db.delete("WidgetSettings", selection, selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs)
    {
        int rowsUpdated;
        final int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        switch (uriType) {
            case CATEGORY:
            {
                rowsUpdated = db.update("WidgetData", initialValues, selection, selectionArgs);
                break;
            }
            case SETTINGS:
            {
                rowsUpdated = db.update("WidgetSettings", initialValues, selection, selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] initialValues)
    {
        // Only inserts that return a row id are counted; a rejected row, or an ignored settings
        // row, returns -1 and adds nothing.
        int rowsInserted = 0;
        final int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        try
        {
            switch (uriType)
            {
                case CATEGORY:
                {
                    queryBuilder.setTables("WidgetData");
                    // One transaction covers the whole batch, so an exception part-way through
                    // skips setTransactionSuccessful and the finally block rolls back every row
                    // inserted so far.
                    db.beginTransaction();
                    for (ContentValues values : initialValues)
                    {
                        rowsInserted += (db.insert("WidgetData",
                                                   null, values) != -1) ? 1 : 0;
                    }
                    db.setTransactionSuccessful();
                    break;
                }
                case SETTINGS:
                {
                    db.beginTransaction();
                    for (ContentValues values : initialValues)
                    {
                        rowsInserted += (db.insertWithOnConflict("WidgetSettings",
                                                                 null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) ? 1 : 0;
                    }
                    db.setTransactionSuccessful();
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        finally
        {
            // Commits if setTransactionSuccessful was reached, otherwise rolls back.
            db.endTransaction();
        }
        return rowsInserted;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    /**
     * Builds the WidgetData cursor inside one transaction. It reads every WidgetSettings row and,
     * for each tile with data, selects requiredCount rows starting at that tile's current index,
     * wrapping modulo the data size.
     */
    private Cursor getWidgetDataForDisplay()
    {
        final SQLiteDatabase database = mDbHelper.getReadableDatabase();
        // maintains list of cursors to be merged for all the tiles.
        Cursor[] cursorArray;
        Cursor finalCursor;
        try
        {
            database.beginTransaction();
            // get tiles from settings db, find out the required indeces and fetch the same to display
            final Cursor tileListCursor = database.query("WidgetSettings",
                                                         null, null, null, null, null, null);
            mLogger.debug("data for {} tiles will get updated on widget", tileListCursor.getCount());

            // With no tiles there is nothing to merge; returning from inside the try still runs
            // the finally block, which ends the transaction.
            if (tileListCursor.getCount() == 0)
            {
                tileListCursor.close();
                return null;
            }

            tileListCursor.moveToFirst();
            // Sized to the tile count but filled in order only for tiles with data, so tiles that
            // are skipped leave the last slots unset.
            cursorArray = new Cursor[tileListCursor.getCount()];
            int cursorArrayIndex = 0;

            while (!tileListCursor.isAfterLast())
            {

                final String type = tileListCursor.getString(tileListCursor.getColumnIndex(
                        SettingsTableColumn.TYPE.toString()));
                final int currentIndex = tileListCursor.getInt(tileListCursor.getColumnIndex(
                        SettingsTableColumn.CURRENT_INDEX.toString()));
                final int requiredCount = tileListCursor.getInt(tileListCursor.getColumnIndex(
                        SettingsTableColumn.REQUIRED_COUNT.toString()));
                final int totalDataSize = tileListCursor.getInt(tileListCursor.getColumnIndex(
                        SettingsTableColumn.DATA_SIZE.toString()));

                mLogger.debug("{} tile having current-index at:{}, " +
                              "total-data-size: {}, required-count: {}",
                        type, currentIndex, totalDataSize, requiredCount);

                // if tile data is empty, no need to fetch data for that tile from data base
                if (totalDataSize <= 0)
                {
                    // Skipping here keeps the modulo below from dividing by zero and leaves this
                    // tile's current index unchanged.
                    tileListCursor.moveToNext();
                    continue;
                }

                String[] indecesToDisplay = new String[requiredCount];
                for (int i = 0; i < requiredCount; i++)
                {
                    // With currentIndex 8, requiredCount 3 and totalDataSize 10, this yields 8, 9
                    // and 0, so the window wraps back to the start.
                    indecesToDisplay[i] = String.valueOf((currentIndex + i) % totalDataSize);
                }
                // The indices are joined into the text of the IN clause, while the tile type is
                // passed as a bound argument.
                final String ids = MobiUtil.listToCSV(Arrays.asList(indecesToDisplay));
                mLogger.debug("for {} tile loading data with index {} ", type, indecesToDisplay);
                final String query = "SELECT * FROM WidgetData WHERE " +
                                     WidgetDataTableColumn.TYPE + " = ? AND " +
                                     WidgetDataTableColumn.INDEX + " IN " + " (" + ids + ")";
                cursorArray[cursorArrayIndex] = database.rawQuery(query, new String[]{String.valueOf(type)});

                // update the indeces to database
                final int newIndex = (currentIndex + requiredCount) % totalDataSize;
                // Continuing the example, the stored index becomes (8 + 3) % 10 = 1, so the next
                // query starts at index 1.
                mLogger.debug("Updating current index for {} tile to {}", type, newIndex);
                final ContentValues values = new ContentValues();
                values.put(SettingsTableColumn.CURRENT_INDEX.toString(), newIndex);
                // Every settings row with this type receives the new index.
                database.update("WidgetSettings", values,
                                SettingsTableColumn.TYPE.toString() + " =? ",
                                new String[]{type});
                cursorArrayIndex++;
                tileListCursor.moveToNext();
            }

            tileListCursor.close();
            // Rows come out grouped by tile in settings-row order; the query has no ORDER BY, so
            // the order within a tile is whatever SQLite returns, not the window order.
            finalCursor = new MergeCursor(cursorArray);
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
        return finalCursor;
    }

    public void resetDatabase()
    {
        // Closes the current helper before replacing it, and every later call uses the new helper.
        if (mDbHelper != null)
        {
            mDbHelper.close();
        }
        mDbHelper = new DatabaseHelper(getContext());
    }
}
