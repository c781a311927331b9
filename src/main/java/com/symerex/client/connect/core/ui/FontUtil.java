/*
 * setCustomFont reads a font file name from a styled attribute and applies the typeface that
 * getCustomFont returns for it. getCustomFont tries fonts/<name> and then <name> in the assets. It
 * caches the result, including a miss, so each name is looked up at most once.
 */
package com.symerex.client.connect.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.symerex.client.connect.core.log.MobiLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom fonts for text views, loaded from the app's assets (fonts/ or the assets root) and
 * cached by file name. A font the app does not ship leaves the view's typeface as it is.
 */
public final class FontUtil {

    public static final String TAG = FontUtil.class.getSimpleName();

    /**
     * Shared by all callers and accessed only inside the synchronized getCustomFont; a null value
     * records a font that was not found.
     */
    private static final Map<String, Typeface> sCache = new HashMap<>();

    private FontUtil() {
    }

    /**
     * Applies the font named by the view's font attribute (styleable[attrIndex]), if any.
     */
    public static void setCustomFont(TextView view, Context context, AttributeSet attrs, int[] styleable, int attrIndex) {
        // In the layout editor's preview no asset lookup is done.
        if (view.isInEditMode() || attrs == null) {
            return;
        }
        TypedArray array = context.obtainStyledAttributes(attrs, styleable);
        try {
            String fontName = array.getString(attrIndex);
            if (fontName != null) {
                Typeface typeface = getCustomFont(context, fontName);
                if (typeface != null) {
                    view.setTypeface(typeface);
                }
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if applying the font throws.
            array.recycle();
        }
    }

    /**
     * @return the typeface in the asset file, or null when the app does not have it
     */
    public static synchronized Typeface getCustomFont(Context context, String fontName) {
        // Uses containsKey rather than get, so a cached null counts as a hit and a missing font is
        // not searched again.
        if (sCache.containsKey(fontName)) {
            return sCache.get(fontName);
        }
        Typeface typeface = null;
        for (String path : new String[]{"fonts/" + fontName, fontName}) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
                break;
            } catch (RuntimeException e) {
                // not in this folder
            }
        }
        if (typeface == null) {
            MobiLog.getLog().d(TAG, "Font {} not found in assets", fontName);
        }
        sCache.put(fontName, typeface);
        return typeface;
    }
}
