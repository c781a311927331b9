package com.symerex.client.connect.mobile.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.payload.ContentInfo;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.personalization.PrefsDataModel;
import com.symerex.client.util.MobiUtil;

/**
 * Base for section adapters that bind ContentData cells. Subclasses change behaviour by overriding
 * the load/init/click hooks or by setting the flags below, usually in their constructor.
 */
public abstract class GenericRecyclerAdapter<T>
        extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, View, T, View> {
    // Whole cell clickable, or separate text and image areas
    public boolean mSingleClick = true;
    // whether the progress bar is updated
    protected boolean mShowDuration = true;
    // whether the overlay tag is shown
    protected boolean mShowOverlayTag = true;
    //should we force the thumbnail height or not
    public boolean mShouldUpdateThumbHeight = true;
    protected Context mContext;
    private final int mLayoutId;
    protected PrefsDataModel mPrefsModel;
    private final String[] mPosterTypePriority;
    private final int mPosterWidth;
    private final int mPosterHeight;

    public GenericRecyclerAdapter(Context context, int layoutId) {
        mContext = context;
        mPrefsModel = AppManager.getModels().getPrefDataModel();
        mLayoutId = layoutId;

        Resources resources = context.getResources();
        // The poster type list and size are read once here and reused by loadPosterImage for every
        // cell.
        mPosterTypePriority = resources.getStringArray(R.array.shows_image_type_pref);
        mPosterWidth = resources.getInteger(R.integer.shows_image_width);
        mPosterHeight = resources.getInteger(R.integer.shows_image_height);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        // Every header holder wraps the same view returned by getHeader().
        return new FixedViewHolder(getHeader());
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        // create a new view, which is the cell itself
        View v = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        // ContentViewHolder reads mShouldUpdateThumbHeight while it is being built, so changing
        // that flag later affects only holders created after the change.
        return new ContentViewHolder(v);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        // Not implemented in this adapter
        return null;
    }

    @Override
    protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder,
            int headerPosition) {
        // Not implemented in this adapter
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Not implemented in this adapter
    }

    @Override
    protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder,
            int footerPosition) {
        // Not implemented in this adapter
    }

    /**
     * This method binds the data and update the cell
     * We can overwrite it for different binding
     * @param holder view holder(underlying impl of cell view)
     * @param contentData main data behind the cell view
     * @param position position of the current cell in adapter
     */
    protected void bindData(final BaseRecyclerViewHolder holder, final ContentData contentData, final int position) {
        // Replace the contents of the view with the data
        initTitleView(contentData, holder.mCellTitle);
        // The hooks run in this order on every bind: title, info, image, logo, progress, genre
        // header, play icon, then click listeners.
        initInfoView(contentData, holder.mCellSubTitle);

        loadImage(contentData, holder.mCellThumb);

        // update vevo logo visibility
        if (holder.mVevoLogo != null) {
            // The network name is compared without regard to case. Null and other networks hide
            // the logo.
            boolean isVevo = MediaConstants.MEDIA_CLASS.VEVO.toString().equalsIgnoreCase(contentData.getNetworkName());
            holder.mVevoLogo.setVisibility(isVevo ? View.VISIBLE :View.GONE);
        }
        // update the progess bar
        if(mShowDuration) {
            // When mShowDuration is false the progress bar is left as it is.
            UIUtils.updateProgress(holder.mProgressBar, mPrefsModel, contentData);
        }

        if (holder.mGenreHeader != null) {
            initGenreHeader(contentData, holder.mGenreHeader);
        }

        // update the play icon for this content
        UIUtils.updatePlayIcon(holder.mPlayIcon, contentData);

        // the whole cell handles a single click
        if(mSingleClick){
            // In single-click mode only the whole cell gets a listener, and the text and image
            // areas are left untouched. The listener keeps the position from bind time, and that
            // position is what gets logged.
            holder.mCellView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logTileInfo(contentData, position);
                    onCellClick(contentData);
                }
            });
        }
        // separate text area and image area clicks
        else{
            // In split mode the text area opens details and the thumbnail area starts playback.
            // Both log the tile first.
            holder.mTextArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logTileInfo(contentData, position);
                    onTextAreaClick(contentData);
                }
            });
            holder.mCellAreaThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logTileInfo(contentData, position);
                    onImageAreaClick(contentData);
                }
            });
        }
    }

    /**
     * The context must be an Activity, or the cast throws on click.
     */
    public void onCellClick(ContentData contentData) {
        // Can be overridden by inheriting classes.
        UIUtils.goToDetails((Activity) mContext, contentData);
    }

    public void onTextAreaClick(ContentData contentData) {
        // Can be overridden by inheriting classes.
        UIUtils.goToDetails((Activity) mContext, contentData);
    }

    public void onImageAreaClick(ContentData contentData) {
        // Can be overridden by inheriting classes.
        UIUtils.initiatePlayback((Activity) mContext, contentData);
    }

    @Override
    public long getItemId(int position) {
        // Ids are adapter positions, so an item's id changes when items are inserted or removed
        // before it.
        return position;
    }

    /**
     * update title text view, can be overridden
     */
    protected void initTitleView(ContentData contentData, TextView titleView) {
        // If the title is not valid, the view keeps the text it already had.
        if (contentData != null && MobiUtil.isValid(contentData.getTitle()) && titleView != null) {
            titleView.setText(contentData.getTitle());
        }
    }

    /**
     * update info text view, can be overridden
     */
    protected void initInfoView(ContentData contentData, TextView infoView) {
        if (contentData != null && infoView!=null) {
            infoView.setText(contentData.getSubtitle());
        }
    }

    protected void logTileInfo(ContentData contentData, int position) {
        // Every tile click is logged as a personal recommendation tile, whatever subclass is in
        // use.
        Analytics.fillNavigationInfo("", "", position, "", "", contentData, "Personal Recommendation");
        Analytics.fillContentInfo(contentData, "Recommendation Tile");
        Analytics.logTileInfo();
        MobiLog.getLog().getContentInfo().setContentOrderingSource(ContentInfo.Source.RECOMMENDATION_TILE);
    }

    /**
     * Load image from thumbnail id, can be overridden
     */
    protected void loadImage(ContentData contentData, ImageView thumbnail) {
        // contentData must be non-null here. bindData does not check it before calling.
        FrescoHelper.loadTile(contentData.getThumbnailId(), contentData.getThumbnailFormat(), thumbnail);
    }

    /**
     * Genre header is empty by default, can be overridden by subclass
     * @param contentData
     * @param genreHeaderView
     */
    public void initGenreHeader(ContentData contentData, TextView genreHeaderView) {

    }

    /**
     * Load image for aggregators
     */
    protected void loadAggregatorImage(ContentData contentData, ImageView thumbnail) {
        String thumbnailId = contentData.getThumbnailId();
        // Padding and scale type are set only when a thumbnail id exists. With a null id the view
        // keeps its earlier settings, but loadTile still runs.
        int mDefaultImagePadding = (int) (mContext.getResources().getDimension(R.dimen.image_default_padding));
        if(thumbnailId != null) {
            // The thumbnail must be a SimpleDraweeView, or this cast throws.
            GenericDraweeHierarchy hierarchy = ((SimpleDraweeView) thumbnail).getHierarchy();
            // FIT_CENTER keeps the whole channel image visible inside the network padding. Other
            // content fills the tile with CENTER_CROP, which trims edges.
            if ("channel".equals(contentData.getRefType())) {
                thumbnail.setPadding((int) mContext.getResources().getDimension(R.dimen.tiles_networks_image_pad_left_right),
                        (int) mContext.getResources().getDimension(R.dimen.tiles_networks_image_pad_top_bottom),
                        (int) mContext.getResources().getDimension(R.dimen.tiles_networks_image_pad_left_right),
                        (int) mContext.getResources().getDimension(R.dimen.tiles_networks_image_pad_top_bottom));
                hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            } else {
                thumbnail.setPadding(mDefaultImagePadding, mDefaultImagePadding, mDefaultImagePadding, mDefaultImagePadding);
                hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            }
        }
        FrescoHelper.loadTile(contentData.getThumbnailId(), contentData.getThumbnailFormat(), thumbnail);
    }

    /**
     * Load poster image by image type priority, can be overridden
     */
    protected void loadPosterImage(ContentData contentData, ImageView posterView) {
        FrescoHelper.loadImageWithTypePriority(mPosterTypePriority, contentData, mPosterWidth, mPosterHeight, posterView);
    }

    /**
     * fixed view holder, is used to hold header view
     */
    private class FixedViewHolder extends RecyclerView.ViewHolder {
        FixedViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * UI component inside a cell, we can overwrite this class to customize it to more fields
     */
    public class ContentViewHolder extends BaseRecyclerViewHolder {
        public ContentViewHolder(View cellView) {
            super(cellView);
            // The cell_area_thumb parent must be a LinearLayout, or this cast throws. A height of
            // 0 with weight 1 makes the frame take the leftover space when that LinearLayout is
            // vertical.
            if(mShouldUpdateThumbHeight){
                View imageFrame = cellView.findViewById(R.id.cell_area_thumb);
                LinearLayout.LayoutParams imageFrameParams = (LinearLayout.LayoutParams) imageFrame.getLayoutParams();
                imageFrameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                imageFrameParams.height = 0;
                imageFrameParams.weight = 1.0f;
                imageFrame.setLayoutParams(imageFrameParams);

                // thumbnail fills the frame height and wraps its width
                ViewGroup.LayoutParams imageParams = mCellThumb.getLayoutParams();
                imageParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                imageParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mCellThumb.setLayoutParams(imageParams);
            }
        }
    }
}
