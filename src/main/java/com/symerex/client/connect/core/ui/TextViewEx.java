/*
 * A TextView with a custom font. The one-argument constructor picks Roboto medium, or its italic
 * variant when the current typeface is italic, and skips this in layout-editor preview. The
 * attribute-set constructors instead pass the CustomFont styleable's font attribute to FontUtil,
 * so init runs only for views created in code.
 */
package com.symerex.client.connect.core.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.symerex.client.connect.core.R;

public class TextViewEx extends TextView {

    public TextViewEx(Context context) {
        super(context);
        init();
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontUtil.setCustomFont(this, context, attrs, R.styleable.CustomFont, R.styleable.CustomFont_font);
    }

    public TextViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontUtil.setCustomFont(this, context, attrs, R.styleable.CustomFont, R.styleable.CustomFont_font);
    }

    private void init() {
        if (!isInEditMode()) {
            String customFontName = getTypeface() != null && getTypeface().isItalic() ? "Roboto-MediumItalic.ttf" : "Roboto-Medium.ttf";

            Typeface tf = FontUtil.getCustomFont(getContext(), customFontName);
            setTypeface(tf);
        }
    }
}
