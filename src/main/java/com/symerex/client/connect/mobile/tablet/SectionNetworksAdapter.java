/*
 * Shows network tiles in a RecyclerView. Each cell is inflated from the featured networks layout.
 * Its image is loaded by FrescoHelper using one preferred image type at a fixed size. Tapping the
 * image area opens that network's details through Flow. getItemCount is overridden to return the
 * whole list, so page counting from PaginationRecyclerAdapter does not limit how many cells are
 * shown.
 */
package com.symerex.client.connect.mobile.tablet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.util.MobiUtil;

import java.util.List;

/**
 * Adapter for network tiles.
 */
@Deprecated
public class SectionNetworksAdapter extends PaginationRecyclerAdapter<SectionNetworksAdapter.ViewHolder>
        implements View.OnClickListener {

    /** Instance Variables */
    private final String mImageType;
    private final int mImageWidth;
    private final int mImageHeight;


    /** Constructor */
    public SectionNetworksAdapter(Context context, List<ContentData> content) {
        super(content);
        mImageType = context.getResources().getString(R.string.network_image_type_pref);
        // Width and height both come from R.integer.tile_width, so every image is requested
        // square.
        mImageWidth = context.getResources().getInteger(R.integer.tile_width);
        mImageHeight = context.getResources().getInteger(R.integer.tile_width);
    }

    /**
     * Provides a reference to the views for each data item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /** Instance Variables */
        public ImageView mImage;
        public View mCellArea;

        public ViewHolder(View cellView) {
            super(cellView);
            // Both lookups expect the featured networks layout to contain cell_thumb and
            // cell_area_thumb, and the cast needs cell_thumb to be an ImageView.
            mImage = (ImageView) cellView.findViewById(R.id.cell_thumb);
            mCellArea = (View) cellView.findViewById(R.id.cell_area_thumb);
        }
    }

    // ===========================================================
    // RecyclerView.Adapter
    // ===========================================================

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.featured_networks_cell, parent, false);
        return new ViewHolder(v);
    }

    /**
     * The position indexes mData directly and is cast to ContentData, so the list must hold only
     * ContentData items.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Get element from your data set at this position
        // Replace the contents of the view with that element
        final ContentData contentData = (ContentData) mData.get(position);

        // If the layout has no image view, the cell gets neither an image nor a click listener.
        if (holder.mImage != null) {
            FrescoHelper.loadImageOfType(mImageType, contentData, mImageWidth, mImageHeight, holder.mImage);

            // A new listener is set on every bind. It captures this position's contentData and
            // replaces the listener left by the view's previous item.
            holder.mCellArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only NETWORK items navigate; a tap on any other type does nothing.
                    switch (contentData.getType()) {
                        case NETWORK:
                            // The current activity is fetched at tap time because the adapter
                            // keeps no context of its own.
                            Flow.goTo(BaseActivity.getCurrentActivity(), PathHelper.getNetworkDetails(contentData.getId()));
                            break;

                        default:
                            break;
                    }
                }
            });
       }
    }

    @Override
    public int getItemCount() {
        // MobiUtil.isValid guards the list before its size is read.
        return MobiUtil.isValid(mData) ? mData.size() : 0;
    }

    /**
     * Taps are handled by the per-cell listeners set during binding, not by this method.
     */
    @Override
    public void onClick(View v) {
    }
}
