/*
 * Lays a module out as the fixed cells found in the layout's children container and fills each
 * cell with one data item through a PosterItemBinder. Cells without data are hidden. The number of
 * cells comes from the layout, while hasMore compares the data size with a resource limit to tell
 * whether more items exist than the cells show.
 */
package com.symerex.client.connect.mobile.modules.templates.module;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.modules.ModuleData;
import com.symerex.client.connect.mobile.modules.ModuleTemplate;
import com.symerex.client.connect.mobile.modules.ModuleVH;
import com.symerex.client.connect.mobile.modules.PosterItemBinder;
import com.symerex.client.connect.mobile.modules.SimpleModuleItemBinder;
import com.symerex.client.connect.mobile.modules.templates.child.PosterBriefItemTemplate;

import java.util.ArrayList;
import java.util.List;

public class PosterBriefTemplate extends ModuleTemplate<PosterBriefTemplate.PosterBriefVH> {
    /**
     * Declared as the general binder type but holds a PosterItemBinder, which fills every cell.
     */
    private SimpleModuleItemBinder mItemBinder;

    public PosterBriefTemplate() {
        mItemBinder = new PosterItemBinder();
    }

    public static PosterBriefVH createViewHolder(Context context, ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.module_poster_brief, parent, false);
        return new PosterBriefVH(root);
    }

    @Override
    public void bind(ModuleData module, PosterBriefVH holder, Activity activity) {
        super.bind(module, holder, activity);

        //synchronize the mCells of the VH with the given data; hide or show as necessary
        int dataIdx = 0;
        List<ContentData> content = module.getData();
        // Cells match data by index: with 3 cells and 1 item, only cell 0 is bound and the other
        // two are hidden; extra items beyond the cell count are not shown.
        for (PosterBriefItemTemplate.PosterBriefCellVH cellVH : holder.mCells) {
            if (dataIdx >= content.size()) {
                // INVISIBLE keeps the empty cell's space, so the layout does not shift when there
                // is less data than cells.
                cellVH.getRootView().setVisibility(View.INVISIBLE);
            } else {
                cellVH.getRootView().setVisibility(View.VISIBLE);
                mItemBinder.bind(content.get(dataIdx), cellVH, activity);
            }
            dataIdx++;
        }
    }

    @Override
    protected boolean hasMore(Context context, ModuleData module) {
        // True only when the data size strictly exceeds the resource limit.
        return (module.getData().size() > context.getResources().getInteger(R.integer.module_poster_brief_max_data_shown));
    }

    public static class PosterBriefVH extends ModuleVH {
        public List<PosterBriefItemTemplate.PosterBriefCellVH> mCells = new ArrayList<>();

        public PosterBriefVH(View view) {
            super(view);
            //find the views for each cell, which additionally hold the actual item views we want to bind to
            ViewGroup container = (ViewGroup) view.findViewById(R.id.children_container);
            int childCount = container.getChildCount();
            // One cell holder per direct child of the container, in child order, so the layout
            // alone decides how many cells there are.
            for (int i = 0; i < childCount; i++) {
                mCells.add(new PosterBriefItemTemplate.PosterBriefCellVH(container.getChildAt(i)));
            }
        }
    }
}
