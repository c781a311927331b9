/*
 * A horizontally scrolling strip that shows adapter items as child views laid out side by side. A
 * GestureDetector turns drags and flings into trackMotionScroll calls: each call shifts the
 * children, detaches those that left the padded area, and asks the adapter for new views on the
 * side that opened up. Flings and the corrective bounce run on a Scroller whose per-frame steps
 * computeScroll feeds back into trackMotionScroll. onLayout rebuilds all children from the
 * selected item when the data changed or a selection is pending. Child index i always shows
 * adapter item mFirstPosition + i, so every fill and detach keeps mFirstPosition in step.
 */
package com.symerex.client.ui;

import android.content.Context;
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

public class HorizontalListView extends AbsSpinner implements UiCustomView {

    /**
     * Flings slower than this horizontal speed are ignored; GestureDetector reports velocity in
     * pixels per second.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private UiCustomViewDelegate customViewDelegate;

    private int mGravity = Gravity.CENTER_VERTICAL;

    protected SpinnerAdapter mAdapter;

    private int mSpacing;

    private int mPaddingLeft;

    private int mPaddingRight;

    private int mPaddingTop;

    private int mPaddingBottom;

    private int mCurrentX;

    /**
     * Integer.MAX_VALUE means the scroll limit is not known yet; the fill methods estimate it from
     * the first child they add, assuming every item has that child's width.
     */
    private int mMaxX;

    /**
     * Adapter index that onLayout places first, at the left padding plus spacing.
     */
    private int mSelectedPosition;

    private View selectedChild;
    
    int mFirstPosition;

    /**
     * Running scroll offset, copied into mCurrentX after each scroll; onLayout carries it across a
     * data-change rebuild.
     */
    int mNextX;

    private GestureDetector mGesture;

    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

	@Override
	public boolean onDown(MotionEvent e) {
	    if (scroller != null && !scroller.isFinished()) {
		scroller.forceFinished(true);
	    }
	    int position = pointToPosition((int) e.getX(), (int) e.getY());
	    if (position >= 0) {
		getChildAt(position).setPressed(true);
	    }
	    return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		// Leftward flings (negative velocity) start at MAX_VALUE so the scroller's x falls, and
		// rightward ones start at 0. computeScroll takes delta = mLastFlingX - x, so a leftward
		// fling stepping from MAX to MAX-30 yields +30 and shifts the children 30 px left.
		int originX = (velocityX < 0) ? Integer.MAX_VALUE : 0;
		mLastFlingX = originX;
		mShouldStopFling = false;
		scroller = new Scroller(getContext());
		scroller.fling(originX, 0, (int) velocityX, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
		computeScroll();
	    }
	    return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	    // distanceX is the previous position minus the current one, so dragging left gives a
	    // positive value, matching trackMotionScroll's convention that positive means move content
	    // left.
	    mNextX += (int) distanceX;
	    trackMotionScroll((int) distanceX);
	    return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
	    // The result is a child index; the adapter position passed to the listeners is that index
	    // plus mFirstPosition.
	    int position = pointToPosition((int) e.getX(), (int) e.getY());
	    if (position >= 0) {
		View child = getChildAt(position);
		dispatchUnpress();
		if (mOnItemClicked != null) {
		    mOnItemClicked.onItemClick(HorizontalListView.this, child, mFirstPosition + position,
			    mAdapter.getItemId(mFirstPosition + position));
		}
		if (mOnItemSelected != null) {
		    mOnItemSelected.onItemSelected(HorizontalListView.this, child, mFirstPosition + position,
			    mAdapter.getItemId(mFirstPosition + position));
		}
	    }
	    return true;
	}
    };

    /**
     * Set when a fill starts from an empty strip; computeScroll ends the running fling on its next
     * step once it sees this.
     */
    boolean mShouldStopFling;

    boolean dataChanged = false;

    int mLastFlingX;

    /**
     * Pending selection from setSelection, -1 when none; onLayout consumes it and resets it to -1.
     */
    private int selectedPosition = -1;

    AdapterView.OnItemSelectedListener mOnItemSelected;

    AdapterView.OnItemClickListener mOnItemClicked;

    /**
     * True while the corrective scroll started by scrollIntoSlots runs, so trackMotionScroll does
     * not start another one; computeScroll clears it when the scroller ends.
     */
    private boolean mBounce = false;

    protected Scroller scroller;

    private DataSetObserver mDataObserver = new DataSetObserver() {

	@Override
	public void onChanged() {
	    // The flag makes the next onLayout discard all children and rebuild them; a layout pass is
	    // requested only while the view is visible.
	    dataChanged = true;
	    invalidate();
	    if (HorizontalListView.this.getVisibility() == View.VISIBLE) {
		requestLayout();
	    }
	}

	@Override
	public void onInvalidated() {
	    reset();
	}
    };

    public HorizontalListView(Context context) {
	this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
	this(context, attrs, 2131099693);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	TypedArray hlvAttributes = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView, defStyle, 0);
	int attributesLength = hlvAttributes.getIndexCount();
	for (int i = 0; i < attributesLength; i++) {
	    int attr = hlvAttributes.getIndex(i);
	    switch (attr) {
	    // Only the styleable's first attribute is read, as the item spacing in pixels with 20 as
	    // fallback; without it mSpacing stays 0.
	    case 0:
		mSpacing = hlvAttributes.getDimensionPixelSize(attr, 20);
		break;
	    }
	}
	hlvAttributes.recycle();

	// set Padding
	mPaddingBottom = getPaddingBottom();
	// Padding is cached once here; later padding changes are not picked up by layout or scrolling.
	mPaddingTop = getPaddingTop();
	mPaddingLeft = getPaddingLeft();
	mPaddingRight = getPaddingRight();

	initView();
    }

    /**
     * During layout a new child has only a measured height, hence the flag. Centre example: height
     * 100, padding 10 and 10, child 40 gives 40 px free and a top of 30.
     */
    private int calculateTop(View child, boolean duringLayout) {
	int myHeight = getHeight();
	int childHeight = duringLayout ? child.getMeasuredHeight() : child.getHeight();
	int childTop;
	switch (mGravity) {
	case Gravity.TOP:
	    childTop = mPaddingTop;
	    break;
	case Gravity.CENTER_VERTICAL:
	    int availableSpace = myHeight - mPaddingTop - mPaddingBottom - childHeight;
	    childTop = mPaddingTop + (availableSpace / 2);
	    break;
	case Gravity.BOTTOM:
	    childTop = myHeight - mPaddingBottom - childHeight;
	    break;
	// mGravity is set only at its declaration, so the centre case is the one taken.
	default:
	    childTop = 0;
	    break;
	}

	return childTop;
    }

    /**
     * Going left, counts the leading children whose right edge is left of the padding; going
     * right, counts trailing children whose left edge is past the right padding, with start ending
     * at the lowest such index. For example, with 5 children and the last two off screen, start is
     * 3 and count is 2.
     */
    private void detachOffScreenChildren(boolean toLeft) {
	int numChildren = getChildCount();
	int start = 0;
	int count = 0;
	if (toLeft) {
	    final int left = mPaddingLeft;
	    for (int i = 0; i < numChildren; i++) {
		final View child = getChildAt(i);
		if (child.getRight() >= left) {
		    break;
		} else {
		    count++;
		}
	    }
	} else {
	    final int right = getWidth() - mPaddingRight;
	    for (int i = numChildren - 1; i >= 0; i--) {
		final View child = getChildAt(i);
		if (child.getLeft() <= right) {
		    break;
		} else {
		    start = i;
		    count++;
		}
	    }
	}

	// update views and firstposition
	detachViewsFromParent(start, count);
	// Only leading detachments change which item child 0 shows, so only they advance
	// mFirstPosition; a count of 0 changes nothing.
	if (toLeft) {
	    mFirstPosition += count;
	}
    }

    final void dispatchUnpress() {
	for (int i = getChildCount() - 1; i >= 0; i--) {
	    getChildAt(i).setPressed(false);
	}
	setPressed(false);
    }

    /**
     * Prepends items downward from mFirstPosition - 1, placing each view's right edge one spacing
     * left of the current first child, until the edge reaches the left padding or position 0 is
     * placed.
     */
    private void fillListLeft() {
	int itemSpacing = mSpacing;
	int galleryLeft = mPaddingLeft;

	// get currently left most view
	View prevIterationView = getChildAt(0);
	int curPosition;
	int curRightEdge;
	if (prevIterationView != null) {
	    curPosition = mFirstPosition - 1;
	    curRightEdge = prevIterationView.getLeft() - itemSpacing;
	} else {
	    // set default to be the right-most position
	    curRightEdge = getWidth() - mPaddingRight;
	    curPosition = 0;
	    mShouldStopFling = true;
	}

	while (curRightEdge > galleryLeft && curPosition >= 0) {
	    int rel = curPosition - mSelectedPosition;
	    prevIterationView = makeAndAddView(curPosition, rel, curRightEdge, false);
	    // Each prepend makes the new view child 0, so mFirstPosition must follow it.
	    mFirstPosition = curPosition;
	    curRightEdge = prevIterationView.getLeft() - itemSpacing;
	    curPosition--;
	    if (mMaxX == Integer.MAX_VALUE) {
		int count = mAdapter.getCount();
		// Example: child width 100, spacing 20, 10 items, view width 500, left padding 0 gives
		// 1200 - 500 = 700.
		mMaxX = mPaddingLeft - getWidth() + (prevIterationView.getWidth() + mSpacing) * count;
	    }
	}
    }

    /**
     * Appends items from mFirstPosition + childCount rightward until the next left edge passes the
     * right padding or the adapter runs out; with no children it starts from the last item at the
     * left padding.
     */
    private void fillListRight() {
	int itemSpacing = mSpacing;
	int galleryRight = getWidth() - mPaddingRight;

	int numChildren = getChildCount();
	int numItems = mAdapter.getCount();

	// get currently right most view
	View prevIterationView = getChildAt(numChildren - 1);
	int nextPosition;
	int nextLeftEdge;
	if (prevIterationView != null) {
	    nextPosition = mFirstPosition + numChildren;
	    nextLeftEdge = prevIterationView.getRight() + itemSpacing;
	} else {
	    // set default to be the left-most position
	    nextPosition = numItems - 1;
	    mFirstPosition = nextPosition;
	    nextLeftEdge = mPaddingLeft;
	    mShouldStopFling = true;
	}

	while (nextLeftEdge < galleryRight && nextPosition < numItems) {
	    int rel = nextPosition - mSelectedPosition;
	    prevIterationView = makeAndAddView(nextPosition, rel, nextLeftEdge, true);
	    // Recomputed from the child count so it stays consistent with mFirstPosition rather than
	    // being incremented separately.
	    nextPosition = mFirstPosition + getChildCount();
	    nextLeftEdge = prevIterationView.getRight() + itemSpacing;
	    if (mMaxX == Integer.MAX_VALUE) {
		mMaxX = mPaddingLeft + (prevIterationView.getWidth() + mSpacing) * numItems - getWidth();
	    }
	}
    }

    private void initView() {
	mFirstPosition = 0;
	mCurrentX = 0;
	mNextX = 0;
	mMaxX = Integer.MAX_VALUE;
	mGesture = new GestureDetector(getContext(), mOnGesture);
    }

    private View makeAndAddView(int pos, int rel, int x, boolean childAdded) {
	View view;
	// A null convertView makes the adapter build a new view each time; detached children are not
	// reused.
	view = mAdapter.getView(pos, null, this);
	setUpChild(view, rel, x, childAdded);
	return view;
    }

    private void offsetChildrenLeftAndRight(int offset) {
	int numChildren = getChildCount();
	for (int i = numChildren - 1; i >= 0; i--) {
	    getChildAt(i).offsetLeftAndRight(offset);
	}
    }

    /**
     * Clears scroll state and children, drops any pending selection, and flags a rebuild for the
     * next onLayout.
     */
    final void reset() {
	initView();
	invalidate();
	removeAllViewsInLayout();
	setSelection(-1);
	dataChanged = true;
    }

    /**
     * The value is a pixel distance: trackMotionScroll passes the clamped delta, and startScroll
     * moves the scroller that far over its default duration, using the same origin convention as a
     * fling, while computeScroll applies the steps.
     */
    private void scrollIntoSlots(int velocityX) {
	if (velocityX == 0) {
	    return;
	}
	int originX = (velocityX < 0) ? Integer.MAX_VALUE : 0;
	mLastFlingX = originX;
	if (velocityX > mMaxX) {
	    velocityX -= getWidth();
	}
	scroller = new Scroller(getContext());
	scroller.startScroll(originX, 0, velocityX, 0);
	computeScroll();
    }

    private void setUpChild(View child, int offset, int x, boolean childAdded) {
	// Respect layout params that are already in the view. Otherwise
	// make some up...
	ViewGroup.LayoutParams lp = child.getLayoutParams();
	if (lp == null) {
	    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	// Index -1 appends and 0 prepends, matching the fill direction; the final true avoids
	// requesting another layout while one is running.
	addViewInLayout(child, childAdded ? -1 : 0, lp, true);

	// Get measure specs
	child.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
		View.MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	// Get top and bot for child within our layout
	int childWidth = child.getMeasuredWidth();
	// The child is measured with this view's size as an upper bound.
	int childLeft;
	int childRight;
	int childTop = calculateTop(child, true);
	int childHeight = child.getMeasuredHeight();
	int childBottom = childTop + childHeight;
	// When appending, x is the child's left edge; when prepending, it is the right edge.
	if (childAdded) {
	    childLeft = x;
	    childRight = childLeft + childWidth;
	} else {
	    childLeft = x - childWidth;
	    childRight = x;
	}
	child.layout(childLeft, childTop, childRight, childBottom);
    }

    private void updateSelectedItemMetadata() {
	View oldChild = selectedChild;
	// The selected item's child index is its adapter position minus mFirstPosition; if that item
	// is not on screen there is nothing to mark.
	View child = selectedChild = getChildAt(mSelectedPosition - mFirstPosition);
	if (child == null) {
	    return;
	}
	child.setSelected(true);
	child.setFocusable(true);
	child.requestFocus();

	if (oldChild != null) {
	    oldChild.setSelected(false);
	    oldChild.setFocusable(false);
	}
    }

    /**
     * Applies one scroller step per call. trackMotionScroll invalidates the view, and the
     * following draw calls this again, which keeps the animation going until the scroller
     * finishes.
     */
    @Override
    public void computeScroll() {
	if (scroller == null) {
	    return;
	}
	boolean more = scroller.computeScrollOffset();
	int x = scroller.getCurrX();
	int delta = mLastFlingX - x;

	mNextX += delta;
	trackMotionScroll(delta);

	// Ends the scroll when the scroller is done or a fill hit an empty strip, and clears the
	// bounce flag.
	if (more && !mShouldStopFling) {
	    mLastFlingX = x;
	} else {
	    if (scroller != null) {
		scroller.forceFinished(true);
	    }
	    scroller = null;
	    mBounce = false;
	}
    }

    @Override
    public SpinnerAdapter getAdapter() {
	return mAdapter;
    }

    /**
     * Returns deltaX unchanged unless the extreme item (the last one when moving left, the first
     * one when moving right) is on screen and already within spacing of its padded edge. In that
     * case it returns the distance that edge needs: moving left with the last child's right edge
     * at 450 and a limit of 480 gives 30.
     */
    int getLimitedMotionScrollAmount(boolean motionToLeft, int deltaX) {
	int extremeItemPosition = motionToLeft ? mAdapter.getCount() - 1 : 0;
	View extremeChild = getChildAt(extremeItemPosition - mFirstPosition);
	if (extremeChild != null) {
	    int extremeChildLeft = extremeChild.getLeft();
	    int extremeChildRight = extremeChild.getRight();
	    int leftLimit = mPaddingLeft + mSpacing;
	    int rightLimit = getWidth() - mPaddingRight - mSpacing;
	    if (motionToLeft) {
		if (extremeChildRight <= rightLimit) {
		    return rightLimit - extremeChildRight;
		}
	    } else {
		if (extremeChildLeft >= leftLimit) {
		    return leftLimit - extremeChildLeft;
		}
	    }
	    if (motionToLeft) {
		return Math.max(0, deltaX);
	    } else {
		return Math.min(0, deltaX);
	    }
	}
	return deltaX;
    }

    @Override
    public Object getProperty(int propertyId) {
	return null;
    }

    @Override
    public View getSelectedView() {
	return null;
    }

    protected void layout(int delta, boolean animate) {
	throw new AbstractMethodError();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	super.onLayout(changed, l, t, r, b);

	// Nothing is rebuilt unless the data changed or a selection is pending.
	if (mAdapter == null || !(dataChanged || selectedPosition >= 0)) {
	    return;
	}
	
	if (dataChanged) {
	    // Used to reset mFirstItem if layout jumped to previous one when the
	    // scroller is inactive and thus removing views from the screen
	    int offset = mCurrentX;
	
	    // initView zeroes the offset, so the value saved before the call is restored afterwards.
	    initView();
	    removeAllViewsInLayout();
	
	    mNextX = offset;
	
	    dataChanged = false;
	}
	
	if (mAdapter.getCount() == 0) {
	    return;
	}

	// remove all old views, whole layout
	detachAllViewsFromParent();
	// A pending selection of 0 or -1 both start the layout at item 0.
	mSelectedPosition = selectedPosition > 0 ? selectedPosition : 0;
	mFirstPosition = mSelectedPosition;
	selectedPosition = -1;
	// The selected item is placed at x = spacing and then shifted by the left padding; the right
	// side is filled first, then the left.
	View curChild = makeAndAddView(mSelectedPosition, 0, mSpacing, true);
	curChild.offsetLeftAndRight(mPaddingLeft);
	fillListRight();
	fillListLeft();
	mCurrentX = mNextX;
	updateSelectedItemMetadata();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	boolean retValue = mGesture.onTouchEvent(event);

	int action = event.getAction();
	// Pressed state set in onDown is cleared when the finger lifts or the gesture is cancelled.
	if (action == MotionEvent.ACTION_UP) {
	    // Helper method for lifted finger
	    dispatchUnpress();
	} else if (action == MotionEvent.ACTION_CANCEL) {
	    dispatchUnpress();
	}
	return retValue;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
	if (mAdapter != null) {
	    mAdapter.unregisterDataSetObserver(mDataObserver);
	}
	mAdapter = adapter;
	mAdapter.registerDataSetObserver(mDataObserver);
	reset();
    }

    @Override
    public void setDelegate(UiCustomViewDelegate delegate) {
	customViewDelegate = delegate;
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
	mOnItemClicked = listener;
    }

    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
	mOnItemSelected = listener;
    }

    @Override
    public boolean setProperty(int propertyId, Object obj) {
	return false;
    }

    @Override
    public void setSelection(int position) {
	super.setSelection(position);
	// Stored so that the next onLayout lays out the strip starting from this item.
	selectedPosition = position;
    }

    void trackMotionScroll(int deltaX) {
	if (getChildCount() == 0) {
	    return;
	}

	boolean toLeft = deltaX > 0;

	int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);

	// When the move would pass the end, the children are not moved; a running fling is instead
	// replaced by a bounce that scrolls the clamped distance.
	if (limitedDeltaX != deltaX) {
	    if(scroller!=null && !mBounce){
		    scroller.forceFinished(true);
		    scroller=null;
		    mBounce = true;
		    scrollIntoSlots(limitedDeltaX);
	    }
	    deltaX=0;
	} else {
	    // Positive deltaX means content moves left, so the child offset is negated: a delta of 15
	    // shifts every child by -15.
	    deltaX = -limitedDeltaX;
	}
	
	// translate all the views
	offsetChildrenLeftAndRight(deltaX);

	// remove and store views (removal of views) out of screen and set
	// firstPosition
	detachOffScreenChildren(toLeft);

	// fill up more Right/Left
	if (toLeft) {
	    // Detaching first means the fill starts from the children that remain at the edge.
	    fillListRight();
	} else {
	    fillListLeft();
	}
	// Update scroll position
	mCurrentX = mNextX;
	invalidate();
    }
}
