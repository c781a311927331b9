/*
 * Holds one shared closed-caption state and a SubtitleOptions style for the player. init picks the
 * source: on API 19 and later it registers with the system CaptioningManager on the main thread
 * and mirrors the system enabled flag, font scale and user style into mCCOptions, updating them
 * whenever those system settings change; below 19 it reads an on/off flag and index-based style
 * choices from ClientConfigManager. getClosedCaptionSettings hands out the style only while the
 * state is ACTIVE, and setClosedCaptionState lets the app toggle captions unless the system has
 * them turned off. init must run before the other public methods, since they rely on mContext and
 * mCCManager.
 */
package com.symerex.client.connect.core.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.CaptioningManager;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.media.SubtitleOptions;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Singleton class for managing Closed Captioning state and closed caption
 * preferences.
 */
public class ClosedCaptionManager {
    public static final String TAG = ClosedCaptionManager.class.getSimpleName();
    
    /**
     * Created on the first getInstance call; every caller then shares this one object and all of
     * its fields.
     */
    private static ClosedCaptionManager mInstance;
    
    private Context mContext;
    private String[] mLanguages;
    private CaptioningManager mCaptioningManager;
    /**
     * Null until init sets it (below API 19) or until the posted main-thread task runs (API 19 and
     * later); getClosedCaptionState reports null as UNKNOWN.
     */
    private CLOSED_CAPTION_STATE mCCState;
    /**
     * On API 19 and later this is one object built in initCaptioningManager and changed in place
     * by the system listener; below 19 it is replaced on every getClosedCaptionSettings call.
     */
    private SubtitleOptions mCCOptions;
    private String mTypefaceFamily = "";
    private ClientConfigManager mCCManager;
    
    /**
     * Fallback indexes used when the config has no stored choice; they select cases in
     * initCustomStyle and entries in the resource arrays, so for example 3 picks the fourth color
     * and the fourth opacity entry.
     */
    public static int DEFAULT_SELECTION_LANGUAGE = 0;
    public static int DEFAULT_SELECTION_TEXT_STYLE = 2; // normal
    public static int DEFAULT_SELECTION_CAPTION_STYLE = 0; // default
    public static int DEFAULT_SELECTION_FONT_FAMILY = 0; // default
    public static int DEFAULT_SELECTION_TEXT_COLOR = 0;
    public static int DEFAULT_SELECTION_BACKGROUND_COLOR = 3;
    public static int DEFAULT_SELECTION_TEXT_OPACITY = 3;
    public static int DEFAULT_SELECTION_BACKGROUND_OPACITY = 3;
    public static int DEFAULT_SELECTION_EDGE_TYPE = 0; // none

    /**
     * Working copies that retrieveCustomOptions fills from the config just before initCustomStyle
     * reads them.
     */
    private int mDefaultSelectionLanguage = 0;
    private int mDefaultSelectionTextStyle = 2;
    private int mDefaultSelectionCaptionStyle = 0;
    private int mDefaultSelectionFontFamily = 0;
    private int mDefaultSelectionTextColor = 0;
    private int mDefaultSelectionBackgroundColor = 3;
    private int mDefaultSelectionTextOpacity = 3;
    private int mDefaultSelectionBackgroundOpacity = 3;
    private int mDefaultSelectionEdgeType = 0;

    public static final int FLOAT_CONVERSION = 100;
 
    private ClosedCaptionManager() {
    }

    public static ClosedCaptionManager getInstance() {
        if (mInstance == null) {
            mInstance = new ClosedCaptionManager();
        }
        return mInstance;
    }

    public enum CLOSED_CAPTION_STATE {ACTIVE, INACTIVE, DISABLED, UNKNOWN};

    /**
     * On API 19 and later the setup is posted rather than run here, so right after this returns
     * the state is still UNKNOWN and getClosedCaptionSettings returns null until the main looper
     * has run the task.
     */
    public void init(Context context) {
        mContext = context;
        mCCManager = ClientConfigManager.getInstance();
        if (Build.VERSION.SDK_INT >= 19) {
            // Run initCaptioningManager() on the main thread
        	new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                	// Any exception from the system service setup is printed and dropped, which
                	// can leave mCaptioningManager or mCCOptions unset and the state unknown.
                	try {
                		initCaptioningManager();
				} catch (Exception e) {
					e.printStackTrace();
				}
                }
            });
        } else {
            // Below API 19 there is no system caption setting, so the app's stored flag decides
            // between ACTIVE and INACTIVE; DISABLED is never set on this path, so
            // setClosedCaptionState is never blocked here.
            mCCState = mCCManager.getBool("CONFIG_CLOSED_CAPTION") ? CLOSED_CAPTION_STATE.ACTIVE : CLOSED_CAPTION_STATE.INACTIVE;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initCaptioningManager() {
        mCaptioningManager = (CaptioningManager) mContext.getSystemService(Context.CAPTIONING_SERVICE);
        // The listener is registered before mCCOptions is built a few lines below; its font-scale
        // and style callbacks write into mCCOptions, so they depend on that object existing when
        // they fire.
        mCaptioningManager.addCaptioningChangeListener(new CaptioningManager.CaptioningChangeListener() {
            public void onEnabledChanged(boolean enabled) {
                // Re-reads the system enabled flag, replacing any ACTIVE or INACTIVE value the app
                // had set with the system's ACTIVE or DISABLED.
                getClosedCaptionStateAPI19();
                MobiLog.getLog().d(TAG, "CaptioningChangeListener.onEnabledChanged, enabled={}, state={}", enabled, mCCState);
            }
            public void onFontScaleChanged(float fontScale) {
                mCCOptions.setFontSize(SubtitleOptions.FontSize.getSizeFromScale(fontScale));
                MobiLog.getLog().d(TAG, "CaptioningChangeListener.onFontScaleChanged, fontScale={}, mCCOptions.mFontSizeScale={}", fontScale, mCCOptions.getFontSize().getScale());
            }
            public void onLocaleChanged(Locale locale) {
                MobiLog.getLog().d(TAG, "CaptioningChangeListener.onLocaleChanged, locale={}", locale);
            }
            public void onUserStyleChanged(CaptioningManager.CaptionStyle userStyle) {
                MobiLog.getLog().d(TAG, "CaptioningChangeListener.onUserStyleChanged");
                setUserStyle(userStyle);
            }
        });
        // The order matters: state first, then a fresh options object with the system font size,
        // then the user style, because setUserStyle dereferences mCCOptions and must come after
        // the assignment.
        getClosedCaptionStateAPI19();
        mCCOptions = new SubtitleOptions()
                     .setFontSize(SubtitleOptions.FontSize.getSizeFromScale(mCaptioningManager.getFontScale()));
        setUserStyle(mCaptioningManager.getUserStyle());
    }

    /**
     * Builds mCCOptions from the config indexes: text style 0 to 4 maps to VERY_SMALL through
     * VERY_LARGE, caption style 0 to 3 picks a fixed text and background color pair, and caption
     * style 4 switches to custom colors, opacities, font family and edge type. A value outside a
     * switch's cases leaves that option at its SubtitleOptions default.
     */
    private void initCustomStyle() {
        mCCOptions = new SubtitleOptions();
        retrieveCustomOptions();

        switch (mDefaultSelectionTextStyle) {
        case 0: {
            mCCOptions.setFontSize(SubtitleOptions.FontSize.VERY_SMALL);
            break;
        }
        case 1: {
            mCCOptions.setFontSize(SubtitleOptions.FontSize.SMALL);
            break;
        }
        case 2: {
            mCCOptions.setFontSize(SubtitleOptions.FontSize.NORMAL);
            break;
        }
        case 3: {
            mCCOptions.setFontSize(SubtitleOptions.FontSize.LARGE);
            break;
        }
        case 4: {
            mCCOptions.setFontSize(SubtitleOptions.FontSize.VERY_LARGE);
            break;
        }
        }
        
        // Example: caption style 2 gives yellow text on black and 3 gives yellow on blue, both
        // resolved from color resources.
        if (mDefaultSelectionCaptionStyle != 4) {
            int textColorId = 0, backgroundColorId = 0;
            switch (mDefaultSelectionCaptionStyle) {
            case 0: {
                textColorId = R.color.white;
                backgroundColorId = R.color.black;
                break;
            }
            case 1: {
                textColorId = R.color.black;
                backgroundColorId = R.color.white;
                break;
            }
            case 2: {
                textColorId = R.color.yellow;
                backgroundColorId = R.color.black;
                break;
            }
            case 3: {
                textColorId = R.color.yellow;
                backgroundColorId = R.color.blue;
                break;
            }
            default:
                break;
            }
        
            mCCOptions.setFontColor(mContext.getResources().getColor(textColorId));
            mCCOptions.setBackgroundColor(mContext.getResources().getColor(backgroundColorId));
        }else {
            // Custom colors come from the text_background_colors resource array, with 0 for any
            // entry that is not a color; the TypedArray is recycled once its values are copied, as
            // the platform requires.
            TypedArray textBackgroundColors = mContext.getResources().obtainTypedArray(R.array.text_background_colors);
            Integer[] mCustomTextBackgroundColors  = new Integer[textBackgroundColors.length()];
            for (int i = 0; i < textBackgroundColors.length(); i++) {
                mCustomTextBackgroundColors[i] = textBackgroundColors.getColor(i, 0);
            }
            textBackgroundColors.recycle();

            // Opacity entries are strings parsed with Integer.parseInt, so each must be a decimal
            // number; the stored indexes must lie inside both arrays or an
            // ArrayIndexOutOfBoundsException is thrown.
            String mTextBackgroundOpacityOptions[] = mContext.getResources().getStringArray(R.array.subtitle_text_background_opacity);
            
            mCCOptions.setFontColor(
                    mCustomTextBackgroundColors[mDefaultSelectionTextColor]
                    );
            mCCOptions.setBackgroundColor(
                    mCustomTextBackgroundColors[mDefaultSelectionBackgroundColor]
                    );
            int backgroundOpacity = Integer
                    .parseInt(mTextBackgroundOpacityOptions[mDefaultSelectionBackgroundOpacity]);
            mCCOptions.setBackgroundOpacity(
                    backgroundOpacity
            );
            mCCOptions
                    .setFontOpacity(Integer
                            .parseInt(mTextBackgroundOpacityOptions[mDefaultSelectionTextOpacity]));
            
            // Family 2 is created by name; the other cases use the platform's built-in typefaces.
            switch (mDefaultSelectionFontFamily) {
            case 0: {
                mCCOptions.setTypeface(Typeface.DEFAULT);
                break;
            }
            case 1: {
                mCCOptions.setTypeface(Typeface.SANS_SERIF);
                break;
            }
            case 2: {
                mCCOptions.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
                break;
            }
            case 3: {
                mCCOptions.setTypeface(Typeface.SERIF);
                break;
            }
            case 4: {
                mCCOptions.setTypeface(Typeface.MONOSPACE);
                break;
            }
            }
            
            switch (mDefaultSelectionEdgeType) {
            case 0: {
                mCCOptions.setEdgeType(SubtitleOptions.EdgeType.NONE);
                break;
            }
            case 1: {
                mCCOptions.setEdgeType(SubtitleOptions.EdgeType.RIGHT_DROP_SHADOW);
                break;
            }
            case 2: {
                mCCOptions.setEdgeType(SubtitleOptions.EdgeType.RAISED);
                break;
            }
            case 3: {
                mCCOptions.setEdgeType(SubtitleOptions.EdgeType.DEPRESSED);
                break;
            }
            case 4: {
                mCCOptions.setEdgeType(SubtitleOptions.EdgeType.UNIFORM);
                break;
            }
            }
        }

    }

    /**
     * Each index falls back to the matching public static default, so changing one of those
     * statics changes what an unset config key yields.
     */
    private void retrieveCustomOptions() {
    	mDefaultSelectionLanguage = mCCManager.getInt("CONFIG_SUBTITLE_LANGUAGE", DEFAULT_SELECTION_LANGUAGE);
        mDefaultSelectionTextStyle = mCCManager.getInt("CONFIG_SUBTITLE_TEXT_STYLE", DEFAULT_SELECTION_TEXT_STYLE);
        mDefaultSelectionCaptionStyle = mCCManager.getInt("CONFIG_SUBTITLE_CAPTION_STYLE", DEFAULT_SELECTION_CAPTION_STYLE);
        mDefaultSelectionFontFamily = mCCManager.getInt("CONFIG_SUBTITLE_FONT_FAMILY", DEFAULT_SELECTION_FONT_FAMILY);
        mDefaultSelectionTextColor = mCCManager.getInt("CONFIG_SUBTITLE_TEXT_COLOR", DEFAULT_SELECTION_TEXT_COLOR);
        mDefaultSelectionBackgroundColor = mCCManager.getInt("CONFIG_SUBTITLE_BACKGROUND_COLOR", DEFAULT_SELECTION_BACKGROUND_COLOR);
        mDefaultSelectionTextOpacity = mCCManager.getInt("CONFIG_SUBTITLE_TEXT_OPACITY", DEFAULT_SELECTION_TEXT_OPACITY);
        mDefaultSelectionBackgroundOpacity = mCCManager.getInt("CONFIG_SUBTITLE_BACKGROUND_OPACITY", DEFAULT_SELECTION_BACKGROUND_OPACITY);
        mDefaultSelectionEdgeType = mCCManager.getInt("CONFIG_SUBTITLE_EDGE_TYPE", DEFAULT_SELECTION_EDGE_TYPE);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setUserStyle(CaptioningManager.CaptionStyle captionsStyle) {
        MobiLog.getLog().d(TAG,
                     "System CC style settings: TypeFace=" + captionsStyle.getTypeface() +
                     ", Foreground=" + captionsStyle.foregroundColor +
                     ", EdgeType=" + captionsStyle.edgeType +
                     ", EdgeColor=" + captionsStyle.edgeColor +
                     ", Background=" + captionsStyle.backgroundColor);
        // The edge type is found by using the system's integer edge type as an array index into
        // SubtitleOptions.EdgeType.values(), so that enum must declare its constants in the same
        // order as the system values; the opacity is derived from the background color's alpha.
        mCCOptions
                .setTypeface(captionsStyle.getTypeface())
                .setFontColor(captionsStyle.foregroundColor)
                .setEdgeType(SubtitleOptions.EdgeType.values()[captionsStyle.edgeType])
                .setEdgeColor(captionsStyle.edgeColor)
                .setBackgroundColor(captionsStyle.backgroundColor)
                .setBackgroundOpacity(convertBackgroundOpacity(captionsStyle.backgroundColor));
        try {
            // getField finds only public fields; if the field is absent the error is logged and
            // mTypefaceFamily keeps its previous value, and a null field value becomes an empty
            // string.
            Field rawTF = captionsStyle.getClass().getField("mRawTypeface");
            try {
                Object typeface = rawTF.get(captionsStyle);
                mTypefaceFamily = (typeface == null ) ? "" : (String)typeface;
            } catch (IllegalArgumentException | IllegalAccessException e) {
                MobiLog.getLog().e(TAG, e.getMessage());
            }
        } catch (NoSuchFieldException e) {
            MobiLog.getLog().e(TAG, e.getMessage());
        }
    }

    /**
     * Buckets an 8-bit alpha into four percentages: up to 64 gives 25, up to 128 gives 50, up to
     * 192 gives 75, anything higher gives 100. Example: a background of 0x80000000 has alpha 128
     * and yields 50.
     */
    private int convertBackgroundOpacity(int backgroundColor) {
        int backgroundOpacity;
        int alpha = Color.alpha(backgroundColor);
        if (alpha <= 64) {
            backgroundOpacity = 25;
        } else if (alpha <= 128) {
            backgroundOpacity = 50;
        } else if (alpha <= 192) {
            backgroundOpacity = 75;
        } else {
            backgroundOpacity = 100;
        }
        return backgroundOpacity;
    }

    /**
     * Returns null unless the state is ACTIVE. On API 19 and later it returns the shared object
     * the system listener keeps updating; below 19 it rereads the config and builds a new object
     * on each call, so config changes show up on the next call.
     */
    public SubtitleOptions getClosedCaptionSettings() {
        SubtitleOptions mopt = null;
        if (mCCState == CLOSED_CAPTION_STATE.ACTIVE) {
            if (Build.VERSION.SDK_INT >= 19) {
                mopt = mCCOptions;
            } else {
                // Build the options from the app's own CC settings
                initCustomStyle();
                mopt = mCCOptions;
            }
        } 
        return mopt;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void getClosedCaptionStateAPI19() {
        // Only ACTIVE or DISABLED come from here; INACTIVE is never derived from the system flag.
        mCCState = mCaptioningManager.isEnabled() ? CLOSED_CAPTION_STATE.ACTIVE : CLOSED_CAPTION_STATE.DISABLED;
        MobiLog.getLog().d(TAG, "Android version is >= 4.4. System CC settings state is {}", mCCState);
    }

    public void setClosedCaptionState(CLOSED_CAPTION_STATE state) {
        // The app can only flip the CC state if it's not off system-wide, so check that first
        if (mCCState == CLOSED_CAPTION_STATE.DISABLED)
            return;
        // Only ACTIVE and INACTIVE are accepted; UNKNOWN and DISABLED requests are ignored without
        // changing anything.
        if (state != CLOSED_CAPTION_STATE.ACTIVE && state != CLOSED_CAPTION_STATE.INACTIVE)
            return;
        mCCState = state;
        // Persists the choice under CONFIG_CLOSED_CAPTION, the same key init reads below API 19;
        // on API 19 and later the next system enabled change overwrites the in-memory state.
        mCCManager.setSetting("CONFIG_CLOSED_CAPTION", Boolean.toString(state == CLOSED_CAPTION_STATE.ACTIVE), true);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setUserStyleAPI19() {
        setUserStyle(mCaptioningManager.getUserStyle());
    }

    /**
     * The languages are only stored. On API 19+, once the captioning manager is set up, the system
     * user style is also re-read into mCCOptions.
     */
    public void setClosedCaptionLanguages(String[] languages) {
        mLanguages = languages;
        // The null checks skip the re-read until the posted setup on the main thread has created
        // both the captioning manager and the options object.
        if (Build.VERSION.SDK_INT >= 19 && mCaptioningManager != null && mCCOptions != null) {
            setUserStyleAPI19();
        }
    }

    /**
     * Never returns null: a state that has not been set yet is reported as UNKNOWN.
     */
    public CLOSED_CAPTION_STATE getClosedCaptionState() {
        return (mCCState != null ? mCCState : CLOSED_CAPTION_STATE.UNKNOWN);
    }
}
