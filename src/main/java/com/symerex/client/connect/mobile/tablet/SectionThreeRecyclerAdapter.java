/*
 * Binds content into portrait cells and loads each thumbnail with
 * FrescoHelper.loadImageWithTypePriority. That call receives an ordered list of image types from
 * resources plus a target width and height. The constructor reads these values once, so every bind
 * reuses the same priority list and size.
 */
package com.symerex.client.connect.mobile.tablet;

import android.content.Context;
import android.widget.ImageView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.mobile.R;

import java.util.List;

/**
 * Category recycler view generic adapter. It has customized image type and image width.
 */
@Deprecated
public class SectionThreeRecyclerAdapter extends BaseRecyclerAdapter {

    /** Instance Variables */
    private final String[] mImageTypePriority;
    private final int mImageWidth;
    private final int mImageHeight;


    /** Constructor */
    public SectionThreeRecyclerAdapter(Context context, List<ContentData> content) {
        super(context, content, R.layout.featured_portrait_cell);
        mImageTypePriority = context.getResources().getStringArray(R.array.shows_image_type_pref);
        mImageWidth = context.getResources().getInteger(R.integer.shows_image_width);
        mImageHeight = context.getResources().getInteger(R.integer.shows_image_height);
    }

    /**
     * Overrides loadImage so these cells use the type-priority lookup rather than the inherited
     * thumbnail loader.
     */
    @Override
    protected void loadImage(ContentData contentData, ImageView thumbnail) {
        FrescoHelper.loadImageWithTypePriority(mImageTypePriority, contentData,
                mImageWidth, mImageHeight, thumbnail);
    }
}
