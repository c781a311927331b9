/*
 * Drives loading of widget tile data. The constructor asks the widget cache to set up settings for
 * the requested tiles. getData then either fetches fresh data for the tiles the cache reports as
 * needing an update, or goes straight to reading cached rows. Each tile to fetch gets an inner
 * DataSection that queries its data source and reports back through a success or failure callback.
 * A shared pending counter lets the last callback save the successful, non-empty results, rebuild
 * the display list under a lock and run the caller's runnable.
 */
package com.symerex.client.connect.datamodel;

import android.content.Context;

import com.symerex.client.connect.WidgetModels;
import com.symerex.client.connect.database.WidgetDataCache;
import com.symerex.client.connect.datasource.WidgetDataFactory;
import com.symerex.client.connect.datasource.WidgetDataSource;
import com.symerex.client.connect.dto.WidgetData;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WidgetDataModelImpl implements WidgetDataModel
{
    private final Logger mLogger = LoggerFactory.getLogger(WidgetDataModelImpl.class.getSimpleName());

    /**
     * Set to the number of sections before any of them starts and counted down by each callback;
     * the runnable runs only when it reaches zero.
     */
    private int mPendingSectionCountToLoad;
    private Context mContext;
    private List<WidgetData> mExtraDataList;
    private List<DataSection> mSectionToLoad;
    private WidgetDataCache mWidgetCache;
    private Runnable mOnDataLoadedRunnable;
    private List<WidgetData> mWidgetDataList;
    private int mWidgetId;
    /**
     * Guards mWidgetDataList between its rebuild and the count and position reads.
     */
    private final Object mWidgetDataListLocker = new Object();

    public WidgetDataModelImpl(Context context, int widgetId,
                               List<WidgetDataSource.DataType> tilesToLoad)
    {
        mContext = context;
        mWidgetId = widgetId;
        mWidgetCache = WidgetModels.getInstance().getWidgetCache(context);
        init(tilesToLoad);
    }

    private void init(List<WidgetDataSource.DataType> tilesToLoad)
    {
        mWidgetCache.initializeSettings(tilesToLoad);
    }

    @Override
    public void getData(Runnable onDataLoadedRunnable)
    {
        mLogger.debug("In getData()");

        // set the runnable which needs to be run after data load event is through
        mOnDataLoadedRunnable = onDataLoadedRunnable;

        // fetch tiles if data for the same doesn't exist in database
        List<WidgetDataSource.DataType> tilesToUpdate = mWidgetCache.getTilesToUpdate();

        if (MobiUtil.hasFirstItem(tilesToUpdate))
        {
            prepareDataSection(tilesToUpdate);
            loadData();
        }
        else
        {
            // no need to fetch new data, just trigger runnable to display in widget list view
            prepareWidgetItemForDisplay();
            // On this path the runnable runs synchronously, inside getData.
            mOnDataLoadedRunnable.run();
        }

    }

    @Override
    public WidgetData getDataAtPosition(int position)
    {
        synchronized (mWidgetDataListLocker)
        {
            // A position past the end, or a list that MobiUtil.isValid rejects, gives null instead
            // of throwing.
            return (MobiUtil.isValid(mWidgetDataList) && mWidgetDataList.size() > position) ?
                   mWidgetDataList.get(position) : null;
        }
    }

    @Override
    public void setExtraDataToCache(WidgetDataSource.DataType type, List<WidgetData> dataList)
    {
        if (mWidgetCache != null)
        {
            mWidgetCache.saveWidgetData(type, dataList);
        }

    }

    @Override
    public int getCount()
    {
        synchronized (mWidgetDataListLocker)
        {
            return (MobiUtil.isValid(mWidgetDataList)) ? mWidgetDataList.size() : 0;
        }
    }

    private void loadData()
    {
        // Set before any section starts, because a section can call back before the loop finishes,
        // as one without a data source does at once.
        mPendingSectionCountToLoad = mSectionToLoad.size();
        for (DataSection section : mSectionToLoad)
        {
            section.loadData();
        }

    }

    private void prepareDataSection(List<WidgetDataSource.DataType> tilesToUpdate)
    {
        mSectionToLoad = new ArrayList<>();
        DataSection dataSection;
        for (WidgetDataSource.DataType dataType : tilesToUpdate)
        {
            dataSection = new DataSection(dataType);
            mSectionToLoad.add(dataSection);
        }
    }

    private void decrementPendingSections()
    {
        mPendingSectionCountToLoad -= 1;
        if ( mPendingSectionCountToLoad == 0 )
        {
            // save data to database
            for (DataSection dataSection : mSectionToLoad)
            {
                // Failed sections and empty results are not written to the cache.
                if ( !dataSection.isError() )
                {
                    if (MobiUtil.hasFirstItem(dataSection.getItems()))
                    {
                        mWidgetCache.saveWidgetData(dataSection.getType(), dataSection.getItems());
                    }
                }
            }

            // prepare display item list
            prepareWidgetItemForDisplay();

            // Cleared before the runnable runs; a later getData builds a new section list.
            mSectionToLoad = null;
            mOnDataLoadedRunnable.run();
        }

    }

    private void prepareWidgetItemForDisplay()
    {
        synchronized (mWidgetDataListLocker)
        {
            if (MobiUtil.isValid(mWidgetDataList))
            {
                // The old list is emptied before the reference is replaced, so anyone still
                // holding it sees it empty.
                mWidgetDataList.clear();
            }
            mWidgetDataList = mWidgetCache.getWidgetData();
        }
    }

    /**
     * One is created per tile type being fetched. It is the listener handed to its data source and
     * forwards either outcome to decrementPendingSections.
     */
    private class DataSection implements WidgetDataSource.OnWidgetDataListener
    {
        protected WidgetDataSource mWidgetDataSource;
        private WidgetDataSource.DataType mType;
        /**
         * Holds this section's fetched items and, inside this class, hides the outer display list
         * of the same name.
         */
        private List<WidgetData> mWidgetDataList;
        private boolean mIsError;

        DataSection(WidgetDataSource.DataType type)
        {
            mType = type;

            // The factory result can be null, which loadData handles.
            mWidgetDataSource = WidgetDataFactory.createDataSource(type, mContext);
        }

        public void loadData()
        {
            mLogger.debug("Loading data for: " + mType.toString());
            // Without a data source this section reports a failure, so the pending count still
            // reaches zero and the runnable runs.
            if (mWidgetDataSource != null)
            {
                mWidgetDataSource.getData(this);
            }
            else
            {
                onFailure();
            }
        }

        @Override
        public void onSuccess(List<WidgetData> widgetDataList)
        {
            mWidgetDataList = widgetDataList;
            decrementPendingSections();
        }

        @Override
        public void onFailure()
        {
            mIsError = true;
            decrementPendingSections();
        }

        public List<WidgetData> getItems()
        {
            return mWidgetDataList;
        }

        public boolean isError()
        {
            return mIsError;
        }

        public WidgetDataSource.DataType getType()
        {
            return mType;
        }

    }

}
