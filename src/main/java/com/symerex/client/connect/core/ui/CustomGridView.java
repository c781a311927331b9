/*
 * Wraps the caller's adapter in FooterAdapter, so footer views show as whole rows after the items.
 * Adding or removing a footer re-runs setAdapter with the stored adapter, so the wrapper is
 * rebuilt with the new footer count. The wrapper keeps the item positions, pads the last item row
 * with invisible cells and gives each footer one row of column-count positions. In each footer
 * row, the first cell is a FullWidthFrame holding the footer and the other cells are invisible
 * fillers.
 */
package com.symerex.client.connect.core.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that can show footer views (for example a loading spinner) below the items, each
 * spanning the full width. Footers are added before the adapter is set.
 * <p/>
 * The adapter is wrapped: after the items, the last row is filled up with empty cells, and each
 * footer takes one row whose first cell is as wide as the grid.
 */
public class CustomGridView extends GridView {

    private final List<View> mFooterViews = new ArrayList<>();
    /**
     * Always the caller's adapter, never the wrapper, so that wrapping again after a footer change
     * does not wrap a wrapper.
     */
    private ListAdapter mOriginalAdapter;

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addFooterView(View view) {
        mFooterViews.add(view);
        if (mOriginalAdapter != null) {
            setAdapter(mOriginalAdapter);
        }
    }

    public void removeFooterView(View view) {
        if (mFooterViews.remove(view) && mOriginalAdapter != null) {
            setAdapter(mOriginalAdapter);
        }
    }

    public int getFooterViewCount() {
        return mFooterViews.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mOriginalAdapter = adapter;
        super.setAdapter(adapter != null && !mFooterViews.isEmpty() ? new FooterAdapter(adapter) : adapter);
    }

    private int getColumnCount() {
        // Clamping to at least 1 keeps the division and modulo in FooterAdapter from using a zero
        // or negative column count.
        return Math.max(1, getNumColumns());
    }

    /** Holds a footer; measured as wide as the grid's content area. */
    private class FullWidthFrame extends FrameLayout {
        FullWidthFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid's measured width less its horizontal padding; giving the frame exactly this
            // width lets the first cell of a footer row span all columns instead of one column.
            int width = CustomGridView.this.getMeasuredWidth()
                    - CustomGridView.this.getPaddingLeft() - CustomGridView.this.getPaddingRight();
            // Before the grid has been measured this width is zero or less, and the spec the grid
            // passed in is kept.
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private class FooterAdapter extends BaseAdapter {

        private final ListAdapter mAdapter;

        FooterAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        private int itemCount() {
            return mAdapter.getCount();
        }

        private int paddedItemCount() {
            int columns = getColumnCount();
            // Rounds the item count up to whole rows; for example, 7 items in 3 columns give (7 +
            // 2) / 3 * 3 = 9, so positions 7 and 8 become fillers.
            return ((itemCount() + columns - 1) / columns) * columns;
        }

        @Override
        public int getCount() {
            // Each footer takes a full row; with 9 padded positions, 3 columns and 2 footers the
            // count is 9 + 6 = 15.
            return paddedItemCount() + mFooterViews.size() * getColumnCount();
        }

        @Override
        public Object getItem(int position) {
            return position < itemCount() ? mAdapter.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position < itemCount() ? mAdapter.getItemId(position) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position < itemCount() && mAdapter.isEnabled(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Fillers and footer cells are reported as ignored, so the grid does not recycle them
            // and never hands a footer frame to the wrapped adapter as a convertView.
            return position < itemCount() ? mAdapter.getItemViewType(position) : AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < itemCount()) {
                return mAdapter.getView(position, convertView, parent);
            }
            int padded = paddedItemCount();
            if (position < padded) {
                View filler = new View(getContext());
                filler.setVisibility(View.INVISIBLE);
                return filler;
            }
            // Continuing the example, position 10 gives footerPosition 1, which is footer 0,
            // second cell, so a filler; position 12 is the first cell of footer 1.
            int footerPosition = position - padded;
            int columns = getColumnCount();
            View footer = mFooterViews.get(footerPosition / columns);
            if (footerPosition % columns != 0) {
                View filler = new View(getContext());
                filler.setVisibility(View.INVISIBLE);
                // The filler takes the footer's last measured height so the row's cells line up;
                // it is zero before the footer is first measured.
                filler.setMinimumHeight(footer.getMeasuredHeight());
                return filler;
            }
            if (footer.getParent() instanceof FullWidthFrame) {
                return (View) footer.getParent();
            }
            // A view can have only one parent, so the footer is detached before it goes into a new
            // frame.
            if (footer.getParent() instanceof ViewGroup) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
            FullWidthFrame frame = new FullWidthFrame(getContext());
            frame.addView(footer);
            return frame;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so its change notifications make the grid
            // re-read getCount, including padding and footer rows.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
