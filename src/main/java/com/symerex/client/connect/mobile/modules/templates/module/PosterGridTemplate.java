/*
 * Shows the first items of a module's data in a RecyclerView grid. Both the item cap and the
 * column count come from integer resources, so they can differ by device configuration. The
 * template keeps one adapter across binds and attaches it to whichever holder it is bound to. It
 * also applies a stored layout state once, if one is set. hasMore reads the same cap resource to
 * report whether items were left out.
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
import com.symerex.client.connect.mobile.modules.templates.child.PosterGridItemTemplate;

import java.util.List;

public class PosterGridTemplate extends ModuleTemplate<PosterGridTemplate.PosterGridVH> {

    private PosterGridItemTemplate mItemTemplate;

    private ModuleItemTemplateAdapter mAdapter;
    private Parcelable mLayoutState;

    public PosterGridTemplate() {
        super();
        mItemTemplate = new PosterGridItemTemplate();
    }

    public static PosterGridVH createViewHolder(Context context, ViewGroup container) {
        View view = LayoutInflater.from(context).inflate(R.layout.module_poster_grid, container, false);

        return new PosterGridVH(view);
    }


    @Override
    public void bind(ModuleData moduleData, PosterGridVH moduleVH, final Activity activity) {
        super.bind(moduleData, moduleVH, activity);

        if (mAdapter == null) {
            // Read from resources at bind time. It must stay the same resource hasMore reads, or
            // "more" could be reported for items that are actually shown.
            int count = activity.getResources().getInteger(R.integer.module_poster_grid_max_data_shown);
            // For example, a cap of 6 with 10 items gives subList(0, 6); with 4 items it gives all
            // 4. The result is a view over the module's list, not a copy.
            List<ContentData> list = moduleData.getData().subList(0, Math.min(count, moduleData.getData().size()));
            // Built only on the first bind; later binds reuse the same item list even if
            // moduleData differs.
            mAdapter = new ModuleItemTemplateAdapter(list, mItemTemplate, new ModuleItemTemplateAdapter.VHProvider() {
                @Override
                public ModuleVH createVH(Context context, ViewGroup parent, int viewType) {
                    return new PosterGridItemTemplate.ItemVH(LayoutInflater.from(context).inflate(
                            R.layout.module_poster_grid_item, parent, false));
                }
            }, activity);

        }
        // swapAdapter with false leaves the existing item views in place rather than removing and
        // recycling them all, as a rebind with the same adapter would otherwise do.
        moduleVH.mRecycler.swapAdapter(mAdapter, false);

        if (mLayoutState != null) {
            moduleVH.mRecycler.getLayoutManager().onRestoreInstanceState(mLayoutState);
            mLayoutState = null;
        }
    }

    @Override
    protected boolean hasMore(Context context, ModuleData moduleData) {
        // Same cap as bind. A cap of 6 with 7 items returns true; with exactly 6 items it returns
        // false.
        int count = context.getResources().getInteger(R.integer.module_poster_grid_max_data_shown);
        return moduleData.getData().size() > count;
    }


    public static class PosterGridVH extends ModuleVH {

        private RecyclerView mRecycler;

        public PosterGridVH(View itemView) {
            super(itemView);

            mRecycler = (RecyclerView) itemView.findViewById(R.id.module_recycler);

            // Span count comes from a resource, so columns can vary by configuration; the grid
            // scrolls vertically by default.
            GridLayoutManager glm = new GridLayoutManager(itemView.getContext(), itemView.getResources().getInteger(R.integer.module_poster_grid_spancount));
            mRecycler.setLayoutManager(glm);
        }
    }


}
