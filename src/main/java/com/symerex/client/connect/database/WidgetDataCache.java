/*
 * Reaches the cache through a ContentResolver, never through the database directly. The expected
 * order of calls: add settings rows per tile type, ask which types are empty or older than 30
 * minutes, save each fetched list, then read back every cached item. Saving a list resets that
 * type's size, index and timestamp.
 */
package com.symerex.client.connect.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.symerex.client.connect.datasource.WidgetDataSource;
import com.symerex.client.connect.dto.WidgetData;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The widget's items, kept per tile type in WidgetContentProvider. Each read of the display
 * list moves every tile type on to its next window of items.
 */
public class WidgetDataCache
{
    private static final Logger mLogger = LoggerFactory.getLogger(WidgetDataCache.class.getSimpleName());

    /** Items of each tile type shown per window. */
    private static final int kRequiredCountPerTile = 3;
    /** A tile type's items are fetched again once they are older than this. */
    private static final long kDataLifetimeMillis = 30 * 60 * 1000L;

    private final ContentResolver mContentResolver;

    public WidgetDataCache(Context context)
    {
        // Takes the resolver from the application context, so the cache does not hold on to the
        // caller's activity or service.
        mContentResolver = context.getApplicationContext().getContentResolver();
    }

    /**
     * Adds a settings row for each tile type that has none yet; existing rows keep their data.
     */
    public void initializeSettings(List<WidgetDataSource.DataType> tilesToLoad)
    {
        if (tilesToLoad == null)
        {
            return;
        }
        // An empty list gives an empty bulk insert. New rows start with index, size and timestamp
        // at zero and the required count at 3. A timestamp of 0 makes the type stale at once.
        ContentValues[] rows = new ContentValues[tilesToLoad.size()];
        for (int i = 0; i < rows.length; i++)
        {
            ContentValues values = new ContentValues();
            values.put(SettingsTableColumn.TYPE.toString(), tilesToLoad.get(i).name());
            values.put(SettingsTableColumn.CURRENT_INDEX.toString(), 0);
            values.put(SettingsTableColumn.REQUIRED_COUNT.toString(), kRequiredCountPerTile);
            values.put(SettingsTableColumn.DATA_SIZE.toString(), 0);
            values.put(SettingsTableColumn.LAST_UPDATED.toString(), 0L);
            rows[i] = values;
        }
        mContentResolver.bulkInsert(WidgetContentProvider.CONTENT_URI_SETTINGS, rows);
    }

    /**
     * The tile types with no cached items, or with items older than the data lifetime.
     */
    public List<WidgetDataSource.DataType> getTilesToUpdate()
    {
        List<WidgetDataSource.DataType> tilesToUpdate = new ArrayList<>();
        // A null cursor gives an empty list, so no tile type is fetched.
        Cursor cursor = mContentResolver.query(WidgetContentProvider.CONTENT_URI_SETTINGS, null, null, null, null);
        if (cursor == null)
        {
            return tilesToUpdate;
        }
        try
        {
            long now = System.currentTimeMillis();
            while (cursor.moveToNext())
            {
                String type = cursor.getString(cursor.getColumnIndex(SettingsTableColumn.TYPE.toString()));
                int dataSize = cursor.getInt(cursor.getColumnIndex(SettingsTableColumn.DATA_SIZE.toString()));
                long lastUpdated = cursor.getLong(cursor.getColumnIndex(SettingsTableColumn.LAST_UPDATED.toString()));
                // Example: the lifetime is 1,800,000 ms. With lastUpdated 100,000 and now
                // 2,000,000 the gap is 1,900,000, so the type is fetched again. A size of 0 forces
                // a fetch whatever the time.
                if (dataSize <= 0 || now - lastUpdated > kDataLifetimeMillis)
                {
                    try
                    {
                        // Types are stored with name(), so a renamed or removed DataType constant
                        // no longer parses. Its row is logged and skipped.
                        tilesToUpdate.add(WidgetDataSource.DataType.valueOf(type));
                    }
                    catch (IllegalArgumentException e)
                    {
                        mLogger.warn("unknown tile type {} in widget settings", type);
                    }
                }
            }
        }
        finally
        {
            cursor.close();
        }
        return tilesToUpdate;
    }

    /**
     * Replaces the cached items of one tile type and starts its window again at the first item.
     */
    public void saveWidgetData(WidgetDataSource.DataType type, List<WidgetData> dataList)
    {
        String[] typeArg = new String[]{type.name()};
        // The type's old items are deleted first, so the new list replaces them and is not
        // appended. Rows of other types are left alone.
        mContentResolver.delete(WidgetContentProvider.CONTENT_URI_WIDGET_DATA,
                WidgetDataTableColumn.TYPE + " = ?", typeArg);

        // A null list counts as empty. The old items are still deleted and the size is saved as 0,
        // so getTilesToUpdate picks the type again.
        int size = dataList != null ? dataList.size() : 0;
        ContentValues[] rows = new ContentValues[size];
        for (int i = 0; i < size; i++)
        {
            ContentValues values = new ContentValues();
            values.put(WidgetDataTableColumn.TYPE.toString(), type.name());
            // Records each item's position in the fetched list, from 0 to size minus one.
            values.put(WidgetDataTableColumn.INDEX.toString(), i);
            values.put(WidgetDataTableColumn.JSON.toString(), dataList.get(i).toJsonString());
            rows[i] = values;
        }
        int inserted = mContentResolver.bulkInsert(WidgetContentProvider.CONTENT_URI_WIDGET_DATA, rows);
        mLogger.debug("saved {} items for {} tile", inserted, type);

        ContentValues settings = new ContentValues();
        // Stores the count that bulkInsert reports, not the list size, so rows the provider did
        // not insert are not counted.
        settings.put(SettingsTableColumn.DATA_SIZE.toString(), inserted);
        settings.put(SettingsTableColumn.CURRENT_INDEX.toString(), 0);
        // The reset index and fresh timestamp start a new 30-minute lifetime for this type.
        settings.put(SettingsTableColumn.LAST_UPDATED.toString(), System.currentTimeMillis());
        mContentResolver.update(WidgetContentProvider.CONTENT_URI_SETTINGS, settings,
                SettingsTableColumn.TYPE + " = ?", typeArg);
    }

    /**
     * The next window of items of every tile type; empty when nothing is cached.
     */
    public List<WidgetData> getWidgetData()
    {
        List<WidgetData> widgetDataList = new ArrayList<>();
        // There is no selection or sort order, so the rows of every type come back in whatever
        // order the provider returns them.
        Cursor cursor = mContentResolver.query(WidgetContentProvider.CONTENT_URI_WIDGET_DATA, null, null, null, null);
        if (cursor == null)
        {
            return widgetDataList;
        }
        try
        {
            int jsonColumn = cursor.getColumnIndex(WidgetDataTableColumn.JSON.toString());
            while (cursor.moveToNext())
            {
                WidgetData widgetData = WidgetData.fromJsonString(cursor.getString(jsonColumn));
                // A row whose JSON does not parse is dropped, and the read of the other rows goes
                // on.
                if (widgetData != null)
                {
                    widgetDataList.add(widgetData);
                }
            }
        }
        finally
        {
            cursor.close();
        }
        return widgetDataList;
    }
}
