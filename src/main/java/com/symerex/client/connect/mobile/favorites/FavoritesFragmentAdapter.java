/*
 * Binds favorites tiles in the clips cell layout, filling the info line from each item's subtitle
 * and logging tile taps to Analytics under the label "Favorites".
 */
package com.symerex.client.connect.mobile.favorites;

import android.content.Context;
import android.widget.TextView;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.mobile.BaseContentAdapter;
import com.symerex.client.connect.mobile.R;

import java.util.List;

/**
 * Grid adapter of the favorites list, which mixes series and movies. The line under the title is
 * the item's subtitle: the genres of a series, the duration of a movie.
 */
public class FavoritesFragmentAdapter extends BaseContentAdapter {

    public FavoritesFragmentAdapter(Context context, List<ContentData> data) {
        super(context, R.layout.clips_cell, data);
    }

    @Override
    protected void initInfoView(ContentData contentData, TextView infoView) {
        infoView.setText(contentData.getSubtitle());
    }

    @Override
    protected void logTileInfo(ContentData contentData, int positionOfTile) {
        // Unlike the movie and music adapters, the ContentData itself is passed without a cast,
        // because favorites mix series and movies.
        Analytics.fillNavigationInfo("", "", positionOfTile, "", "", contentData, "Favorites");
        Analytics.fillContentInfo(contentData, null);
        Analytics.logTileInfo();
    }
}
