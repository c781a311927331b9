/*
 * Shows a module as a vertical grid in a RecyclerView, with items bound by a
 * ModuleItemTemplateAdapter through LandscapeGridItemTemplate. The number of items and the number
 * of columns both come from integer resources. The adapter is built on the first bind and reused
 * afterwards. onDetached saves the layout manager's state, and the next bind restores it once
 * after attaching the adapter, so the grid's scroll position survives rebinding.
 */
package com.symerex.client.connect.mobile.modules.templates.module;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.modules.ModuleData;
import com.symerex.client.connect.mobile.modules.ModuleItemTemplateAdapter;
import com.symerex.client.connect.mobile.modules.ModuleTemplate;
import com.symerex.client.connect.mobile.modules.ModuleVH;
import com.symerex.client.connect.mobile.modules.templates.child.LandscapeGridItemTemplate;

import java.util.List;

/**
 * Landscape items in a vertical grid
 */
public class LandscapeGridTemplate extends ModuleTemplate<LandscapeGridTemplate.LandscapeGridVH> {
    private Parcelable mLayoutState;
    /**
     * Built by the first bind and shared by every later bind of this template.
     */
    private ModuleItemTemplateAdapter mAdapter;
    private LandscapeGridItemTemplate mItemTemplate;

    public LandscapeGridTemplate() {
        this.mItemTemplate = new LandscapeGridItemTemplate();
    }

    public static LandscapeGridVH createViewHolder(Context context, ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.module_landscape_grid, parent, false);
        return new LandscapeGridVH(root);
    }

    @Override
    public void bind(ModuleData module, LandscapeGridVH moduleVH, Activity activity) {
        super.bind(module, moduleVH, activity);


        if (mAdapter == null) { //create adapter
            // The item cap is read from resources only when the adapter is created; later binds
            // keep the sublist chosen then.
            int maxItems = activity.getResources().getInteger(R.integer.module_landscape_grid_max_items);
            // Takes at most maxItems entries; a module with fewer items fills the grid with all of
            // them, and an empty one gives an empty grid.
            List<ContentData> sublist = module.getData().subList(0, Math.min(maxItems, module.getData().size()));
            mAdapter = new ModuleItemTemplateAdapter(sublist, mItemTemplate, new ModuleItemTemplateAdapter.VHProvider() {
                @Override
                public ModuleVH createVH(Context context, ViewGroup parent, int viewType) {
                    return LandscapeGridItemTemplate.createItemVH(context, parent);
                }
            }, activity);
        }
        // Passing false lets RecyclerView keep its existing item views for the new adapter instead
        // of removing and recycling them.
        moduleVH.mRecycler.swapAdapter(mAdapter, false);
        // Restored after the adapter is in place so the layout manager positions against the
        // current items; clearing the field makes it apply to one bind only.
        if (mLayoutState != null) { //restore the state of the layout
            moduleVH.mRecycler.getLayoutManager().onRestoreInstanceState(mLayoutState);
            mLayoutState = null;
        }
    }

    @Override
    public void onDetached(LandscapeGridVH holder) {
        mLayoutState = holder.mRecycler.getLayoutManager().onSaveInstanceState();
    }

    @Override
    protected boolean hasMore(Context context, ModuleData module) {
        // Uses the same resource as the adapter's cap, so it is true exactly when some items were
        // left out of the grid.
        return (module.getData().size() > context.getResources().getInteger(R.integer.module_landscape_grid_max_items));
    }

    public static class LandscapeGridVH extends ModuleVH {
        private RecyclerView mRecycler;

        public LandscapeGridVH(View view) {
            super(view);
            mRecycler = (RecyclerView) view.findViewById(R.id.module_recycler);
            // The span count sets the columns; for example, a span of 2 with a cap of 6 items
            // gives three rows.
            GridLayoutManager glm = new GridLayoutManager(view.getContext(),
                    view.getResources().getInteger(R.integer.module_landscape_grid_spancount));
            glm.setOrientation(GridLayoutManager.VERTICAL);
            mRecycler.setLayoutManager(glm);
        }
    }
}
