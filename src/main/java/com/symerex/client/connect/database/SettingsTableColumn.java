/*
 * Gives the WidgetSettings column names that WidgetDataCache uses for every read and write. A
 * renamed column exists only after a version bump rebuilds the table.
 */
package com.symerex.client.connect.database;

/**
 * Columns of the WidgetSettings table: one row per tile type, with the window of cached items
 * the widget shows next. toString gives the column name used in SQL.
 */
public enum SettingsTableColumn
{
    TYPE("type"),
    CURRENT_INDEX("current_index"),
    REQUIRED_COUNT("required_count"),
    DATA_SIZE("data_size"),
    LAST_UPDATED("last_updated");

    private final String mColumnName;

    SettingsTableColumn(String columnName)
    {
        mColumnName = columnName;
    }

    @Override
    public String toString()
    {
        return mColumnName;
    }
}
