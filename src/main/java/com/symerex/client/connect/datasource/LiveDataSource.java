/*
 * Fetches the live channel listing from the aggregator REST service and gives it to a listener as
 * LIVE widget items, capped at ten. getData only builds a GetLiveProgramsRunnable and queues it on
 * the executor from the inherited mWidgetModels, so it returns at once and the listener is called
 * later from that runnable. The runnable fetches the tiles and converts them. It then calls
 * onSuccess with the list, or onFailure when a check rejects the result or the request throws a
 * RetrofitError.
 */
package com.symerex.client.connect.datasource;

import android.content.Context;

import com.symerex.client.connect.aggregator.AggregatorAPI;
import com.symerex.client.connect.core.aggregator.rest.ChannelListingResponse;
import com.symerex.client.connect.core.aggregator.rest.Tile;
import com.symerex.client.connect.dto.WidgetData;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class LiveDataSource extends WidgetDataSource
{

    /**
     * Used only to log the message of a failed REST call at warn level.
     */
    private final Logger mLogger = LoggerFactory.getLogger(LiveDataSource.class.getSimpleName());

    /**
     * Package-private, so only code in this package can create this source; the DataType.LIVE tag
     * passed up here is the same one stamped on every WidgetData it produces.
     */
    LiveDataSource(Context context)
    {
        super(DataType.LIVE, context);
    }

    @Override
    public void getData(OnWidgetDataListener onWidgetDataListener)
    {
        // Each call queues a fresh runnable holding its own listener and its own result list, so
        // overlapping requests do not share state.
        GetLiveProgramsRunnable liveRunnable = new GetLiveProgramsRunnable(onWidgetDataListener);
        mWidgetModels.getThreadPoolExecutor().execute(liveRunnable);
    }

    private class GetLiveProgramsRunnable implements Runnable
    {

        private OnWidgetDataListener mListener;

        GetLiveProgramsRunnable(OnWidgetDataListener listener)
        {
            mListener = listener;
        }

        @Override
        public void run()
        {
            List<WidgetData> widgetDataList = null;

            try
            {
                List<Tile> channelTileList = getChannelList();

                // When hasFirstItem rejects the tiles, conversion is skipped and widgetDataList
                // stays null for the second check below.
                if (MobiUtil.hasFirstItem(channelTileList))
                {
                    widgetDataList = getWidgetItemsFromTiles(channelTileList);
                }

                if (MobiUtil.hasFirstItem(widgetDataList))
                {
                    mListener.onSuccess(widgetDataList);
                }
                else
                {
                    mListener.onFailure();
                }
            }
            catch (RetrofitError re)
            {
                // A RetrofitError from the request is logged and turned into a failure callback
                // instead of escaping the runnable.
                mLogger.warn(re.getMessage());
                mListener.onFailure();
            }
        }

        private List<Tile> getChannelList() throws RetrofitError
        {
            // A new AggregatorAPI service is built from the rest connector for every fetch, with
            // the string no-cache passed to getChannelListing.
            ChannelListingResponse channelListingResponse = mWidgetModels.getRestConnector(mContext).getNewService(mContext, AggregatorAPI.class).getChannelListing("no-cache");

            // A null response maps to a null tile list, which the hasFirstItem check in run then
            // receives.
            return channelListingResponse != null ? channelListingResponse.tile_items : null;
        }

        private List<WidgetData> getWidgetItemsFromTiles(List<Tile> channelTiles)
        {
            List<WidgetData> widgetDataList = new ArrayList<>();
            // the widget shows at most 10 items
            int calculatedEndIndex = Math.min(channelTiles.size(), 10);

            // For example, 25 tiles give an end index of 10 and keep the first ten in response
            // order, while 4 tiles give 4 and keep all of them.
            for (Tile tile : channelTiles.subList(0, calculatedEndIndex))
            {
                widgetDataList.add(new WidgetData(DataType.LIVE, tile));
            }

            return widgetDataList;
        }
    }

}
