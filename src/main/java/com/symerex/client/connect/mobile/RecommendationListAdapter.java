/*
 * Binds recommendation items to grid cells, using the portrait or landscape layout chosen by the
 * activity. In portrait mode, images are loaded by an image-type priority list and a size read
 * from resources; landscape mode uses the base image loading. Clicks, tile info and impressions
 * each fill navigation and content analytics with the recommendation labels. Each also sets the
 * content ordering source to the recommendation tile before logging or passing on.
 */
package com.symerex.client.connect.mobile;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.payload.ContentInfo;
import com.symerex.client.connect.core.util.FrescoHelper;

import java.util.List;

/**
 * Adapter to handle data for a list of recommendation tiles.
 */
public class RecommendationListAdapter extends BaseContentAdapter {

    private final String[] mImageTypePriority;
    private final int mImageWidth;
    private final int mImageHeight;

    private boolean mUsePortraitCells;

    public RecommendationListAdapter(Context context, boolean usePortraitCells, List<ContentData> objects) {
        super(context, usePortraitCells ? R.layout.portrait_cell : R.layout.landscape_cell, objects);
        // Flags read by the base adapter: impression logging is on and custom text click handling
        // is off.
        mLogImpressionEvent = true;
        mCustomTextClickListener = false;
        mUsePortraitCells = usePortraitCells;

        Resources res = context.getResources();
        // Read once at construction and used only by loadImage in portrait mode.
        mImageTypePriority = res.getStringArray(R.array.shows_image_type_pref);
        mImageWidth = res.getInteger(R.integer.shows_image_width);
        mImageHeight = res.getInteger(R.integer.shows_image_height);
    }

    @Override
    protected void initInfoView(ContentData contentData, TextView textView) {
        // Do nothing
    }

    @Override
    protected void logTileInfo(ContentData contentData, int position) {
        // Same analytics as a click, including the tile position.
        Analytics.fillNavigationInfo("", "", position, "", "", contentData, "Personal Recommendation");
        Analytics.fillContentInfo(contentData, "Recommendation Tile");
        Analytics.logTileInfo();
        MobiLog.getLog().getContentInfo().setContentOrderingSource(ContentInfo.Source.RECOMMENDATION_TILE);
    }

    @Override
    protected void logTileImpression(ContentData contentData) {
        // Impressions are logged only while RecommendationActivity is the current activity; the
        // position is left null here.
        if (BaseActivity.getCurrentActivity() instanceof RecommendationActivity) {
            Analytics.fillNavigationInfo("", "", null, "", "", contentData, "Personal Recommendation");
            Analytics.fillContentInfo(contentData, "Recommendation Tile");
            Analytics.logImpressionEvent();
            MobiLog.getLog().getContentInfo().setContentOrderingSource(ContentInfo.Source.RECOMMENDATION_TILE);
        }
    }

    @Override
    public void loadImage(ContentData data, ImageView thumbnail) {
        if(mUsePortraitCells) {
            FrescoHelper.loadImageWithTypePriority(mImageTypePriority, data, mImageWidth, mImageHeight, thumbnail);
        } else {
            super.loadImage(data, thumbnail);
        }
    }

    @Override
    public void onCellClick(ContentData contentData, int position) {
        // A null item is ignored, so neither analytics nor the base click handling runs.
        if (contentData != null) {
            Analytics.fillNavigationInfo("", "", position, "", "", contentData, "Personal Recommendation");
            Analytics.fillContentInfo(contentData, "Recommendation Tile");
            Analytics.logTileInfo();
            MobiLog.getLog().getContentInfo().setContentOrderingSource(ContentInfo.Source.RECOMMENDATION_TILE);
            // The analytics fields are filled before the base click handling runs.
            super.onCellClick(contentData, position);
        }
    }

}
