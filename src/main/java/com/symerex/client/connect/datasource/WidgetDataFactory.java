/*
 * Maps each DataType to its concrete source, built with the given context. The default branch
 * returns null, and a null type throws NullPointerException when the switch runs.
 */
package com.symerex.client.connect.datasource;

import android.content.Context;

/**
 * Creates the data source of a tile type.
 */
public class WidgetDataFactory
{
    private WidgetDataFactory()
    {
    }

    public static WidgetDataSource createDataSource(WidgetDataSource.DataType type, Context context)
    {
        switch (type)
        {
            case LIVE:
                return new LiveDataSource(context);
            case NEWS:
                return new NewsDataSource(context);
            case MARKETING:
                return new MarketingDataSource(context);
            default:
                return null;
        }
    }
}
