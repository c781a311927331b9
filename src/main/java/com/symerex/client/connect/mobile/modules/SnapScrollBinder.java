/*
 * Binds snap-scroll items by loading the thumbnail and, when the holder has a background view,
 * showing a blurred copy of the same bitmap behind it at 60% opacity. The blur runs inside a
 * Fresco postprocessor, and the result is posted to the main thread before it touches the view.
 * Click handling and impression logging are borrowed from a SimpleModuleItemBinder instance.
 */
package com.symerex.client.connect.mobile.modules;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.facebook.imagepipeline.request.BasePostprocessor;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.util.FrescoImage;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.modules.templates.child.LandscapeSnapScrollItemTemplate;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class SnapScrollBinder implements VHBinder<LandscapeSnapScrollItemTemplate.SnapScrollItemVH> {
    /**
     * Alpha applied to the blurred background, where 1.0 would be opaque and 0 invisible.
     */
    private static final float SEMI_TRANSPARENT = 0.6f;
    /**
     * Used only for its protected helpers, which are reachable here because both classes share a
     * package.
     */
    private SimpleModuleItemBinder mSimpleBinder = new SimpleModuleItemBinder();

    /**
     * Only the details listener is wired; no play listener, icons, tag or metadata are bound for
     * this item type.
     */
    @Override
    public void bind(ContentData data, LandscapeSnapScrollItemTemplate.SnapScrollItemVH vh, Activity activity) {
        bindImages(activity, data, vh.getImageView(), vh.getBackground());

        mSimpleBinder.setDetailsNavigationClickListener(activity, data, vh);
        mSimpleBinder.logImpression(data);
    }

    /**
     * The background may be null, in which case the blur step is skipped.
     */
    private void bindImages(final Context context, final ContentData data, final ImageView thumbnail, @Nullable final ImageView background) {
        new FrescoImage.Builder(data.getThumbnailId(), thumbnail)
                .thumbnailFormat(data.getThumbnailFormat())
                .imageType(1)
                .postprocessor(
                        new BasePostprocessor() {
                            @Override
                            public void process(final Bitmap bitmap) {
                                if (background != null) {
                                    // Single.just takes a value that is already computed, so the
                                    // blur runs right here on the postprocessor thread and only
                                    // the delivery is scheduled.
                                    Single.just(UIUtils.blurBitmap(context, bitmap))
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Action1<Bitmap>() {
                                                @Override
                                                public void call(final Bitmap bitmap) {
                                                    // Shadows the outer bitmap with the blurred result,
                                                    // which is the one shown in the background.
                                                    background.setImageBitmap(bitmap);
                                                    background.setAlpha(SEMI_TRANSPARENT);
                                                }
                                            });
                                }
                            }
                        })
                .build().loadImage();
    }
}
