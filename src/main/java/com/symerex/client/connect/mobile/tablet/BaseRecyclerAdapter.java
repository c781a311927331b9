/*
 * Recycler adapter over a list of ContentData with a single item layout. The constructor passes
 * the list to setItems. Each bind casts the holder to BaseRecyclerViewHolder and hands the item at
 * that position to bindData.
 */
package com.symerex.client.connect.mobile.tablet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.symerex.client.connect.core.datasources.ContentData;

import java.util.List;

public class BaseRecyclerAdapter extends GenericRecyclerAdapter<ContentData> {
    
    public BaseRecyclerAdapter(Context activity, List<ContentData> objects, int layoutResourceId) {
        super(activity, layoutResourceId);
        setItems(objects);
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindData((BaseRecyclerViewHolder)holder, getItem(position), position);
    }
    
    
}
