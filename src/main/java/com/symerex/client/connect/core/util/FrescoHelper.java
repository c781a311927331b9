/*
 * Turns item metadata and screen-specific sizes into image loads: each loader builds a FrescoImage
 * from a thumbnail id, a format and a size and lets it fetch into the view. The tile, banner and
 * wallpaper loaders only add dimensions read from integer resources. The typed loaders walk a type
 * list through getImageOfType and fall back to the item's default thumbnail. loadBitmap uses the
 * same address building without a view and fetches the decoded bitmap itself, for callers that
 * need the image outside a view.
 */
package com.symerex.client.connect.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.rest.data.ImageData;
import com.symerex.client.util.MobiUtil;

import java.util.List;

/**
 * Shortcuts for the images the screens show: tiles, banners, wallpapers and typed item images,
 * at the sizes the resources give.
 */
public final class FrescoHelper {

    /** Receives a decoded image, or null when it could not be loaded. */
    public interface BitmapCallback {
        void callback(Bitmap bitmap);
    }

    private FrescoHelper() {
    }

    /**
     * Reads an integer resource through the application context held by AppManager, so the sizes
     * follow the device's resource qualifiers.
     */
    private static int integer(int resId) {
        return AppManager.getContext().getResources().getInteger(resId);
    }

    /** @return the first image of the given type (case-insensitive), or null */
    public static ImageData getImageOfType(String type, List<ImageData> images) {
        // A null type or list gives null rather than an exception; entries that are null, of
        // another type, or whose id MobiUtil.isValid rejects are skipped, and the first remaining
        // match in list order wins.
        if (type == null || images == null) {
            return null;
        }
        for (ImageData image : images) {
            if (image != null && type.equalsIgnoreCase(image.type) && MobiUtil.isValid(image.id)) {
                return image;
            }
        }
        return null;
    }

    public static void loadImage(String thumbnailId, String format, int width, int height, ImageView view) {
        // No url is set, so FrescoImage builds the thumbnail address from this id, format and
        // size.
        new FrescoImage.Builder(thumbnailId, view).thumbnailFormat(format).size(width, height).build().loadImage();
    }

    /** Loads an image from a full address. */
    public static void loadImage(String url, ImageView view) {
        new FrescoImage.Builder(view).url(url).build().loadImage();
    }

    public static void loadTile(String thumbnailId, String format, ImageView view) {
        loadImage(thumbnailId, format, integer(R.integer.tile_width), integer(R.integer.tile_height), view);
    }

    public static void loadBanner(String thumbnailId, List<String> formats, ImageView view) {
        // Only the first of the given formats is used, the same as for wallpapers below.
        new FrescoImage.Builder(thumbnailId, view).thumbnailFormat(formats)
                .size(integer(R.integer.banner_width), integer(R.integer.banner_height)).build().loadImage();
    }

    public static void loadBgWallpaper(String thumbnailId, List<String> formats, ImageView view) {
        new FrescoImage.Builder(thumbnailId, view).thumbnailFormat(formats)
                .size(integer(R.integer.bg_wallpaper_width), integer(R.integer.bg_wallpaper_height)).build().loadImage();
    }

    /**
     * Loads the item's image of the given type, or its default thumbnail when it has none.
     */
    public static void loadImageOfType(String type, ContentData data, int width, int height, ImageView view) {
        loadImageWithTypePriority(new String[]{type}, data, width, height, view);
    }

    /**
     * Loads the item's image of the first listed type it has, or its default thumbnail when it has
     * none of them.
     */
    public static void loadImageWithTypePriority(String[] types, ContentData data, int width, int height, ImageView view) {
        // A null item leaves the view as it is, unlike FrescoImage.loadImage, which clears the
        // view when there is no address.
        if (data == null) {
            return;
        }
        if (types != null) {
            // Types are tried in order: for {"banner", "poster"} and an item with only a poster
            // image, the poster is loaded with its first format, or with no format when its list
            // is empty.
            for (String type : types) {
                ImageData image = getImageOfType(type, data.getImages());
                if (image != null) {
                    loadImage(image.id, MobiUtil.hasFirstItem(image.formats) ? image.formats.get(0) : null, width, height, view);
                    return;
                }
            }
        }
        // Reached with null types or when no listed type matched; if the default thumbnail id is
        // unusable too, FrescoImage clears the view.
        loadImage(data.getThumbnailId(), data.getThumbnailFormat(), width, height, view);
    }

    /**
     * Decodes a server thumbnail for use outside a view (for example in a notification). The
     * callback runs on the main thread, with null when the image could not be loaded.
     */
    public static void loadBitmap(Context context, String thumbnailId, String format, int width, int height,
                                  final BitmapCallback callback) {
        // The FrescoImage has no view and is used only to build the thumbnail address.
        Uri uri = new FrescoImage.Builder(thumbnailId, null).thumbnailFormat(format).size(width, height).build().getUri();
        // In this case the callback runs at once on the calling thread, not on the main thread.
        if (uri == null) {
            callback.callback(null);
            return;
        }
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(
                ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(new ResizeOptions(width, height)).build(),
                context);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                // The result is copied into a new ARGB_8888 bitmap because the pipeline releases
                // its own bitmap after this call; a null result is passed on as null.
                callback.callback(bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : null);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> source) {
                callback.callback(null);
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }
}
