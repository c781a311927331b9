/*
 * Supplies a landscape snap-scroll cell that binds through a SnapScrollBinder instead of the
 * SimpleModuleItemBinder the other landscape templates use. createItemVH inflates the snap-scroll
 * layout into a holder that finds an item image and a background image; bind passes each
 * ContentData item, the holder and the Activity to that binder. The holder names the inherited
 * mRoot as its details navigation view and offers the background image through a plain getter
 * outside the ModuleVH overrides.
 */
package com.symerex.client.connect.mobile.modules.templates.child;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.modules.ModuleItemTemplate;
import com.symerex.client.connect.mobile.modules.ModuleVH;
import com.symerex.client.connect.mobile.modules.SnapScrollBinder;

public class LandscapeSnapScrollItemTemplate extends ModuleItemTemplate<LandscapeSnapScrollItemTemplate.SnapScrollItemVH> {
    /**
     * final: the one binder is kept for the template's whole lifetime.
     */
    private final SnapScrollBinder mItemBinder = new SnapScrollBinder();

    public static SnapScrollItemVH createItemVH(Context context, ViewGroup parent) {
        View landscapeBriefView = LayoutInflater.from(context).inflate(R.layout.module_landscape_snap_scroll_item, parent, false);

        return new SnapScrollItemVH(landscapeBriefView);
    }

    @Override
    public int getSpanCountResourceInt() {
        return R.integer.module_landscape_snap_scroll_spancount;
    }

    @Override
    public void bind(ContentData content, SnapScrollItemVH itemVH, Activity provider) {
        mItemBinder.bind(content, itemVH, provider);
    }

    public static class SnapScrollItemVH extends ModuleVH {
        private final ImageView mThumbnail;
        private final ImageView mBackground;

        public SnapScrollItemVH(View itemView) {
            super(itemView);
            // Both fields are final and set only here; an id absent from the layout leaves one
            // null for good.
            mThumbnail = (ImageView) itemView.findViewById(R.id.item_image);
            mBackground = (ImageView) itemView.findViewById(R.id.item_background);
        }

        @Override
        public ImageView getImageView() {
            return mThumbnail;
        }

        @Override
        public View getDetailsNavigationView() {
            // mRoot is inherited from ModuleVH; no child view found in this layout is used for
            // details navigation.
            return mRoot;
        }

        /**
         * Not an override, so callers need the concrete SnapScrollItemVH type to reach the
         * background.
         */
        public ImageView getBackground() {
            return mBackground;
        }

    }
}
