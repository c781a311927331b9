package com.symerex.client.connect.mobile.tablet;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerex.client.connect.mobile.R;

/**
 * One holder shared by the channel, VOD, poster and genre cell layouts. A field is null when the
 * inflated layout has no view with that id, so callers must null-check any field their layout may
 * lack.
 */
public class BaseRecyclerViewHolder extends RecyclerView.ViewHolder {
    public final View mView;
    public final ImageView mChannelThumb;
    public final TextView mChannelNumber;
    public final TextView mChannelName;
    public final ImageView mChannelType;
    
    public final ImageView mCellThumb;
    public final ImageView mPlayIcon;
    public final View mTextArea;
    public final TextView mCellTitle;
    public final TextView mCellSubTitle;
    public final TextView mOverlayTag;
    public final TextView mSeasonEpisode;
    public final ProgressBar mProgressBar;
    public final ImageView mVevoLogo;
    public final TextView mGenreHeader;
    public final View mCellView;
    public final View mCellAreaThumb;
    
    public BaseRecyclerViewHolder(View view) {
        super(view);
        // The whole cell. The details adapter hides or shows it to match how many items a section
        // has.
        mView = view;
        
        //Channel cell layout
        mChannelThumb = (ImageView)view.findViewById(R.id.channel_thumb);
        mChannelNumber = (TextView)view.findViewById(R.id.channel_number);
        mChannelName = (TextView)view.findViewById(R.id.channel_name);
        mChannelType = (ImageView)view.findViewById(R.id.channel_type);
        
        //VOD cell layout, series some generic layout used elsewhere too
        mCellThumb = (ImageView)view.findViewById(R.id.cell_thumb);
        mPlayIcon = (ImageView)view.findViewById(R.id.cell_icon_play);
        mTextArea = view.findViewById(R.id.cell_area_txt);
        mCellTitle = (TextView)view.findViewById(R.id.cell_txt_title);
        mCellSubTitle = (TextView)view.findViewById(R.id.cell_txt_desc);
        mOverlayTag= (TextView)view.findViewById(R.id.cell_overlay_tag);
        mSeasonEpisode = (TextView)view.findViewById(R.id.cell_season_episode);
        mProgressBar = (ProgressBar) view.findViewById(R.id.mkt_cell_progress);
        
        //VOD Vevo confine layout
        mVevoLogo= (ImageView)view.findViewById(R.id.vod_vevo_logo);
        
        //VOD Genre cell layout
        mGenreHeader = (TextView) view.findViewById(R.id.genre_cell_txt_genre);
        
        //Used to set a tile click listener from the adapter on the entire tile view (including text area in poster tiles)
        mCellView = view.findViewById(R.id.cell);
        //Used to set a thumbnail click listener from the adapter for the thumbnail image only
        mCellAreaThumb = view.findViewById(R.id.cell_area_thumb);
    }
}
