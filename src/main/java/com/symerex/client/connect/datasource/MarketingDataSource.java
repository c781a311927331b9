/*
 * Fetches marketing tiles from the aggregator REST service and gives them to a listener as
 * MARKETING widget items. Every tile in the response is kept, with no count limit. getData queues
 * a GetMarketingTilesRunnable on the executor from the inherited mWidgetModels and returns without
 * waiting. The runnable makes the request and converts the tiles. It then calls onSuccess, or
 * onFailure when MobiUtil.isValid rejects the list or the call throws a RetrofitError.
 */
package com.symerex.client.connect.datasource;

import android.content.Context;

import com.symerex.client.connect.aggregator.AggregatorAPI;
import com.symerex.client.connect.core.aggregator.rest.HomeScreenResponse;
import com.symerex.client.connect.core.aggregator.rest.Tile;
import com.symerex.client.connect.dto.WidgetData;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class MarketingDataSource extends WidgetDataSource
{

    MarketingDataSource(Context context)
    {
        super(DataType.MARKETING, context);
    }

    @Override
    public void getData(OnWidgetDataListener onWidgetDataListener)
    {
        // Nothing runs on the caller's thread beyond queuing, so the listener hears back only from
        // the runnable.
        mWidgetModels.getThreadPoolExecutor().execute(new GetMarketingTilesRunnable(onWidgetDataListener));
    }

    private class GetMarketingTilesRunnable implements Runnable
    {

        private OnWidgetDataListener mListener;

        GetMarketingTilesRunnable(OnWidgetDataListener listener)
        {
            mListener = listener;
        }

        @Override
        public void run()
        {
            List<WidgetData> widgetDataList = null;

            try
            {
                List<Tile> marketingTiles = getMarketingTiles();

                if (MobiUtil.hasFirstItem(marketingTiles))
                {
                    // widgetDataList stays null unless hasFirstItem accepts the tiles, and isValid
                    // below then decides between success and failure.
                    widgetDataList = getWidgetItemsFromTiles(marketingTiles);
                }

                if (MobiUtil.isValid(widgetDataList))
                {
                    mListener.onSuccess(widgetDataList);
                }
                else
                {
                    mListener.onFailure();
                }
            }
            catch (RetrofitError e)
            {
                // A failed REST call prints its stack trace and still ends in onFailure, so the
                // listener always gets an answer from this path.
                e.printStackTrace();
                mListener.onFailure();
            }
        }

        private List<Tile> getMarketingTiles() throws RetrofitError
        {
            // The string no-cache goes straight to getMarketingTiles, and a null response yields a
            // null tile list.
            HomeScreenResponse.Tiles marketingTileResponse = mWidgetModels.getRestConnector(mContext).getNewService(mContext, AggregatorAPI.class).getMarketingTiles("no-cache");
            return marketingTileResponse != null ? marketingTileResponse.tile_items : null;
        }

        private List<WidgetData> getWidgetItemsFromTiles(List<Tile> marketingTiles)
        {
            List<WidgetData> widgetDataList = new ArrayList<>();

            // The null guard lets this method accept a null list and return an empty one.
            // Otherwise each tile becomes one item in response order, so twelve tiles give twelve
            // items.
            if (null != marketingTiles)
            {
                for (Tile tile : marketingTiles)
                {
                    widgetDataList.add(new WidgetData(DataType.MARKETING, tile));
                }
            }

            return widgetDataList;
        }
    }
}
