/*
 * Draws the Featured tab as one flat list of FeaturedSection rows, built as
 * FeaturedSection.createSectionList builds them: a title row, one row per content item and an
 * optional see-all row. getItemViewType returns each row's section type, and
 * onCreateItemViewHolder turns it into a header, footer, portrait or landscape cell.
 * onBindItemViewHolder then sets the header text, wires the footer's navigation, or passes the
 * item's ContentData to bindData. bindData uses the same type to choose how the thumbnail is
 * loaded and which parts of the tile react to taps.
 */
package com.symerex.client.connect.mobile.tablet;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.ondemand.SearchRequest;

import java.util.ArrayList;

public class FeaturedListRecyclerAdapter extends GenericRecyclerAdapter<FeaturedSection> {

    private final Activity mActivity;

    public FeaturedListRecyclerAdapter(Activity activity) {
        super(activity, -1);
        mActivity = activity;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, final int viewType) {

        int layoutId;
        View layout;

        // SECTION_HEADER and SECTION_FOOTER rows both use SectionHeader and differ only in layout.
        // They are ordinary list items, separate from the adapter's own -2 and -3 header and
        // footer positions.
        switch (viewType) {
            case FeaturedSection.SECTION_HEADER:
                SectionHeader headHolder = null;
                headHolder = new SectionHeader(LayoutInflater.from(parent.getContext()).inflate(R.layout.featured_section_header,
                        parent, false));
                return headHolder;
            case FeaturedSection.SECTION_FOOTER:
                SectionHeader footerHolder = null;
                footerHolder = new SectionHeader(LayoutInflater.from(parent.getContext()).inflate(R.layout.featured_section_footer,
                        parent, false));
                return footerHolder;
            // Only shows-and-movies recommendations use the portrait cell; every other content
            // type, including clips, gets the landscape cell.
            case FeaturedSection.SECTION_RECOMMENDATION_SHOWS_MOVIES:
                layoutId = R.layout.featured_portrait_cell;
                break;
            default:
                layoutId = R.layout.featured_landscape_cell;
                break;
        }

        layout = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new BaseRecyclerViewHolder(layout);
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

        final FeaturedSection section = getItem(position);
        // Branches on the section's own type, so the holder casts below match what
        // onCreateItemViewHolder created for that same type.
        if (section.getType() == FeaturedSection.SECTION_HEADER) {
            SectionHeader headHolder = (SectionHeader) holder;
            String sectionTitle = section.getTitle();
            headHolder.mTitle.setText(sectionTitle);
        } else if (section.getType() == FeaturedSection.SECTION_FOOTER) {
            SectionHeader footerHolder = (SectionHeader) holder;
            String footerText = section.getTitle();
            footerHolder.mTitle.setText(footerText);

            // The listener is set anew on each bind, replacing the one left by a previous row in a
            // recycled holder.
            footerHolder.mTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //get footer tag and check which config param to use
                    String footerTag = section.getFooterTag();
                    // The footer tag is the section title that was given to createSectionList,
                    // compared ignoring case with titles from string resources. For example, a
                    // section titled with the section_five_title text opens the network guide,
                    // while a title that matches none is used as a genre name for
                    // PathHelper.getGenre.
                    if (footerTag.equalsIgnoreCase(mContext.getString(R.string.section_two_title))) {
                        Flow.goTo(mActivity, PathHelper.getRecentlyWatched(), null, 39324);
                    } else if (footerTag.equalsIgnoreCase(mContext.getString(R.string.section_recommended_clips))) {
                        Intent intent = new Intent();
                        // Clips recommendations pass a one-entry type list; the shows-and-movies
                        // branch below passes SERIES and MOVIE together under the same extra key.
                        ArrayList<String> recTypes = new ArrayList<String>();
                        recTypes.add(SearchRequest.RecommendationType.CLIP.toString());
                        intent.putStringArrayListExtra("com.symerex.mobiconnect.RECOMMENDATION_TYPE", recTypes);
                        Flow.goTo(mActivity, PathHelper.getRecommendation(), null, 39324, intent);
                    } else if (footerTag.equalsIgnoreCase(mContext.getString(R.string.section_three_title))) {
                        Intent intent = new Intent();
                        ArrayList<String> recTypes = new ArrayList<String>();
                        recTypes.add(SearchRequest.RecommendationType.SERIES.toString());
                        recTypes.add(SearchRequest.RecommendationType.MOVIE.toString());
                        intent.putStringArrayListExtra("com.symerex.mobiconnect.RECOMMENDATION_TYPE", recTypes);
                        Flow.goTo(mActivity, PathHelper.getRecommendation(), null, 39324, intent);
                    } else if (footerTag.equalsIgnoreCase(mContext.getString(R.string.section_five_title))) {
                        Flow.goTo(mActivity, PathHelper.getNetworkGuide());
                    } else {
                        // section four or other aggregator
                        Flow.goTo(mActivity, PathHelper.getGenre(footerTag), null, 39324);
                    }
                }
            });

        } else {
            bindData((BaseRecyclerViewHolder)holder, section.getData(), position);
        }
    }

    @Override
    protected void bindData(final BaseRecyclerViewHolder viewHolder, final ContentData data, final int position) {
        initTitleView(data, viewHolder.mCellTitle);

        // click listeners for different types of tiles
        View.OnClickListener onCellClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logTileInfo(data, position);
                onCellClick(data);
            }
        };

        // Sends thumbnail taps and text taps to different handlers, told apart by the clicked
        // view's id; a tap on any other view id is only logged.
        View.OnClickListener onLandscapeTileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logTileInfo(data, position);
                switch (v.getId()) {
                    case R.id.cell_area_thumb:
                        onImageAreaClick(data);
                        break;
                    case R.id.cell_area_txt:
                        onTextAreaClick(data);
                        break;
                }
            }
        };

       // format views to match selected tile
       switch (getItemViewType(position)) {
           // recently watched tiles
           case FeaturedSection.SECTION_RECENTLY_WATCHED:
               // Recently watched tiles show a UIUtils subtitle and handle thumbnail and text taps
               // separately.
               UIUtils.setSubtitleForTile(mContext, data, viewHolder.mCellSubTitle);
               loadImage(data, viewHolder.mCellThumb);
               viewHolder.mTextArea.setOnClickListener(onLandscapeTileClickListener);
               viewHolder.mCellAreaThumb.setOnClickListener(onLandscapeTileClickListener);
               break;
           // portrait tiles
           case FeaturedSection.SECTION_RECOMMENDATION_SHOWS_MOVIES:
               // Poster tiles take taps on the whole cell view rather than on separate areas.
               loadPosterImage(data, viewHolder.mCellThumb);
               viewHolder.mCellView.setOnClickListener(onCellClickListener);
               break;
           case FeaturedSection.SECTION_RECOMMENDATION_CLIPS:
               loadPosterImage(data, viewHolder.mCellThumb);
               viewHolder.mCellView.setOnClickListener(onCellClickListener);
               break;
           // network tiles
           case FeaturedSection.SECTION_NETWORK:
               initInfoView(data, viewHolder.mCellSubTitle);
               loadAggregatorImage(data, viewHolder.mCellThumb);
               // Network tiles send both areas to the same onCellClick instead of splitting them.
               viewHolder.mTextArea.setOnClickListener(onCellClickListener);
               viewHolder.mCellAreaThumb.setOnClickListener(onCellClickListener);
               break;
           // normal landscape tiles
           case FeaturedSection.SECTION_AGGREGATOR:
           case FeaturedSection.SECTION_FREE_VIDEOS:
           default:
               initInfoView(data, viewHolder.mCellSubTitle);
               loadAggregatorImage(data, viewHolder.mCellThumb);
               viewHolder.mTextArea.setOnClickListener(onLandscapeTileClickListener);
               viewHolder.mCellAreaThumb.setOnClickListener(onLandscapeTileClickListener);
               break;
       }

        // update ui for watched and currently playing items
        if (mShowDuration) {
            UIUtils.updateProgress(viewHolder.mProgressBar, mPrefsModel, data);
        }

        UIUtils.updatePlayIcon(viewHolder.mPlayIcon, data);

    }

    /**
     * Holder for header and footer rows; mTitle comes from the group_name view in either layout.
     */
    public static class SectionHeader extends RecyclerView.ViewHolder {
        // each data item is just a string in this case
        public TextView mTitle;
        View mLayout;

        SectionHeader(View v) {
            super(v);
            mLayout = v;
            mTitle = (TextView) v.findViewById(R.id.group_name);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same -2/-3 mapping for the adapter's header and footer positions as
        // FeaturedAdapter. Every other position reports the section type that
        // onCreateItemViewHolder and bindData both read.
        return (isHeaderPosition(position))
                ? -2
                : (isFooterPosition(position))
                ? -3
                : getItem(position).getType();
    }
}
