/*
 * Gives a details section adapter network-specific layouts for its live, poster and VOD sections,
 * and replaces its tile image loading. The loader styles the drawee view first, then hands the
 * thumbnail id to FrescoHelper.loadTile. Channel tiles get the network tile padding and fit-center
 * scaling. All other tiles get the default padding and center-crop.
 */
package com.symerex.client.connect.mobile.tablet;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.mobile.R;

public class NetworkDetailsSectionAdapter extends DetailsSectionAdapter {
    public NetworkDetailsSectionAdapter(Activity activity) {
        super(activity);
    }
    @Override
    protected int getLiveSectionLayoutId() {
        return R.layout.network_details_live_section;
    }

    @Override
    protected int getPosterSectionLayoutId() {
        return R.layout.network_details_poster_section;
    }

    @Override
    protected int getVodSectionLayoutId() {
        return R.layout.network_details_vod_section;
    }

    @Override
    protected void loadImage(ContentData contentData, ImageView mThumb) {
       String thumbnailId = contentData.getThumbnailId();
        // Resources come from the application context held by AppManager, not from the activity
        // passed to the constructor.
        Context context = AppManager.getContext();
        int mDefaultImagePadding = (int) (context.getResources().getDimension(R.dimen.image_default_padding));
        // Padding and scale type change only when a thumbnail id exists. With a null id, a
        // recycled view keeps the styling from its previous item.
        if(thumbnailId != null) {
            // The cast requires the thumbnail to be a SimpleDraweeView; any other ImageView throws
            // ClassCastException.
            GenericDraweeHierarchy hierarchy = ((SimpleDraweeView) mThumb).getHierarchy();
            if ("channel".equals(contentData.getRefType())) {
                mThumb.setPadding((int) context.getResources().getDimension(R.dimen.tiles_networks_image_pad_left_right),
                        (int) context.getResources().getDimension(R.dimen.tiles_networks_image_pad_top_bottom),
                        (int) context.getResources().getDimension(R.dimen.tiles_networks_image_pad_left_right),
                        (int) context.getResources().getDimension(R.dimen.tiles_networks_image_pad_top_bottom));
                hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            } else {
                mThumb.setPadding(mDefaultImagePadding, mDefaultImagePadding, mDefaultImagePadding, mDefaultImagePadding);
                hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            }
        }
        // Loading runs even for a null id, so that case is left to FrescoHelper.
        FrescoHelper.loadTile(thumbnailId, contentData.getThumbnailFormat(), mThumb);
    }
}
