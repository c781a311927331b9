/*
 * Shows a module as a horizontally paged carousel built from the first items of its data, with a
 * circle indicator tracking the page and the title shown either above the pager or laid over it.
 * bind builds a single ViewPagerItemAdapter on its first call and reuses it on every later call,
 * so the sublist is taken only once. Each page is inflated through createItemVH and filled by a
 * FullBleedModuleItemBinder. saveState copies the pager and indicator positions into fields, and
 * the next bind restores them once and clears them. hasMore always reports false.
 */
package com.symerex.client.connect.mobile.modules.templates.module;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.ui.CirclePageIndicator;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.modules.FullBleedModuleItemBinder;
import com.symerex.client.connect.mobile.modules.ModuleData;
import com.symerex.client.connect.mobile.modules.ModuleTemplate;
import com.symerex.client.connect.mobile.modules.ModuleVH;
import com.symerex.client.connect.mobile.modules.VHProvider;
import com.symerex.client.connect.mobile.modules.ViewPagerItemAdapter;

import java.util.List;

public class FullBleedTemplate extends ModuleTemplate<FullBleedTemplate.FullBleedVH> {

    private ViewPagerItemAdapter<FullBleedItemVH> mAdapter; //maps data to view holders
    /**
     * Cap on the number of pages, read once per template instance from client configuration with a
     * fallback of 5; with the fallback, 12 data items give 5 pages and 3 items give 3.
     */
    private int mItemCount = ClientConfigManager.getInstance().getInt("full_bleed_items_count", 5);
    private Parcelable mViewPagerState = null; //saved instance representing the position of the view pager
    private Parcelable mIndicatorState = null; //saved instance representing the position of the circle indicator

    @Override
    public void bind(ModuleData module, FullBleedVH holder, Activity activity) {
        // The adapter is kept for the life of the template, so its content is fixed by the first
        // module bound, and later binds attach that same adapter to whichever holder they receive.
        if (mAdapter == null) { //create adapter and item VH's
            // subList is a view of the first min(size, mItemCount) entries; an empty data list
            // yields an empty adapter rather than an exception.
            List<ContentData> contentSublist = module.getData().subList(0, Math.min(module.getData().size(), mItemCount));
            mAdapter = new ViewPagerItemAdapter<>(activity,
                    new VHProvider<FullBleedItemVH>() {
                        @Override
                        public FullBleedItemVH createVH(Context context, ViewGroup parent, int viewType) {
                            return FullBleedTemplate.createItemVH(context, parent);
                        }
                    },
                    new FullBleedModuleItemBinder(),
                    contentSublist);
        }
        holder.mViewPager.setVisibility(View.VISIBLE);
        // The adapter is set on every bind so that a reused holder shows this module's pages; the
        // notify call after it makes the pager re-read the page count.
        holder.mViewPager.setAdapter(mAdapter);
        holder.mViewPager.getAdapter().notifyDataSetChanged();

        // Position 0 is the top module of the enclosing list; any other position, including a
        // holder that has no position, is treated as not first.
        boolean isFirstModule = (holder.getAdapterPosition() == 0);

        //hide the title header if this is the first module and show the title overlaying the content instead
        //otherwise show the title header above the viewpager
        holder.mTitleHeaderText.setVisibility(isFirstModule ? View.GONE : View.VISIBLE);
        holder.mTitleHeaderText.setText(module.getTitle());
        holder.mTitleOverlayText.setVisibility(isFirstModule ? View.VISIBLE : View.GONE);
        holder.mTitleOverlayText.setText(module.getTitle());

        //restore the state of the viewpager and circle indicator
        if (mViewPagerState != null) {
            // The restore runs after setAdapter so the saved page can be applied to the adapter
            // now attached; clearing the field makes each saved state apply to one bind only.
            holder.mViewPager.onRestoreInstanceState(mViewPagerState);
            mViewPagerState = null;
        }
        // The indicator is linked to the pager before its own state is restored, so the restored
        // position refers to this pager; notifyDataSetChanged then redraws it.
        holder.mIndicator.setViewPager(holder.mViewPager);
        if (mIndicatorState != null) {
            holder.mIndicator.onRestoreInstanceState(mIndicatorState);
            mIndicatorState = null;
            holder.mIndicator.notifyDataSetChanged();
        }
    }

    @Override
    public void saveState(FullBleedVH holder) {
        // Captures both positions from the holder now showing the module; they stay in the fields
        // until the next bind consumes them, and a second saveState before then overwrites them.
        mViewPagerState = holder.mViewPager.onSaveInstanceState();
        mIndicatorState = holder.mIndicator.onSaveInstanceState();
    }

    public static FullBleedVH createViewHolder(Context context, ViewGroup parent) {
        // Passing false inflates with the parent's layout params without attaching, leaving
        // attachment to the caller.
        View root = LayoutInflater.from(context).inflate(R.layout.module_full_bleed, parent, false);
        return new FullBleedVH(root);
    }

    /**
     * Static factory used by the VHProvider in bind to create each carousel page.
     */
    public static FullBleedItemVH createItemVH(Context context, ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.module_full_bleed_item, parent, false);
        return new FullBleedItemVH(root);
    }

    @Override
    protected boolean hasMore(Context context, ModuleData data) {
        return false;
    }

    /**
     * Holder for one carousel page: the thumbnail serves as the image view, the metadata text as
     * the secondary text, and the whole page root as the view that navigates to details.
     */
    public static class FullBleedItemVH extends ModuleVH {

        private final ImageView mThumbnail, mBackground;
        private final TextView mPrimaryText, mMetadataText, mDescriptionText;

        public FullBleedItemVH(View root) {
            super(root);
            mThumbnail = (ImageView) root.findViewById(R.id.fb_item_image);
            mBackground = (ImageView) root.findViewById(R.id.fb_item_background);
            mPrimaryText = (TextView) root.findViewById(R.id.fb_item_primary);
            mMetadataText = (TextView) root.findViewById(R.id.fb_item_metadata);
            mDescriptionText = (TextView) root.findViewById(R.id.fb_item_description);
        }

        public ImageView getBackground() {
            return mBackground;
        }

        public TextView getDescription() {
            return mDescriptionText;
        }

        @Override
        public ImageView getImageView() {
            return mThumbnail;
        }

        @Override
        public TextView getPrimary() {
            return mPrimaryText;
        }

        @Override
        public TextView getSecondary() {
            return mMetadataText;
        }

        @Override
        public View getDetailsNavigationView() {
            return mRoot;
        }
    }

    /**
     * Holder object caching the views found in the module layout.
     */
    public static class FullBleedVH extends ModuleVH {
        public final TextView mTitleHeaderText, mTitleOverlayText;
        /**
         * Private, but the enclosing template reaches it directly in bind and saveState.
         */
        private final ViewPager mViewPager;
        private final CirclePageIndicator mIndicator;

        /**
         * Performs the view layout finds for the given view root
         */
        protected FullBleedVH(View root) {
            super(root);
            mTitleHeaderText = (TextView) root.findViewById(R.id.fb_title_header);
            mTitleOverlayText = (TextView) root.findViewById(R.id.fb_title_overlay);
            mViewPager = (ViewPager) root.findViewById(R.id.fb_module_viewpager);
            mIndicator = (CirclePageIndicator) root.findViewById(R.id.fb_module_page_indicator);
        }


    }
}
