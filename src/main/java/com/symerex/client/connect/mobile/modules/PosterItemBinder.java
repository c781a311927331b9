/*
 * Binds poster tiles and requests the "poster" image strictly from the content data. When the
 * holder has an image view, the metadata is bound once Fresco submits the request, and the primary
 * text is hidden when the final image is set. The text therefore acts as a placeholder until the
 * artwork loads. Holders without an image get their metadata at once. Both paths then share the
 * parent's icon, tag and click handling, followed by impression logging.
 */
package com.symerex.client.connect.mobile.modules;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.view.View;
import android.widget.ImageView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.util.FrescoImage;
import com.symerex.client.connect.core.util.SimpleFrescoControllerListener;
import com.symerex.client.connect.mobile.R;

/**
 * Will default to the shows poster image preference.
 */
public class PosterItemBinder extends SimpleModuleItemBinder {

    /**
     * A single-entry preference list, so no other image kind is used as a fallback when the poster
     * is absent.
     */
    private static final String[] sImagePreferences = new String[]{"poster"};

    /**
     * Replaces the parent's bind; the parent's loadImage is not called, because the private
     * loadImage below is an overload with a different signature.
     */
    @Override
    public void bind(final ContentData data, ModuleItemView view, Activity activity) {
        ImageView imageView = view.getImageView();

        if (imageView != null) {
            loadImage(activity, data, view);
        } else {
            // With no image view no load callback will fire, so the metadata must be bound here or
            // it would never appear.
            MetadataBinder.bindMetadata(activity.getApplicationContext(), data, view);
        }

        // Runs after the image request is started, so the listener callbacks may fire before or
        // after the click listeners are set.
        bindData(data, view, activity);
        logImpression(data);
    }

    /**
     * The width and height come from integer resources, so they can vary by device configuration.
     */
    private void loadImage(final Activity activity, final ContentData data, final ModuleItemView itemView) {

        Resources res = activity.getResources();
        new FrescoImage.Builder(itemView.getImageView())
                .setStrictImagePreference(sImagePreferences, data)
                .size(res.getInteger(R.integer.shows_image_width), res.getInteger(R.integer.shows_image_height))
                .listener(new SimpleFrescoControllerListener() {
                    // Binding on submit shows the title and other text while the image is still
                    // loading.
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                        MetadataBinder.bindMetadata(activity.getApplicationContext(), data, itemView);
                    }

                    // Hides the title only once a final image is displayed, so a failed load
                    // leaves the text visible.
                    @Override
                    public void onFinalImageSet(String id, Object imageInfo,
                                                Animatable animatable) {

                        disableTitle(itemView);
                    }
                })
                .build().loadImage();
    }

    /**
     * Only the primary text is hidden; the secondary and tertiary text stay as they were.
     */
    private void disableTitle(ModuleItemView metadataView) {
        if(metadataView.getPrimary() != null){
            metadataView.getPrimary().setVisibility(View.GONE);
        }
    }
}
