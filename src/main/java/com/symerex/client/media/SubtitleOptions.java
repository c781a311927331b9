/*
 * Fluent builder for subtitle styling that stores every value directly in one wrapped
 * MobiSubtitleOpt, which package code reads through getMobiSubtitleOpt(). Each setter writes one
 * field and returns this for chaining, and each getter reads it back. Font size is converted
 * between FontSize and an integer percent, and edge type between EdgeType and its ordinal. The
 * constructor sets the wrapped options' mUseDefault flag to false.
 */
package com.symerex.client.media;

import android.graphics.Typeface;

import com.symerex.client.mediaEngine.MobiSubtitleOpt;

public class SubtitleOptions {

    /**
     * Created once per instance and handed out by reference, so setter calls made later also
     * change an object already passed on.
     */
    private final MobiSubtitleOpt mobiSubtitleOpt = new MobiSubtitleOpt();

    /**
     * Each size holds a multiplier of the normal size; the wrapped options store that multiplier
     * times 100.
     */
    public enum FontSize {
        VERY_SMALL(0.25f),
        SMALL(0.5f),
        NORMAL(1.0f),
        LARGE(1.5f),
        VERY_LARGE(2.0f);

        float mScale;

        private FontSize(float scale) {
            mScale = scale;
        }

        /**
         * Matches by exact float equality and falls back to NORMAL for any scale without an exact
         * match, e.g. 0.75f yields NORMAL.
         */
        public static FontSize getSizeFromScale(float scale) {
            for (FontSize size : FontSize.values())
                if (size.mScale == scale)
                    return size;

            return NORMAL;
        }

        public final float getScale() {
            return mScale;
        }
    }

    public enum EdgeType {
        NONE,
        RAISED,
        DEPRESSED,
        UNIFORM,
        LEFT_DROP_SHADOW,
        RIGHT_DROP_SHADOW
    }

    public SubtitleOptions() {
        // Set false on every new instance; no setter here changes it afterwards.
        mobiSubtitleOpt.mUseDefault = false;
    }

    public Typeface getTypeface() {
        return mobiSubtitleOpt.mTypeface;
    }

    public SubtitleOptions setTypeface(Typeface typeface) {
        mobiSubtitleOpt.mTypeface = typeface;
        return this;
    }

    public int getWindowColor() {
        return mobiSubtitleOpt.mWindowColor;
    }

    public SubtitleOptions setWindowColor(int windowColor) {
        mobiSubtitleOpt.mWindowColor = windowColor;
        return this;
    }

    public FontSize getFontSize() {
        // Reverses setFontSize: a stored 150 becomes 1.5f and maps to LARGE, and any stored value
        // that no size produces maps to NORMAL.
        return FontSize.getSizeFromScale(((float)mobiSubtitleOpt.mFontSizeScale)  / 100.0f);
    }

    public SubtitleOptions setFontSize(FontSize fontSizeScale) {
        // The scale times 100 is truncated to int, e.g. VERY_SMALL's 0.25f stores 25. All five
        // scales give whole numbers, so getFontSize returns the same size that was set.
        mobiSubtitleOpt.mFontSizeScale = (int)(fontSizeScale.getScale() * 100);
        return this;
    }

    public int getFontOpacity() {
        return mobiSubtitleOpt.mFontOpacity;
    }

    public SubtitleOptions setFontOpacity(int fontOpacity) {
        mobiSubtitleOpt.mFontOpacity = fontOpacity;
        return this;
    }

    public String getFontName() {
        return mobiSubtitleOpt.mFontName;
    }

    public SubtitleOptions setFontName(String fontName) {
        mobiSubtitleOpt.mFontName = fontName;
        return this;
    }

    public int getFontColor() {
        return mobiSubtitleOpt.mFontColor;
    }

    public SubtitleOptions setFontColor(int fontColor) {
        mobiSubtitleOpt.mFontColor = fontColor;
        return this;
    }

    public boolean getFontBold() {
        return mobiSubtitleOpt.mFontBold;
    }

    public SubtitleOptions setFontBold(boolean fontBold) {
        mobiSubtitleOpt.mFontBold = fontBold;
        return this;
    }

    public EdgeType getEdgeType() {
        // Indexes EdgeType by the stored ordinal, so a stored value outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException.
        return EdgeType.values()[mobiSubtitleOpt.mEdgeType];
    }

    public int getEdgeColor() {
        return mobiSubtitleOpt.mEdgeColor;
    }

    public SubtitleOptions setEdgeColor(int edgeColor) {
        mobiSubtitleOpt.mEdgeColor = edgeColor;
        return this;
    }

    public SubtitleOptions setEdgeType(EdgeType edgeType) {
        // Stores the ordinal, so reordering the EdgeType constants changes what getEdgeType
        // returns for values already stored.
        mobiSubtitleOpt.mEdgeType = edgeType.ordinal();
        return this;
    }

    public int getEdgeOpacity() {
        return mobiSubtitleOpt.mEdgeOpacity;
    }

    public SubtitleOptions setEdgeOpacity(int edgeOpacity) {
        mobiSubtitleOpt.mEdgeOpacity = edgeOpacity;
        return this;
    }

    public int getBackgroundOpacity() {
        return mobiSubtitleOpt.mBackgroundOpacity;
    }

    public SubtitleOptions setBackgroundOpacity(int backgroundOpacity) {
        mobiSubtitleOpt.mBackgroundOpacity = backgroundOpacity;
        return this;
    }

    public int getBackgroundColor() {
        return mobiSubtitleOpt.mBackgroundColor;
    }

    public SubtitleOptions setBackgroundColor(int backgroundColor) {
        mobiSubtitleOpt.mBackgroundColor = backgroundColor;
        return this;
    }

    MobiSubtitleOpt getMobiSubtitleOpt() {
        return mobiSubtitleOpt;
    }


    @Override
    public String toString() {
        // Colors print as hex, e.g. 0xFFFFFFFF prints as ffffffff. The edge type goes through
        // getEdgeType, so an out-of-range stored ordinal makes this method throw.
        return  "typeface: "      + getTypeface()    + "\n" +
                "window color: "  + getWindowColor() + "\n" +
                "font size: "     + getFontSize()    + "\n" +
                "font opacity: "  + getFontOpacity() + "\n" +
                "font name: "     + getFontName()    + "\n" +
                "font color: "    + Integer.toHexString(getFontColor()) + "\n" +
                "font bold: "     + getFontBold()    + "\n" +
                "edge type: "     + getEdgeType()    + "\n" +
                "edge color: "    + Integer.toHexString(getEdgeColor()) + "\n" +
                "edge opacity: "  + getEdgeOpacity() + "\n" +
                "background opacity: "    + getBackgroundOpacity()     + "\n" +
                "background color: "  + Integer.toHexString(getBackgroundColor());
    }
}
