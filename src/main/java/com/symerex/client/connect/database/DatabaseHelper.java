/*
 * Creates the SQLite file behind the widget cache. onCreate builds the item table and the settings
 * table, taking their column names from the enums. Any version upgrade drops both tables and
 * rebuilds them empty.
 */
package com.symerex.client.connect.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.symerex.client.connect.BuildConfig;

/**
 * Opens the widget's cache database, which holds the WidgetData and WidgetSettings tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "widget_data.db";

    /**
     * Item rows have no uniqueness rule, so WidgetDataCache deletes a type's rows before it
     * inserts that type's new list.
     */
    private static final String CREATE_WIDGET_DATA = "CREATE TABLE WidgetData ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + WidgetDataTableColumn.TYPE + " TEXT NOT NULL, "
            + WidgetDataTableColumn.INDEX + " INTEGER NOT NULL, "
            + WidgetDataTableColumn.JSON + " TEXT NOT NULL)";

    // The type is unique, so inserting the settings of a known type again is ignored.
    private static final String CREATE_WIDGET_SETTINGS = "CREATE TABLE WidgetSettings ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + SettingsTableColumn.TYPE + " TEXT NOT NULL UNIQUE, "
            + SettingsTableColumn.CURRENT_INDEX + " INTEGER NOT NULL DEFAULT 0, "
            + SettingsTableColumn.REQUIRED_COUNT + " INTEGER NOT NULL DEFAULT 0, "
            + SettingsTableColumn.DATA_SIZE + " INTEGER NOT NULL DEFAULT 0, "
            + SettingsTableColumn.LAST_UPDATED + " INTEGER NOT NULL DEFAULT 0)";

    public DatabaseHelper(Context context)
    {
        // The schema version comes from the build configuration. Raising it runs onUpgrade the
        // next time the database is opened.
        super(context, DATABASE_NAME, null, BuildConfig.POM_DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CREATE_WIDGET_DATA);
        db.execSQL(CREATE_WIDGET_SETTINGS);
    }

    /**
     * The tables only hold a cache of server data, so an upgrade drops them and starts empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS WidgetData");
        db.execSQL("DROP TABLE IF EXISTS WidgetSettings");
        // Rebuilding through onCreate gives the same schema as a new install. All items and
        // settings are lost, so every tile type starts again with no data and is fetched anew.
        onCreate(db);
    }
}
