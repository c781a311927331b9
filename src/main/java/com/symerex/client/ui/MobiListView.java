/*
 * Scrolling strip of adapter views that lays its children out in a row or a column and can wrap
 * around as a carousel. Children are built on demand from the adapter: onLayout builds the first
 * run when the data has changed, and each drag, fling or centering scroll goes through
 * trackMotionScroll. That method shifts the children, drops those past the padding edge and fills
 * the side that opened up. Drags come from a GestureDetector, while flings and centering use a
 * Scroller that computeScroll steps, turning coordinate changes into offsets. The fill, detach,
 * selection and tap code all share mFirstPosition, the adapter position of the last child, so
 * child order must match screen order.
 */
package com.symerex.client.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import com.symerex.client.tmobiletvhd.R;

/**
 * The layout axis follows mOrientation, which comes from attributes or the configuration at init,
 * not from later device rotation.
 */
public class MobiListView extends AbsSpinner implements UiCustomView {

	/**
	 * Direction codes consumed by detachOffScreenChildren, naming the way the children have moved.
	 */
	private static final int TOLEFT = 0;
	private static final int TORIGHT = 1;
	private static final int TOTOP = 2;
	private static final int TOBOTTOM = 3;
	/**
	 * Selection value that, when set through setSelection, makes onLayout center the strip through
	 * autoScrolling.
	 */
	private static final int AUTOSCROLLING = -10;
	/**
	 * Minimum fling speed in pixels per second, as GestureDetector reports it, before a fling
	 * starts a Scroller.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 400;
	private int mGravity = Gravity.CENTER_VERTICAL;
	protected SpinnerAdapter mAdapter;
	protected Scroller scroller;
	AdapterView.OnItemSelectedListener mOnItemSelected;
	private UiCustomViewDelegate customViewDelegate;
	/**
	 * Paddings are captured once in the constructor, and every placement and limit below reads
	 * these copies.
	 */
	private int mPaddingRight;
	private int mPaddingLeft;
	private int mPaddingTop;
	private int mPaddingBottom;
	/**
	 * Gap in pixels between neighbouring children, also added to the first item's size when
	 * estimating the total content length.
	 */
	private int mSpacing;
	/**
	 * Last Scroller coordinates; computeScroll hands trackMotionScroll the difference between
	 * these and the new coordinates.
	 */
	int mLastFlingX;
	int mLastFlingY;
	/**
	 * Adapter position of the last child (rightmost or bottom), not the first; fills and detaches
	 * keep it in step as children come and go.
	 */
	private int mFirstPosition;
	private int mSelectedPosition;
	private View selectedChild;
	/**
	 * Set by the adapter observer and reset(); it makes the next onLayout discard all children and
	 * rebuild around the selection.
	 */
	boolean dataChanged = false;
	int currOrientation;
	private int viewHeight;
	private int viewWidth;
	boolean mShouldCarrousel = false;
	private int mAutoScrollingDuration;
	private boolean mAutoScrolling = false;
	private int mOrientation;
	/**
	 * Set when a fill starts from an empty list; computeScroll then ends the running scroller
	 * after its current step.
	 */
	boolean mShouldStopFling;
	private GestureDetector mGesture;

	public MobiListView(Context context) {
		this(context, null);
	}

	public MobiListView(Context context, AttributeSet attrs) {
		// Delegates with a fixed default style resource id.
		this(context, attrs, 2131099693);
	}

	public MobiListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView, defStyle, 0);

		// Only attributes present in the set are visited, so absent ones keep their field defaults
		// (spacing 0, not the 20 used as fallback here).
		int N = a.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			switch (attr) {
			// Indices follow the order of the styleable array: spacing, carousel flag,
			// auto-scrolling flag, its duration in ms (fallback 500), then orientation.
			case 0:
				mSpacing = a.getDimensionPixelSize(attr, 20);
				break;
			case 1:
				mShouldCarrousel = a.getBoolean(attr, false);
				break;
			case 2:
				mAutoScrolling = a.getBoolean(attr, false);
				break;
			case 3:
				mAutoScrollingDuration = a.getInt(attr, 500);
				break;
			case 4:
				mOrientation = a.getInt(attr, 0);
			}
		}
		a.recycle();
		this.mPaddingBottom = this.getPaddingBottom();
		this.mPaddingTop = this.getPaddingTop();
		this.mPaddingLeft = this.getPaddingLeft();
		this.mPaddingRight = this.getPaddingRight();
		initView();
	}

	/**
	 * Acts only when status equals AUTOSCROLLING. onLayout passes mSelectedPosition, so centering
	 * happens only after setSelection(AUTOSCROLLING).
	 */
	private void autoScrolling(int status) {

		if (status == AUTOSCROLLING) {
			int childCount = getChildCount();
			// With a single child there is nothing to slide, so centering is skipped.
			if (childCount > 1) {

				// Picks the child just past the middle: 5 children gives (4/2)+1 = 3, and 4
				// children gives (3/2)+1 = 2.
				int measuredViewIndex = ((childCount - 1) / 2) + 1;
				View measuredView = getChildAt(measuredViewIndex);
				int autoScrollingPoint = getCenterOfList();
				int measuredViewPoint = getCenterOfView(measuredView);
				int offset;
				if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					autoScrollingPoint = getCenterOfList();
					measuredViewPoint = getCenterOfView(measuredView);
					// A positive offset means the child sits left of (or above) the center, so the
					// scroll moves content forward by that amount.
					offset = autoScrollingPoint - measuredViewPoint;
				} else {
					autoScrollingPoint = getCenterOfVerticalList();
					measuredViewPoint = getCenterOfVerticalView(measuredView);
					offset = autoScrollingPoint - measuredViewPoint;
				}

				scrollIntoSlots(offset);
			}

		}
	}

	/**
	 * Horizontal placement used for vertical lists; duringLayout chooses the measured width
	 * because a freshly added child has no laid-out width yet.
	 */
	private int calculateLeft(View child, boolean duringLayout) {
		int myWidth = -1;
		int childLeft = 0;
		if (duringLayout) {
			myWidth = child.getMeasuredWidth();
		} else {
			myWidth = child.getWidth();
		}

		switch (mGravity) {
		case Gravity.LEFT:
			childLeft = this.mPaddingLeft;
			break;
		case Gravity.CENTER_VERTICAL:
		case Gravity.CENTER_HORIZONTAL:
			// Centered inside the padding: viewWidth 400, paddings 10 and 10, child 100 gives 10 +
			// (400 - 20 - 100) / 2 = 150.
			childLeft = this.mPaddingLeft + ((viewWidth - this.mPaddingLeft - mPaddingRight - myWidth) / 2);
			break;
		case Gravity.RIGHT:
			childLeft = viewWidth - mPaddingBottom - myWidth;
			break;
		}
		return childLeft;
	}

	/**
	 * Vertical placement used for horizontal lists; mGravity is initialised to CENTER_VERTICAL,
	 * which selects the centered case.
	 */
	private int calculateTop(View child, boolean duringLayout) {
		int myHeight = -1;
		int childTop = 0;

		// viewHeight is captured in initView and may be 0 before the first layout, so the current
		// height is read lazily here.
		if (viewHeight <= 0) {
			viewHeight = this.getHeight();
		}

		if (duringLayout) {
			myHeight = child.getMeasuredHeight();
		} else {
			myHeight = child.getHeight();
		}

		switch (mGravity) {
		case Gravity.TOP:
			childTop = this.mPaddingTop;
			break;
		case Gravity.CENTER_VERTICAL:
			childTop = this.mPaddingTop + ((viewHeight - this.mPaddingTop - mPaddingBottom - myHeight) / 2);
			break;
		case Gravity.BOTTOM:
			childTop = viewHeight - mPaddingBottom - myHeight;
			break;
		}
		return childTop;
	}

	/**
	 * Checks if the list is scrollable.
	 *
	 * @return the amount the content exceeds the viewable area, or 0 if it fits.
	 */
	private int checkScrolling() {
		int scroll = 0;
		// Example: five items 100 wide with spacing 20 estimate to 600; a 500 view with paddings
		// 10 and 10 shows 480, so 120 is returned.
		int viewableWidth = this.getWidth() - (mPaddingRight + mPaddingLeft);
		int viewableHeight = this.getHeight() - (mPaddingTop + mPaddingBottom);
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			scroll = this.getChildsWidth() - viewableWidth;
		} else {
			scroll = this.getChildsHeight() - viewableHeight;
		}

		// Content that fits, or is shorter than the view, reports 0, which callers use to disable
		// scrolling.
		if (scroll <= 0) {
			scroll = 0;
		}
		return scroll;
	}

	/**
	 * Removes children that have moved fully past the padding edge on the side given by direction,
	 * keeping the child order contiguous.
	 */
	private void detachOffScreenChildren(int direction) {
		int numChildren = this.getChildCount();
		int start = 0;
		int count = 0;
		int numberOfItems = getNumberOfItems();

		switch (direction) {
		case TOBOTTOM:
			int heightLimit = this.getHeight() - this.mPaddingBottom;
			// Trailing children are scanned from the end, and the scan stops at the first one
			// still visible, so only a contiguous tail is removed.
			for (int i = numChildren - 1; i >= 0; i--) {
				if (this.getChildAt(i).getTop() > heightLimit) {
					start = i;
					count++;
					// Each dropped tail child moves the last-child position back by one, wrapping
					// to the last item when it passes below 0.
					this.mFirstPosition--;

					if (0 > this.mFirstPosition) {
						this.mFirstPosition = numberOfItems - 1;
					}

				} else {
					break;
				}
			}
			break;
		case TOTOP:
			int heightTopLimit = this.mPaddingTop;
			// Leading children leave from index 0, so start stays 0 and mFirstPosition is
			// unchanged because the last child remains.
			for (int i = 0; i < numChildren; i++) {
				if (this.getChildAt(i).getBottom() < heightTopLimit) {
					count++;
				} else {
					break;
				}
			}
			break;
		case TORIGHT:
			int widthLimit = this.getWidth() - this.mPaddingRight;
			for (int i = numChildren - 1; i >= 0; i--) {
				if (this.getChildAt(i).getLeft() > widthLimit) {
					start = i;
					count++;
					this.mFirstPosition--;

					if (0 > this.mFirstPosition) {
						this.mFirstPosition = numberOfItems - 1;
					}

				} else {
					break;
				}
			}
			break;
		case TOLEFT:
			int widthLeftLimit = this.mPaddingLeft;
			for (int i = 0; i < numChildren; i++) {
				if (this.getChildAt(i).getRight() < widthLeftLimit) {
					count++;
				} else {
					break;
				}
			}
			break;
		}
		// With count 0 nothing is removed.
		this.removeViewsInLayout(start, count);

	}

	/**
	 * Clears the pressed state set in onDown on every child and on the list itself.
	 */
	final void dispatchUnpress() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).setPressed(false);
		}
		setPressed(false);
	}

	/**
	 * Fills the list downwards
	 */
	private void fillListBottom() {
		int childSpacing = mSpacing;
		final int heightLimit = this.mPaddingTop;
		int numberOfItems = this.getNumberOfItems();
		int childCount = getChildCount();
		int recyclePositon = 0;

		View child = this.getChildAt(0);
		int top = 0;

		if (child != null) {
			// The item before the first child is the last-child position minus the child count; in
			// a carousel it wraps by adding the item count.
			recyclePositon = this.mFirstPosition - childCount;
			if (recyclePositon < 0 && this.mShouldCarrousel) {
				recyclePositon += numberOfItems;
			}
			top = child.getTop() - childSpacing;
		} else {
			// An empty list starts from the bottom inner edge with item 0, and it flags any
			// running fling to stop.
			top = this.getHeight() - this.mPaddingBottom;
			this.mShouldStopFling = true;
		}

		// The child-count bound keeps each item on screen at most once, even in a carousel;
		// without wrapping the loop ends after item 0.
		while (top > heightLimit && getChildCount() < numberOfItems && recyclePositon >= 0 && recyclePositon < numberOfItems) {
			child = this.makeAndAddViewPortrait(recyclePositon, recyclePositon - this.mSelectedPosition, top, false);
			top = child.getTop() - childSpacing;

			recyclePositon--;

			// In a carousel, stepping back past item 0 wraps to the last item, for example 0
			// becomes N - 1.
			if (recyclePositon < 0 && this.mShouldCarrousel) {
				recyclePositon += numberOfItems;
			}
		}
	}

	/**
	 * Fills the list to the left
	 */
	private void fillListLeft() {
		int childSpacing = mSpacing;
		final int widthLimit = this.mPaddingLeft;
		int numberOfItems = this.getNumberOfItems();
		int childCount = getChildCount();
		int recyclePositon = 0;

		View child = this.getChildAt(0);
		int left = 0;

		if (child != null) {
			recyclePositon = this.mFirstPosition - childCount;
			if (recyclePositon < 0 && this.mShouldCarrousel) {
				recyclePositon += numberOfItems;
			}
			left = child.getLeft() - childSpacing;
		} else {
			left = this.getWidth() - this.mPaddingRight;
			this.mShouldStopFling = true;
		}

		while (left > widthLimit && this.getChildCount() < numberOfItems && recyclePositon >= 0 && recyclePositon < numberOfItems) {
			child = this.makeAndAddViewLandscape(recyclePositon, recyclePositon - this.mSelectedPosition, left, false);
			left = child.getLeft() - childSpacing;

			recyclePositon--;

			if (recyclePositon < 0 && this.mShouldCarrousel) {
				recyclePositon += numberOfItems;
			}

		}
	}
	
	/**
	 * Fills the list to the right
	 */
	private void fillListRight() {
		int childSpacing = mSpacing;
		final int widthLimit = this.getWidth() - this.mPaddingRight;
		int currentRight = 0;

		int childCount = this.getChildCount();
		int recyclePositon = 0;
		int numberOfItems = this.getNumberOfItems();

		View child = this.getChildAt(childCount - 1);

		if (child != null) {
			// The item after the last child; in a carousel with 5 items, last position 4 wraps to
			// 0.
			recyclePositon = this.mFirstPosition == (numberOfItems - 1) && this.mShouldCarrousel ? 0 : this.mFirstPosition + 1;
			currentRight = child.getRight() + childSpacing;
		} else {
			recyclePositon = this.mFirstPosition;
			// With no children, filling starts at mFirstPosition, one spacing in from the left
			// padding.
			currentRight = this.mPaddingLeft + childSpacing;
			this.mShouldStopFling = true;
		}

		// Without wrapping, the loop ends once position N is reached.
		while (currentRight < widthLimit && this.getChildCount() < numberOfItems && recyclePositon < numberOfItems) {
			child = makeAndAddViewLandscape(recyclePositon, recyclePositon - this.mSelectedPosition, currentRight, true);
			this.mFirstPosition = recyclePositon;
			currentRight = child.getRight() + childSpacing;

			recyclePositon = (this.mFirstPosition == (numberOfItems - 1)) && this.mShouldCarrousel ? 0 : this.mFirstPosition + 1;
		}
	}

	/**
	 * Fills the list to the top
	 */
	private void fillListTop() {
		int childSpacing = mSpacing;
		final int heightLimit = this.getHeight() - this.mPaddingTop;
		int currentBottom = 0;
		int childCount = this.getChildCount();
		int recyclePositon = 0;
		int numberOfItems = this.getNumberOfItems();

		View child = this.getChildAt(childCount - 1);

		if (child != null) {
			recyclePositon = this.mFirstPosition == (numberOfItems - 1) && this.mShouldCarrousel ? 0 : this.mFirstPosition + 1;
			currentBottom = child.getBottom() + childSpacing;
		} else {
			recyclePositon = this.mFirstPosition;
			currentBottom = this.mPaddingTop + childSpacing;
			this.mShouldStopFling = true;
		}

		while (currentBottom < heightLimit && this.getChildCount() < numberOfItems && recyclePositon < numberOfItems) {
			child = makeAndAddViewPortrait(recyclePositon, recyclePositon - this.mSelectedPosition, currentBottom, true);
			this.mFirstPosition = recyclePositon;
			currentBottom = child.getBottom() + childSpacing;

			recyclePositon = (this.mFirstPosition == (numberOfItems - 1)) && this.mShouldCarrousel ? 0 : this.mFirstPosition + 1;
		}
	}

	/**
	 * Horizontal midpoint of the padded area: width 500, paddings 10 and 30 gives 10 + 460 / 2 =
	 * 240.
	 */
	private int getCenterOfList() {
		int paddingLeft = this.mPaddingLeft;
		int paddingRight = this.mPaddingRight;
		int width = this.getWidth();
		int viewableWidth = width - paddingLeft - paddingRight;
		int center = paddingLeft + (viewableWidth / 2);
		return center;
	}

	private int getCenterOfVerticalList() {
		int paddingTop = this.mPaddingTop;
		int paddingBottom = this.mPaddingBottom;
		int height = this.getHeight();
		int viewableHeight = height - paddingTop - paddingBottom;
		int center = paddingTop + (viewableHeight / 2);
		return center;
	}

	private int getCenterOfVerticalView(View view) {
		int center = view.getTop() + view.getHeight() / 2;
		return center;
	}

	private int getCenterOfView(View view) {
		int center = view.getLeft() + view.getWidth() / 2;
		return center;
	}

	/**
	 * Estimates the total content height from item 0 alone, measured as a new view, so items of
	 * differing height are not accounted for.
	 */
	private int getChildsHeight() {
		int childsHeight = 0;
		int itemSpacingHeight = 0;
		int numberOfItems = this.getNumberOfItems();

		// Asking for a new view (no convertView) builds a detached instance used only for
		// measuring.
		View child = this.mAdapter.getView(0, null, this);
		if (child != null) {
			child.measure(MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(this.getHeight(), MeasureSpec.AT_MOST));
			itemSpacingHeight = child.getMeasuredHeight() + mSpacing;
			childsHeight = itemSpacingHeight * numberOfItems;
		}
		return childsHeight;

	}

	/**
	 * Get the total width of all the content
	 *
	 * @return the width of the first item plus spacing, times the number of items
	 */
	private int getChildsWidth() {
		int childsWidth = 0;
		int itemSpacingWidth = 0;
		int numberOfItems = this.getNumberOfItems();

		View child = this.mAdapter.getView(0, null, this);
		if (child != null) {
			child.measure(MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(this.getHeight(), MeasureSpec.AT_MOST));
			itemSpacingWidth = child.getMeasuredWidth() + mSpacing;
			childsWidth = itemSpacingWidth * numberOfItems;
		}
		return childsWidth;
	}

	/**
	 * Clamps a scroll step so non-carousel content stops at its ends; returns dx unchanged when
	 * nothing limits it, and 0 when the content fits.
	 */
	private int getLimitedMotionScrollAmount(int dx) {

		int numberOfItems = this.getNumberOfItems();
		int lastChildIndex = numberOfItems - 1;

		// A carousel never reaches an end, so only content that fits stops it.
		if (this.mShouldCarrousel) {
			if (this.checkScrolling() <= 0) {
				return 0;
			}
			return dx;
		} else if (this.checkScrolling() == 0) {
			return 0;
		}

		// A positive step moves content left or up and so exposes the end of the list, while a
		// zero or negative step exposes the start.
		boolean toRight = dx > 0;

		int positionOffset = 0;
		if (toRight) {
			positionOffset = lastChildIndex;
			positionOffset += 0;
			// Uses the last child only when it shows the last item; otherwise the index N - 1
			// usually falls outside the children, getChildAt returns null and dx passes through.
			if (positionOffset - this.mFirstPosition == 0) {
				positionOffset = this.getChildCount() - 1;
			}
		} else {
			positionOffset = 0;
			// Resolves to child 0 only when the last child is child-count minus one, meaning child
			// 0 shows item 0; other values give an index that may not exist.
			positionOffset -= this.mFirstPosition - (this.getChildCount() - 1);
		}

		int deltaX = dx;
		View child = this.getChildAt(positionOffset);
		if (child != null) {

			int childXStart = child.getLeft();
			int childXEnd = child.getRight();
			int childYStart = child.getTop();
			int childYEnd = child.getBottom();
			int minXOffset = this.mPaddingLeft + this.mSpacing;
			int maxXOffset = this.getWidth() - this.mPaddingRight - this.mSpacing;
			int minYOffset = this.mPaddingTop + this.mSpacing;
			int maxYOffset = this.getHeight() - this.mPaddingBottom - this.mSpacing;
			if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Example: width 500, right padding 10, spacing 20 gives a limit of 470; a last
				// child ending at 450 yields 20.
				if (toRight && (childXEnd <= maxXOffset)) {
					deltaX = maxXOffset - childXEnd;
				} else {
					if (!toRight && (childXStart >= minXOffset)) {
						deltaX = minXOffset - childXStart;
					} else {
						if (toRight) {
							deltaX = Math.max(0, dx);
						} else {
							deltaX = Math.min(0, dx);
						}
					}
				}
			} else {
				if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					if (toRight && (childYEnd <= maxYOffset)) {
						deltaX = maxYOffset - childYEnd;
					} else {
						if (!toRight && (childYStart >= minYOffset)) {
							deltaX = minYOffset - childYStart;
						} else {
							if (toRight) {
								deltaX = Math.max(0, dx);
							} else {
								deltaX = Math.min(0, dx);
							}
						}
					}
				} else {
					// Orientations other than portrait and landscape only keep the sign of the
					// step.
					if (toRight) {
						deltaX = Math.max(0, dx);
					} else {
						deltaX = Math.min(0, dx);
					}
				}
			}
		}
		return deltaX;
	}

	/**
	 * Requires a non-null adapter, as do all fill and measure paths that reach it.
	 */
	private int getNumberOfItems() {
		return this.mAdapter.getCount();
	}

	/**
	 * Also called from reset() and from onLayout on data changes, so it must leave mOrientation as
	 * set once it is non-zero.
	 */
	private void initView() {
		this.mFirstPosition = 0;
		mGesture = new GestureDetector(getContext(), mOnGesture);
		this.currOrientation = this.getResources().getConfiguration().orientation;
		// An orientation attribute of 0 (or an absent one) falls back to the device orientation at
		// this moment.
		if (this.mOrientation == 0) {
			this.mOrientation = this.currOrientation;
		}
		this.viewHeight = this.getHeight();
		this.viewWidth = this.getWidth();
	}

	/**
	 * Builds and places a child for a horizontal list. When fromLeft is true, x is its left edge
	 * and the view is appended; otherwise x is its right edge and the view is inserted at index 0.
	 */
	private View makeAndAddViewLandscape(int position, int offset, int x, boolean fromLeft) {

		View child = this.mAdapter.getView(position, null, this);
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Inserting at index 0 keeps child order equal to screen order, which the detach and
		// position logic depend on; the last argument suppresses a new layout request.
		this.addViewInLayout(child, fromLeft ? -1 : 0, params, true);
		// Measured AT_MOST the list size, so a child cannot be laid out larger than the list.
		child.measure(MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(this.getHeight(), MeasureSpec.AT_MOST));
		int childWidth = child.getMeasuredWidth();
		int childTop = this.calculateTop(child, true);
		int childBottom = childTop + child.getMeasuredHeight();
		child.layout(fromLeft ? x : x - childWidth, childTop, fromLeft ? x + childWidth : x, childBottom);
		return child;
	}

	/**
	 * Vertical counterpart. When fromTop is true, y is the top edge and the view is appended;
	 * otherwise y is the bottom edge and the view is inserted first.
	 */
	private View makeAndAddViewPortrait(int position, int offset, int y, boolean fromTop) {

		View child = this.mAdapter.getView(position, null, this);

		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		this.addViewInLayout(child, fromTop ? -1 : 0, params, true);
		child.measure(MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(this.getHeight(), MeasureSpec.AT_MOST));
		int childX = this.calculateLeft(child, true);
		int childWidth = child.getMeasuredWidth();
		int childHeight = child.getMeasuredHeight();
		child.layout(childX, fromTop ? y : y - childHeight, childWidth + childX, fromTop ? y + childHeight : y);
		return child;
	}

	/**
	 * Offset the horizontal location of all children of this view by the specified number of pixels.
	 *
	 * @param offset
	 *            the number of pixels to offset
	 */
	private void offsetChildrenLeftAndRight(int offset) {
		for (int i = this.getChildCount() - 1; i >= 0; i--) {
			final View child = this.getChildAt(i);
			child.offsetLeftAndRight(offset);
		}
	}

	private void offsetChildrenTopAndBottom_2(int offset) {
		for (int i = this.getChildCount() - 1; i >= 0; i--) {
			final View child = this.getChildAt(i);
			child.offsetTopAndBottom(offset);
		}
	}

	/**
	 * Resets the selected view and child views the ListView hosts
	 */
	final void reset() {
		this.initView();
		this.invalidate();
		this.removeAllViewsInLayout();
		this.setSelection(-1);
		this.mSelectedPosition = -1;
		this.dataChanged = true;
	}

	/**
	 * Starts a settling scroll of distance pixels over mAutoScrollingDuration; it does nothing
	 * while another scroll is running or when distance is 0.
	 */
	private void scrollIntoSlots(int distance) {
		if (scroller == null) {
			if (distance != 0) {
				if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					// For a negative distance the scroll starts at Integer.MAX_VALUE and counts
					// down, so each step's last-minus-current difference is positive and moves
					// children left.
					mLastFlingX = distance >= 0 ? 0 : Integer.MAX_VALUE;
					scroller = new Scroller(getContext());
					scroller.startScroll(mLastFlingX, 0, distance, 0, this.mAutoScrollingDuration);

				} else {

					mLastFlingY = distance > 0 ? Integer.MAX_VALUE : 0;
					scroller = new Scroller(getContext());
					scroller.startScroll(0, mLastFlingY, 0, distance, mAutoScrollingDuration);

				}
				// Clears the stop flag that an empty fill may have set, so this scroll can run.
				mShouldStopFling = false;
				// Runs the first step at once; later steps come from computeScroll during the
				// redraws that trackMotionScroll invalidates.
				this.computeScroll();
			}

		}
	}

	/**
	 * Updates view metadata and child states
	 */
	private void updateSelectedItemMetadata() {
		View oldSelectedChild = selectedChild;
		int lastChildIndex = getChildCount() - 1;
		// Counts back from the last child: 4 children with last item 6 and selection 4 give 3 - 2
		// = 1; with wrap, last item 1, selection 8 and 10 items give 3 - 3 = 0.
		View child = this.getChildAt((this.mFirstPosition - this.mSelectedPosition) < 0 ? lastChildIndex - ((this.mFirstPosition + this.getNumberOfItems()) - this.mSelectedPosition)
				: lastChildIndex - (this.mFirstPosition - this.mSelectedPosition));

		this.selectedChild = child;

		if (child != null) {
			child.setSelected(false);
			child.setFocusableInTouchMode(true);
			child.requestFocus();
		}

		if (oldSelectedChild != null && oldSelectedChild != child) {
			oldSelectedChild.setSelected(false);
			oldSelectedChild.setFocusableInTouchMode(false);
		}
	}

	/**
	 * Called by the framework while drawing; it advances the Scroller and feeds the coordinate
	 * change into trackMotionScroll as a drag-like step.
	 */
	@Override
	public void computeScroll() {
		if (this.scroller != null) {
			boolean more = this.scroller.computeScrollOffset();
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();
			// Differences run opposite to the coordinates: a scroller moving from MAX_VALUE
			// downward produces positive steps, matching GestureDetector scroll distances.
			this.trackMotionScroll(mLastFlingX - x, mLastFlingY - y);
			// The scroller is dropped once it finishes or when a fill from an empty list requested
			// a stop, so the next scroll can build a new one.
			if (more && !this.mShouldStopFling) {
				mLastFlingX = x;
				mLastFlingY = y;
			} else {
				if (scroller != null) {
					scroller.forceFinished(true);
				}
				scroller = null;
			}
		}

	}

	@Override
	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * No properties are supported: every id reads as null.
	 */
	@Override
	public Object getProperty(int propertyId) {
		return null;
	}

	/**
	 * Always null; the chosen item is tracked by mSelectedPosition and focus instead.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (mAdapter == null) {
			return;
		}
		// On a data change, every old child is dropped before anything is rebuilt.
		if (this.dataChanged) {
			this.initView();
			this.removeAllViewsInLayout();
		}

		int numberOfItems = this.getNumberOfItems();
		if (numberOfItems == 0) {
			return;
		}

		for (int i = 0; i < numberOfItems; i++) {
			View child = this.mAdapter.getView(i, null, this);
			if (child != null) {
				child.invalidate();
			}
		}

		// The rebuild: choose the last-child position, optionally center the selected item, then
		// fill both sides.
		if (this.dataChanged) {
			detachAllViewsFromParent();
			this.mFirstPosition = this.mSelectedPosition > 0 ? mSelectedPosition : 0;
			View child = this.mAdapter.getView(this.mFirstPosition, null, this);

			if (child != null) {
				child.measure(MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(this.getHeight(), MeasureSpec.AT_MOST));
				int childWidth = child.getMeasuredWidth();
				int childSpacing = this.mSpacing;
				// Example: width 500, child 100 wide, spacing 20 gives floor(500 / 120) = 4
				// children per screen.
				int limit = (int) Math.floor((double) this.getWidth() / (childWidth + childSpacing));

				// With 10 items and selection 8, 10 - 8 - 4 = -2 moves the start back to 6, so the
				// run does not end short of the screen.
				int endOverflow = this.getNumberOfItems() - this.mSelectedPosition - limit;
				if (endOverflow < 0) {
					this.mFirstPosition = Math.max(0, this.mFirstPosition + endOverflow);
				}
			}
			// A carousel places the start item first and shifts it to the center, and the fills
			// then add neighbours around it on both sides.
			if (mShouldCarrousel) {
				switch (this.mOrientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					child = this.makeAndAddViewPortrait(mFirstPosition, 0, 0, true);
					int carrouselOffsetTop = getCenterOfVerticalList() - getCenterOfVerticalView(child);
					child.offsetTopAndBottom(carrouselOffsetTop);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					child = this.makeAndAddViewLandscape(mFirstPosition, 0, 0, true);
					int carrouselOffsetLeft = getCenterOfList() - getCenterOfView(child);
					child.offsetLeftAndRight(carrouselOffsetLeft);
					break;

				default:
					break;
				}

				// Offset the inicial one to the center..
			} else if (checkScrolling() == 0) {
				this.mFirstPosition = 0;
			}

			// Filling forward first and backward second matters: the backward fill counts back
			// from the last child that the forward fill left behind.
			if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.fillListRight();
				this.fillListLeft();
			} else {
				this.fillListTop();
				this.fillListBottom();
			}

			this.dataChanged = false;
		}

		// A real selection gets focus; otherwise, with auto-scrolling on, the negative value is
		// passed on and centers the strip only when it equals AUTOSCROLLING.
		if (this.mSelectedPosition >= 0) {
			this.updateSelectedItemMetadata();
		} else if (mAutoScrolling) {
			autoScrolling(this.mSelectedPosition);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All gestures go through the detector; its result is the return value, and onDown returns
		// true so the whole gesture keeps arriving.
		boolean retValue = mGesture.onTouchEvent(event);

		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
			dispatchUnpress();
			break;

		case MotionEvent.ACTION_CANCEL:
			dispatchUnpress();
			break;
		}
		return retValue;
	}

	/**
	 * A null adapter fails at registerDataSetObserver; the old adapter's observer is removed first
	 * so it stops triggering rebuilds.
	 */
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		if (null != this.mAdapter) {
			this.mAdapter.unregisterDataSetObserver(this.mDataObserver);
		}

		this.mAdapter = adapter;
		this.mAdapter.registerDataSetObserver(this.mDataObserver);

		this.reset();
	}

	/**
	 * Adapter callbacks. A content change triggers a rebuild on the next layout, requested only
	 * while the list is visible, while invalidation resets everything.
	 */
	private DataSetObserver mDataObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			dataChanged = true;
			MobiListView.this.invalidate();
			if (MobiListView.this.getVisibility() == View.VISIBLE) {
				MobiListView.this.requestLayout();
			}
		}

		@Override
		public void onInvalidated() {
			reset();
		}

	};

	@Override
	public void setDelegate(UiCustomViewDelegate delegate) {
		this.customViewDelegate = delegate;
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.mOnItemSelected = listener;
	}

	@Override
	public boolean setProperty(int propertyId, Object propertyValue) {
		return false;
	}

	/**
	 * Records the position for focus and for auto-centering; -1 means no selection.
	 */
	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		this.mSelectedPosition = position;
	}

	/**
	 * Shared step for drags, flings and settling scrolls. dx and dy use GestureDetector's sign,
	 * positive when the finger moves left or up, and children move the opposite way.
	 */
	void trackMotionScroll(int dx, int dy) {
		if (getChildCount() == 0) {
			return;
		}
		int direction = -1;
		int xoffset = 0;
		int yoffset = 0;
		switch (mOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			direction = dy > 0 ? TOTOP : TOBOTTOM;
			int limitedYOffset = this.getLimitedMotionScrollAmount(dy);

			// When the step is clamped, only a running scroller applies the clamped amount and
			// stops; a clamped drag step leaves the children where they are.
			if (limitedYOffset != dy) {
				if (scroller != null) {
					scroller.forceFinished(true);
					scroller = null;
					yoffset = limitedYOffset;
				}

			} else {
				yoffset = -limitedYOffset;
			}

			// Order matters here: move first, then drop children now past the edge, then fill the
			// side that opened.
			this.offsetChildrenTopAndBottom_2(yoffset);
			this.detachOffScreenChildren(direction);

			// A downward move exposes space at the top, which fillListBottom fills from above the
			// first child.
			if (direction == TOBOTTOM) {
				this.fillListBottom();
			} else {
				this.fillListTop();
			}

			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			direction = dx > 0 ? TOLEFT : TORIGHT;
			int limitedXOffset = this.getLimitedMotionScrollAmount(dx);

			if (limitedXOffset != dx) {
				if (scroller != null) {
					scroller.forceFinished(true);
					scroller = null;
					xoffset = limitedXOffset;
				}

			} else {
				xoffset = -limitedXOffset;
			}

			this.offsetChildrenLeftAndRight(xoffset);
			this.detachOffScreenChildren(direction);

			// Children moving left open space on the right, which is filled after the last child.
			if (direction == TOLEFT) {
				this.fillListRight();
			} else {
				this.fillListLeft();
			}
			break;

		default:
			break;
		}

		if (mSelectedPosition >= 0) {
			this.updateSelectedItemMetadata();
		}

		// Redrawing also makes the framework call computeScroll, which drives the next scroller
		// step.
		invalidate();
	}

	protected void layout(int delta, boolean animate) {
		throw new AbstractMethodError();
	}

	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Touching down stops a running fling or settle, so the finger catches the list.
			if (MobiListView.this.scroller != null) {
				if (!MobiListView.this.scroller.isFinished()) {
					MobiListView.this.scroller.forceFinished(true);
				}
			}
			// The result is used as a child index to mark the touched child as pressed.
			int index = MobiListView.this.pointToPosition((int) e.getX(), (int) e.getY());
			if (index >= 0) {
				View child = getChildAt(index);
				child.setPressed(true);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Any running scroll is replaced by the new fling.
			if (MobiListView.this.scroller != null) {
				MobiListView.this.scroller.forceFinished(true);
				scroller = null;
			}

			if (MobiListView.this.mShouldCarrousel) {

				int position = 0;

				if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {

					if (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
						if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
							// Starting at the end of the range opposite the motion gives the fling
							// room inside its 0 to Integer.MAX_VALUE bounds; a negative velocity
							// starts at MAX_VALUE and counts down.
							position = velocityY < 0 ? Integer.MAX_VALUE : 0;
							mLastFlingY = position;
							MobiListView.this.mShouldStopFling = false;
							scroller = new Scroller(getContext());
							scroller.fling(0, mLastFlingY, 0, (int) velocityY, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);

							MobiListView.this.computeScroll();
						}
					}
				}
				if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
							position = velocityX < 0 ? Integer.MAX_VALUE : 0;
							mLastFlingX = position;
							MobiListView.this.mShouldStopFling = false;
							scroller = new Scroller(getContext());
							scroller.fling(position, 0, (int) velocityX, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
							MobiListView.this.computeScroll();
						}
					}
				}

			} else {
				// Without a carousel, only horizontal velocity is used, whatever the orientation.
				if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int position = velocityX < 0 ? Integer.MAX_VALUE : 0;
					mLastFlingX = position;
					MobiListView.this.mShouldStopFling = false;
					scroller = new Scroller(getContext());
					scroller.fling(position, 0, (int) velocityX, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
					MobiListView.this.computeScroll();
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			// GestureDetector distances are the previous position minus the current one, the sign
			// trackMotionScroll expects.
			MobiListView.this.trackMotionScroll((int) distanceX, (int) distanceY);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			int index = MobiListView.this.pointToPosition((int) e.getX(), (int) e.getY());
			if (index >= 0) {
				View child = getChildAt(index);
				dispatchUnpress();
				if (MobiListView.this.mOnItemSelected != null) {
					// mFirstPosition is the last child's item, so the tapped child's item is counted
					// back from it, wrapping past 0 in carousel mode.
					int position = MobiListView.this.mFirstPosition - (getChildCount() - 1 - index);
					if (position < 0) {
						position += getNumberOfItems();
					}
					// The item id comes from the adapter for the wrapped position, so the listener
					// gets adapter coordinates, not child indices.
					MobiListView.this.mOnItemSelected.onItemSelected(MobiListView.this, child, position, mAdapter.getItemId(position));
				}
			}

			return true;

		}

	};

}
