/*
 * Supplies a landscape brief cell for a module list: the static factory inflates the cell layout
 * and wraps it in a holder that finds its views once, and bind passes each ContentData item, the
 * holder and the Activity to the template's SimpleModuleItemBinder. The holder's overrides map
 * ModuleVH accessors onto this layout, so the image is reported as the playback navigation view
 * and the text area as the details navigation view. The span count is referenced through an
 * integer resource rather than a constant.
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

public class LandscapeBriefItemTemplate extends ModuleItemTemplate<LandscapeBriefItemTemplate.LandscapeBriefCellVH> {
    /**
     * One binder is created with the template and reused for every cell bound through it.
     */
    public SimpleModuleItemBinder mItemBinder = new SimpleModuleItemBinder<>();

    @Override
    public void bind(ContentData content, LandscapeBriefCellVH landscapeBriefCellVH, Activity provider) {
        mItemBinder.bind(content, landscapeBriefCellVH, provider);
    }

    @Override
    public int getSpanCountResourceInt() {
        // Returns the resource id, not the count itself; the caller resolves the value it names.
        return R.integer.module_landscape_brief_spancount;
    }

    public static LandscapeBriefCellVH createItemVH(Context context, ViewGroup parent) {
        // Passing parent with attachToRoot false gives the view the parent's layout params without
        // adding it, leaving attachment to the list.
        View landscapeBriefView = LayoutInflater.from(context).inflate(R.layout.module_landscape_brief_activity_item, parent, false);

        return new LandscapeBriefCellVH(landscapeBriefView);
    }

    public static class LandscapeBriefCellVH extends ModuleVH {
        public View mImageArea;
        public ImageView mImage;
        public ImageView mPlayIcon;
        public View mTextArea;
        public TextView mPrimaryText;
        public TextView mTertiaryText;

        public LandscapeBriefCellVH(View itemView) {
            super(itemView);

            // A missing id leaves the field null rather than failing here; a view of another class
            // would make the casts below throw ClassCastException.
            mImageArea = itemView.findViewById(R.id.cell_area_thumb);
            mImage = (ImageView) itemView.findViewById(R.id.cell_thumb);
            mPlayIcon = (ImageView) itemView.findViewById(R.id.cell_icon_play);
            mTextArea = itemView.findViewById(R.id.cell_area_txt);
            mPrimaryText = (TextView) itemView.findViewById(R.id.primary_metadata);
            mTertiaryText = (TextView) itemView.findViewById(R.id.tertiary_metadata);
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
            return mImage;
        }

        @Override
        public View getDetailsNavigationView() {
            return mTextArea;
        }

        @Override
        public TextView getPrimary() {
            return mPrimaryText;
        }

        @Override
        public TextView getTertiary() {
            return mTertiaryText;
        }
    }
}
