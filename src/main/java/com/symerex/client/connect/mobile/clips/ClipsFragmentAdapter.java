/*
 * Binds clip items to list cells: each cell shows the clip title and its network name with no
 * duration. A tapped tile leads to the clip details path, and logging a tile reports its position
 * and the clip's on-demand data to analytics. No playlist is offered for a clip.
 */
package com.symerex.client.connect.mobile.clips;

import android.content.Context;
import android.widget.TextView;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.mobile.BaseContentAdapter;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.ondemand.OnDemandItem;

import java.util.List;

/**
 * A list view adapter for clips
 */
public class ClipsFragmentAdapter extends BaseContentAdapter {

    /**
     * Create an adapter of clips
     *
     * @param context the context
     * @param data the clips to show
     */
    public ClipsFragmentAdapter(Context context, List<ContentData> data) {
        super(context, R.layout.clips_cell, data);
        mShowDuration = false;
    }

    @Override
    protected void initTitleView(ContentData clipContent, TextView titleView) {
        titleView.setText(clipContent.getTitle());
    }

    @Override
    protected void initInfoView(ContentData clipContent, TextView infoView) {
        infoView.setText(clipContent.getNetworkName()); 
    }

    protected String getDetailsPagePath(String id) {
        return PathHelper.getClipDetails(id);
    }

    @Override
    protected void logTileInfo(ContentData contentData, int positionOfTile) {
        // The navigation fields left empty are not known for a clip tile; only the position, the
        // "vod clip" type and the title are filled.
        Analytics.fillNavigationInfo("", "", positionOfTile, "", "", "vod clip", contentData.getTitle());
        // The cast requires every clip's VOD payload to be an OnDemandItem; any other type throws
        // ClassCastException here.
        OnDemandItem item = (OnDemandItem) contentData.getVodData();
        Analytics.fillContentInfo(item, null);
        Analytics.logTileInfo();
    }

    @Override
    protected List<String> getPlaylist(String videoId) {
        return null;
    }
}
