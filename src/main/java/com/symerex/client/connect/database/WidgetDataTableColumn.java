/*
 * Gives the WidgetData column names used by both the CREATE statement and the cache's queries.
 * Each row ties one JSON item to its tile type and its position in that type's list.
 */
package com.symerex.client.connect.database;

/**
 * Columns of the WidgetData table: the tile type, the item's position within that type's list
 * and the item itself as JSON. toString gives the column name used in SQL ("index" is an SQL
 * keyword, so that column is named data_index).
 */
public enum WidgetDataTableColumn
{
    TYPE("type"),
    INDEX("data_index"),
    JSON("json");

    private final String mColumnName;

    WidgetDataTableColumn(String columnName)
    {
        mColumnName = columnName;
    }

    @Override
    public String toString()
    {
        return mColumnName;
    }
}
