/*
 * Lays out adapter views in a horizontal row, creating a fresh child for each visible item and
 * dropping children that leave the padded area, and can wrap item positions so the row behaves as
 * an endless carousel. onLayout rebuilds the row after the data or adapter changes, placing the
 * selected or first item and then filling rightwards and leftwards. Touch drags, flings and auto
 * scrolls all end in trackMotionScroll, which shifts the children, detaches off-screen ones and
 * refills the side that opened up. Flings and auto scrolls run on a Scroller that computeScroll
 * steps, turning each change in its x into a scroll amount. mFirstPosition holds the adapter
 * position of the rightmost child, and the fill, selection and tap code count child indices back
 * from it.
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

/**
 * Horizontally scrolling list of adapter views that can optionally wrap around as a carousel.
 */
public class MobiHorizontalCarousel extends AbsSpinner implements UiCustomView
{
    /**
     * Minimum horizontal fling speed, in pixels per second as GestureDetector reports it; slower
     * flings are ignored.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Selection value for which autoScrolling centers the row; any other argument leaves it idle.
     */
    private static final int AUTOSCROLLING = -10;                    

    /**
     * Gap between neighbouring children, also used as the edge margin when scrolls are limited.
     */
    private int mSpacing; // In pixels
    private int mGravity = Gravity.CENTER_VERTICAL;

    private View selectedChild;

    private GestureDetector mGesture;

    /**
     * Running fling or auto scroll, or null when none runs; scrollIntoSlots starts only while it
     * is null, and computeScroll drops it once it finishes.
     */
    protected Scroller scroller;
    /**
     * Scroller x from the previous step; computeScroll moves the children by the difference to the
     * current x.
     */
    int mLastFlingX;
    /**
     * Scroll extent used by scrollIntoSlots; Integer.MAX_VALUE means not yet computed, and
     * initView resets it so it is recomputed after data changes.
     */
    private int mMaxX;
    private int mAutoScrollingDuration;
    private boolean mAutoScrolling = false; // true means auto scrolling should be done
    
    AdapterView.OnItemSelectedListener mOnItemSelected;

    /**
     * Padding is captured once in the constructor, so later padding changes are not seen by layout
     * or scrolling.
     */
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mPaddingTop;
    private int mPaddingBottom;

    /**
     * Set when the adapter or its data changes; onLayout rebuilds all children while it is set and
     * then clears it. It stays set if the adapter is empty.
     */
    boolean dataChanged = false;
    private boolean mShouldCarrousel = false;

    /**
     * Adapter position of the selected item, or -1 for none; only setSelection and reset write it.
     */
    private int mSelectedPosition;
    /**
     * Despite its name, the adapter position of the rightmost child: fillListRight sets it for
     * each appended child and detachOffScreenChildren steps it back when right-hand children are
     * removed.
     */
    private int mFirstPosition;

    protected SpinnerAdapter mAdapter;
    private UiCustomViewDelegate customViewDelegate;

    /**
     * When true, computeScroll ends the running scroller after its next step; a fill that finds no
     * children sets it, and each new fling or auto scroll clears it.
     */
    boolean mShouldStopFling;

    public MobiHorizontalCarousel(Context context)
    {
        this(context, null);
    }

    public MobiHorizontalCarousel(Context context, AttributeSet attrs)
    {
        this(context, attrs, 2131099693);
    }

    public MobiHorizontalCarousel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Index values 0 to 3 below are positions in the HorizontalListView styleable: spacing,
        // carousel wrap, auto scrolling and its duration in milliseconds. The defaults of 20 px
        // and 500 apply only to attributes that appear; absent ones leave the field at its initial
        // value.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView, defStyle, 0);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            int attr = a.getIndex(i);
            switch (attr)
            {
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
                default:
                    break;
            }
        }

        a.recycle();

        mPaddingBottom = getPaddingBottom();
        mPaddingTop = getPaddingTop();
        mPaddingLeft = getPaddingLeft();
        mPaddingRight = getPaddingRight();

        initView();
    }
    
    /**
     * Scrolls so the child just right of the middle of the visible children lands at the center of
     * the padded area. With 4 children centerPos is (4 - 1) / 2 = 1 and child 2 is used; with 5
     * children it is child 3. Nothing happens with fewer than two children.
     */
    private void autoScrolling(int numScroll)
    {
        if (numScroll == AUTOSCROLLING)
        {
            View child = null;
            int numVisible = getChildCount(); // Check whether # of visible buttons > 1
            if (numVisible > 1)
            {
                int centerPos = (numVisible - 1) / 2;
                child = this.getChildAt(centerPos + 1);
                // Move the center position of list to center of view
                scrollIntoSlots(getCenterOfList() - getCenterOfView(child));
            }
        }
        
        return;
    }

    /**
     * Returns the child's top for the vertical gravity, using the measured height during layout
     * because the child has no size yet. Example for CENTER_VERTICAL: height 100, top and bottom
     * padding 10 and child 40 give available space 40 and top 10 + 20 = 30. Other gravities give
     * 0.
     */
    private int calculateTop(View child, boolean duringLayout)
    {
        int myHeight = getHeight();
        int childHeight = duringLayout ? child.getMeasuredHeight() : child.getHeight();

        int childTop = 0;

        switch (mGravity)
        {
            case Gravity.TOP:
                childTop = mPaddingTop;
                break;
            case Gravity.CENTER_VERTICAL:
                final int availableSpace = myHeight - mPaddingTop - mPaddingBottom - childHeight;
                childTop = mPaddingTop + (availableSpace / 2);
                break;
            case Gravity.BOTTOM:
                childTop = myHeight - mPaddingBottom - childHeight;
                break;
            default:
                break;
        }

        return childTop;
    }

    /**
     * Returns how far the estimated total row width exceeds the padded width, or 0 when everything
     * fits. Example: 5 items 100 px wide with spacing 20 total 600; a 400 px view with 10 px
     * padding on each side has 380 px, giving 220.
     */
    private int checkScrolling()
    {
        int result = 0;
        int childWidth = 0;

        int listWidth = getWidth() - (mPaddingLeft + mPaddingRight);

        childWidth = getChildsWidth() - listWidth;
        if (childWidth > 0)
        {
            result = childWidth;
        }
        return result;
    }

    /**
     * Removes the run of children that have fully left the padded area on the side the content
     * moved toward, stopping at the first child still visible, since children are kept in screen
     * order. Removing from the right also steps mFirstPosition back once per child, wrapping from
     * -1 to the last item, so it keeps naming the rightmost child; removing from the left leaves
     * it unchanged.
     */
    private void detachOffScreenChildren(boolean toLeft)
    {
        int numChildren = getChildCount();
        int start = 0;
        int count = 0;

        int numItems = getNumberOfItems();

        if (toLeft)
        {
            final int left = mPaddingLeft;
            for (int i = 0; i < numChildren; i++)
            {
                final int childRight = getChildAt(i).getRight();
                if (childRight < left)
                {
                    count++;
                } else
                {
                    break;
                }
            }
        } else
        {
            final int right = getWidth() - mPaddingRight;
            for (int i = numChildren - 1; i >= 0; i--)
            {
                final int childLeft = getChildAt(i).getLeft();
                if (childLeft > right)
                {
                    // start ends as the lowest removed index, so a single removeViewsInLayout call
                    // drops the whole right-hand run.
                    start = i;
                    count++;
                    mFirstPosition--;
                    if (mFirstPosition < 0)
                    {
                        mFirstPosition = numItems - 1;
                    }
                } else
                {
                    break; // Assuming these are sorted, bail
                }
            }
        }
        removeViewsInLayout(start, count);
    }

    final void dispatchUnpress()
    {
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            getChildAt(i).setPressed(false);
        }
        setPressed(false);
    }

    /**
     * Prepends children leftwards from the leftmost one until the left padding is reached, the row
     * holds as many children as there are items, or, without wrap, item 0 has been placed. The
     * next item is counted back from the rightmost one: 3 children with mFirstPosition 4 give item
     * 1. In carousel mode negative positions wrap, so -1 becomes numItems - 1.
     */
    private void fillListLeft()
    {
        int childLeft;
        int dividerWidth = mSpacing;
        int end = mPaddingLeft;
        int numItems = getNumberOfItems();
        int nextPos;

        int childCount = getChildCount();

        View leftChild = getChildAt(0);
        nextPos = mFirstPosition - childCount;

        if (leftChild != null)
        {
            if (nextPos < 0 && mShouldCarrousel)
            {
                nextPos = nextPos + numItems;
            }
            childLeft = leftChild.getLeft() - dividerWidth;
        } else
        {
            // No children available!
            childLeft = getWidth() - mPaddingRight;

            // Make sure we can start fling
            mShouldStopFling = true;
            // An empty row is refilled from item 0, placed against the right padding edge.
            nextPos = 0;
        }

        // The child-count cap keeps a wrapping carousel from showing the same item twice.
        while (childLeft > end && getChildCount() < numItems && nextPos >= 0)
        {
            View view = makeAndAddView(nextPos, nextPos - mSelectedPosition, childLeft, false);
            leftChild = view;

            childLeft = leftChild.getLeft() - dividerWidth;
            nextPos = nextPos - 1;
            if (nextPos < 0 && mShouldCarrousel)
            {
                nextPos = nextPos + numItems;
            }
        }
    }

    /**
     * Appends children rightwards after the rightmost one until the right padding edge, the item
     * count or, without wrap, the last item stops it, setting mFirstPosition to each appended
     * item. In carousel mode the position after numItems - 1 is 0.
     */
    private void fillListRight()
    {
        int rightEdge = getWidth() - mPaddingRight;
        int dividerWidth = mSpacing;
        int childLeft;

        int numItems = getNumberOfItems();

        int childCount = getChildCount();

        int nextPos;

        View rightChild = getChildAt(childCount - 1);
        if (rightChild != null)
        {
            nextPos = mFirstPosition;
            if (mFirstPosition == numItems - 1 && mShouldCarrousel)
            {
                nextPos = 0;
            } else
            {
                nextPos++;
            }
            childLeft = rightChild.getRight() + dividerWidth;
        }

        else
        {
            // Go to initial position
            nextPos = mFirstPosition;
            // An empty row starts at mFirstPosition, one spacing in from the left padding.
            childLeft = mPaddingLeft + dividerWidth;

            mShouldStopFling = true; // Make sure we can start fling
        }

        while (childLeft < rightEdge && getChildCount() < numItems && nextPos < numItems)
        {
            View view = makeAndAddView(nextPos, nextPos - mSelectedPosition, childLeft, true);
            rightChild = view;
            mFirstPosition = nextPos;
            childLeft = rightChild.getRight() + dividerWidth;

            if (nextPos == numItems - 1 && mShouldCarrousel)
            {
                nextPos = 0;
            } else
            {
                nextPos++;
            }
        }
    }

    /**
     * Example: width 400 with padding 10 left and 30 right gives list width 360 and center 180 +
     * 10 = 190.
     */
    private int getCenterOfList()
    {
        int listWidth = getWidth() - mPaddingLeft - mPaddingRight;

        return (listWidth / 2) + mPaddingLeft;
    }

    private int getCenterOfView(View view)
    {
        return view.getLeft() + view.getWidth() / 2;
    }

    /**
     * Estimates the total row width from item 0 alone, assuming every item has its width: (width +
     * spacing) times the item count. It builds and measures a new view for item 0 on each call.
     */
    private int getChildsWidth()
    {
        int sum = 0;
        int numItem = getNumberOfItems();

        View firstChild = mAdapter.getView(0, null, this);
        if (firstChild != null)
        {
            firstChild.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            sum = (firstChild.getMeasuredWidth() + mSpacing) * numItem;
        }

        return sum;
    }

    /**
     * Returns the requested amount when the scroll may go on, or a different value once an edge is
     * reached; trackMotionScroll only compares the result with its request and then stops without
     * moving. In carousel mode the only limit is that nothing scrolls when all items fit.
     * Otherwise it looks up the child of the last item (content moving left) or of item 0 (moving
     * right) and, if that child is already within one spacing of its padding edge, returns the
     * remaining gap instead.
     */
    private int getLimitedMotionScrollAmount(int motionToUse)
    {
        int returnValue = motionToUse;
        int numItem = getNumberOfItems();

        if (mShouldCarrousel)
        {
            // No scrolling when everything fits
            if (checkScrolling() <= 0)
            {
                returnValue = 0;
            }
        } else
        {
            int direction = (motionToUse > 0) ? 1 : 0;
            int extremeItemPosition;
            int extremeChildIndex;

            if (direction != 0)
            {
                extremeItemPosition = numItem - 1;
                extremeChildIndex = extremeItemPosition + 0;
                // Last item is the one most recently laid out
                if (extremeItemPosition - mFirstPosition == 0)
                {
                    extremeChildIndex = getChildCount() - 1;
                }
            } else
            {
                extremeItemPosition = 0;
                // Child index of item 0, counted back from the rightmost child: 4 children with
                // mFirstPosition 3 give 3 - 3 = 0. When item 0 is off screen the index is
                // negative, getChildAt gives null and the motion passes unchanged.
                extremeChildIndex = extremeItemPosition - (mFirstPosition - (getChildCount() - 1));
            }

            View extremeChild = getChildAt(extremeChildIndex);
            
            if (extremeChild != null)
            {
                final int leftRegion = mPaddingLeft + mSpacing;
                final int rightRegion = getWidth() - mPaddingRight - mSpacing;
                final int left = extremeChild.getLeft();
                final int right = extremeChild.getRight();

                if (direction != 0)
                {
                    if (right <= rightRegion)
                    {
                        // Example: rightRegion 370 and the last child's right edge at 350 return
                        // 20, which differs from the request unless it was exactly 20, so the
                        // scroll stops.
                        returnValue = rightRegion - right;
                        return returnValue;
                    }
                } else
                {
                    if (left >= leftRegion)
                    {
                        returnValue = leftRegion - left;
                        return returnValue;
                    }
                }

                if (direction != 0)
                {
                    returnValue = Math.max(0, motionToUse);
                } else
                {
                    returnValue = Math.min(0, motionToUse);
                }

                return returnValue;
            }
        }

        return returnValue;
    }

    private int getNumberOfItems()
    {
        return mAdapter.getCount();
    }

    /**
     * Resets the position bookkeeping used for rebuilding and creates the detector that routes
     * touch events to mOnGesture; the constructor, reset and each data-changed layout call it.
     */
    private void initView()
    {
        mFirstPosition = 0;
        mMaxX = Integer.MAX_VALUE;

        mGesture = new GestureDetector(getContext(), mOnGesture);
    }

    /**
     * Asks the adapter for a new view every time, passing no view to reuse, and lays it out at x:
     * its left edge when flow is true, its right edge otherwise.
     */
    private View makeAndAddView(int pos, int offset, int x, boolean flow)
    {
        View child = null;

        child = mAdapter.getView(pos, null, this);
        setUpChild(child, offset, x, flow);

        return child;
    }

    protected void layout(int delta, boolean animate)
    {
        throw new AbstractMethodError();
    }

    private void offsetChildrenLeftAndRight(int offset)
    {
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            getChildAt(i).offsetLeftAndRight(offset);
        }
    }

    /**
     * Clears the children and selection and sets dataChanged so the next onLayout rebuilds the
     * row.
     */
    final void reset()
    {
        initView();
        invalidate();
        removeAllViewsInLayout();
        setSelection(-1);
        mSelectedPosition = -1;
        dataChanged = true;
    }

    /**
     * Starts an animated scroll over mAutoScrollingDuration that moves the children by scrollValue
     * pixels, positive meaning rightwards. It does nothing for zero or while another scroller
     * runs. A negative scroll starts at Integer.MAX_VALUE so the scroller x can fall, and
     * computeScroll turns each fall into a leftward move.
     */
    private void scrollIntoSlots(int scrollValue)
    {
        if ((scroller == null) && (scrollValue != 0))
        {
            // Check starting from left most
            int firstX = (scrollValue < 0) ? Integer.MAX_VALUE : 0;

            if (mMaxX == Integer.MAX_VALUE)
            {
                mMaxX = getChildsWidth() + mPaddingLeft - getWidth();
            }

            mLastFlingX = firstX;
            // Clears the stop flag that an empty fill may have set, so this scroll can run.
            mShouldStopFling = false;
            scroller = new Scroller(getContext());

            // Adjust for auto scrolling
            int finalScrollValue = (scrollValue > mMaxX) ? (scrollValue - getWidth()) : scrollValue;

            // Auto scrolling
            scroller.startScroll(firstX, 0, finalScrollValue, 0, mAutoScrollingDuration);
            // Applies the first step now; later steps come from computeScroll calls during
            // redraws, which trackMotionScroll requests through invalidate.
            computeScroll();
        }
    }

    /**
     * Adds the child at the end when flowing right or at index 0 when flowing left, so child order
     * matches screen order, which the detach, fill and index arithmetic rely on. The child is
     * measured with at most the carousel's size and its top comes from calculateTop.
     */
    private void setUpChild(View child, int delta, int childLeft, boolean flowDown)
    {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null)
        {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        addViewInLayout(child, flowDown ? -1 : 0, lp, true);

        child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));

        final int w = child.getMeasuredWidth();
        final int childTop = calculateTop(child, true);
        final int h = child.getMeasuredHeight();
        final int childBottom = childTop + h;
        if (!flowDown)
        {
            // When filling leftwards, the given x is the child's right edge
            childLeft -= w;
        } 
        
        child.layout(childLeft, childTop, childLeft + w, childBottom);
    }

    /**
     * Finds the selected item's child by counting back from the rightmost child and gives it
     * focus, taking selection and touch focusability from the previously selected child. Example:
     * 5 children, mFirstPosition 7 and selection 5 give index 4 - 2 = 2. When the selected item is
     * off screen the index falls outside the children, getChildAt gives null and nothing gains
     * focus.
     */
    private void updateSelectedItemMetadata()
    {
        View oldSelectedChild = selectedChild;

        int childCount = getChildCount() - 1;
        int index;
        // Check if last item is on screen
        index = mFirstPosition - mSelectedPosition;
        if (index < 0)
        {// it's not
            int numItems = getNumberOfItems();
            // The selection lies past the rightmost position, so the distance wraps: with 10
            // items, mFirstPosition 1 and selection 8 it is 3, and with 5 children the index is 4
            // - 3 = 1.
            index = mFirstPosition + numItems - mSelectedPosition;
            index = childCount - index;
        } else
        {
            // yes last item is on screen
            index = mFirstPosition - mSelectedPosition;
            index = childCount - index;
        }

        View child = getChildAt(index);
        selectedChild = child;

        if (child != null)
        {
            child.setFocusableInTouchMode(true);
            child.requestFocus();

            if (oldSelectedChild != null && oldSelectedChild != child)
            {
                // we are not selected anymore
                oldSelectedChild.setSelected(false);
                oldSelectedChild.setFocusableInTouchMode(false);
            }
        }
    }

    /**
     * Steps the running scroller and scrolls the children by how far its x moved since the
     * previous step; a falling x moves them left. The scroller is dropped once it finishes or
     * mShouldStopFling is set, and trackMotionScroll may already have dropped it at an edge.
     */
    @Override
    public void computeScroll()
    {
        if (scroller != null)
        {
            boolean more = scroller.computeScrollOffset();
            final int x = scroller.getCurrX();
            int delta = mLastFlingX - x;
            // Scroll all children
            trackMotionScroll(delta);
            if (more && !mShouldStopFling)
            {
                mLastFlingX = x;
            } else
            {
                if (scroller != null)
                {
                    scroller.forceFinished(true);
                }
                scroller = null;
            }
        }
    }

    @Override
    public SpinnerAdapter getAdapter()
    {
        return mAdapter;
    }

    @Override
    public Object getProperty(int propertyId)
    {
        return null;
    }

    @Override
    public View getSelectedView()
    {
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        if (mAdapter == null)
        {
            return;
        }

        // The rebuild below runs only while dataChanged is set; other layouts just refresh the
        // selection or start auto scrolling.
        if (dataChanged)
        {
            initView();
            removeAllViewsInLayout();
        }

        if (getNumberOfItems() == 0)
        {
            // Nothing to lay out
            return;
        }
                
        if (dataChanged)
        {
            detachAllViewsFromParent();

            // The rebuild starts from the selected item when its position is above 0, else from
            // item 0.
            mFirstPosition = mSelectedPosition > 0 ? mSelectedPosition : 0;

            // In carousel mode that item is placed first and shifted so its center meets the list
            // center, then the row is filled out on both sides from it.
            if (mShouldCarrousel)
            {
                View centerView = makeAndAddView(mFirstPosition, 0, 0, true);
                int centerList = getCenterOfList();
                int centerView2 = getCenterOfView(centerView);
                final int offset = centerList - centerView2;
                centerView.offsetLeftAndRight(offset);
            } else
            {
                // Not carrousel
                int centerView2 = checkScrolling();
                // Without wrap, a row that fits entirely starts at item 0 whatever the selection.
                if (centerView2 == 0)
                {
                    mFirstPosition = 0;
                }
            }

            // Filling right first makes mFirstPosition the rightmost item before fillListLeft
            // counts back from it.
            fillListRight();
            fillListLeft();

            dataChanged = false;
        }
       
        if (mSelectedPosition >= 0)
        {
            updateSelectedItemMetadata();
        }
        else if (mAutoScrolling)
        {
            autoScrolling(mSelectedPosition);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Gesture handling runs first; release or cancel then clears every pressed state set in
        // onDown. Returning the detector result keeps the event stream, since onDown always
        // returns true.
        boolean handle = mGesture.onTouchEvent(event);

        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP)
        {
            dispatchUnpress();
        } else if (action == MotionEvent.ACTION_CANCEL)
        {
            dispatchUnpress();
        }

        return handle;
    }

    // Gesture interface
    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener()
    {

        /**
         * Stops any flings and marks the touched child as pressed.
         */
        @Override
        public boolean onDown(MotionEvent e)
        {

            // Kill any existing fling/scroll
            if (scroller != null && !scroller.isFinished())
            {
                scroller.forceFinished(true);
            }

            // Get the item's view that was touched
            int childIndex = pointToPosition((int) e.getX(), (int) e.getY());

            // makes sure we have a selected item
            if (childIndex >= 0)
            {
                // The pointToPosition result is used directly as a child index.
                getChildAt(childIndex).setPressed(true);
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // distanceX is positive when the finger moves left, which trackMotionScroll takes as
            // moving the children left.
            trackMotionScroll((int) distanceX);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY)
        {
            // Flings slower than SWIPE_THRESHOLD_VELOCITY are ignored but still reported as
            // handled.
            if (Math.abs(vX) > SWIPE_THRESHOLD_VELOCITY)
            {
                // A leftward fling starts at Integer.MAX_VALUE so the scroller x can fall within
                // its 0 to Integer.MAX_VALUE bounds; computeScroll turns that fall into children
                // moving left.
                final int initialX = vX < 0 ? Integer.MAX_VALUE : 0;

                mLastFlingX = initialX;
                mShouldStopFling = false;
                scroller = new Scroller(getContext());
                scroller.fling(initialX, 0, (int) vX, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);

                computeScroll();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            int childIndex = pointToPosition((int) e.getX(), (int) e.getY());
            if (childIndex >= 0)
            {
                View v = getChildAt(childIndex);
                dispatchUnpress();

                if (mOnItemSelected != null)
                {
                    // mFirstPosition is the rightmost child's item, so the tapped child's item is
                    // counted back from it, wrapping past 0 in carousel mode.
                    int position = mFirstPosition - (getChildCount() - 1 - childIndex);
                    if (position < 0)
                    {
                        // Example: 4 children, mFirstPosition 1 and tapped child 0 give 1 - 3 =
                        // -2, which with 10 items becomes position 8.
                        position += getNumberOfItems();
                    }
                    mOnItemSelected.onItemSelected(MobiHorizontalCarousel.this, v, position, mAdapter.getItemId(position));
                }
            }

            return true;
        }
    };

    @Override
    public void setAdapter(SpinnerAdapter adapter)
    {
        // Moves the data observer from the old adapter to the new one and resets, so the next
        // layout rebuilds from the new data; the new adapter must be non-null because it is
        // registered unconditionally.
        if (mAdapter != null)
        {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataObserver);
        reset();
    }

    @Override
    public void setDelegate(UiCustomViewDelegate delegate)
    {
        customViewDelegate = delegate;
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener)
    {
        mOnItemSelected = listener;
    }

    @Override
    public boolean setProperty(int propertyId, Object value)
    {
        return false;
    }

    @Override
    public void setSelection(int position)
    {
        super.setSelection(position);
        // The stored position steers updateSelectedItemMetadata and the start item of the next
        // rebuild; setting it neither moves nor rebuilds the children.
        mSelectedPosition = position;
    }

    /**
     * Track a motion scroll
     * 
     * @param deltaX
     *            Amount to scroll. Positive moves the children to the left,
     *            negative moves them to the right.
     */
    void trackMotionScroll(int deltaX)
    {
        if (getChildCount() == 0)
        {
            return;
        }

        boolean toLeft = deltaX > 0;

        int offset = 0;
        // Any limited value that differs from the request stops the scroll with no offset, though
        // detaching, filling and the selection update still run.
        int limitedX = getLimitedMotionScrollAmount(deltaX);
        if (limitedX != deltaX)
        {
            // Reached a limit: stop scrolling without moving the children
            if (scroller != null)
            {
                scroller.forceFinished(true);
                scroller = null;
            }
        } else
        {
            offset = -limitedX;
        }

        offsetChildrenLeftAndRight(offset);

        // Detaching before filling lets the child-count cap in the fills count only children still
        // on screen.
        detachOffScreenChildren(toLeft);

        // Refills the side that the motion uncovered.
        if (toLeft)
        {
            fillListRight();
        } else
        {
            fillListLeft();
        }

        if (mSelectedPosition >= 0)
        {
            updateSelectedItemMetadata();
        }

        invalidate();
    }

    /**
     * onChanged marks the row for a rebuild and requests layout only while visible, so a hidden
     * carousel waits for a later layout; onInvalidated clears everything through reset.
     */
    private DataSetObserver mDataObserver = new DataSetObserver()
    {

        @Override
        public void onChanged()
        {
            dataChanged = true;
            invalidate();
            if (MobiHorizontalCarousel.this.getVisibility() == View.VISIBLE)
            {
                MobiHorizontalCarousel.this.requestLayout();
            }
        }

        @Override
        public void onInvalidated()
        {
            reset();
        }
    };
}
