/*
 * Binds a list of network rows to grid cells, each showing a thumbnail and a network name. The
 * adapter keeps the caller's list by reference and never copies it. Whoever fills that list must
 * call notifyDataSetChanged afterwards. Each holder forwards clicks on its inner cell view to one
 * listener, together with the holder's current adapter position.
 */
package com.symerex.client.connect.mobile.networks;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.connect.mobile.R;
import com.symerex.client.util.MobiUtil;

import java.util.List;

public class NetworksAdapter extends RecyclerView.Adapter<NetworksAdapter.ViewHolder> {

    /**
     * Same list object the caller passed in, so the owner's clear and addAll calls become visible
     * here after a notify.
     */
    private List<NetworksViewModel.NetworksRowData> mNetworksRowDataList;

    /** Interface for click events of each item in the list */
    public static interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * At most one listener; set it to null to stop click callbacks.
     */
    private OnItemClickListener mItemClickListener;

    public NetworksAdapter(List<NetworksViewModel.NetworksRowData> objects) {
        mNetworksRowDataList = objects;
    }

    @Override
    public NetworksAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with the parent for layout params but not attached, as RecyclerView requires.
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.network_cell, viewGroup, false);

        TextView networkNameTextView = (TextView) itemView.findViewById(R.id.networks_cell_txt_title);
        ImageView thumbnail = (ImageView)itemView.findViewById(R.id.networks_cell_thumb);
        View cell = itemView.findViewById(R.id.network_cell);
        // Child views are looked up once per holder, not on every bind.
        ViewHolder cvh = new ViewHolder(itemView, networkNameTextView, thumbnail, cell);

        return cvh;
    }

    @Override
    public void onBindViewHolder(NetworksAdapter.ViewHolder holder, int position) {
        NetworksViewModel.NetworksRowData item = null;
        String itemUrl = null;

        // Reset buffer
        StringBuilder networkNameBuilder = new StringBuilder();
        // The builder stays empty when the position is past the list end or the row is null, so
        // setText then clears any name left over from a recycled cell.
        networkNameBuilder.setLength(0);

        // Set network image and name
        if (position < mNetworksRowDataList.size()) {
            item = mNetworksRowDataList.get(position);
            if (item != null) {
                // Image
                itemUrl = item.getNetworkThumbUrl();
                // An invalid thumbnail URL sets a null image, so a recycled cell does not keep
                // showing the previous network's picture.
                if (MobiUtil.isValid(itemUrl)) {
                    holder.thumbnail.setImageURI(Uri.parse(itemUrl));
                } else {
                    holder.thumbnail.setImageURI(null);
                }
                // Network Name
                networkNameBuilder.append(item.getNetworkName());
            }
        }

        holder.networkName.setText(networkNameBuilder);

    }

    @Override
    public int getItemCount() {
        int count = 0;

        // When isValid rejects the list, the count is 0 and RecyclerView binds nothing.
        if (MobiUtil.isValid(mNetworksRowDataList)) {
            count = mNetworksRowDataList.size();
        }

        return count;
    }

    public NetworksViewModel.NetworksRowData getItem(int position) {
        NetworksViewModel.NetworksRowData item = null;

        if (MobiUtil.isValid(mNetworksRowDataList)) {
            // The position must be inside the list, or List.get throws IndexOutOfBoundsException.
            // The result is null only when isValid rejects the list.
            item = mNetworksRowDataList.get(position);
        }

        return item;
    }

    /**
     * Gives the same result as getItemCount; the fragment uses it for the loaded-range analytics.
     */
    public int getCount() {
        int count = 0;

        if (MobiUtil.isValid(mNetworksRowDataList)) {
            count = mNetworksRowDataList.size();
        }
        return count;
    }

    /**
     * A non-static inner class, so onClick reads the adapter's listener at click time and picks up
     * later setOnItemClickListener calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView networkName = null;
        public ImageView thumbnail = null;
        public View cell = null;

        /**
         * Leaves every view field null, and no click handler is set; onBindViewHolder would fail
         * on a holder made this way.
         */
        public ViewHolder(View v) {
            super(v);
        }

        public ViewHolder(View v, TextView txtViewTitle, ImageView imgViewIcon, View view) {
            super(v);
            networkName = txtViewTitle;
            thumbnail = imgViewIcon;
            cell = view;

            // The click is registered on the cell view, not on the whole item view, so only taps
            // on the cell are reported.
            cell.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // getAdapterPosition can be NO_POSITION while updates are pending; the listener
                // must check for it.
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }
}
