/*
 * Supplies a landscape grid cell: createItemVH inflates the grid item layout and wraps it in a
 * holder, and bind hands each ContentData item, the holder and the Activity to the template's
 * SimpleModuleItemBinder. Besides the thumbnail and primary text, this holder exposes secondary
 * text and a logo image through getSecondary and getLogoView. It reports the thumbnail as both the
 * image view and the playback navigation view. The grid's span count is referenced through an
 * integer resource id.
 */
package com.symerex.client.connect.mobile.modules.templates.child;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.modules.ModuleItemTemplate;
import com.symerex.client.connect.mobile.modules.ModuleVH;
import com.symerex.client.connect.mobile.modules.SimpleModuleItemBinder;

public class LandscapeGridItemTemplate extends ModuleItemTemplate<LandscapeGridItemTemplate.ItemVH> {
    private SimpleModuleItemBinder mItemBinder = new SimpleModuleItemBinder<>();

    public static ItemVH createItemVH(Context context, ViewGroup parent) {
        View landGridItemView = LayoutInflater.from(context).inflate(R.layout.module_landscape_grid_item, parent, false);

        return new ItemVH(landGridItemView);
    }

    @Override
    public int getSpanCountResourceInt() {
        // Resource id of the grid span count, not the number itself.
        return R.integer.module_item_landscape_grid_spancount;
    }

    @Override
    public void bind(ContentData content, ItemVH itemVH, Activity provider) {
        mItemBinder.bind(content, itemVH, provider);
    }

    public static class ItemVH extends ModuleVH {
        public View mLayout;
        public ImageView mThumb;
        public TextView mPrimaryText;
        public TextView mSecondaryText;
        public ImageView mPlayLock;
        public ImageView mLogo;

        public ItemVH(View root) {
            super(root);

            // Keeps the root itself; the other fields are children found by id inside it.
            mLayout = root;
            mThumb = (ImageView) root.findViewById(R.id.thumbnail);
            mPrimaryText = (TextView) root.findViewById(R.id.primary_metadata);
            mSecondaryText = (TextView) root.findViewById(R.id.secondary_metadata);
            mPlayLock = (ImageView) root.findViewById(R.id.cell_icon_play);
            // Null if the layout has no view with this id, in which case getLogoView returns null
            // as well.
            mLogo = (ImageView) root.findViewById(R.id.vod_vevo_logo);
        }

        @Override
        public TextView getPrimary() {
            return mPrimaryText;
        }

        @Override
        public TextView getSecondary() {
            return mSecondaryText;
        }

        @Override
        public ImageView getImageView() {
            return mThumb;
        }

        @Override
        public View getPlaybackNavigationView() {
            // The same view getImageView returns, so one thumbnail serves both accessors.
            return mThumb;
        }

        @Override
        public ImageView getPlayLockIcon() {
            return mPlayLock;
        }

        @Override
        public ImageView getLogoView() {
            return mLogo;
        }

    }
}
