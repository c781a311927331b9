/*
 * Shows up to five items of a module as snapping pages in a ViewPager, with a circle indicator,
 * using a ViewPagerItemAdapter whose pages come from LandscapeSnapScrollItemTemplate and are
 * filled by a SnapScrollBinder. The adapter is created on the first bind and kept. bind hides the
 * title when the module sits at the top of the list, attaches the adapter, and then restores any
 * pager and indicator positions that saveState stored. Each saved state is cleared once it has
 * been restored, so it applies to the next bind only.
 */
package com.symerex.client.connect.mobile.modules.templates.module;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.ui.CirclePageIndicator;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.modules.ModuleData;
import com.symerex.client.connect.mobile.modules.ModuleTemplate;
import com.symerex.client.connect.mobile.modules.ModuleVH;
import com.symerex.client.connect.mobile.modules.SnapScrollBinder;
import com.symerex.client.connect.mobile.modules.VHProvider;
import com.symerex.client.connect.mobile.modules.ViewPagerItemAdapter;
import com.symerex.client.connect.mobile.modules.templates.child.LandscapeSnapScrollItemTemplate;

import java.util.List;

public class LandscapeSnapScrollTemplate extends ModuleTemplate<LandscapeSnapScrollTemplate.SnapScrollVH> {

    /**
     * Cap used both for the adapter's sublist and by hasMore; with 8 items, 5 pages show and
     * hasMore reports true.
     */
    private final int MAX_ITEMS = 5;
    /**
     * Built once and reused by every bind, so the pages reflect the first module bound.
     */
    private ViewPagerItemAdapter<LandscapeSnapScrollItemTemplate.SnapScrollItemVH> mAdapter; //maps data to view holders
    private Parcelable mViewPagerState = null; //saved instance representing the position of the view pager
    private Parcelable mIndicatorState = null; //saved instance representing the position of the circle indicator

    public static SnapScrollVH createViewHolder(Context context, ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.module_landscape_snap_scroll, parent, false);
        return new SnapScrollVH(root);
    }

    @Override
    public void bind(ModuleData module, SnapScrollVH moduleVH, Activity activity) {
        super.bind(module, moduleVH, activity);

        if (mAdapter == null) { //create adapter and item VH's
            // The sublist is a view of the first min(size, 5) items; an empty data list yields a
            // pager with no pages.
            List<ContentData> contentSublist = module.getData().subList(0, Math.min(module.getData().size(), MAX_ITEMS));
            mAdapter = new ViewPagerItemAdapter<>(activity,
                    new VHProvider<LandscapeSnapScrollItemTemplate.SnapScrollItemVH>() {
                        @Override
                        public LandscapeSnapScrollItemTemplate.SnapScrollItemVH createVH(Context context, ViewGroup parent, int viewType) {
                            return LandscapeSnapScrollItemTemplate.createItemVH(context, parent);
                        }
                    },
                    new SnapScrollBinder(),
                    contentSublist);
        }

        // Only the module at position 0 loses its title; any other position, including a holder
        // with no position, shows it.
        if (moduleVH.getAdapterPosition() == 0) {
            moduleVH.getTitleView().setVisibility(View.GONE);
        } else {
            moduleVH.getTitleView().setVisibility(View.VISIBLE);
        }

        moduleVH.mViewPager.setVisibility(View.VISIBLE);
        // The adapter is attached on every bind so a reused holder shows these pages; the notify
        // call after it makes the pager re-read the page count.
        moduleVH.mViewPager.setAdapter(mAdapter);
        moduleVH.mViewPager.getAdapter().notifyDataSetChanged();

        //restore the state of the viewpager and circle indicator
        if (mViewPagerState != null) {
            // Restored after setAdapter so the pager can apply the saved page to the adapter just
            // attached; the field is then cleared.
            moduleVH.mViewPager.onRestoreInstanceState(mViewPagerState);
            mViewPagerState = null;
        }
        // The indicator is linked to the pager before its state is restored, so the restored
        // position refers to this pager; notifyDataSetChanged then redraws it.
        moduleVH.mIndicator.setViewPager(moduleVH.mViewPager);
        if (mIndicatorState != null) {
            moduleVH.mIndicator.onRestoreInstanceState(mIndicatorState);
            mIndicatorState = null;
            moduleVH.mIndicator.notifyDataSetChanged();
        }
    }

    @Override
    public void saveState(SnapScrollVH holder) {
        // Snapshots both positions into the template's fields; they are held until the next bind
        // consumes them.
        mViewPagerState = holder.mViewPager.onSaveInstanceState();
        mIndicatorState = holder.mIndicator.onSaveInstanceState();
    }

    @Override
    protected boolean hasMore(Context context, ModuleData module) {
        // Strictly greater, so exactly 5 items reports nothing more.
        return (module.getData().size() > MAX_ITEMS);
    }

    /**
     * Holder object caching the views found in the module layout.
     */
    public static class SnapScrollVH extends ModuleVH {
        private final ViewPager mViewPager;
        private final CirclePageIndicator mIndicator;

        /**
         * Performs the view layout finds for the given view root
         */
        protected SnapScrollVH(View root) {
            super(root);
            mViewPager = (ViewPager) root.findViewById(R.id.module_viewpager);
            mIndicator = (CirclePageIndicator) root.findViewById(R.id.module_page_indicator);
        }
    }
}
