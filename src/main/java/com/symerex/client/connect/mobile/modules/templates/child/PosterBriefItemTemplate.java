/*
 * Supplies a poster-shaped brief cell whose binding goes through a PosterItemBinder; since it is
 * stored in a SimpleModuleItemBinder field, it is a subtype of that binder. The static factory
 * inflates the poster brief layout into a holder with one image and one primary text view, and
 * bind forwards each ContentData item, the holder and the Activity to that binder. The poster
 * image doubles as the details navigation view, and no playback navigation view is overridden.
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
import com.symerex.client.connect.mobile.modules.PosterItemBinder;
import com.symerex.client.connect.mobile.modules.SimpleModuleItemBinder;

public class PosterBriefItemTemplate extends ModuleItemTemplate<PosterBriefItemTemplate.PosterBriefCellVH> {
    /**
     * Declared by the base type; only bind is called on it, so any SimpleModuleItemBinder subclass
     * fits here.
     */
    private SimpleModuleItemBinder mItemBinder = new PosterItemBinder();

    public static PosterBriefCellVH createItemVH(Context context, ViewGroup parent) {
        // attachToRoot false: the parent lends layout params only.
        View posterBriefView = LayoutInflater.from(context).inflate(R.layout.module_poster_brief_item, parent, false);

        return new PosterBriefCellVH(posterBriefView);
    }

    @Override
    public int getSpanCountResourceInt() {
        return R.integer.module_poster_brief_spancount;
    }

    @Override
    public void bind(ContentData content, PosterBriefCellVH itemVH, Activity provider) {
        mItemBinder.bind(content, itemVH, provider);
    }

    public static class PosterBriefCellVH extends ModuleVH {
        public ImageView mImage;
        public TextView mPrimaryText;

        public PosterBriefCellVH(View view) {
            super(view);
            mImage = (ImageView) view.findViewById(R.id.cell_thumb);
            mPrimaryText = (TextView) view.findViewById(R.id.primary_metadata);
        }

        @Override
        public ImageView getImageView() {
            return mImage;
        }

        @Override
        public View getDetailsNavigationView() {
            // The image is reported both as the image view and as the details navigation view.
            return mImage;
        }

        @Override
        public TextView getPrimary() {
            return mPrimaryText;
        }
    }
}
