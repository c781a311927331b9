/*
 * Binds one content item into a full-bleed item view holder. It formats the item's metadata into
 * strings, shows either a wallpaper or a blurred copy of the thumbnail as the background, and
 * fills the primary, secondary and description texts. It then sets the details click listener and
 * logs an impression through the SimpleModuleItemBinder base class. The text binders read fixed
 * indices 0 to 3 of the formatted list, so formatMetadata has to return at least four entries.
 */
package com.symerex.client.connect.mobile.modules;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.imagepipeline.request.BasePostprocessor;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.core.util.FrescoImage;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.modules.templates.module.FullBleedTemplate;
import com.symerex.client.rest.data.ImageData;
import com.symerex.client.util.MobiUtil;

import java.util.List;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * A simple module item binder which simply binds some metadata to the views,
 * loads images, and sets a click listener.
 */
public class FullBleedModuleItemBinder extends SimpleModuleItemBinder<FullBleedTemplate.FullBleedItemVH> {
    /**
     * Alpha for the blurred-thumbnail background. The wallpaper background uses full opacity.
     */
    private static final float SEMI_TRANSPARENT = 0.6f;

    @Override
    public void bind(ContentData data, FullBleedTemplate.FullBleedItemVH vh, final Activity activity) {
        List<String> metadata = data.formatMetadata(activity.getApplicationContext());

        bindImages(activity, data, vh.getImageView(), vh.getBackground());
        bindPrimaryData(metadata, vh.getPrimary());
        bindMetadata(metadata, vh.getSecondary());
        bindDescription(metadata, vh.getDescription());

        setDetailsNavigationClickListener(activity, data, vh);
        logImpression(data);
    }

    /**
     * Loads and displays the images.  If a bg wallpaper is available, that is shown, otherwise
     * it shows a blurred version of the thumbnail.
     * @param activity Activity
     * @param data ContentData
     * @param thumbnail ImageView
     * @param background ImageView
     */
    private void bindImages(final Activity activity, ContentData data, ImageView thumbnail, final ImageView background) {
        ImageData imageData = FrescoHelper.getImageOfType("wallpaper", data.getImages());
        if (imageData != null) {
            // INVISIBLE keeps the thumbnail's layout space. The alpha is reset because the blurred
            // branch lowers it to 0.6 on the same background view.
            thumbnail.setVisibility(View.INVISIBLE);
            background.setAlpha(1f);
            FrescoHelper.loadBgWallpaper(imageData.id, imageData.formats, background);
        } else {
            thumbnail.setVisibility(View.VISIBLE);
            // Uses postprocessor to generate blurred bg image
            new FrescoImage.Builder(data.getThumbnailId(), thumbnail)
                    .thumbnailFormat(data.getThumbnailFormat())
                    .imageType(1)
                    .postprocessor(new BasePostprocessor() {
                        @Override
                        public void process(Bitmap bitmap) {
                            // Fresco calls process off the main thread. The blur runs right there,
                            // because Single.just evaluates its argument at once, and only the
                            // view updates are moved to the main thread.
                            Single.just(UIUtils.blurBitmap(activity, bitmap))
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<Bitmap>() {
                                        @Override
                                        public void call(Bitmap bitmap) {
                                            background.setImageBitmap(bitmap);
                                            background.setAlpha(SEMI_TRANSPARENT);
                                        }
                                    });
                        }
                    }).build().loadImage();
        }
    }

    private void bindPrimaryData(List<String> metadata, TextView primary) {
        // Index 0 is the primary line, and the view is hidden with GONE when that string is not
        // valid.
        if (MobiUtil.isValid(metadata.get(0))) {
            primary.setText(metadata.get(0));
            primary.setVisibility(View.VISIBLE);
        } else {
            primary.setVisibility(View.GONE);
        }
    }

    private void bindMetadata(List<String> metadata, TextView secondary) {
        // " | " is placed only between two valid parts. For example, "Drama" and "45 min" give
        // "Drama | 45 min", while "Drama" with an invalid second part gives just "Drama".
        boolean separator = MobiUtil.isValid(metadata.get(1)) && MobiUtil.isValid(metadata.get(2));
        String data = metadata.get(1) + (separator ? " | " : "") + metadata.get(2);
        if (MobiUtil.isValid(data)) {
            secondary.setText(data);
            secondary.setVisibility(View.VISIBLE);
        } else {
            secondary.setVisibility(View.GONE);
        }
    }

    private void bindDescription(List<String> metadata, View description) {
        // The parameter is typed as View, so the view is cast to TextView to set the text at index
        // 3.
        if (MobiUtil.isValid(metadata.get(3))) {
            ((TextView) description).setText(metadata.get(3));
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }
    }
}
