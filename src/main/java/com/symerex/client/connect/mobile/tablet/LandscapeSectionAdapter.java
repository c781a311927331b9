/*
 * Configures a landscape-cell adapter whose image loading always goes through loadAggregatorImage.
 * The two-argument constructor fixes the featured landscape layout, turns off progress updates and
 * splits clicks into text and image areas.
 */
package com.symerex.client.connect.mobile.tablet;

import android.content.Context;
import android.widget.ImageView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.mobile.R;

import java.util.List;

/**
 * Adapter of horizontal/landscape section
 */
@Deprecated
public class LandscapeSectionAdapter extends BaseRecyclerAdapter {

    public LandscapeSectionAdapter(Context context, List<ContentData> dataSet) {
        super(context, dataSet, R.layout.featured_landscape_cell);
        mShowDuration = false;
        mSingleClick = false;
    }

    /**
     * A caller-supplied layout keeps the inherited mShowDuration and mSingleClick values.
     */
    public LandscapeSectionAdapter(Context context, List<ContentData> dataSet, int layoutId) {
        super(context, dataSet, layoutId);
    }

    @Override
    protected void loadImage(ContentData contentData, ImageView mThumb) {
        loadAggregatorImage(contentData, mThumb);
    }
}
