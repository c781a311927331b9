/*
 * A Gallery that selects the child in the middle of the visible range after every layout pass.
 */
package com.symerex.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class MobiGallery extends Gallery {

    public MobiGallery(Context context) {
        super(context);
    }

    public MobiGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void init() {
    }

    /**
     * With first visible position 4 and five children, this selects position 4 + 5/2 = 6.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // keep the middle child selected after each layout pass
        setSelection(getFirstVisiblePosition() + getChildCount() / 2);
    }
}
