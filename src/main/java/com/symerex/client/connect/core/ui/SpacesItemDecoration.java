package com.symerex.client.connect.core.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * This class provides four-side support of offsets for spaces setup.
 * It is used to generate consistent space distribution between the elements of the RecyclerView.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int space;
    private int columnsCount;

    public SpacesItemDecoration(int space, int columnsCount) {
        this.space = space;
        this.columnsCount = columnsCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Every item gets a bottom space, but only first-row items get a top space, so adjacent
        // rows are separated by one space rather than two.
        outRect.bottom = space;
        // Add top margin only for the first row to avoid double space between items and for very first row
        outRect.top = parent.getChildLayoutPosition(view) < columnsCount ? space : 0;
        outRect.left = space;
        // Left space goes on every item and right space only on the last column; with columnsCount
        // 3 that is positions 2, 5 and 8. columnsCount must not be 0, or the modulo throws
        // ArithmeticException.
        outRect.right = (parent.getChildLayoutPosition(view) + 1) % columnsCount == 0 ? space : 0;
    }
}
