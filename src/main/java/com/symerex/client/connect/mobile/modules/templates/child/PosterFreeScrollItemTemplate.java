/*
 * Supplies a poster free-scroll cell: createItemViewHolder inflates a layout into a holder with a
 * poster image and primary text, and bind hands each ContentData item, the holder and the Activity
 * to a PosterItemBinder kept behind the SimpleModuleItemBinder type. It inflates the same layout
 * resource and returns the same span-count resource as PosterBriefItemTemplate, so both cells
 * share layout and span count. Callers must use the factory name createItemViewHolder rather than
 * the createItemVH of the other templates.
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

public class PosterFreeScrollItemTemplate extends ModuleItemTemplate<PosterFreeScrollItemTemplate.ItemVH> {
    private SimpleModuleItemBinder mItemBinder = new PosterItemBinder();

    public static ItemVH createItemViewHolder(Context context, ViewGroup parent) {
        View posterBriefView = LayoutInflater.from(context).inflate(R.layout.module_poster_brief_item, parent, false);

        return new ItemVH(posterBriefView);
    }

    @Override
    public int getSpanCountResourceInt() {
        // Same resource id PosterBriefItemTemplate returns, so both read one value.
        return R.integer.module_poster_brief_spancount;
    }

    @Override
    public void bind(ContentData content, ItemVH itemVH, Activity provider) {
        mItemBinder.bind(content, itemVH, provider);
    }

    public static class ItemVH extends ModuleVH {
        private ImageView mImage;
        private TextView mPrimaryText;

        public ItemVH(View view) {
            super(view);
            // A missing id leaves the field null; a view of another class makes the cast throw
            // ClassCastException.
            mImage = (ImageView) view.findViewById(R.id.cell_thumb);
            mPrimaryText = (TextView) view.findViewById(R.id.primary_metadata);
        }

        @Override
        public TextView getPrimary() {
            return mPrimaryText;
        }

        @Override
        public ImageView getImageView() {
            return mImage;
        }

        @Override
        public View getDetailsNavigationView() {
            // The image is also the details navigation view; getPlaybackNavigationView is not
            // overridden and keeps ModuleVH's accessor.
            return mImage;
        }

    }
}
