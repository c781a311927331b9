/*
 * Draws the full program guide as a scrolling grid: a header row of time slots, then for each
 * channel a name cell and one cell per program whose width is its on-screen minutes times the
 * minute width. The host forwards lifecycle calls and the lineup bus events; a lineup starts one
 * programs request through EpgData for the whole time line, and its answer fills the per-channel
 * cell lists and rebuilds the grid. A pending-request flag keeps overlapping program fetches out,
 * and the window start records which slot the data belongs to, so onResume and refreshLayout can
 * tell when it has gone stale.
 */
package com.symerex.client.connect.core.epg.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.epg.ChannelRequestInfo;
import com.symerex.client.connect.core.epg.EpgConfig;
import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.epg.EpgEvents;
import com.symerex.client.connect.core.epg.EpgProgram;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.GuideListenerAdapter;
import com.symerex.client.guide.Program;
import com.symerex.client.guide.ProgramsResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The full guide: a grid with one row per channel and one cell per program, laid out on a time
 * line that starts at the current half hour. Cell widths follow the programs' durations. It gets
 * the lineup from the bus events its host passes on, and the programs through EpgData.
 */
public class EpgView extends FrameLayout {

    public static final String TAG = EpgView.class.getSimpleName();

    /**
     * Length of one slot and one header cell in seconds; with a 30-minute slot this is 1800.
     */
    private static final long SLOT_SECONDS = EpgConfig.SLOT_MINUTES * 60L;

    private final LinearLayout mGrid;
    private final HorizontalScrollView mHorizontalScroll;
    private final ScrollView mVerticalScroll;
    private final TextView mMessageView;
    private final ProgressBar mProgressBar;
    /**
     * Pixels per minute of air time; every cell width, and the side padding of two minutes' worth,
     * is derived from it.
     */
    private final int mMinuteWidth;
    private final int mChannelWidth;
    private final int mRowHeight;

    /**
     * Row order follows this list; it is replaced whole rather than edited, so a running programs
     * request keeps the list it started with.
     */
    private List<Channel> mChannels = new ArrayList<Channel>();
    /** Each channel's cells with "to be announced" fillers, by channel id. */
    private final Map<String, List<EpgProgram>> mPrograms = new HashMap<String, List<EpgProgram>>();
    /** Start of the grid's time line in epoch seconds; 0 before the first load. */
    private long mWindowStart;
    /**
     * True once a programs answer has been laid out; it decides whether a failure replaces the
     * grid with a message or only hides the progress bar.
     */
    private boolean mHasData;
    /**
     * Starts true so the first built grid scrolls to the top left; buildGrid clears it after one
     * use.
     */
    private boolean mInitialLoad = true;
    /**
     * Set while a programs request is out; requestPrograms returns early while it holds, and
     * either answer or onStop clears it.
     */
    private boolean mPendingRequest;

    public EpgView(Context context) {
        this(context, null);
    }

    public EpgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are read once here; the whole grid is built in code rather than inflated.
        mMinuteWidth = getResources().getDimensionPixelSize(R.dimen.epg_minute_width);
        mChannelWidth = getResources().getDimensionPixelSize(R.dimen.epg_channel_width);
        mRowHeight = getResources().getDimensionPixelSize(R.dimen.epg_row_height);

        // Vertical scroll outside and horizontal inside, so all rows and the header scroll
        // sideways together and the grid scrolls down as one block.
        mVerticalScroll = new ScrollView(context);
        mHorizontalScroll = new HorizontalScrollView(context);
        mHorizontalScroll.setId(R.id.epg_time_scroll);
        mGrid = new LinearLayout(context);
        mGrid.setOrientation(LinearLayout.VERTICAL);
        mHorizontalScroll.addView(mGrid);
        mVerticalScroll.addView(mHorizontalScroll);
        addView(mVerticalScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The message and the progress bar sit over the grid in the same frame; showMessage and
        // setProgressVisible toggle them.
        mMessageView = new TextView(context);
        mMessageView.setGravity(Gravity.CENTER);
        mMessageView.setVisibility(GONE);
        addView(mMessageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mProgressBar = new ProgressBar(context);
        mProgressBar.setVisibility(GONE);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /* Host lifecycle */

    /**
     * Asks for the lineup when there is none; it arrives as a bus event.
     */
    public void onStart() {
        // With a lineup already held, start does nothing; programs are renewed through
        // refreshLayout or onResume.
        if (mChannels.isEmpty()) {
            requestChannels();
        }
    }

    /**
     * Moves the time line on if a new half hour has begun while the guide was away.
     */
    public void onResume() {
        // Compares slot starts: leaving at 10:40 and returning at 11:05 with 30-minute slots gives
        // 11:00 against a stored 10:30, so the programs are fetched again.
        if (mHasData && currentSlotStart() != mWindowStart) {
            refreshLayout();
        }
    }

    public void onStop() {
        // Lets the next requestPrograms go out even when an answer to an earlier one is still
        // outstanding.
        mPendingRequest = false;
    }

    /* Data */

    public boolean hasData() {
        return mHasData;
    }

    /**
     * When set, the next layout scrolls the grid back to the current time.
     */
    public void setInitialLoad(boolean initialLoad) {
        mInitialLoad = initialLoad;
    }

    /**
     * Lays the grid out again from the current half hour, fetching programs when the shown ones
     * no longer reach the end of the time line.
     */
    public void refreshLayout() {
        long slotStart = currentSlotStart();
        // Three cases in order: no lineup fetches it, missing data or data for an older slot
        // fetches programs, otherwise the held cells are only redrawn.
        if (mChannels.isEmpty()) {
            requestChannels();
        } else if (!mHasData || slotStart != mWindowStart) {
            requestPrograms();
        } else {
            buildGrid();
        }
    }

    /**
     * Fetches the programs of the shown channels again.
     */
    public void refreshData() {
        if (mChannels.isEmpty()) {
            requestChannels();
        } else {
            requestPrograms();
        }
    }

    /**
     * Forgets the lineup and programs and fetches everything again.
     */
    public void resetData() {
        // A new list rather than clear(), so a programs request already running keeps the channel
        // list it captured.
        mChannels = new ArrayList<Channel>();
        mPrograms.clear();
        mHasData = false;
        mInitialLoad = true;
        mGrid.removeAllViews();
        EpgData.getInstance().reset();
        requestChannels();
    }

    public void onChannelDataParsedAndIndexed(EpgEvents.ChannelDataParsedAndIndexedEvent event) {
        // Copied so later changes to the event's list do not alter the rows.
        mChannels = new ArrayList<Channel>(event.getChannels());
        MobiLog.getLog().d(TAG, "Lineup received: {} channels", mChannels.size());
        if (mChannels.isEmpty()) {
            // The text only appears while no grid has been shown; see showMessage.
            showMessage(R.string.live_guide_no_channels);
        } else {
            requestPrograms();
        }
    }

    public void onChannelDataRequestFailed(EpgEvents.ChannelDataRequestFailedEvent event) {
        showMessage(R.string.live_guide_load_failed);
    }

    private void requestChannels() {
        setProgressVisible(true);
        // Nothing is returned here; the answer arrives as a ChannelDataParsedAndIndexed or
        // ChannelDataRequestFailed event that the host passes to the two methods above.
        EpgData.getInstance().getChannels(
                new ChannelRequestInfo(ChannelRequestInfo.RequestType.CHANNEL_ALL, null, null));
    }

    private void requestPrograms() {
        // Drops the call while another is out; the answer to the first one builds the grid.
        if (mPendingRequest) {
            return;
        }
        mPendingRequest = true;
        setProgressVisible(true);
        // Captured so the callback records the slot the request covered, not the slot current when
        // the answer lands.
        final long start = currentSlotStart();
        // End of the time line, GRID_HOURS after the slot start, in seconds.
        long end = start + EpgConfig.GRID_HOURS * 60L * 60L;
        // Captured so answers are matched to the channels they were asked for, even if mChannels
        // is replaced meanwhile.
        final List<Channel> channels = mChannels;
        // EpgData takes Dates, so the second values are multiplied by 1000.
        EpgData.getInstance().getPrograms(channels, new Date(start * 1000L), new Date(end * 1000L),
                new GuideListenerAdapter() {
                    @Override
                    public void onProgramRequestSuccess(ProgramsResponse programsResponse) {
                        mPendingRequest = false;
                        mPrograms.clear();
                        List<List<Program>> programs = programsResponse.getPrograms();
                        // Answers are paired with channels by position and the loop stops at the
                        // shorter list; a channel left without a list gets a to-be-announced
                        // filler in buildGrid.
                        for (int i = 0; i < channels.size() && i < programs.size(); i++) {
                            mPrograms.put(channels.get(i).getId(), AppUtils.parsePrograms(programs.get(i), getContext()));
                        }
                        // The window start and the data flag change only on success, so a failed
                        // refresh keeps the old grid and its slot.
                        mWindowStart = start;
                        mHasData = true;
                        buildGrid();
                    }

                    @Override
                    public void onProgramRequestFailure(ProgramsResponse programsResponse) {
                        // The host is told through the bus and shows the alert.
                        mPendingRequest = false;
                        // A failed first load shows the error text; a failed refresh leaves the
                        // old grid on screen.
                        if (!mHasData) {
                            showMessage(R.string.live_guide_load_failed);
                        } else {
                            setProgressVisible(false);
                        }
                    }
                });
    }

    /* Layout */

    private static long currentSlotStart() {
        long now = DateTimeHelper.getCurrentTimeSeconds();
        // Rounds down to the slot boundary: with 1800-second slots, 10:47:12 gives 10:30:00.
        return now - now % SLOT_SECONDS;
    }

    private void buildGrid() {
        setProgressVisible(false);
        mMessageView.setVisibility(GONE);
        mGrid.removeAllViews();
        // The same end that requestPrograms asked for, computed from the stored window start.
        long windowEnd = mWindowStart + EpgConfig.GRID_HOURS * 60L * 60L;

        // Header: one cell per half hour.
        LinearLayout header = newRow();
        // An empty corner cell of channel width keeps the time cells aligned above the program
        // cells.
        header.addView(newCell("", mChannelWidth, R.drawable.epg_channel_cell));
        // One header cell per slot; with 30-minute slots and a three-hour line that is six cells.
        for (long slot = mWindowStart; slot < windowEnd; slot += SLOT_SECONDS) {
            header.addView(newCell(DateTimeHelper.getTimeInFormatHMMA(new Date(slot * 1000L)),
                    widthOf(SLOT_SECONDS), R.drawable.epg_header_cell));
        }
        mGrid.addView(header);

        for (final Channel channel : mChannels) {
            LinearLayout row = newRow();
            // The row label is the channel's display position from EpgData followed by its name.
            String number = Integer.toString(EpgData.getInstance().getDisplayPosition(channel.getId()));
            row.addView(newCell(number + "  " + channel.getName(), mChannelWidth, R.drawable.epg_channel_cell));

            List<EpgProgram> programs = mPrograms.get(channel.getId());
            // A channel with no cells gets one filler spanning the whole time line, so every row
            // is full width and clickable.
            if (programs == null || programs.isEmpty()) {
                EpgProgram filler = new EpgProgram(getContext().getString(R.string.to_be_announced), "",
                        mWindowStart, windowEnd, "", "", "", channel.getId());
                filler.setToBeAnnounced(true);
                programs = new ArrayList<EpgProgram>();
                programs.add(filler);
            }
            for (final EpgProgram program : programs) {
                // Only the part inside the time line is drawn.
                long start = Math.max(program.getStartTime(), mWindowStart);
                long end = Math.min(program.getEndTime(), windowEnd);
                // A program from 10:00 to 11:00 on a line starting 10:30 is drawn 30 minutes wide;
                // one that ends at or before the line's start gives end <= start and is skipped.
                if (end <= start) {
                    continue;
                }
                // The width reflects only the clipped span.
                View cell = newProgramCell(program, widthOf(end - start));
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // channel and program are final loop values, so each cell opens its own
                        // target.
                        openDetails(channel, program);
                    }
                });
                row.addView(cell);
            }
            mGrid.addView(row);
        }

        // Scrolls to the top left only when asked; other rebuilds issue no scroll.
        if (mInitialLoad) {
            mInitialLoad = false;
            mHorizontalScroll.scrollTo(0, 0);
            mVerticalScroll.scrollTo(0, 0);
        }
    }

    /**
     * A program opens its details; a "to be announced" cell opens its channel's details.
     */
    private void openDetails(Channel channel, EpgProgram program) {
        Activity activity = getActivity();
        // Clicks are ignored while the guide is disabled or when no activity hosts it.
        if (!isEnabled() || activity == null) {
            return;
        }
        // Fillers have an empty program id, so they lead to the channel page instead.
        if (program.isToBeAnnounced()) {
            Flow.goTo(activity, PathHelper.getChannelDetails(channel.getId()));
        } else {
            Flow.goTo(activity, PathHelper.getProgramDetails(program.getProgramId()));
        }
    }

    private Activity getActivity() {
        Context context = getContext();
        // Unwraps context wrappers until an activity is found; reaching a base context that is not
        // a wrapper ends the search with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private int widthOf(long seconds) {
        // Whole minutes only: 1800 seconds gives 30 minute widths, while 90 seconds gives 1,
        // because the division drops the remainder before scaling.
        return (int) (seconds / 60L) * mMinuteWidth;
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    private TextView newCell(String text, int width, int background) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        // At most two lines, so long channel names stay within the fixed row height.
        cell.setMaxLines(2);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setBackgroundResource(background);
        // Side padding of two minutes' worth of width.
        int padding = mMinuteWidth * 2;
        cell.setPadding(padding, 0, padding, 0);
        cell.setLayoutParams(new LinearLayout.LayoutParams(width, mRowHeight));
        return cell;
    }

    /**
     * A program's cell: its name over its full time span.
     */
    private View newProgramCell(EpgProgram program, int width) {
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        // Fillers get their own background, setting them apart from real programs.
        cell.setBackgroundResource(program.isToBeAnnounced() ? R.drawable.epg_tba_cell : R.drawable.epg_program_cell);
        int padding = mMinuteWidth * 2;
        cell.setPadding(padding, 0, padding, 0);
        cell.setLayoutParams(new LinearLayout.LayoutParams(width, mRowHeight));
        TextView name = new TextView(getContext());
        name.setText(program.getName());
        name.setSingleLine(true);
        cell.addView(name);
        TextView time = new TextView(getContext());
        // Shows the program's full start and end, not the clipped span that the width reflects.
        time.setText(DateTimeHelper.getStartEndTimeInFormatHMM(program.getStartTime() * 1000L, program.getEndTime() * 1000L));
        time.setSingleLine(true);
        cell.addView(time);
        return cell;
    }

    private void showMessage(int message) {
        setProgressVisible(false);
        // Once a grid has been shown, a message only hides the progress bar and the old grid
        // stays.
        if (!mHasData) {
            mMessageView.setText(message);
            mMessageView.setVisibility(VISIBLE);
        }
    }

    private void setProgressVisible(boolean visible) {
        mProgressBar.setVisibility(visible ? VISIBLE : GONE);
    }
}
