/*
 * Base class for each tile type's source. It keeps the type, the context and the shared
 * WidgetModels instance taken at construction. Subclasses implement getData and report through the
 * listener.
 */
package com.symerex.client.connect.datasource;

import android.content.Context;

import com.symerex.client.connect.WidgetModels;
import com.symerex.client.connect.dto.WidgetData;

import java.util.List;

/**
 * One kind of widget content (live channels, news, marketing tiles). getData fetches it and calls
 * the listener exactly once.
 */
public abstract class WidgetDataSource
{
    public enum DataType
    {
        /**
         * These names are stored as text in the widget cache tables. Renaming a constant leaves
         * cached rows that no longer parse.
         */
        LIVE, NEWS, MARKETING
    }

    public interface OnWidgetDataListener
    {
        void onSuccess(List<WidgetData> widgetDataList);

        void onFailure();
    }

    protected final DataType mType;
    protected final Context mContext;
    protected final WidgetModels mWidgetModels;

    protected WidgetDataSource(DataType type, Context context)
    {
        mType = type;
        mContext = context;
        mWidgetModels = WidgetModels.getInstance();
    }

    public DataType getType()
    {
        return mType;
    }

    public abstract void getData(OnWidgetDataListener onWidgetDataListener);
}
