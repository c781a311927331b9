/*
 * Generic grid adapter over a list of ContentData: holder creation goes to the VHProvider and
 * binding to the VHBinder, with the activity passed along. It keeps the caller's list instance as
 * given, so the caller changes that list and calls notifyDataSetChanged to update the view.
 */
package com.symerex.client.connect.mobile.modules;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.symerex.client.connect.core.datasources.ContentData;

import java.util.List;

public class ModuleItemTemplateAdapter extends RecyclerView.Adapter<ModuleVH> {
    private List<ContentData> mData;
    private VHProvider mVHProvider;
    private VHBinder mVHBinder;
    private Context mContext;
    private Activity mActivity;

    public ModuleItemTemplateAdapter(List<ContentData> data, VHBinder vhBinder, VHProvider vhProvider, Activity activity) {
        mVHProvider = vhProvider;
        mVHBinder = vhBinder;
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mData = data;
    }

    @Override
    public ModuleVH onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return mVHProvider.createVH(parent.getContext(), parent, viewType);
    }


    @Override
    public void onBindViewHolder(ModuleVH moduleVH, final int position) {
        mVHBinder.bind(mData.get(position), moduleVH, mActivity);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Supplies a holder for a view type, letting the caller choose the holder layout.
     */
    public interface VHProvider{
        ModuleVH createVH(final Context context, final ViewGroup parent, final int viewType);
    }
}
