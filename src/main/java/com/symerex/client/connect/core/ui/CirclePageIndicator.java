/*
 * Draws one circle per page of the attached ViewPager, filling the circle of the current page and
 * outlining the rest. The view registers as the pager's page-change listener, so selecting a page
 * updates mCurrentPage and redraws. The page count is read from the pager's adapter at every
 * measure and draw. The current page is kept in SavedState and pushed back into the pager on
 * restore.
 */
package com.symerex.client.connect.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page, the current page's dot filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The radius is 3 dp in pixels: at density 2 it is 6 px, and the stroke is 2 px.
     */
    private final float mRadius;
    private ViewPager mViewPager;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(0xFFFFFFFF);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(density);
        mStrokePaint.setColor(0xFFFFFFFF);
    }

    public void setViewPager(ViewPager viewPager) {
        // Attaching the same pager again returns early, so the listener is never added twice.
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            // Detaching from the old pager stops its page changes from moving these dots.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            mCurrentPage = viewPager.getCurrentItem();
        }
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(item);
        }
        // The value is set even without a pager, so the dot moves before a pager is attached.
        mCurrentPage = item;
        invalidate();
    }

    /** Redraws after the pager's page count changed. */
    public void notifyDataSetChanged() {
        // requestLayout is needed because the measured width depends on the page count.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Each dot is 2r wide with a 2r gap, so centres sit 4r apart. With 3 pages and r = 6 the
        // width is 36 + 24 = 60 px plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(0, count - 1) * mRadius * 2);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        // resolveSize takes the parent's size under EXACTLY and the smaller of the two under
        // AT_MOST.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // With 3 pages and r = 6 the outer centres are 48 px apart, and startX centres that span
        // within the padded width.
        float spacing = mRadius * 4;
        float total = (count - 1) * spacing;
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float x = startX + i * spacing;
            // A current page outside 0..count-1 leaves every dot outlined.
            canvas.drawCircle(x, centerY, mRadius, i == mCurrentPage ? mFillPaint : mStrokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The super state is wrapped so the View's own state is restored along with the page.
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.currentPage = mCurrentPage;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        mCurrentPage = savedState.currentPage;
        // The page is pushed back only if the pager still has that many pages. It is set without
        // smooth scrolling, so no animation runs on restore.
        if (mViewPager != null && mCurrentPage < getPageCount()) {
            mViewPager.setCurrentItem(mCurrentPage, false);
        }
        invalidate();
    }

    /**
     * writeToParcel and the Parcel constructor must read and write currentPage in the same order,
     * after the super state.
     */
    static class SavedState extends BaseSavedState {
        int currentPage;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
