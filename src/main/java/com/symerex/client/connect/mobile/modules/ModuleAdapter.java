/*
 * Displays a vertical list of modules in a RecyclerView, where each Module carries its own
 * ModuleTemplate and ModuleData. The adapter uses the module type from the data as the view type,
 * so ModuleTemplateFactory builds a matching ModuleVH. Binding is handed to the module's template
 * along with the activity. Attach, detach and recycle events go to the same template's hooks, but
 * only while the holder still maps to a position inside the module list.
 */
package com.symerex.client.connect.mobile.modules;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.symerex.client.connect.core.log.MobiLog;

import java.lang.ref.WeakReference;
import java.util.List;

public class ModuleAdapter extends RecyclerView.Adapter<ModuleVH> {
    private final String TAG = ModuleAdapter.class.getName();
    private List<Module> mModules;
    /**
     * Held weakly so the adapter does not keep the activity alive; get() returns null once the
     * activity has been collected, and that null is what bind then receives.
     */
    private WeakReference<Activity> mActivityRef;

    public ModuleAdapter(List<Module> modules, Activity activity) {
        mModules = modules;
        mActivityRef = new WeakReference<>(activity);
    }

    @Override
    public ModuleVH onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return ModuleTemplateFactory.createModuleVH(viewType, parent.getContext(), parent);
    }


    @Override
    public void onBindViewHolder(ModuleVH moduleVH, final int position) {
        MobiLog.getLog().d(TAG, "onBindViewHolder pos:{}", position);
        Module module = mModules.get(position);
        module.getTemplate().bind(module.getData(), moduleVH, mActivityRef.get());
    }

    private ModuleTemplate getModuleTemplate(final int position) {
        return mModules.get(position).getTemplate();
    }

    @Override
    public int getItemCount() {
        return mModules.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // The module type doubles as the RecyclerView view type, so modules of the same type share
        // recycled holders, and onCreateViewHolder receives this value to pick the holder layout.
        int moduleType = mModules.get(position).getData().getModuleType();
        return moduleType;
    }

    @Override
    public void onViewAttachedToWindow(final ModuleVH holder) {
        super.onViewAttachedToWindow(holder);
        // RecyclerView reports NO_POSITION (-1) when the holder's item is gone or not yet laid
        // out, so the range check below keeps these hooks from indexing the list with it.
        int adapterPos = holder.getAdapterPosition();
        MobiLog.getLog().d(TAG, "OnViewAttached adapterPos: {}", adapterPos);
        if (isHolderAdapterPositionValid(adapterPos)) {
            getModuleTemplate(adapterPos).onAttached(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(final ModuleVH holder) {
        super.onViewDetachedFromWindow(holder);
        int adapterPos = holder.getAdapterPosition();
        MobiLog.getLog().d(TAG, "OnViewDetached adapterPos: {}", adapterPos);
        if (isHolderAdapterPositionValid(adapterPos)) {
            getModuleTemplate(adapterPos).onDetached(holder);
        }
    }

    @Override
    public void onViewRecycled(final ModuleVH holder) {
        super.onViewRecycled(holder);
        int adapterPos = holder.getAdapterPosition();
        MobiLog.getLog().d(TAG, "onViewRecycled adapterPos: {}", adapterPos);
        if (isHolderAdapterPositionValid(adapterPos)) {
            //noinspection unchecked
            getModuleTemplate(adapterPos).saveState(holder);
        }
    }

    /**
     * True only for 0 through getItemCount() - 1; with 3 modules, both -1 and 3 are rejected.
     */
    private boolean isHolderAdapterPositionValid(final int adapterPos) {
        return adapterPos >= 0 && adapterPos < getItemCount();
    }
}
