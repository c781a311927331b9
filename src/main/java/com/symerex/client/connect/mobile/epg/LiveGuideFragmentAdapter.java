/*
 * Binds guide rows, each pairing a channel with a program, into list cells for a paginated list.
 * getView reuses cell views through a ViewHolder stored in the cell's tag. It leaves a cell
 * unbound when the row lacks a channel or program. Otherwise it fills channel number, name,
 * program title, time range and a percentage progress bar. It also wires two tap areas that open
 * program details through Flow, or channel details when the program is to be announced. The row
 * list is swapped whole through setData, which asks the list to redraw.
 */
package com.symerex.client.connect.mobile.epg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.epg.EpgProgram;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.PaginationAdapter;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.guide.Channel;

import java.util.List;

public class LiveGuideFragmentAdapter extends PaginationAdapter<LiveGuideFragmentAdapter.RowData> {
    public final String TAG = LiveGuideFragmentAdapter.class.getSimpleName();

    public LiveGuideFragmentAdapter(Context context, List<RowData> data) {
        super(context, -1, data, true);
    }

    /**
     * Sets the adapter data to be a new list of rows and redraws.
     * @param data  A complete list of EPG programming for the channels, including channel and other program information.
     */
    public void setData(List<RowData> data) {
        // The caller's list becomes the backing list by reference, so later changes to it appear
        // on the next redraw.
        mData = data;
        notifyDataSetChanged();
    }
    
    @Override
    public RowData getItem(int position) {
        // Reads mData directly; an entry may be null, which getView checks before binding.
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and do not stay with a row
        // across setData calls.
        return position;
    }
  
    
    /**
     * Caches the nine child views of one cell so a recycled cell skips the findViewById lookups;
     * it is kept as the cell view's tag.
     */
    public static class ViewHolder {
        public final TextView mChannelNumber, mChannelName, mProgramName, mProgramDuration;
        public final ImageView mThumbnail, mPlayButton;
        public final View mThumbnailArea,mTextArea;
        public final ProgressBar mProgressBar;
        
        public ViewHolder(TextView num, TextView name, TextView pName, TextView dur, ImageView thumb, ImageView play, View thumbArea, ProgressBar progress, View textArea) {
            mChannelNumber = num;
            mChannelName = name;
            mProgramName = pName;
            mProgramDuration = dur;
            mThumbnail = thumb;
            mPlayButton = play;
            mThumbnailArea = thumbArea;
            mProgressBar = progress;
            mTextArea = textArea;
        }
    }

    /**
     * One guide row; both fields are public and mutable, and getView treats a null channel or
     * program as a row it cannot draw.
     */
    public static class RowData{
        public Channel mChannel;
        public EpgProgram mProgram;
        public RowData(Channel channel, EpgProgram program) {
            mChannel=channel;
            mProgram=program;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // Views of the cell, kept in its holder for reuse.
        TextView       channelNumber;
        TextView       channelName;
        TextView       programName;
        TextView       programDuration;
        ImageView      thumbnail;
        ImageView      playButton;
        View           thumbnailArea;
        ProgressBar    progressBar;
        View           textArea;
       
        
        // Inflate the layout for the individual cell.
        if (convertView == null) {
            // Inflated with no parent, so the parent does not apply the layout parameters declared
            // on the cell's root element.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_live_channel_cell, null);
            
            channelNumber = (TextView) convertView.findViewById(R.id.channel_number);
            channelName = (TextView) convertView.findViewById(R.id.channel_name);
            programName = (TextView) convertView.findViewById(R.id.program_name);
            programDuration = (TextView) convertView.findViewById(R.id.program_duration);
            thumbnail = (ImageView) convertView.findViewById(R.id.channel_thumb);
            playButton = (ImageView) convertView.findViewById(R.id.channel_icon_play);
            thumbnailArea = convertView.findViewById(R.id.channel_program_thumb);
            progressBar = (ProgressBar)convertView.findViewById(R.id.channel_progress);
            textArea=convertView.findViewById(R.id.cell_area_txt);
            
            // The else branch casts this tag back, so every convertView passed in must have been
            // inflated by this method.
            convertView.setTag(new ViewHolder(channelNumber, channelName, programName, programDuration, thumbnail, playButton, thumbnailArea, progressBar, textArea));
        } else {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            
            channelNumber = holder.mChannelNumber;
            channelName = holder.mChannelName;
            programName = holder.mProgramName;
            programDuration = holder.mProgramDuration;
            thumbnail = holder.mThumbnail;
            playButton = holder.mPlayButton;
            thumbnailArea = holder.mThumbnailArea;
            progressBar = holder.mProgressBar;
            textArea=holder.mTextArea;
        }
    
        
        // Row data for this position.
        final RowData data = getItem(position);
        
        // Returned without rebinding, so a recycled cell keeps the text and click listeners of the
        // row it last showed.
        if (data == null || data.mChannel == null) {
            return convertView;
        }
        // Log an error if a program cannot be found for the channel
        if (data.mProgram == null) {
            // The program cannot be null unless the Guide is mal-constructed, so log an error.
            MobiLog.getLog().e(TAG, "LiveGuide fragment, getView(). Program is null! Position={}, Channel={}, Data size={}, Adapter count={}", position, data.mChannel.getName(), mData.size(), getCount());
            // Also returned unbound after logging, with the same stale-content effect on a
            // recycled cell.
            return convertView;
        }
        
        UIUtils.setLiveThumbnail(thumbnail, data.mChannel, null, data.mProgram);
        
        

        // Listeners are replaced on every bind so they capture this position's final data rather
        // than the previous row of a recycled cell.
        thumbnailArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Thumbnail taps add an extra asking the target screen to start full-screen
                // playback; the text area opens the same destinations without it.
                Intent extraTagsIntent = new Intent();
                extraTagsIntent.putExtra("should_start_full_screen_playback", true);
                // A to-be-announced row has no program id, so its channel's details play instead.
                Flow.goTo((Activity)getContext(), data.mProgram.isToBeAnnounced() ? PathHelper.getChannelDetails(data.mChannel.getId())
                        : PathHelper.getProgramDetails(data.mProgram.getProgramId()), null, 39323, extraTagsIntent);
            }
        });
        
        textArea.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(data.mProgram.isToBeAnnounced()){//When TBA show channel details
                    Flow.goTo((Activity)getContext(), PathHelper.getChannelDetails(data.mChannel.getId()));
                }else{
                    //Normal open program details
                    Flow.goTo((Activity)getContext(), PathHelper.getProgramDetails(data.mProgram.getProgramId()));
                }
            }
        });

        // The number shown is the channel's display position from the shared EpgData instance, not
        // a field of the channel itself.
        String channelNumberString = Integer.toString(EpgData.getInstance().getDisplayPosition(data.mChannel.getId()));
        channelNumber.setText(channelNumberString);
        
        String channelNameString = data.mChannel.getName();
        channelName.setText(channelNameString);


        String programNameString = data.mProgram.getName();
        programName.setText(programNameString);


        
        // Start and end times are in seconds; the 1000L multiplier converts them to milliseconds
        // in long arithmetic.
        String programDurationString = DateTimeHelper.getStartEndTimeInFormatHMM(
                data.mProgram.getStartTime() * 1000L, data.mProgram.getEndTime() * 1000L);
        programDuration.setText(programDurationString);
        
        //Progress bar
        long progDur=data.mProgram.getEndTime()-data.mProgram.getStartTime();
        long progTime=DateTimeHelper.getCurrentTimeSeconds()-data.mProgram.getStartTime();
        // Percent of the program already elapsed, in whole numbers: start 1000, end 4600 and now
        // 2800 give 1800 * 100 / 3600 = 50.
        int progress=(int)(progTime*100/progDur);
        progressBar.setProgress(progress);
        progressBar.setMax(100);
        
        //Lock or play
        UIUtils.updateBadgeAndPlayIcon(playButton, data.mChannel.getSKUIds());
        
        return convertView;
    }
    
    
}
