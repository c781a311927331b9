/*
 * Shows up to 15 items of a module in a horizontally scrolling RecyclerView, with each item
 * inflated from its own layout and bound by a ModuleItemTemplateAdapter through
 * LandscapeFreeScrollItemTemplate. The adapter is built on the first bind and reused afterwards.
 * onDetached saves the layout manager's scroll state into a field. The next bind swaps the adapter
 * in, then restores that state and clears it, so the scroll position survives the holder being
 * detached and bound again.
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
import com.symerex.client.connect.mobile.modules.templates.child.LandscapeFreeScrollItemTemplate;

import java.util.List;

/**
 * Landscape items inside a horizontally scrollable recyclerview
 */
public class LandscapeFreeScrollTemplate extends ModuleTemplate<LandscapeFreeScrollTemplate.LandscapeFSVH> {
    /**
     * Single cap shared by the adapter's sublist and hasMore, so the two always agree on how many
     * items are shown.
     */
    private static final int MAX_ITEMS = 15;
    /**
     * Scroll state saved by onDetached; it is consumed and cleared by the next bind.
     */
    private Parcelable mLayoutState;
    private ModuleItemTemplateAdapter mAdapter;
    private LandscapeFreeScrollItemTemplate mItemTemplate;

    public LandscapeFreeScrollTemplate() {
        this.mItemTemplate = new LandscapeFreeScrollItemTemplate();
    }

    public static LandscapeFSVH createVH(Context context, ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.module_landscape_horizontal_free_scroll, parent, false);
        return new LandscapeFSVH(root);
    }

    @Override
    public void bind(ModuleData module, LandscapeFSVH moduleVH, Activity activity) {
        super.bind(module, moduleVH, activity);

        // Created once, from the first min(15, size) items; for example, 20 items give an adapter
        // of 15 and hasMore reports true.
        if (mAdapter == null) { //create adapter
            List<ContentData> sublist = module.getData().subList(0, Math.min(MAX_ITEMS, module.getData().size()));
            mAdapter = new ModuleItemTemplateAdapter(sublist, mItemTemplate, new ModuleItemTemplateAdapter.VHProvider() {
                @Override
                public ModuleVH createVH(Context context, ViewGroup parent, int viewType) {
                    return new LandscapeFreeScrollItemTemplate.ItemVH(LayoutInflater.from(context).inflate(R.layout.module_landscape_horizontal_free_scroll_item, parent, false));
                }
            }, activity);
        }
        // Passing true to swapAdapter makes RecyclerView remove and recycle the item views it
        // already has instead of reusing them for the new adapter.
        moduleVH.mRecycler.swapAdapter(mAdapter, true);
        // Restoring after the swap lets the layout manager place its saved position against the
        // items of the adapter just set.
        if (mLayoutState != null) { //restore the state of the layout
            moduleVH.mRecycler.getLayoutManager().onRestoreInstanceState(mLayoutState);
            mLayoutState = null;
        }
    }

    @Override
    public void onDetached(LandscapeFSVH holder) {
        // Takes a snapshot of the scroll position; a later onDetached before the next bind
        // overwrites it.
        mLayoutState = holder.mRecycler.getLayoutManager().onSaveInstanceState();
    }

    @Override
    protected boolean hasMore(Context context, ModuleData data) {
        // Strictly greater, so exactly 15 items reports nothing more.
        return (data.getData().size() > MAX_ITEMS);
    }

    public static class LandscapeFSVH extends ModuleVH {
        private RecyclerView mRecycler;

        public LandscapeFSVH(View view) {
            super(view);
            mRecycler = (RecyclerView) view.findViewById(R.id.module_recycler);
            // Tells RecyclerView that changes to the adapter's contents do not change the
            // recycler's own size.
            mRecycler.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(view.getContext());
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
            mRecycler.setLayoutManager(llm);
        }
    }
}
