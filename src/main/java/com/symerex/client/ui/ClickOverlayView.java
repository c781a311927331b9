/*
 * A blank view that turns touches into click callbacks on an optional delegate without consuming
 * them; it exposes no properties and ignores property writes.
 */
package com.symerex.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ClickOverlayView extends View implements UiCustomView {
    private UiCustomViewDelegate delegate;

    public ClickOverlayView(Context context) {
	super(context);
    }

    public ClickOverlayView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public ClickOverlayView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    public Object getProperty(int propertyId) {
	return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	if (delegate != null) {
	    delegate.onClick();
	}
	// Returning false leaves the event unconsumed, so after a touch-down the framework normally
	// sends the rest of that gesture elsewhere and views beneath this overlay can still react to
	// it.
	return false;
    }

    public void setDelegate(UiCustomViewDelegate delegate) {
	this.delegate = delegate;
    }

    public boolean setProperty(int propertyId, Object obj) {
	return false;
    }

}
