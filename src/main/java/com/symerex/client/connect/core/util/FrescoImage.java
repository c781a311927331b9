/*
 * Holds the parameters of one image request, filled in through Builder, and turns them into a
 * pipeline fetch. getUri picks the source: an explicit url wins, and otherwise a thumbnail address
 * is requested from the models' REST URL builder using id, size, colour and format. loadImage
 * builds an ImageRequest from that address, with optional resizing and postprocessing. It then
 * either hands the request to a new Drawee controller, or fetches the decoded bitmap itself and
 * reports to the same ControllerListener events a controller would send. The Builder writes
 * straight into one instance, so the image is complete only after the last setter call.
 */
package com.symerex.client.connect.core.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.widget.ImageView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.rest.data.ImageData;
import com.symerex.client.util.MobiUtil;

import java.net.URL;
import java.util.List;

/**
 * One image to load into an ImageView through the Fresco pipeline: a server thumbnail (by id,
 * format, size and colour scheme, see MobiRestURL.getThumbnailURL) or a plain URL. A DraweeView
 * gets a Drawee controller; any other ImageView gets the decoded bitmap.
 */
public class FrescoImage {

    /**
     * Fixed at construction; with null, loadImage does nothing, while getUri still works, which
     * FrescoHelper.loadBitmap relies on.
     */
    private final ImageView mImageView;
    private String mThumbnailId;
    private String mFormat;
    /**
     * When set, the thumbnail fields are ignored entirely.
     */
    private String mUrl;
    /**
     * With 0 or less in either dimension the decoded image is not resized, but the values still go
     * into the thumbnail address.
     */
    private int mWidth;
    private int mHeight;
    private boolean mDarkColor;
    private Postprocessor mPostprocessor;
    private ControllerListener<Object> mListener;

    private FrescoImage(ImageView imageView) {
        mImageView = imageView;
    }

    /** @return the address of the image, or null when there is nothing to load */
    public Uri getUri() {
        if (mUrl != null) {
            return Uri.parse(mUrl);
        }
        // Without a valid id, or before the models exist, there is no address to build.
        if (!MobiUtil.isValid(mThumbnailId) || AppManager.getModels() == null) {
            return null;
        }
        // The format is lower-cased first, so "JPG" and "jpg" both reach getThumbnailURL as "jpg".
        URL url = AppManager.getModels().getRestUrl().getThumbnailURL(mThumbnailId, mWidth, mHeight,
                mDarkColor, mFormat != null ? mFormat.toLowerCase() : null);
        return url != null ? Uri.parse(url.toString()) : null;
    }

    /**
     * Starts loading. With nothing to load the view is cleared and the listener hears nothing.
     */
    public void loadImage() {
        // Without a view nothing is cleared and nothing is reported.
        if (mImageView == null) {
            return;
        }
        Uri uri = getUri();
        if (uri == null) {
            if (mImageView instanceof DraweeView) {
                ((DraweeView) mImageView).setController(null);
            } else {
                mImageView.setImageDrawable(null);
            }
            return;
        }
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
        // Resizing needs both dimensions; with only one of them positive, no resize is requested.
        if (mWidth > 0 && mHeight > 0) {
            requestBuilder.setResizeOptions(new ResizeOptions(mWidth, mHeight));
        }
        if (mPostprocessor != null) {
            requestBuilder.setPostprocessor(mPostprocessor);
        }
        ImageRequest request = requestBuilder.build();

        if (mImageView instanceof DraweeView) {
            DraweeView<?> draweeView = (DraweeView<?>) mImageView;
            // Passing the view's current controller lets Fresco reuse it for the new request
            // instead of always creating another.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(draweeView.getController())
                    .setControllerListener(mListener)
                    .build();
            draweeView.setController(controller);
        } else {
            loadBitmap(request);
        }
    }

    private void loadBitmap(ImageRequest request) {
        // The source address is the id passed to every listener call for this load.
        final String id = String.valueOf(request.getSourceUri());
        if (mListener != null) {
            mListener.onSubmit(id, null);
        }
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(request, null);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                // A null result ends the load silently, with neither view nor listener told; a
                // bitmap that reports no config is copied as ARGB_8888.
                if (bitmap == null) {
                    return;
                }
                // The pipeline recycles its bitmap after this call, so the view gets a copy.
                Bitmap copy = bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
                // Runs on the main thread because of the executor given to subscribe, so the view
                // can be updated here.
                mImageView.setImageBitmap(copy);
                if (mListener != null) {
                    mListener.onFinalImageSet(id, copy, (Animatable) null);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> source) {
                if (mListener != null) {
                    mListener.onFailure(id, source.getFailureCause());
                }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    public static class Builder {

        /**
         * Every setter writes into this one instance, and build returns that same instance, so
         * setter calls made after build still change the image.
         */
        private final FrescoImage mImage;

        public Builder(ImageView imageView) {
            mImage = new FrescoImage(imageView);
        }

        public Builder(String thumbnailId, ImageView imageView) {
            this(imageView);
            // An id set here is replaced by setStrictImagePreference and ignored by getUri once a
            // url is set.
            mImage.mThumbnailId = thumbnailId;
        }

        public Builder url(String url) {
            mImage.mUrl = url;
            return this;
        }

        public Builder thumbnailFormat(String format) {
            mImage.mFormat = format;
            return this;
        }

        /** Uses the first of the formats the image exists in. */
        public Builder thumbnailFormat(List<String> formats) {
            // When the list has no first item, the format becomes null, which replaces any format
            // set before.
            mImage.mFormat = MobiUtil.hasFirstItem(formats) ? formats.get(0) : null;
            return this;
        }

        public Builder size(int width, int height) {
            mImage.mWidth = width;
            mImage.mHeight = height;
            return this;
        }

        /** 0 asks for the light version of the image, 1 for the dark one. */
        public Builder imageType(int colorScheme) {
            // Any value other than 1 selects the light version.
            mImage.mDarkColor = colorScheme == 1;
            return this;
        }

        public Builder postprocessor(Postprocessor postprocessor) {
            mImage.mPostprocessor = postprocessor;
            return this;
        }

        public Builder listener(ControllerListener<Object> listener) {
            mImage.mListener = listener;
            return this;
        }

        /**
         * Uses the item's image of the first listed type it has, and no image at all when it has
         * none of them.
         */
        public Builder setStrictImagePreference(String[] imageTypes, ContentData data) {
            // Unlike FrescoHelper.loadImageWithTypePriority, there is no fallback: with null
            // arguments or no matching type, both id and format become null and loadImage clears
            // the view. It replaces any id or format set earlier, so a thumbnailFormat call meant
            // to override the format must come after it.
            ImageData image = null;
            if (imageTypes != null && data != null) {
                for (String type : imageTypes) {
                    image = FrescoHelper.getImageOfType(type, data.getImages());
                    if (image != null) {
                        break;
                    }
                }
            }
            mImage.mThumbnailId = image != null ? image.id : null;
            mImage.mFormat = image != null && MobiUtil.hasFirstItem(image.formats) ? image.formats.get(0) : null;
            return this;
        }

        public FrescoImage build() {
            return mImage;
        }
    }
}
