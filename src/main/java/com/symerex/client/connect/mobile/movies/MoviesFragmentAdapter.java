/*
 * Binds movie tiles in the movies cell layout. The constructor reads the image type order and the
 * requested image size from resources once; loadImage hands them to FrescoHelper for each tile,
 * and initInfoView fills the info line with the movie's display genres. Tile taps are logged to
 * Analytics as "vod movie" with the movie's title and on-demand item.
 */
package com.symerex.client.connect.mobile.movies;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.util.FilterManager;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.mobile.BaseContentAdapter;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.util.MobiUtil;

import java.util.List;

/**
 * Grid adapter of the movies tab: poster cells with the movie's title and its genres.
 */
public class MoviesFragmentAdapter extends BaseContentAdapter {

    /**
     * Read in the constructor and fixed for the adapter's lifetime; changing the resources takes a
     * new adapter.
     */
    private final String[] mImageTypePriority;
    private final int mImageWidth;
    private final int mImageHeight;

    public MoviesFragmentAdapter(Context context, List<ContentData> data) {
        super(context, R.layout.movies_cell, data);
        Resources res = context.getResources();
        mImageTypePriority = res.getStringArray(R.array.movies_image_type_pref);
        mImageWidth = res.getInteger(R.integer.movies_image_width);
        mImageHeight = res.getInteger(R.integer.movies_image_height);
    }

    @Override
    protected void initInfoView(ContentData movieContent, TextView infoView) {
        // Genres joined with ", ", for example "Drama, Comedy"; none gives an empty line.
        OnDemandItem item = (OnDemandItem) movieContent.getVodData();
        // An item without data gives null genres, which leaves the line empty.
        List<String> genres = item.getData() != null
                ? FilterManager.getInstance().getDisplayGenres(item.getData().genre_list) : null;
        infoView.setText(MobiUtil.hasFirstItem(genres) ? MobiUtil.listToString(genres, ", ") : "");
    }

    /**
     * Posters are preferred, in the order of movies_image_type_pref.
     */
    @Override
    public void loadImage(ContentData data, ImageView thumbnail) {
        // Width and height are the fixed sizes read from resources, the same for every tile.
        FrescoHelper.loadImageWithTypePriority(mImageTypePriority, data, mImageWidth, mImageHeight, thumbnail);
    }

    @Override
    protected void logTileInfo(ContentData contentData, int positionOfTile) {
        Analytics.fillNavigationInfo("", "", positionOfTile, "", "", "vod movie", contentData.getTitle());
        // Assumes every tile's vod data is an OnDemandItem; any other type throws
        // ClassCastException here and in initInfoView.
        Analytics.fillContentInfo((OnDemandItem) contentData.getVodData(), null);
        Analytics.logTileInfo();
    }
}
