/*
 * Lays a module out as a fixed set of cells taken from the children of the layout's container,
 * fills each cell with one data item through LandscapeBriefItemTemplate, and hides the cells that
 * have no data. The number of cells comes from the layout, not from the data. hasMore checks the
 * data size against a resource limit to tell whether there are more items than the cells show.
 */
package com.symerex.client.connect.mobile.modules.templates.module;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.modules.ModuleData;
import com.symerex.client.connect.mobile.modules.ModuleTemplate;
import com.symerex.client.connect.mobile.modules.ModuleVH;
import com.symerex.client.connect.mobile.modules.templates.child.LandscapeBriefItemTemplate;

import java.util.ArrayList;
import java.util.List;

public class LandscapeBriefTemplate extends ModuleTemplate<LandscapeBriefTemplate.LandscapeBriefVH> {
    /**
     * One item template binds every cell on every call.
     */
    private LandscapeBriefItemTemplate mItemTemplate;

    public LandscapeBriefTemplate() {
        this.mItemTemplate = new LandscapeBriefItemTemplate();
    }

    public static LandscapeBriefVH createViewHolder(Context context, ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.module_landscape_brief, parent, false);
        return new LandscapeBriefVH(root);
    }

    @Override
    public void bind(ModuleData module, LandscapeBriefVH holder, Activity activity) {
        super.bind(module, holder, activity);

        //synchronize the mCells of the VH with the given data; hide or show as necessary
        int dataIdx = 0;
        List<ContentData> mData = module.getData();
        // Cells match data by index: with 4 cells and 2 items, cells 0 and 1 are bound and cells 2
        // and 3 are hidden; with 6 items only the first 4 appear.
        for (LandscapeBriefItemTemplate.LandscapeBriefCellVH cellVH : holder.mCells) {
            if (dataIdx >= mData.size()) {
                // INVISIBLE rather than GONE keeps the empty cell's space, so the visible cells
                // stay where the layout placed them.
                cellVH.getRootView().setVisibility(View.INVISIBLE);
            } else {
                cellVH.getRootView().setVisibility(View.VISIBLE);
                mItemTemplate.bind(mData.get(dataIdx), cellVH, activity);
            }
            dataIdx++;
        }
    }

    @Override
    protected boolean hasMore(Context context, ModuleData data) {
        // True only when the data is strictly larger than the resource limit; a size equal to the
        // limit reports nothing more.
        return (data.getData().size() > context.getResources().getInteger(R.integer.module_landscape_brief_max_data_shown));
    }

    public static class LandscapeBriefVH extends ModuleVH {
        public TextView mTitle, mSeeAll;
        public List<LandscapeBriefItemTemplate.LandscapeBriefCellVH> mCells = new ArrayList<>();

        public LandscapeBriefVH(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.module_title);
            mSeeAll = (TextView) view.findViewById(R.id.module_see_all);
            //find the views for each cell, which additionally hold the actual item views we want to bind to
            ViewGroup container = (ViewGroup) view.findViewById(R.id.children_container);
            int childCount = container.getChildCount();
            // Each direct child of the container becomes one cell holder, in child order, so
            // adding a child to the layout adds a cell without any code change.
            for (int i = 0; i < childCount; i++) {
                mCells.add(new LandscapeBriefItemTemplate.LandscapeBriefCellVH(container.getChildAt(i)));
            }
        }


        @Override
        public TextView getTitleView() {
            return mTitle;
        }

        @Override
        public View getSeeAllView() {
            return mSeeAll;
        }
    }
}
