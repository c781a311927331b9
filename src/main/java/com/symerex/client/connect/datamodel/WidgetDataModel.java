/*
 * Contract for the item list behind one widget. Callers load it with getData and wait for the
 * callback, then read the count and the items by position.
 */
package com.symerex.client.connect.datamodel;

import com.symerex.client.connect.datasource.WidgetDataSource;
import com.symerex.client.connect.dto.WidgetData;

import java.util.List;

/**
 * The items one widget shows.
 */
public interface WidgetDataModel
{
    /**
     * Loads the items, fetching the tile types the cache lacks, then runs onDataLoadedRunnable.
     */
    void getData(Runnable onDataLoadedRunnable);

    WidgetData getDataAtPosition(int position);

    void setExtraDataToCache(WidgetDataSource.DataType type, List<WidgetData> dataList);

    int getCount();
}
