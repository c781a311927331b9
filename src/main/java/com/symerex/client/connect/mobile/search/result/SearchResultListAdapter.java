/*
 * Renders search results of several content kinds as list rows, and reuses row views through a
 * holder so each row's text views are looked up only once. getView picks a branch by content type:
 * each branch sets a tag label and a title, then fills the subtitle and genre views from series,
 * programme or on-demand data. The setText helper hides a text view whose value fails
 * MobiUtil.isValid, so an empty subtitle or genre list collapses instead of leaving a blank line.
 * Only programme rows show the weekday and time pair, and they are coloured differently while the
 * programme is airing by server time.
 */
package com.symerex.client.connect.mobile.search.result;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.ui.PaginationAdapter;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.core.util.FilterManager;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.SeriesItem;
import com.symerex.client.rest.data.VideoOnDemandData;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.ServerClock;

import java.util.Date;
import java.util.List;

/**
 * Custom Adapter for Search Result
 */
public class SearchResultListAdapter extends PaginationAdapter<ContentData> {

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Layout resource inflated for each new row; it is kept from the constructor because getView
     * inflates the row itself rather than through the superclass.
     */
    private int mLayout;

    /**
     * This is a public constructor that take list of items
     *
     * @param context           the context
     * @param resource          the layout to use
     * @param objects           the list of items
     * @param isPaginationModel pagination
     */
    public SearchResultListAdapter(Context context, int resource, List<ContentData> objects, boolean isPaginationModel) {
        super(context, resource, objects, isPaginationModel);
        // Created once here and reused by getView for every row that has no recycled view.
        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mLayout = resource;

    }

    @Override
    public Object getItem(int position) {
        // mData is inherited from PaginationAdapter and is the list this adapter was built with.
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable when the data changes.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ContentData content = mData.get(pos);
        // A null convertView means there is no recycled row: inflate one and cache its views in a
        // holder stored as the tag. Otherwise the holder comes back from the tag, and every branch
        // below must reset whatever it shows or hides.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(mLayout, null);
            holder.mTitle = (TextView) convertView.findViewById(R.id.item_search_title);
            holder.mWeekday = (TextView) convertView.findViewById(R.id.item_search_weekday);
            holder.mSubTitle = (TextView) convertView.findViewById(R.id.item_search_subtitle);
            holder.mGenreList = (TextView) convertView.findViewById(R.id._item_search_genre_list);
            holder.mContentTag = (TextView) convertView.findViewById(R.id.item_search_content_tag);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Holds the on-demand payload for the movie, clip, music and default branches; the series
        // and programme branches leave it null.
        VideoOnDemandData data = null;

        switch (content.getType()) {
            
            case SERIES:
                holder.mContentTag.setText(mContext.getString(R.string.shows_tab));
                holder.mTitle.setText(content.getTitle());
                
                holder.mWeekday.setVisibility(View.GONE);
                // The cast requires SERIES content to carry a SeriesItem as its VOD data; anything
                // else throws ClassCastException.
                SeriesItem seriesItem = (SeriesItem) content.getVodData();
                // getEpisodes returns an empty string for a zero count, so setText hides the
                // subtitle in that case.
                setText(holder.mSubTitle, getEpisodes(seriesItem.getEpisodeCount()));
                setText(holder.mGenreList, content.getSubtitle());
                break;
            
            case PROGRAM:
                holder.mContentTag.setText(mContext.getString(R.string.live_guide_tab));
                holder.mTitle.setText(content.getTitle());
                // Times are multiplied by 1000 to turn seconds into the milliseconds that Date
                // expects, and the long literal keeps the product from overflowing int; for
                // example, 1,500,000,000 s becomes 1,500,000,000,000 ms.
                setProgramTime(holder.mWeekday, holder.mSubTitle, content.getProgramData().start_time * 1000L,
                        content.getProgramData().end_time * 1000L);
                setText(holder.mGenreList, content.getSubtitle());
                break;
            
            case MOVIE:
                holder.mContentTag.setText(mContext.getString(R.string.movies_tab));
                holder.mTitle.setText(content.getTitle());
                
                holder.mWeekday.setVisibility(View.GONE);
                OnDemandItem movieItem = (OnDemandItem) content.getVodData();
                // For example, a duration of 150 gives "2" followed by the minutes label.
                setText(holder.mSubTitle, getDuration(content.getDuration()));
                data = movieItem.getData();
                setText(holder.mGenreList, getGenreList(data));
                break;
            
            case CLIP:
                holder.mContentTag.setText(mContext.getString(R.string.clips_tab));
                holder.mTitle.setText(content.getTitle());
                
                holder.mWeekday.setVisibility(View.GONE);
                OnDemandItem onDemandItem = (OnDemandItem) content.getVodData();
                data = onDemandItem.getData();
                setText(holder.mSubTitle, data.network);
                setText(holder.mGenreList, getGenreList(data));
                
                break;
            
            case MUSIC:
                holder.mContentTag.setText(mContext.getString(R.string.music_tab));
                holder.mTitle.setText(content.getTitle());
                
                holder.mWeekday.setVisibility(View.GONE);
                OnDemandItem onDemand = (OnDemandItem) content.getVodData();
                data = onDemand.getData();
                // The artist name is read from extended metadata under this key; if it is missing
                // or invalid, the subtitle is hidden.
                setText(holder.mSubTitle, AppUtils.getFirstValueFromMetaData(data.extended_metadata_attribute, "em_artist_name_tsi"));
                setText(holder.mGenreList, getGenreList(data));
                break;
            
            default:
                // Types not handled above swap the roles: the series name becomes the title and
                // the content title becomes the subtitle.
                OnDemandItem onDemandExtract = (OnDemandItem) content.getVodData();
                
                data = onDemandExtract.getData();
                holder.mTitle.setText(data.series_name);
                
                holder.mWeekday.setVisibility(View.GONE);
                setText(holder.mSubTitle, content.getTitle());
                setText(holder.mGenreList, getGenreList(data));
                // Only EPISODE and SEGMENT set a tag label here; any other content type leaves the
                // tag text as it was.
                switch (content.getVodData().getContentType()) {   
                
                case EPISODE:
                    holder.mContentTag.setText(mContext.getString(R.string.search_content_tag_episode));
                    break;
                    
                case SEGMENT:
                    holder.mContentTag.setText(mContext.getString(R.string.search_content_tag_segment));
                    break;
                    
                default:
                    break;
                }
                break;
        }
        
        return convertView;
    }
    
    /**
     * Returns an empty string when genre_list has no first item, which makes setText hide the
     * genre view. Otherwise the display genres are joined with ", ", so the genres A and B become
     * "A, B". It is protected so subclasses can override it.
     */
    protected String getGenreList(VideoOnDemandData data) {
        String genreList = "";
        if(MobiUtil.hasFirstItem(data.genre_list)) {
            genreList = MobiUtil.listToString(FilterManager.getInstance().getDisplayGenres(data.genre_list), ", ");
        }
        return genreList;
    }

    /**
     * Any value that MobiUtil.isValid rejects hides the view; the view is made visible again
     * because a recycled row may have hidden it earlier.
     */
    private void setText(TextView view, String content) {
        if (MobiUtil.isValid(content)) {
            view.setVisibility(View.VISIBLE);
            view.setText(content);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * The cast applies before the division, so this is integer division: 150 gives 2 minutes and
     * 119 gives 1 minute. Exactly 60 is not above the limit and shows as 60 seconds.
     */
    private String getDuration(long duration) {
        // Show minutes above one minute, otherwise seconds
        return (duration > 60) ? (int) duration / 60 + mContext.getString(R.string.home_cell_min)
                : (int) duration + mContext.getString(R.string.home_cell_sec);
    }

    /**
     * For example, 12 gives "12 " followed by the episodes label; zero or a negative count gives
     * an empty string.
     */
    private String getEpisodes(int totalEpisodesString) {
        return (totalEpisodesString > 0) ? totalEpisodesString + " " + mContext.getString(R.string.shows_total_episodes) : "";
    }

    /**
     * If either time is zero, both views are hidden; otherwise both are filled and shown.
     */
    private void setProgramTime(TextView weekdayContent, TextView timeContent, long startTime, long endTime) {
        if (startTime != 0 && endTime != 0) {
            int colorStateId;
            String weekDay;
            // Server time is used rather than the device clock, so the "now" label does not depend
            // on the phone's clock setting. Both bounds are strict, so a row at exactly its start
            // time shows the weekday instead.
            long serverTime  = ServerClock.getInstance().getCurrentServerTimeMillis();
           

            // set the weekday label and its color
            if (startTime < serverTime && serverTime < endTime) {
                weekDay = mContext.getString(R.string.search_program_time_now);
                colorStateId = R.color.selector_search_result_cell_tag_style_text;
            } else {
                // For a programme that is not airing, the label is the weekday of its start date.
                weekDay = DateTimeHelper.getDateInFormatEEEE(new Date(startTime));
                colorStateId = R.color.selector_search_result_cell_text;
            }

            // set the time
            String time = DateTimeHelper.getTimeInFormatHMMA(new Date(startTime))
                    + " - " + DateTimeHelper.getTimeInFormatHMMA(new Date(endTime));
            timeContent.setText(time);
            weekdayContent.setText(weekDay);
            

            // Set text color
            weekdayContent.setTextColor(mContext.getResources().getColorStateList(colorStateId));
            timeContent.setTextColor(mContext.getResources().getColorStateList(colorStateId));

            // Visibility is restored here because the other branches and recycled rows may have
            // set these views to GONE.
            timeContent.setVisibility(View.VISIBLE);
            weekdayContent.setVisibility(View.VISIBLE);

        } else {
            weekdayContent.setVisibility(View.GONE);
            timeContent.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the five text views of one row; it is stored as the row's tag in getView.
     */
    private static class ViewHolder {
        private TextView mTitle;
        private TextView mWeekday;
        private TextView mSubTitle;
        private TextView mGenreList;
        private TextView mContentTag;
    }
}
