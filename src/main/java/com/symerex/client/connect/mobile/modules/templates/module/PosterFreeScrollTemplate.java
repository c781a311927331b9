/*
 * Shows at most fifteen items of a module's data in a horizontal RecyclerView. The template, not
 * the view holder, owns the adapter and the saved scroll position, so both outlive any one holder.
 * bind builds the adapter on its first call and attaches it on every call. It also restores a
 * position that onDetached captured earlier. hasMore reports whether the data was cut to fit the
 * cap.
 */
package com.symerex.client.connect.mobile.modules.templates.module;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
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
import com.symerex.client.connect.mobile.modules.templates.child.PosterFreeScrollItemTemplate;

import java.util.List;

public class PosterFreeScrollTemplate extends ModuleTemplate<PosterFreeScrollTemplate.PosterFSVH> {

    /**
     * Cap shared by bind and hasMore. With 20 data items, bind shows subList(0, min(15, 20)) = 15
     * items and hasMore returns true; with 10 items it shows all 10 and hasMore returns false.
     */
    private static final int MAX_ITEMS = 15;

    private PosterFreeScrollItemTemplate mItemTemplate;

    private ModuleItemTemplateAdapter mAdapter;
    private Parcelable mLayoutState;

    public PosterFreeScrollTemplate() {
        super();
        mItemTemplate = new PosterFreeScrollItemTemplate();
    }

    public static PosterFSVH createViewHolder(Context context, ViewGroup container) {
        return new PosterFSVH(LayoutInflater.from(context).inflate(R.layout.module_poster_horizontal_free_scroll, container, false));
    }

    @Override
    public void bind(ModuleData moduleData, PosterFSVH moduleVH, final Activity activity) {
        super.bind(moduleData, moduleVH, activity);

        // The adapter is built only on the first bind; later binds reuse it even if moduleData has
        // changed, so the shown items stay those of the first bind.
        if (mAdapter == null) {

            // subList is a view backed by the module's list, not a copy. An empty data list gives
            // min(15, 0) = 0 and an empty adapter.
            List<ContentData> list = moduleData.getData().subList(0, Math.min(MAX_ITEMS, moduleData.getData().size()));
            mAdapter = new ModuleItemTemplateAdapter(list, mItemTemplate, new ModuleItemTemplateAdapter.VHProvider() {
                @Override
                public ModuleVH createVH(Context context, ViewGroup parent, int viewType) {
                    return new PosterFreeScrollItemTemplate.ItemVH(LayoutInflater.from(context).inflate(
                            R.layout.module_poster_horizontal_free_scroll_item, parent, false));
                }
            }, activity);

        }
        moduleVH.mRecycler.setAdapter(mAdapter);

        // The saved state is applied once and then cleared, so a later bind without a detach in
        // between does not jump back to an old scroll position.
        if (mLayoutState != null) {
            moduleVH.mRecycler.getLayoutManager().onRestoreInstanceState(mLayoutState);
            mLayoutState = null;
        }
    }

    @Override
    public void onDetached(PosterFSVH moduleVH) {
        // Captures the horizontal scroll position as the holder leaves the screen, so the next
        // bind can restore it, even onto a different recycled holder.
        mLayoutState = moduleVH.mRecycler.getLayoutManager().onSaveInstanceState();
    }

    @Override
    protected boolean hasMore(Context context, ModuleData moduleData) {
        return moduleData.getData().size() > MAX_ITEMS;
    }


    public static class PosterFSVH extends ModuleVH {

        private RecyclerView mRecycler;

        public PosterFSVH(View itemView) {
            super(itemView);

            mRecycler = (RecyclerView) itemView.findViewById(R.id.module_recycler);
            // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a
            // full relayout of the parent on item updates.
            mRecycler.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext());
            // Horizontal orientation is what makes this row scroll sideways; the layout manager is
            // created per holder, and its state is what onDetached saves.
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mRecycler.setLayoutManager(layoutManager);
        }
    }
}
