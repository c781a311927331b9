/*
 * After the normal relative layout, positions four frame layouts over the bounds of three radio
 * buttons, so each frame covers the button it sits on. All seven views are looked up by id and
 * used without checks, so they must be present in this layout.
 */
package com.symerex.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.symerex.client.tmobiletvhd.R;

public class Navbar extends RelativeLayout {
	
	
	public Navbar(Context context) {
		super(context);
	}
	
	public Navbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The base layout runs first so the buttons already have their final bounds when they are
		// copied.
		super.onLayout(changed, l, t, r, b);
		
        RadioButton vodBtn   = (RadioButton) findViewById(R.id.rbtn_vod);
        RadioButton optionBtn   = (RadioButton) findViewById(R.id.rbtn_options);
        RadioButton refreshBtn   = (RadioButton) findViewById(R.id.rbtn_refresh);

        FrameLayout first = (FrameLayout) findViewById(R.id.rep1);
        FrameLayout second = (FrameLayout) findViewById(R.id.rep2);
        FrameLayout third = (FrameLayout) findViewById(R.id.rep3);
        FrameLayout fourth = (FrameLayout) findViewById(R.id.rep4);
        first.layout(vodBtn.getLeft(), vodBtn.getTop(), vodBtn.getRight(), vodBtn.getBottom() );
        second.layout(optionBtn.getLeft(), optionBtn.getTop(), optionBtn.getRight(), optionBtn.getBottom() );
        third.layout(refreshBtn.getLeft(), refreshBtn.getTop(), refreshBtn.getRight(), refreshBtn.getBottom() );
        // The fourth frame reuses the refresh button's bounds, so it lies exactly over the third.
        fourth.layout(refreshBtn.getLeft(), refreshBtn.getTop(), refreshBtn.getRight(), refreshBtn.getBottom() );
	}
}
