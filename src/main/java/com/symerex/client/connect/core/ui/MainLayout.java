/*
 * Adds no behaviour to RelativeLayout; the three constructors only pass through so it can be
 * inflated from XML with or without a style, and only its type sets it apart.
 */
package com.symerex.client.connect.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout (id main_layout) of screens that can host the bottom container; BaseMobileActivity
 * attaches the container (and the soft remote in it) only to a root of this type.
 */
public class MainLayout extends RelativeLayout {

    public MainLayout(Context context) {
        super(context);
    }

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
