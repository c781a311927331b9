/*
 * Binds music video tiles in the clips cell layout, with the artist name from the on-demand item
 * as the info line, and logs tile taps to Analytics as "vod music".
 */
package com.symerex.client.connect.mobile.music;

import android.content.Context;
import android.widget.TextView;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.BaseContentAdapter;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.ondemand.OnDemandItem;

import java.util.List;

/**
 * Grid adapter of the music tab: one cell per music video, with the artist under the title. As
 * with clips, no playback progress is shown.
 */
public class MusicFragmentAdapter extends BaseContentAdapter {

    public MusicFragmentAdapter(Context context, List<ContentData> data) {
        super(context, R.layout.clips_cell, data);
        // Cleared in the constructor, before any cell is bound, so it applies to every cell.
        mShowDuration = false;
    }

    @Override
    protected void initInfoView(ContentData musicContent, TextView infoView) {
        // Assumes every tile's vod data is an OnDemandItem; any other type throws
        // ClassCastException.
        infoView.setText(UIUtils.getArtistName((OnDemandItem) musicContent.getVodData()));
    }

    @Override
    protected void logTileInfo(ContentData contentData, int positionOfTile) {
        Analytics.fillNavigationInfo("", "", positionOfTile, "", "", "vod music", contentData.getTitle());
        Analytics.fillContentInfo((OnDemandItem) contentData.getVodData(), null);
        Analytics.logTileInfo();
    }
}
