/*
 * Binds series tiles in the clips cell layout, with the network name as the info line, and logs
 * tile taps to Analytics as "series" with the SeriesItem.
 */
package com.symerex.client.connect.mobile.shows;

import android.content.Context;
import android.widget.TextView;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.mobile.BaseContentAdapter;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.ondemand.SeriesItem;

import java.util.List;

/**
 * Grid adapter of the shows tab: one cell per series, with its network under the name. A series
 * has no playback progress of its own, so no progress bar is shown.
 */
public class ShowsFragmentAdapter extends BaseContentAdapter {

    public ShowsFragmentAdapter(Context context, List<ContentData> data) {
        super(context, R.layout.clips_cell, data);
        // Cleared in the constructor, before any cell is bound, so it applies to every cell.
        mShowDuration = false;
    }

    @Override
    protected void initInfoView(ContentData showContent, TextView infoView) {
        infoView.setText(showContent.getNetworkName());
    }

    @Override
    protected void logTileInfo(ContentData contentData, int positionOfTile) {
        Analytics.fillNavigationInfo("", "", positionOfTile, "", "", "series", contentData.getTitle());
        // A series goes in the second argument, with null for the on-demand item, and the vod data
        // must be a SeriesItem or the cast throws.
        Analytics.fillContentInfo(null, (SeriesItem) contentData.getVodData());
        Analytics.logTileInfo();
    }
}
