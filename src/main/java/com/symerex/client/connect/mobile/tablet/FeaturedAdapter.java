/*
 * Shows the Featured tab as a vertical list of sections, and each row holds its own horizontal
 * RecyclerView. getItemViewType reports the section's type constant, and onCreateItemViewHolder
 * uses it to pick a row layout and a grid shape and to wire the see-all link. onBindItemViewHolder
 * then installs the section's own adapter and sets the title and the see-all visibility. The
 * header and footer rows wrap fixed views from the base class and need no binding.
 */
package com.symerex.client.connect.mobile.tablet;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.util.MobiUtil;

public class FeaturedAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, View, FeaturedSection, View> {

    public static final String TAG = FeaturedAdapter.class.getSimpleName();

    @Override
    protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        return new FixedViewHolder(getHeader());
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, final int viewType) {
        MobiLog.getLog().d(TAG, "onCreateViewHolder for type {}", viewType);
        // Every branch below sets both layoutID and layoutManager, so this 0 is never inflated.
        int layoutID = 0;
        // Declared as LinearLayoutManager because GridLayoutManager extends it, which lets the
        // horizontal orientation below be set once for every type.
        LinearLayoutManager layoutManager;
        switch (viewType) {
            case FeaturedSection.SECTION_AGGREGATOR:
            case FeaturedSection.SECTION_RECENTLY_WATCHED:
            case FeaturedSection.SECTION_RECOMMENDATION_CLIPS:
                layoutID = R.layout.section_template_two_layout;
                layoutManager = new GridLayoutManager(parent.getContext(), 1);
                break;
            case FeaturedSection.SECTION_RECOMMENDATION_SHOWS_MOVIES:
                layoutID = R.layout.section_template_three_layout;
                layoutManager = new GridLayoutManager(parent.getContext(), 1);
                break;
            case FeaturedSection.SECTION_FREE_VIDEOS:
                layoutID = R.layout.section_template_four_layout;
                // With horizontal orientation the span count is the number of rows, so free videos
                // scroll sideways in two rows and the other types in one.
                layoutManager = new GridLayoutManager(parent.getContext(), 2);
                break;
            case FeaturedSection.SECTION_NETWORK:
                layoutID = R.layout.section_template_five_layout;
                layoutManager = new GridLayoutManager(parent.getContext(), 1);
                break;
            default:
                layoutID = R.layout.section_template_two_layout;
                layoutManager = new GridLayoutManager(parent.getContext(), 1);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutID, parent, false);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        SectionViewHolder viewHolder = new SectionViewHolder(v);
        viewHolder.mRecyclerView = recyclerView;

        // This is the same view the holder stores as mSeeAll. The listener captures the viewType
        // this holder was created for, and that stays fixed because RecyclerView only reuses a
        // holder for positions of the same type.
        View seeAll = v.findViewById(R.id.section_see_all);
        if (seeAll != null) {
            seeAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a network section's see-all opens the network guide; for any other type
                    // a tap does nothing here.
                    switch (viewType) {
                        case FeaturedSection.SECTION_AGGREGATOR:
                            break;
                        case FeaturedSection.SECTION_NETWORK:
                            Flow.goTo(BaseActivity.getCurrentActivity(), PathHelper.getNetworkGuide());
                            break;
                    }
                }
            });
        }
        return viewHolder;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int footerType) {
        return new FixedViewHolder(getFooter());
    }

    @Override
    protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Do nothing
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Expects a section built with the five-argument constructor, the only one that sets an
        // adapter; the nested list then draws the section's items.
        FeaturedSection section = getItem(position);

        SectionViewHolder viewHolder = (SectionViewHolder) holder;
        viewHolder.mRecyclerView.setAdapter(section.getAdapter());

        // The title is set only when the layout has a title view and MobiUtil.isValid accepts the
        // text.
        if (viewHolder.mTitle != null && MobiUtil.isValid(section.getTitle())) {
            viewHolder.mTitle.setText(section.getTitle());
        }
        if (viewHolder.mSeeAll != null) {
            // GONE rather than INVISIBLE, so the link gives up its space when the section has no
            // more items.
            viewHolder.mSeeAll.setVisibility(section.getHasMore() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Do nothing
    }

    private class FixedViewHolder extends RecyclerView.ViewHolder {
        FixedViewHolder(View v) {
            super(v);
        }
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public View mSeeAll;
        public RecyclerView mRecyclerView;

        SectionViewHolder(View root) {
            super(root);
            mTitle = (TextView) root.findViewById(R.id.section_title);
            mSeeAll = root.findViewById(R.id.section_see_all);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Header and footer positions get -2 and -3, which cannot clash with the section type
        // constants because those are all zero or more. Every other position reports its section's
        // type so onCreateItemViewHolder can choose a layout.
        return (isHeaderPosition(position))
                ? -2
                : (isFooterPosition(position))
                    ? -3
                    : getItem(position).getType();
    }
}
