/*
 * Mutable holder for subtitle display settings, with public fields that callers read and write
 * directly. The no-argument constructor fills in defaults. The copy constructor duplicates another
 * holder field by field, so the copy's fields can then be changed without touching the source.
 */
package com.symerex.client.mediaEngine;

import android.graphics.Color;
import android.graphics.Typeface;

public class MobiSubtitleOpt {
	/**
	 * Integer font style codes 0 to 7; nothing in this class applies them.
	 */
	public static final int FontStyle_Default = 0;
	public static final int Monospaced_with_serifs = 1;
	public static final int FontStyle_Default_Proportionally_spaced_with_serifs = 2;
	public static final int FontStyle_Default_Monospaced_without_serifs = 3;
	public static final int FontStyle_Default_Proportionally_spaced_without_serifs = 4;
	public static final int FontStyle_Default_Casual = 5;
	public static final int FontStyle_Default_Cursive = 6;
	public static final int FontStyle_Default_Small_capitals = 7;

	// boolean mode
	public boolean mUseDefault;
	public boolean mShowSubtitle;
	public boolean mFontBold, mFontItalic, mFontUnderline;

	// int mode
	public int mBackgroundColor, mBackgroundOpacity, mEdgeColor, mEdgeOpacity;
	public int mEdgeType;
	public int mFontColor, mFontOpacity;
	public int mFontSizeScale;
	public int mFontStyle, mWindowColor, mWindowOpacity;

	// string mode
	public String mFontName;

	// Android specific
	public Typeface mTypeface;

	// Current subtitle language
	public int mSetLanguageIndex;

	/**
	 * Defaults are white text with a black background and black edges, and window color 0. Every
	 * opacity field, plus edge type, size scale and style, is set to -1. The language index starts
	 * at 0.
	 */
	public MobiSubtitleOpt() {
		mUseDefault = true;
		mShowSubtitle = true;

		mBackgroundColor = Color.BLACK;
		mBackgroundOpacity = -1;

		mEdgeColor = Color.BLACK;
		mEdgeOpacity = -1;
		mEdgeType = -1;

		mFontBold = false;
		mFontColor = Color.WHITE;
		mFontItalic = false;
		mFontName = null;
		mFontOpacity = -1;
		mFontSizeScale = -1;
		mFontStyle = -1;
		mFontUnderline = false;

		mWindowColor = 0;
		mWindowOpacity = -1;

		mTypeface = null;

		mSetLanguageIndex = 0;
	}

	/**
	 * mFontName and mTypeface copy references, so both holders share the same Typeface object. A
	 * null argument throws NullPointerException.
	 */
	public MobiSubtitleOpt(MobiSubtitleOpt other) {
		mUseDefault = other.mUseDefault;
		mShowSubtitle = other.mShowSubtitle;

		mBackgroundColor = other.mBackgroundColor;
		mBackgroundOpacity = other.mBackgroundOpacity;

		mEdgeColor = other.mEdgeColor;
		mEdgeOpacity = other.mEdgeOpacity;
		mEdgeType = other.mEdgeType;

		mFontBold = other.mFontBold;
		mFontColor = other.mFontColor;
		mFontItalic = other.mFontItalic;
		mFontName = other.mFontName;
		mFontOpacity = other.mFontOpacity;
		mFontSizeScale = other.mFontSizeScale;
		mFontStyle = other.mFontStyle;
		mFontUnderline = other.mFontUnderline;

		mWindowColor = other.mWindowColor;
		mWindowOpacity = other.mWindowOpacity;

		mTypeface = other.mTypeface;

		mSetLanguageIndex = other.mSetLanguageIndex;
	}
}
