/*
 * Binds ContentData items to recycled list cells for a paginated content list, filling title,
 * info, thumbnail, progress, overlay tag and play icon, and wiring click handlers. getView stores
 * a ViewHolder on each inflated cell under the R.id.content_view tag, so child lookups happen once
 * per cell, then binds the item at the requested position. Behaviour is switched by flags that
 * callers or subclasses set; mShowDuration and mShowOverlayTag are read both when a cell is
 * inflated and when it is bound, so they need to be set before cells are created. Subclasses hook
 * in through bindMetadata, logTileInfo, logTileImpression and showSubMenu, which do nothing here.
 */
package com.symerex.client.connect.mobile;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.Constants;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.PaginationAdapter;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.OnDemand;
import com.symerex.client.personalization.PrefsDataModel;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BaseContentAdapter extends PaginationAdapter<ContentData>
{
    public static final String TAG = BaseContentAdapter.class.getSimpleName();
    /**
     * Decides both whether the progress bar is looked up at inflation and whether
     * UIUtils.updateProgress runs at each bind.
     */
    public boolean mShowDuration = true;
    public boolean mShowBadge = true;
    /**
     * Like mShowDuration, read at inflation to look up the tag view and at bind time to call
     * updateOverlay.
     */
    protected boolean mShowOverlayTag = true;
    /**
     * When true, the text area opens details and the thumbnail area calls onImageAreaClick; when
     * false, the whole cell gets one handler that calls onCellClick.
     */
    public boolean mCustomTextClickListener = true;
    /**
     * Off by default; when true, every bind calls logTileImpression, so an item is reported each
     * time its cell is bound.
     */
    protected boolean mLogImpressionEvent = false;
    /**
     * Only has an effect in layouts that contain R.id.cell_sub_menu, where it also sets whether
     * the text area is visible.
     */
    public boolean mShowSubMenu = false;
    private int mLayout;
    /**
     * Holds the ref type of the item last opened from the text area, set just before navigating.
     */
    protected String mSelectedContentType;
    /**
     * Taken once when the adapter is created and passed to UIUtils.updateProgress for each bound
     * cell.
     */
    private PrefsDataModel mPrefsModel = AppManager.getModels().getPrefDataModel();
    /**
     * Limit on the first visible position, used by getView when deciding whether to rebind a
     * recycled view at position 0.
     */
    private static final int MAX_EXPECTED_COLUMNS = 10;

    public BaseContentAdapter(Context context, int layoutResourceID, List<ContentData> objects)
    {
        // The same list object is kept in mData without copying, so later changes the caller makes
        // to it are what getItem returns.
        super(context, layoutResourceID, objects, true);
        mLayout = layoutResourceID;
        mData = objects;
    }

    /**
     * Builds or reuses a cell and binds the item at position. When the guard fails, convertView is
     * returned as given. For example, with the first visible position at 15, a recycled view asked
     * for position 0 comes back unchanged, while at 8 it is rebound. A position not below
     * getCount() is also returned unbound.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        // a recycled view at position 0 is left as it is once the list has scrolled past the first columns
        if ((position != 0 || ((AbsListView) parent).getFirstVisiblePosition() <= MAX_EXPECTED_COLUMNS || convertView == null)
                && position < getCount())
        {
            TextView title;
            TextView info;
            ProgressBar playbackProgress;
            TextView overlayTag;
            ImageView thumbnail;
            View textArea;
            ImageView playIcon;
            ImageView vevoLogo;
            ImageView subMenu;
            View cellThumbArea;

            // A new cell inflates mLayout without a parent and finds every child once. Optional
            // views are null when their flag is off or the layout lacks them, and the holder keeps
            // those nulls.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(mLayout, null);
                title = (TextView) convertView.findViewById(R.id.cell_txt_title);
                info = (TextView) convertView.findViewById(R.id.cell_txt_desc);

                if (mShowDuration)
                {
                    playbackProgress = (ProgressBar) convertView.findViewById(R.id.mkt_cell_progress);
                }
                else
                {
                    playbackProgress = null;
                }

                if(mShowOverlayTag)
                {
                    overlayTag = (TextView) convertView.findViewById(R.id.cell_overlay_tag);
                }
                else
                {
                    overlayTag = null;
                }

                thumbnail = (ImageView) convertView.findViewById(R.id.cell_thumb);
                textArea = convertView.findViewById(R.id.cell_area_txt);
                playIcon = (ImageView) convertView.findViewById(R.id.cell_icon_play);
                vevoLogo = (ImageView) convertView.findViewById(R.id.vod_vevo_logo);
                subMenu = (ImageView) convertView.findViewById(R.id.cell_sub_menu);
                cellThumbArea = convertView.findViewById(R.id.cell_area_thumb);

                ViewHolder viewHolder = new ViewHolder(title, info, thumbnail, playbackProgress, textArea, overlayTag, playIcon, vevoLogo, subMenu, cellThumbArea);
                // The holder goes under a keyed tag so it does not clash with the plain tag or
                // with the R.id.content_pos key used by the whole-cell click path.
                convertView.setTag(R.id.content_view, viewHolder);
            }
            else
            {
                // A recycled cell reuses the views found when it was inflated, so the flag values
                // at that time decide which optional views exist.
                ViewHolder viewHolder = (ViewHolder) convertView.getTag(R.id.content_view);
                title = viewHolder.mTitle;
                info = viewHolder.mInfo;
                playbackProgress = viewHolder.mProgressBar;
                overlayTag = viewHolder.mOverlayTag;
                thumbnail = viewHolder.mThumbnail;
                textArea = viewHolder.mTextArea;
                playIcon = viewHolder.mPlayIcon;
                vevoLogo = viewHolder.mVevoLogo;
                subMenu = viewHolder.mSubMenu;
                cellThumbArea = viewHolder.mCellThumbArea;
            }

            // getItem reads mData directly, and the guard above keeps position below getCount().
            ContentData data = (ContentData) getItem(position);

            if (data != null)
            {
                // The logo is shown only when the network name equals the media class constant's
                // name, ignoring case. Otherwise it is hidden, so a recycled cell never keeps the
                // logo from a previous item.
                if (vevoLogo != null)
                {
                    boolean isVevoContent = MediaConstants.MEDIA_CLASS.VEVO.toString().equalsIgnoreCase(data.getNetworkName());
                    vevoLogo.setVisibility(isVevoContent ? View.VISIBLE : View.GONE);
                }

                if (subMenu != null)
                {
                    textArea.setVisibility(mShowSubMenu ? View.VISIBLE : View.GONE);

                    if (mShowSubMenu)
                    {
                        // The listener captures this bind's position and is replaced on every
                        // bind, so it always matches the item now shown.
                        subMenu.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(final View v)
                            {
                                showSubMenu(v, position);
                            }
                        });
                    }
                }

                if (mShowDuration)
                {
                    UIUtils.updateProgress(playbackProgress, mPrefsModel, data);
                }
				
				 if(mShowOverlayTag)
                {
                    updateOverlay(data, overlayTag);
                }
                UIUtils.updatePlayIcon(playIcon, data);

                if (mCustomTextClickListener)
                {
                    if (textArea != null)
                    {
                        // The position is stored in the view's tag and parsed back when clicked,
                        // with a non-numeric tag parsing to 0. The handler then fetches the item
                        // at that index.
                        textArea.setTag(Integer.valueOf(position));
                        textArea.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(final View v)
                            {
                                // Nothing happens when the item or its id is null. Otherwise the
                                // tile is logged, its ref type is remembered, and navigation uses
                                // the path from getDetailsPagePath.
                                if (v.getTag() != null)
                                {
                                    int index = MobiUtil.parseInt(v.getTag().toString(), 0);
                                    ContentData data = (ContentData) getItem(index);
                                    if (data != null && data.getId() != null)
                                    {
                                        logTileInfo(data, index);
                                        mSelectedContentType = data.getRefType();
                                        goToDetails((Activity) getContext(), data, getDetailsPagePath(data));
                                    }
                                }
                            }
                        });
                    }

                    // In this branch the thumbnail area is always wired, sending the tagged item
                    // to onImageAreaClick, which starts playback by default.
                    cellThumbArea.setTag(Integer.valueOf(position));

                    cellThumbArea.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            int index = MobiUtil.parseInt(v.getTag().toString(), 0);
                            onImageAreaClick((ContentData) getItem(index), index);
                        }
                    });
                }
                else
                {
                    // Here the whole cell is the click target, and the position is stored under
                    // R.id.content_pos so it does not overwrite the holder tag.
                    convertView.setTag(R.id.content_pos, Integer.valueOf(position));
                    convertView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            int index = MobiUtil.parseInt(v.getTag(R.id.content_pos).toString(), 0);
                            onCellClick((ContentData) getItem(index), position);
                        }
                    });
                }

                // Text, image and metadata are bound after the click wiring; bindMetadata runs
                // last, so a subclass can override what the earlier steps set on the thumbnail,
                // title and text area.
                initTitleView(data, title);
                initInfoView(data, info);
                loadImage(data, thumbnail);
                bindMetadata(data, thumbnail, title, textArea);

                if (mLogImpressionEvent)
                {
                    logTileImpression(data);
                }
            }
        }
        return convertView;
    }

    /**
     * Caches one inflated cell's child views; any field can be null when the layout lacks that
     * view or its flag was off at inflation.
     */
    public static class ViewHolder
    {

        public final TextView mTitle;
        public final TextView mInfo;
        public final ImageView mThumbnail;
        public final ProgressBar mProgressBar;
        public final View mTextArea;
        public final TextView mOverlayTag;
        public final ImageView mPlayIcon;
        public final ImageView mVevoLogo;
        public final ImageView mSubMenu;
        public final View mCellThumbArea;

        public ViewHolder(TextView movieTitle, TextView movieInfo, ImageView thumbnail, ProgressBar playbackProgress, View textArea, TextView overlayTag, ImageView playIcon, ImageView vevoLogo, ImageView subMenu, View cellThumbArea)
        {
            mTitle = movieTitle;
            mInfo = movieInfo;
            mThumbnail = thumbnail;
            mProgressBar = playbackProgress;
            mTextArea = textArea;
            mOverlayTag = overlayTag;
            mPlayIcon = playIcon;
            mVevoLogo = vevoLogo;
            mSubMenu = subMenu;
            mCellThumbArea = cellThumbArea;
        }
    }

    /**
     * Empty hook, called at the end of each bind with the item and its main views.
     */
    public void bindMetadata(ContentData data, ImageView thumbnail, TextView title, View textArea)
    {
    }

    @Override
    public Object getItem(int position)
    {
        // Indexes straight into mData, so a position outside the list makes List.get throw.
        return mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Item ids are positions, so an item's id changes when items are inserted or removed
        // before it.
        return position;
    }

    /**
     * The adapter's context must be an Activity for this cast; a null item is only logged with its
     * position.
     */
    public void onImageAreaClick(ContentData data, int position)
    {
        if(data != null)
        {
            UIUtils.initiatePlayback((Activity) getContext(), data);
        }
        else
        {
            MobiLog.getLog().w(TAG, "BaseContentFragment, onItemClick(), Item is null! Position={}", position);
        }
    }

    public void onCellClick(ContentData data, int pos)
    {
        // By default, a whole-cell click opens the item's details through UIUtils.
        UIUtils.goToDetails((Activity) getContext(), data);
    }

    protected void initTitleView(ContentData contentData, TextView titleView)
    {
        // The title is set only when it passes MobiUtil.isValid; otherwise the view's existing
        // text is left unchanged.
        if (contentData != null && MobiUtil.isValid(contentData.getTitle()))
        {
            titleView.setText(contentData.getTitle());
        }
    }

    protected void initInfoView(ContentData contentData, TextView infoView)
    {
        infoView.setText(contentData.getTitle());
    }

    protected String getDetailsPagePath(ContentData data)
    {
        return UIUtils.getDetailsPath(data);
    }

    protected void goToDetails(Activity activity, ContentData data, String path)
    {
        // Navigates with Flow.goTo to the given path, passing null and the constant 39324 as the
        // other arguments; the data argument is not passed on.
        Flow.goTo(activity, path, null, 39324);
    }

    protected void logTileInfo(ContentData data, int index)
    {
        //To be overwritten in subclass
    }

    protected void logTileImpression(ContentData data)
    {
        //To be overwritten in subclass
    }

    /**
     * Called from the sub-menu click with the clicked view and the position bound when the
     * listener was set.
     */
    public void showSubMenu(View view, int position)
    {
        //To be overwritten in subclass
    }
    
    /**
     * Hides the tag for clips. For series it shows the new-episode label, and for all other types
     * the just-added label, but only when availability has started and lies no more than the
     * configured number of whole days in the past. For example, 3 days and 5 hours ago truncates
     * to 3 and shows if the offset is at least 3, while a start time in the future hides it.
     */
    private void updateOverlay(ContentData contentData, TextView overlayView) {
        final int goneVisibility = View.GONE;
        if (contentData.getVodData().getContentType() == OnDemand.ContentType.CLIP) {
            overlayView.setVisibility(goneVisibility);
        } else {
            if (contentData.getVodData().getContentType() == OnDemand.ContentType.SERIES) {
                overlayView.setText(R.string.shows_new_episode);
            } else {
                overlayView.setText(R.string.movie_just_added);
            }
            final long currentTime = DateTimeHelper.getCurrentTimeSeconds();
            final long availabilityTime = contentData.getStartOfAvailability();
            // The day limit is read from ClientConfigManager on every bind, so a changed config
            // value applies to cells bound afterwards.
            overlayView.setVisibility(availabilityTime <= currentTime &&
                    TimeUnit.SECONDS.toDays(currentTime - availabilityTime) <= ClientConfigManager.getInstance().
                            getInt("CONFIG_JUST_ADDED_DAYS_OFFSET", Constants.JUST_ADDED_DAYS_OFFSET) ?
                    View.VISIBLE : goneVisibility);
        }
    }
    
    /**
     * Load the thumbnail images
     */
    public void loadImage(ContentData data, ImageView thumbnail) {
        // Delegates to FrescoHelper with the item's thumbnail id and format, so the image is
        // loaded into the view this cell reuses.
        FrescoHelper.loadTile(data.getThumbnailId(), data.getThumbnailFormat(), thumbnail);
    }
    
    /**
     * Constructs and returns the playlist based on the items of this adapter.
     * Starting from the first item in the content list, insert each successive item at the start
     * of the new list until the currently playing item is reached. The current item is not added to
     * the list.
     * @return a list of ordered tile Ids that represents the playlist.
     */
    protected List<String> getPlaylist(String currentItemId) {
        // For items A, B, C, D with current id C, the result is [B, A]. An id that matches no item
        // gives every id in reverse order, and a null id gives null rather than an empty list.
        if (currentItemId != null) {
            final List<String> playlist = new ArrayList<String>();
            for (ContentData item : mData) {
                if (!item.getId().equals(currentItemId)) {
                    playlist.add(0, item.getId());
                } else {
                    return playlist;
                }
            }
            return playlist;
        } else {
            return null;
        }
    }
}
