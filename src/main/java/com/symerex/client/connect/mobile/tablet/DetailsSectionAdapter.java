/*
 * Renders a details screen as a list of DetailsSection rows. Each row is either a title divider or
 * a strip of fixed tiles (poster, VOD or live) filled from the section's ContentData. The
 * section's type number doubles as the RecyclerView view type: creation inflates a layout per
 * type, and tile rows wrap each child of the inflated LinearLayout in a BaseRecyclerViewHolder.
 * Binding shows one tile per content item, hides spare tiles, and sets text, icons, click handlers
 * and images according to the section type. Background and text colours given through the setters
 * apply from the next bind onward.
 */
package com.symerex.client.connect.mobile.tablet;

import android.app.Activity;
import android.graphics.drawable.Animatable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.payload.ContentInfo;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.core.util.FrescoImage;
import com.symerex.client.connect.core.util.SimpleFrescoControllerListener;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.details.DetailsSection;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailsSectionAdapter
        extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, View, DetailsSection, View>{
    public static final String TAG = DetailsSectionAdapter.class.getSimpleName();
    /**
     * Integer.MAX_VALUE marks both colours as unset, which leaves the layout's own colours in
     * place. That ARGB value therefore cannot be applied as a real colour.
     */
    private static final int NO_COLOR_DEFINED = Integer.MAX_VALUE;
    private final Activity mActivity;
    
    private int mSectionColor;
    /**
     * Poster dimensions are read once from integer resources and passed to Fresco as the target
     * size in loadPosterImage.
     */
    private final int mPosterWidth;
    private final int mPosterHeight;
    /**
     * The text colour starts unset here, and the constructor sets the section colour to the same
     * marker.
     */
    private int mTextColor= NO_COLOR_DEFINED;

    /**
     * Holder for type 0 divider rows, which carry only the section title.
     */
    public static class DividerViewHolder extends RecyclerView.ViewHolder {
        View mLayout;
        public TextView mTitle;

        DividerViewHolder(View v) {
            super(v);
            mLayout = v;
            mTitle = (TextView) v.findViewById(R.id.cell_txt_title);
        }
    }

    /**
     * Keeps one tile holder per child of the row layout, in child order, so entry i is bound to
     * item i of the section's data.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        View mLayout;
        List<BaseRecyclerViewHolder> mList;

        public SectionViewHolder(View v) {
            super(v);
            mLayout = v;
            mList = new ArrayList<BaseRecyclerViewHolder>();
        }
    }
    
    /**
     * Wraps the view from getHeader() unchanged. onBindHeaderViewHolder is empty, so this view is
     * never rebound.
     */
    private class FixedViewHolder extends RecyclerView.ViewHolder {
        FixedViewHolder(View v) {
            super(v);
        }
    }
    
    public DetailsSectionAdapter(Activity activity) {
        mActivity = activity;
        mSectionColor = NO_COLOR_DEFINED;
        mPosterWidth = activity.getResources().getInteger(R.integer.shows_image_width);
        mPosterHeight = activity.getResources().getInteger(R.integer.shows_image_height);
    }
    
    @Override
    protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        // Nothing is inflated here; the holder wraps whatever view getHeader() returns.
        return new FixedViewHolder(getHeader());
    }
    
    protected int getHeaderLayoutId() {
        return R.layout.activity_network_details_section_cell;
    }
    
    protected int getVodSectionLayoutId() {
        return R.layout.details_vod_section;
    }
    
    protected int getLiveSectionLayoutId() {
        return R.layout.details_live_section;
    }
    
    protected int getPosterSectionLayoutId() {
        return R.layout.details_poster_section;
    }
    
    @Override
    protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // viewType matches DetailsSection.getType(): 0 returns a divider holder at once, while 1
        // to 3 inflate a tile row and continue to the tile wrapping below.
        View layout = null;
        switch (viewType) {
            case 0: // header
                layout = LayoutInflater.from(parent.getContext()).inflate(getHeaderLayoutId(), parent,
                        false);
                return new DividerViewHolder(layout);
            case 1: // poster section
                layout = LayoutInflater.from(parent.getContext()).inflate(getPosterSectionLayoutId(), parent,
                        false);
                break;            
            case 2: // VOD section
                layout = LayoutInflater.from(parent.getContext()).inflate(getVodSectionLayoutId(), parent,
                        false);
                break;
            case 3: // live section
                layout = LayoutInflater.from(parent.getContext()).inflate(getLiveSectionLayoutId(), parent,
                        false);
                break;
            default:
                MobiLog.getLog().w(TAG, "View not initiated properly, will throw NPE");
                return null;
        }
        // The cast requires the root of each section layout to be a LinearLayout. Each direct
        // child becomes one tile; for example, a layout with three children yields three tile
        // holders.
        LinearLayout linearLayout = (LinearLayout)layout;
        SectionViewHolder sectionViewHolder = new SectionViewHolder(layout);
        
        for (int idx =0; idx < linearLayout.getChildCount(); idx++) {
            View cellView = linearLayout.getChildAt(idx);
            sectionViewHolder.mList.add(new BaseRecyclerViewHolder(cellView));
        }
        return sectionViewHolder;
    }

    @Override
    protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        DetailsSection detailsData = getItem(position);
        // Type 0 is a divider; every other type is treated as a tile row created above.
        if (detailsData.getType() == 0) {
            setHeaderDetails((DividerViewHolder) holder, detailsData);
        } else { 
            SectionViewHolder viewHolder = (SectionViewHolder)holder;
            // The background is set only when a section colour was given.
            if ( mSectionColor != NO_COLOR_DEFINED) {
                viewHolder.mLayout.setBackgroundColor(mSectionColor);
            }
            int cellsCount = viewHolder.mList.size();
            // Tiles are matched to items by index. With four tiles and two items, tiles 0 and 1
            // are bound and shown while tiles 2 and 3 become GONE. A null data list hides every
            // tile.
            for(int index = 0; index < cellsCount; index++) {
                BaseRecyclerViewHolder tileHolder = viewHolder.mList.get(index);
                if (detailsData.getData() !=null && index < detailsData.getData().size()) {
                    ContentData contentData = detailsData.getData().get(index);
                    // Visibility is reset because a recycled holder may still have this tile
                    // hidden from a shorter section.
                    tileHolder.mView.setVisibility(View.VISIBLE);
                    bindData(detailsData.getType(), tileHolder, contentData, index, detailsData.getContentOrderingSource());
                    colorTextViews(tileHolder);
                } else {
                    tileHolder.mView.setVisibility(View.GONE);
                }
            }
            // This check runs after binding, so when there are more items than tiles, the tiles
            // are filled first and the exception follows. Three tiles and five items, for example,
            // throw here.
            if (detailsData.getData() != null && viewHolder.mList.size() < detailsData.getData().size()) {
                throw new RuntimeException("UI contains less cells than the # of content items it is supposed to represent! "
                        + "Layout only contains " + viewHolder.mList.size() + " child elements but represents"
                        + detailsData.getData().size() + " items.");
            }
        }
    }
    
    /**
     * Applies the section background and text colour to a divider when they are set, then writes
     * the section title.
     */
    private void setHeaderDetails(DividerViewHolder viewHolder, DetailsSection detailsData) {
        if (mSectionColor != NO_COLOR_DEFINED) {
            viewHolder.mLayout.setBackgroundColor(mSectionColor);
        }
        colorTextViews(viewHolder);
        viewHolder.mTitle.setText(detailsData.getTitle());
    }

    @Override
    protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        
    }
    
    /**
     * Text is chosen by the item's content type, while click handlers and image loading are chosen
     * by the row type VHType. The two are independent, so, for example, a VOD item in a live row
     * loads its image into the channel thumbnail view.
     */
    private void bindData(final int VHType, BaseRecyclerViewHolder contentViewHolder,
            final ContentData contentViewData, final int position, final ContentInfo.Source contentDataSource) {
        if (contentViewData.getType() == ContentData.Type.CHANNEL) {            
            contentViewHolder.mChannelName.setText(contentViewData.getChannelData().getName());
            // The displayed channel number is the display position EpgData returns for the channel
            // id, not the id itself.
            String channelIndex = Integer.toString(
                    EpgData.getInstance().getDisplayPosition(contentViewData.getChannelData().getId()));
            contentViewHolder.mChannelNumber.setText(channelIndex);
            String aspectRatio = contentViewData.getChannelData().getMediaAspectRatio();
            // The aspect indicator shows only for the exact string "16x9". INVISIBLE keeps its
            // space in the layout.
            contentViewHolder.mChannelType.setVisibility(aspectRatio.equals("16x9")? View.VISIBLE : View.INVISIBLE);
        } else if(contentViewData.getType() == ContentData.Type.VOD) {            
            contentViewHolder.mCellTitle.setText(contentViewData.getTitle());
            // For episodes, the season label is shown when the layout has one, and the subtitle is
            // hidden. Other VOD items hide the season label and show the subtitle, whose text is
            // not set in this branch.
            if ("episode".equalsIgnoreCase(contentViewData.getEmFormat()) ) {
                if ( contentViewHolder.mSeasonEpisode != null ) {
                    String seasonNumber = UIUtils.getSeasonNumber(((OnDemandItem)contentViewData.getVodData()).getData(),
                            mActivity);
                    // The season label is hidden when UIUtils returns an empty season string for
                    // the item.
                    contentViewHolder.mSeasonEpisode.setVisibility( MobiUtil.isEmpty( seasonNumber ) ?
                        View.GONE : View.VISIBLE );
                    contentViewHolder.mSeasonEpisode.setText( seasonNumber );
                }
                contentViewHolder.mCellSubTitle.setVisibility(View.GONE);
            } else {
                if ( contentViewHolder.mSeasonEpisode != null ) {
                    contentViewHolder.mSeasonEpisode.setVisibility(View.GONE);
                }
                contentViewHolder.mCellSubTitle.setVisibility(View.VISIBLE);
            }
        } else {
            // Any other content type shows its title and uses the network name as the subtitle.
            // Some tile layouts have no subtitle view, hence the null check.
            contentViewHolder.mCellTitle.setText(contentViewData.getTitle());
            if (contentViewHolder.mCellSubTitle != null) {
                contentViewHolder.mCellSubTitle.setText(contentViewData.getNetworkName());
            }
        }

        // The text area gets the selector background only while a section colour is set.
        if (mSectionColor != NO_COLOR_DEFINED) {            
            contentViewHolder.mTextArea.setBackgroundResource(R.drawable.selector_semitransparent_cell_textarea);
        }

        UIUtils.updatePlayIcon(contentViewHolder.mPlayIcon, contentViewData);
        UIUtils.updateRecentTag(contentViewHolder.mOverlayTag, contentViewData);

        // Live and VOD rows play from the thumbnail and open details from the text area. VOD also
        // logs analytics before opening details. Poster rows open details from the whole cell. New
        // listeners are set on every bind, so a recycled tile always acts on its current item.
        switch(VHType) {
            case 3: // live section
                contentViewHolder.mCellAreaThumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        initiatePlayback(contentViewData, VHType);
                    }
                });
                contentViewHolder.mTextArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIUtils.goToDetails(mActivity, contentViewData);
                    }
                });
                break;
            case 2: // VOD section
                contentViewHolder.mCellAreaThumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        initiatePlayback(contentViewData, VHType);
                    }
                });
                contentViewHolder.mTextArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logTileInfo(contentViewData, position, contentDataSource);
                        UIUtils.goToDetails(mActivity, contentViewData);
                    }
                });
                break;
            case 1: // poster section
                contentViewHolder.mCellView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIUtils.goToDetails(mActivity, contentViewData);
                    }
                });
                break;
            default: break;
        }

        // Live rows load into the channel thumbnail and VOD rows into the cell thumbnail. Poster
        // rows use the Fresco poster path, which also controls the title.
        switch(VHType) {
            case 3: // live section
                loadImage(contentViewData, contentViewHolder.mChannelThumb);
                break;
            case 2: // VOD section
                loadImage(contentViewData, contentViewHolder.mCellThumb);
                break;
            case 1: // poster section
                loadPosterImage(contentViewData, contentViewHolder.mCellThumb, contentViewHolder.mCellTitle, contentViewHolder.mTextArea);
                break;
            default: break;
        }

    }

    /**
     * Footer positions get -3 and header positions get -2, which cannot collide with section types
     * 0 to 3. Every other position uses its section's type.
     */
    @Override
    public int getItemViewType(int position) {
        return isFooterPosition(position)
                ? -3
                : (isHeaderPosition(position) ?
                -2 :
                getItem(position).getType());
    }
    
    /**
     * Loads the item's thumbnail by id and format through FrescoHelper. It is protected so
     * subclasses can replace it.
     */
    protected void loadImage(ContentData contentData, ImageView thumbnail) {
        FrescoHelper.loadTile(contentData.getThumbnailId(), contentData.getThumbnailFormat(), thumbnail);
    }
    
    /**
     * The text area is hidden, and the title is shown while the poster request is submitted. It is
     * hidden again once the final image is set, so the title stands in until the poster arrives.
     * If no final image is ever set, the title stays visible.
     */
    private void loadPosterImage(ContentData contentData, ImageView thumbnail,
            final TextView titleView, final View textArea) {
        if (null != textArea) {
            textArea.setVisibility(View.GONE);
        }
        new FrescoImage.Builder(thumbnail)
                .setStrictImagePreference(new String[] { "poster" },
                        contentData)
                .size(mPosterWidth, mPosterHeight)
                .listener(new SimpleFrescoControllerListener() {

                    @Override
                    public void onSubmit(String id, Object callerContext) {
                        titleView.setVisibility(View.VISIBLE);
                    }

                    @SuppressWarnings("rawtypes")
                    @Override
                    public void onFinalImageSet(String id, Object imageInfo,
                            Animatable animatable) {
                        titleView.setVisibility(View.GONE);
                    }
                })
                .build()
                .loadImage();
    }
    
    /**
     * Starts playback of the item through UIUtils with this adapter's activity.
     */
    protected void initiatePlayback(ContentData contentData, int VHType) {
        UIUtils.initiatePlayback(mActivity, contentData);
    }
    
    /**
     * Walks sections whose type equals vhType, in list order, collecting items with non-null ids
     * until the selected id is found, then returns the collected items reversed. For items A, B,
     * C, D with C selected, the result is [B, A]. If the id is never found, every matching item is
     * returned in forward order.
     */
    protected List<ContentData> createPlaylist(String selectedTileId, int vhType) {
            List<ContentData> playlist = new ArrayList<ContentData>();
            for (int sectionIndex = getFirstItemPosition(); sectionIndex < getFirstItemPosition() + getItemCount(); sectionIndex++) {
                DetailsSection section = getItem(sectionIndex);
                if (section.getType() == vhType && section.getData() != null) {
                    for (ContentData c : section.getData()) {
                        String id = c.getId();
                        if (id != null) {
                            if (id.equals(selectedTileId)) {
                                Collections.reverse(playlist);
                                return playlist;
                            }
                            playlist.add(c);
                        }
                    }
                }
            }
        return playlist;
    }

    /**
     * Takes effect for each row the next time it is bound.
     */
    public void setSectionColor(int sectionColor) {
        mSectionColor = sectionColor;
    }
    
    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }
    
    private void colorTextViews(DividerViewHolder dividerViewHolder){
        if(mTextColor != NO_COLOR_DEFINED) {            
            dividerViewHolder.mTitle.setTextColor(mTextColor);
        }
    }
    
    /**
     * Applies the text colour to the title, subtitle and season label, skipping views the tile
     * layout lacks.
     */
    private void colorTextViews(BaseRecyclerViewHolder contentViewHolder) {
        if (mTextColor != NO_COLOR_DEFINED){
            if(contentViewHolder.mCellTitle != null) {
                contentViewHolder.mCellTitle.setTextColor(mTextColor);
            }
            if(contentViewHolder.mCellSubTitle != null) {
                contentViewHolder.mCellSubTitle.setTextColor(mTextColor);
            }
            if(contentViewHolder.mSeasonEpisode != null) {
                contentViewHolder.mSeasonEpisode.setTextColor(mTextColor);
            }
        }
    }
    
    /**
     * Sends tile analytics only when fillAnalyticsInfo reports that it filled the navigation and
     * content info.
     */
    protected void logTileInfo(ContentData contentData, int position, ContentInfo.Source contentOrderingSource) {
        if (fillAnalyticsInfo(contentData, position, contentOrderingSource)) {
            Analytics.logTileInfo();
        }
    }

    private boolean fillAnalyticsInfo(ContentData contentData, int position, ContentInfo.Source contentOrderingSource)
    {
        // Only RELATED_CONTENT gives a category, "Item Similarities"; any other source leaves it
        // null.
        String categorySection = null;
        if (ContentInfo.Source.RELATED_CONTENT == contentOrderingSource)
        {
            categorySection = "Item Similarities";
        }

        boolean ret = true;
        // If MobiUtil.isValid rejects either the category or the source value, nothing is filled
        // and false is returned, so no tile event is logged.
        if (!MobiUtil.isValid(categorySection) || !MobiUtil.isValid(contentOrderingSource.getValue()))
        {
            ret = false;
        }
        else
        {
            Analytics.fillNavigationInfo("", "", position, "", "", contentData, categorySection);
            Analytics.fillContentInfo(contentData, contentOrderingSource.getValue());
            // The ordering source is also recorded on the logger's content info, alongside the
            // analytics fields.
            MobiLog.getLog().getContentInfo().setContentOrderingSource(contentOrderingSource);
        }
        return ret;
    }

}
