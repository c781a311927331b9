package com.symerex.client.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Overrides the RadioGroup to provides 3 columns to layout children 
 *
 */
public class MobiRadioGroup extends RadioGroup {

	/**
	 * Kept here as well as in the superclass so the click listener can call it again when the
	 * already-checked button is clicked.
	 */
	OnCheckedChangeListener mOnCheckListener;
	private MobiRadioGroup$NavBarClickListener mOnClickListener;
	
	public MobiRadioGroup(Context context) {
		super(context);
	}
	
	public MobiRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Runs on every layout, so children added later also get the shared listener. Every child must
	 * be a MobiRadioButton or the cast fails.
	 */
	private void setupChildViews() {
		if (mOnClickListener == null) {
			mOnClickListener = new MobiRadioGroup$NavBarClickListener(this);
		}
		
		int nChild = getChildCount();
		for (int inx = 0; inx < nChild; inx++) {
			MobiRadioButton button = (MobiRadioButton) this.getChildAt(inx);
			button.setOnRadioBtnClickListener(mOnClickListener);
		}
	}

	/**
	 * Each child is placed by its horizontal gravity, after the superclass has laid everything
	 * out.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		setupChildViews();
		
		// children are sorted by their horizontal gravity into left, right, center and fill sections
		
		List<RadioButton> vLeft = new LinkedList<RadioButton>();
		List<RadioButton> vRight = new LinkedList<RadioButton>();
		List<RadioButton> vCenter = new LinkedList<RadioButton>();
		List<RadioButton> vFill = new LinkedList<RadioButton>();
		
		// 1. find which button belong in which panel
		int nChild = getChildCount();
		int fillWidth = 0;
		for (int inx = 0; inx < nChild; inx++) {
			RadioButton button = (RadioButton) getChildAt(inx);
			RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) button.getLayoutParams();
			
			// A gravity that is not exactly one of these four values, such as one combined with a
			// vertical flag, leaves that child where the superclass put it.
			switch (params.gravity) {
			case Gravity.LEFT:
				vLeft.add(button);
				break;
			case Gravity.RIGHT:
				vRight.add(button);
				break;
			case Gravity.CENTER_HORIZONTAL:
				vCenter.add(button);
				break;
			case Gravity.FILL_HORIZONTAL:
				vFill.add(button);
				fillWidth += button.getWidth();
				break;
			}
		}
		
		// 2. go from left -> right to layout all left border buttons 
		int x = 0;
		for (RadioButton button : vLeft) {
			int margin = 0;
			RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) button.getLayoutParams();
			margin = params.leftMargin;
			x = x + margin;
			int right = x + button.getWidth();
			button.layout(x, 0, right, b - t);
			x = right + params.rightMargin;
		}
		
		// 3. go from right -> left to layout all right border buttons
		Collections.reverse(vRight);
		int right = r - l;
		for (RadioButton button : vRight) {
			int margin = 0;
			RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) button.getLayoutParams();
			margin = params.rightMargin;
			x = right - margin;
			x = x - button.getWidth();
			right = x;
			button.layout(x, 0, x + button.getWidth(), b - t);
			right = right - params.leftMargin;
		}
		
		// 4. find center
		int center = (r - l) / 2;
		
		// 5. determine the order of center buttons
		Object[] vButtons = vCenter.toArray();
		// With an odd count the middle button straddles the centre. With an even count the two
		// halves meet at the centre line.
		boolean odd = (vButtons.length % 2) != 0;
		
		RadioButton oddButton = null;
		int margin = 0;
		if (odd) {
			oddButton = (RadioButton) vButtons[vButtons.length / 2];
			RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) oddButton.getLayoutParams();
			// Moves the centre left by half the middle width less its left margin. For example,
			// width 60 and left margin 4 move it by 26.
			int width = oddButton.getWidth() / 2;
			margin = width - params.leftMargin;
			center -= margin;
		}
		
		// 6. layout from center -> left
		for (int inx = (vButtons.length / 2) - 1; inx >= 0; inx--) {
			RadioButton button = (RadioButton) vButtons[inx];
			RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) button.getLayoutParams();
			
			right = center - params.rightMargin;
			int left = right - button.getWidth();
			button.layout(left, 0, right, b - t);
			center = left - params.leftMargin;
		}
		
		// 7. layout from center -> right
		center = (r - l) / 2;
		if (odd) {
			RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) oddButton.getLayoutParams();
			center += oddButton.getWidth() / 2 + params.rightMargin;
		}
		int end = vButtons.length;
		// The middle index is skipped when the count is odd, because that button is placed on its
		// own below.
		int begin = odd ? (vButtons.length / 2) + 1 : (vButtons.length / 2);
		for (int inx = begin; inx < end; inx++) {
			RadioButton button = (RadioButton) vButtons[inx];
			RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) button.getLayoutParams();
			
			x = center + params.leftMargin;
			right = x + button.getWidth();
			button.layout(x, 0, right, b - t);
			center = right + params.rightMargin;
		}
		
		// The middle button is centred on (r - l) / 2 with its margins ignored.
		if (odd) {
			center = (r - l) / 2;
			x = center - oddButton.getWidth() / 2;
			right = center + oddButton.getWidth() / 2;
			oddButton.layout(x, 0, right, b - t);
		}
		
		int gap = 0;
		int last = 0;
		if (vFill.size() > 0) {
			// For example, r - l = 300 and two 100-wide fill buttons give a gap of 50. Each right edge
			// then lies gap plus width past the previous right edge.
			gap = (r - l - fillWidth) / vFill.size();
			int left = 0;
			last = 0;
			for (RadioButton button : vFill) {
				left = last + gap;
				int width = button.getWidth();
				right = left + width;
				button.layout(last, 0, right, b - t);
				last = right;
			}
		}
		

	}
	
	// method to register the unique RadioButton listener
	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		// The superclass still gets the listener, so ordinary selection changes are reported as
		// before.
		super.setOnCheckedChangeListener(listener);
		mOnCheckListener = listener;
	}
	
	
}
