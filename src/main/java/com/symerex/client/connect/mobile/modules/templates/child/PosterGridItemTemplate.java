/*
 * Supplies a poster grid cell: createItemVH inflates the poster grid child layout into a holder
 * that caches a poster image and primary text, and bind forwards each ContentData item, the holder
 * and the Activity to a PosterItemBinder held as a SimpleModuleItemBinder. The holder returns the
 * image from both getImageView and getDetailsNavigationView, so one view serves as picture and
 * details route. The span count is read through the poster grid integer resource.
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

public class PosterGridItemTemplate extends ModuleItemTemplate<PosterGridItemTemplate.ItemVH> {
    /**
     * Created with the template and reused for every bind call it receives.
     */
    private SimpleModuleItemBinder mItemBinder = new PosterItemBinder();

    public static ItemVH createItemVH(Context context, ViewGroup parent) {
        // attachToRoot false returns the view unattached, carrying the parent's layout params.
        View posterGridItemView = LayoutInflater.from(context).inflate(R.layout.module_poster_grid_child_item, parent, false);

        return new ItemVH(posterGridItemView);
    }

    @Override
    public int getSpanCountResourceInt() {
        // An id, resolved to a span count by the caller.
        return R.integer.module_item_poster_grid_spancount;
    }

    @Override
    public void bind(ContentData content, ItemVH itemVH, Activity provider) {
        mItemBinder.bind(content, itemVH, provider);
    }

    public static class ItemVH extends ModuleVH {
        public ImageView mImage;
        public TextView mPrimaryText;

        public ItemVH(View view) {
            super(view);
            // Fields stay null if the layout lacks these ids, and the getters then return null.
            mImage = (ImageView) view.findViewById(R.id.cell_thumb);
            mPrimaryText = (TextView) view.findViewById(R.id.primary_metadata);
        }

        @Override
        public ImageView getImageView() {
            return mImage;
        }

        @Override
        public View getDetailsNavigationView() {
            return mImage;
        }

        @Override
        public TextView getPrimary() {
            return mPrimaryText;
        }
    }
}
