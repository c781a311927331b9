/*
 * Supplies a landscape free-scroll cell: the static factory inflates its layout into a holder, and
 * bind forwards each ContentData item with the holder and the Activity to this template's
 * SimpleModuleItemBinder. The holder caches the thumbnail area, image, play icon and two text
 * views in its constructor and exposes them through ModuleVH overrides. Playback navigation is
 * tied to the enclosing thumbnail area rather than the image, and getDetailsNavigationView is not
 * overridden, so that accessor keeps ModuleVH's own behavior.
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

public class LandscapeFreeScrollItemTemplate extends ModuleItemTemplate<LandscapeFreeScrollItemTemplate.ItemVH> {
    private SimpleModuleItemBinder mItemBinder = new SimpleModuleItemBinder<>();

    @Override
    public int getSpanCountResourceInt() {
        // A resource id; the caller reads the integer it names.
        return R.integer.module_landscape_horizontal_free_scroll_spancount;
    }

    @Override
    public void bind(ContentData content, ItemVH itemVH, Activity provider) {
        mItemBinder.bind(content, itemVH, provider);
    }

    public static ItemVH createItemVH(Context context, ViewGroup parent) {
        // attachToRoot false: parent only supplies layout params, and the view is returned
        // unattached.
        View landscapeBriefView = LayoutInflater.from(context).inflate(R.layout.module_landscape_horizontal_free_scroll_activity_item, parent, false);

        return new ItemVH(landscapeBriefView);
    }

    public static class ItemVH extends ModuleVH {
        private View mImageArea;
        private ImageView mImage;
        private ImageView mPlayIcon;
        private TextView mPrimaryText;
        private TextView mTertiaryText;

        public ItemVH(View itemView) {
            super(itemView);
            // Views are resolved once per holder; any id absent from the layout leaves its field
            // null.
            mImageArea = itemView.findViewById(R.id.cell_area_thumb);
            mImage = (ImageView) itemView.findViewById(R.id.cell_thumb);
            mPlayIcon = (ImageView) itemView.findViewById(R.id.cell_icon_play);
            mPrimaryText = (TextView) itemView.findViewById(R.id.primary_metadata);
            mTertiaryText = (TextView) itemView.findViewById(R.id.tertiary_metadata);
        }

        @Override
        public TextView getPrimary() {
            return mPrimaryText;
        }

        @Override
        public TextView getTertiary() {
            return mTertiaryText;
        }

        @Override
        public ImageView getImageView() {
            return mImage;
        }

        @Override
        public ImageView getPlayLockIcon() {
            return mPlayIcon;
        }

        @Override
        public View getPlaybackNavigationView() {
            // The area around the thumbnail, not the image itself, is what this holder reports for
            // playback navigation.
            return mImageArea;
        }
    }
}
