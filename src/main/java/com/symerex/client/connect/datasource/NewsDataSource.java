/*
 * Fetches the news list from the aggregator REST service and gives it to a listener as NEWS widget
 * items, capped at ten. getData queues a GetNewsClipsRunnable on the executor from the inherited
 * mWidgetModels and returns immediately. The listener is answered from that runnable. There the
 * tiles are fetched, trimmed and converted. onSuccess then receives the list, or onFailure is
 * called when a check rejects the result or a RetrofitError is thrown.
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

public class NewsDataSource extends WidgetDataSource
{
    NewsDataSource(Context context)
    {
        super(DataType.NEWS, context);
    }

    @Override
    public void getData(OnWidgetDataListener onWidgetDataListener)
    {
        GetNewsClipsRunnable newsClipsRunnable = new GetNewsClipsRunnable(onWidgetDataListener);
        // Each request gets its own runnable and listener, so several fetches can be in flight on
        // the pool at once.
        mWidgetModels.getThreadPoolExecutor().execute(newsClipsRunnable);
    }

    private class GetNewsClipsRunnable implements Runnable
    {

        private OnWidgetDataListener mListener;

        GetNewsClipsRunnable(OnWidgetDataListener listener)
        {
            mListener = listener;
        }

        @Override
        public void run()
        {
            List<WidgetData> widgetDataList = null;

            try
            {
                List<Tile> newsTiles = getNewsTiles();

                // If hasFirstItem rejects the tiles, getWidgetItemsFromTiles is skipped and
                // widgetDataList stays null for the isValid check.
                if (MobiUtil.hasFirstItem(newsTiles))
                {
                    widgetDataList = getWidgetItemsFromTiles(newsTiles);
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
                // The stack trace is printed and the listener still receives onFailure, so a
                // network error never leaves it waiting.
                e.printStackTrace();
                mListener.onFailure();
            }
        }

        private List<Tile> getNewsTiles() throws RetrofitError
        {
			// The news request builds a new AggregatorAPI service from the rest connector and
			// passes no-cache to getNewsList.
			HomeScreenResponse.Tiles newsResponse = mWidgetModels.getRestConnector(mContext).getNewService(mContext, AggregatorAPI.class).getNewsList("no-cache");

            // A null response maps to a null tile list, which the hasFirstItem check in run then
            // receives.
            return newsResponse != null ? newsResponse.tile_items : null;
        }

        private List<WidgetData> getWidgetItemsFromTiles(List<Tile> newsTiles)
        {
            List<WidgetData> widgetDataList = new ArrayList<>();
            // the widget shows at most 10 items
            int calculatedEndIndex = Math.min(newsTiles.size(), 10);

            // With 3 tiles the end index is 3 and all are kept; with 12 it is 10 and the last two
            // tiles are dropped.
            for (Tile tile : newsTiles.subList(0, calculatedEndIndex))
            {
                widgetDataList.add(new WidgetData(DataType.NEWS, tile));
            }

            return widgetDataList;
        }
    }
}
