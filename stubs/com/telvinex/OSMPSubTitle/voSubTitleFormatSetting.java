// Stand-in for com.telvinex.OSMPSubTitle.voSubTitleFormatSetting (OSMP player SDK, a vendor SDK that no registry
// serves): the caption style the engine would draw with. It keeps the values it is given; reset() restores
// the defaults. -1 opacity or size means "not set" for the app, so the defaults are full opacity and 100 %.
package com.telvinex.OSMPSubTitle;

import android.graphics.Color;
import android.graphics.Typeface;

public class voSubTitleFormatSetting {

    public int mBackgroundColor;
    public int mBackgroundOpacity;
    public int mEdgeColor;
    public int mEdgeOpacity;
    public int mEdgeType;
    public int mFontColor;
    public String mFontName;
    public int mFontOpacity;
    public int mFontSizeScale;
    public int mFontStyle;
    public int mWindowColor;
    public int mWindowOpacity;
    public boolean mFontUnderline;
    public boolean mFontItalic;
    public boolean mFontBold;
    public Typeface mTypeface;

    public voSubTitleFormatSetting() {
        reset();
    }

    public void reset() {
        mBackgroundColor = Color.BLACK;
        mBackgroundOpacity = 100;
        mEdgeColor = Color.BLACK;
        mEdgeOpacity = 100;
        mEdgeType = 0;
        mFontColor = Color.WHITE;
        mFontName = null;
        mFontOpacity = 100;
        mFontSizeScale = 100;
        mFontStyle = 0;
        mWindowColor = Color.TRANSPARENT;
        mWindowOpacity = 0;
        mFontUnderline = false;
        mFontItalic = false;
        mFontBold = false;
        mTypeface = null;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setBackgroundOpacity(int opacity) {
        mBackgroundOpacity = opacity;
    }

    public void setEdgeColor(int color) {
        mEdgeColor = color;
    }

    public void setEdgeOpacity(int opacity) {
        mEdgeOpacity = opacity;
    }

    public void setEdgeType(int type) {
        mEdgeType = type;
    }

    public void setFontColor(int color) {
        mFontColor = color;
    }

    public void setFontName(String name) {
        mFontName = name;
    }

    public void setFontOpacity(int opacity) {
        mFontOpacity = opacity;
    }

    public void setFontSizeScale(int scale) {
        mFontSizeScale = scale;
    }

    public void setFontStyle(int style) {
        mFontStyle = style;
    }

    public void setWindowColor(int color) {
        mWindowColor = color;
    }

    public void setWindowOpacity(int opacity) {
        mWindowOpacity = opacity;
    }

    public void setFontUnderline(boolean underline) {
        mFontUnderline = underline;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    public void setFontItalic(boolean italic) {
        mFontItalic = italic;
    }

    public void setFontBold(boolean bold) {
        mFontBold = bold;
    }
}
