/*
 * Shows the live tab's list of channels, each with the program airing now. refreshData fetches the
 * channel lineup, and its success path calls requestPrograms, which fetches the next three hours
 * of programs for all channels, files them by channel id and records when that span ends.
 * buildRows then picks each channel's current program into mRows, the list the adapter was built
 * on, and showRows makes the adapter show it. refreshLayout is called on resume, when the tab
 * becomes visible and from refreshUI; it rebuilds rows from the cached programs until the span
 * ends and fetches again after that. View fields are null between onDestroyView and onCreateView,
 * so every UI step checks them first.
 */
package com.symerex.client.connect.mobile.epg;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.epg.ChannelRequestInfo;
import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.epg.EpgProgram;
import com.symerex.client.connect.core.epg.IEpgDataRequestCallback;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.mobile.LandingFragment;
import com.symerex.client.connect.mobile.MainFragment;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.ChannelsResponse;
import com.symerex.client.guide.GuideListenerAdapter;
import com.symerex.client.guide.Program;
import com.symerex.client.guide.ProgramsResponse;
import com.symerex.client.guide.TVGuide;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The live tab: one row per channel of the lineup with the program airing now, and a link to the
 * full guide. The programs of the next hours are fetched at once, so rows move on to the next
 * program without a new request until that span is over.
 */
public class LiveGuideFragment extends MainFragment implements LandingFragment {

    public static final String TAG = LiveGuideFragment.class.getSimpleName();

    /** Hours of programs fetched per request. */
    private static final long PROGRAM_WINDOW_SECONDS = 3 * 60 * 60L;

    private ListView mListView;
    private TextView mEmptyView;
    private ProgressBar mProgressBar;
    private LiveGuideFragmentAdapter mAdapter;

    /** Shared with the adapter, refilled in place. */
    private final List<LiveGuideFragmentAdapter.RowData> mRows = new ArrayList<LiveGuideFragmentAdapter.RowData>();
    /**
     * Replaced on each lineup success, never edited in place; its order matters because
     * requestPrograms pairs program lists with channels by index.
     */
    private List<Channel> mChannels = new ArrayList<Channel>();
    /** Each channel's programs with "to be announced" fillers, by channel id. */
    private final Map<String, List<EpgProgram>> mPrograms = new HashMap<String, List<EpgProgram>>();
    /** End of the fetched span, in epoch seconds; 0 when nothing is fetched. */
    private long mProgramsEndTime;
    /**
     * Set by refreshData and cleared when programs arrive, when the lineup is empty, or when
     * either request fails; refreshData calls made while it is set are dropped.
     */
    private boolean mPendingRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_guide, container, false);
        mListView = (ListView) view.findViewById(R.id.live_guide_list);
        mEmptyView = (TextView) view.findViewById(R.id.live_guide_empty);
        mProgressBar = (ProgressBar) view.findViewById(R.id.live_guide_progress);
        view.findViewById(R.id.live_guide_full_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Flow.goTo(getActivity(), PathHelper.getFullGuide());
            }
        });

        // The adapter gets the same mRows list that buildRows refills, so a rebuild only needs a
        // notify and never a new adapter.
        mAdapter = new LiveGuideFragmentAdapter(getActivity(), mRows);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    setHighestVisibleIndex(view.getLastVisiblePosition());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Shows the next page of rows once the last shown row is on screen.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && !mAdapter.reachedEnd()) {
                    mAdapter.increaseCount();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        // mRows outlives the view, so a view recreated after onDestroyView shows the earlier rows
        // without a fetch; only an empty list (first start, empty lineup or failed load) starts
        // one.
        if (mRows.isEmpty()) {
            refreshData();
        } else {
            showRows();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so that request callbacks arriving after the view is gone find null and skip
        // their UI work; the data fields stay for the next view.
        mListView = null;
        mEmptyView = null;
        mProgressBar = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Programs may have ended while the tab was away.
        if (!mRows.isEmpty()) {
            refreshLayout();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can change before onCreateView or after onDestroyView; with no list view
        // nothing is fetched here, and onCreateView does it when the view is made.
        if (isVisibleToUser && mListView != null) {
            if (mRows.isEmpty()) {
                refreshData();
            } else {
                refreshLayout();
            }
        }
    }

    /**
     * Fetches the lineup and the programs of the next hours again.
     */
    @Override
    public void refreshData() {
        if (mPendingRequest) {
            return;
        }
        mPendingRequest = true;
        setProgressVisible(true);
        EpgData.getInstance().getChannels(new ChannelRequestInfo(ChannelRequestInfo.RequestType.CHANNEL_ALL, null,
                new IEpgDataRequestCallback() {
                    @Override
                    public void onEpgDataRequestSuccess(ChannelsResponse response) {
                        // Copied into a new list so the lineup kept here does not depend on the
                        // response object's list.
                        mChannels = new ArrayList<Channel>(response.getChannels());
                        requestPrograms();
                    }

                    @Override
                    public void onEpgDataRequestDataFailure(ChannelsResponse response) {
                        onRequestFailed(response.getErrorType());
                    }

                    @Override
                    public void onEpgDataRequestServerFailure(ChannelsResponse response) {
                        onRequestFailed(response.getErrorType());
                    }
                }));
    }

    /**
     * Moves each row on to the program airing now, fetching again once the fetched span is over.
     */
    public void refreshLayout() {
        // mProgramsEndTime is 0 until a fetch succeeds, so any current time is past it and a fetch
        // starts. Example: programs fetched at 10:00 end at 13:00; at 12:59 rows are rebuilt from
        // the cache, and at 13:00 a new fetch runs unless one is already pending.
        if (DateTimeHelper.getCurrentTimeSeconds() >= mProgramsEndTime) {
            refreshData();
        } else {
            buildRows();
        }
    }

    private void requestPrograms() {
        // With no channels, no program request is made; the cache and end time are reset so the
        // next refreshLayout fetches again, and buildRows produces an empty list, which shows the
        // no-channels text.
        if (mChannels.isEmpty()) {
            mPrograms.clear();
            mProgramsEndTime = 0;
            mPendingRequest = false;
            buildRows();
            return;
        }
        // Times are kept in epoch seconds; Date takes milliseconds, hence the factor of 1000.
        final long start = DateTimeHelper.getCurrentTimeSeconds();
        final long end = start + PROGRAM_WINDOW_SECONDS;
        EpgData.getInstance().getPrograms(mChannels, new Date(start * 1000L), new Date(end * 1000L),
                new GuideListenerAdapter() {
                    @Override
                    public void onProgramRequestSuccess(ProgramsResponse programsResponse) {
                        mPendingRequest = false;
                        mPrograms.clear();
                        List<List<Program>> programs = programsResponse.getPrograms();
                        // The i-th program list belongs to mChannels' i-th channel. Because
                        // mPendingRequest blocks a second refreshData, mChannels is still the list
                        // this request was made with. The loop stops at the shorter list, so
                        // channels without a list get filler rows.
                        for (int i = 0; i < mChannels.size() && i < programs.size(); i++) {
                            mPrograms.put(mChannels.get(i).getId(),
                                    AppUtils.parsePrograms(programs.get(i), getContextOrApp()));
                        }
                        // The end is recorded only on success, so a failed fetch leaves the
                        // previous value and the next refreshLayout decides again from it.
                        mProgramsEndTime = end;
                        buildRows();
                    }

                    @Override
                    public void onProgramRequestFailure(ProgramsResponse programsResponse) {
                        onRequestFailed(programsResponse.getErrorType());
                    }
                });
    }

    private Context getContextOrApp() {
        // Callbacks can arrive after the fragment has left its activity; the application context
        // still serves string resources then.
        return getActivity() != null ? getActivity() : AppManager.getContext();
    }

    /**
     * One row per channel with its program airing now, or a "to be announced" filler for the
     * current half hour when nothing is known.
     */
    private void buildRows() {
        long now = DateTimeHelper.getCurrentTimeSeconds();
        List<LiveGuideFragmentAdapter.RowData> rows = new ArrayList<LiveGuideFragmentAdapter.RowData>();
        for (Channel channel : mChannels) {
            EpgProgram current = null;
            List<EpgProgram> programs = mPrograms.get(channel.getId());
            if (programs != null) {
                for (EpgProgram program : programs) {
                    // The first program airing at now wins, so overlapping entries resolve to the
                    // earliest one in the list.
                    if (program.isAiringAt(now)) {
                        current = program;
                        break;
                    }
                }
            }
            if (current == null) {
                // Rounds now down to the start of its half hour. Example: now = 6000 s gives 6000
                // % 1800 = 600, so the filler runs from 5400 to 7200.
                long slotStart = now - now % (30 * 60L);
                current = new EpgProgram(getContextOrApp().getString(R.string.to_be_announced), "", slotStart,
                        slotStart + 30 * 60L, "", "", "", channel.getId());
                current.setToBeAnnounced(true);
            }
            rows.add(new LiveGuideFragmentAdapter.RowData(channel, current));
        }
        // The rows are built in a separate list first, then copied into mRows, which must keep its
        // identity because the adapter holds it.
        mRows.clear();
        mRows.addAll(rows);
        showRows();
    }

    private void showRows() {
        // Without a view the rows stay in mRows, and onCreateView shows them later.
        if (mAdapter == null || mListView == null) {
            return;
        }
        setProgressVisible(false);
        mAdapter.setData(mRows);
        mAdapter.resetCount();
        mAdapter.notifyDataSetChanged();
        // Setting the no-channels text here also replaces a load-failed text left by an earlier
        // failure.
        mEmptyView.setVisibility(mRows.isEmpty() ? View.VISIBLE : View.GONE);
        mEmptyView.setText(R.string.live_guide_no_channels);
    }

    private void onRequestFailed(TVGuide.ErrorType errorType) {
        mPendingRequest = false;
        MobiLog.getLog().w(TAG, "Live guide request failed: {}", errorType);
        setProgressVisible(false);
        // The failure text appears only when there is nothing to show; rows already on screen
        // stay.
        if (mEmptyView != null && mRows.isEmpty()) {
            mEmptyView.setText(R.string.live_guide_load_failed);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        // Errors are shown only while this tab is the one the user sees.
        if (getUserVisibleHint() && isAdded()) {
            // The alert type is looked up by constant name, so every TVGuide.ErrorType name must
            // exist in ErrorType; Enum.valueOf throws IllegalArgumentException otherwise.
            new ErrorAlert.Builder(ErrorType.valueOf(errorType.name())).queue();
        }
    }

    private void setProgressVisible(boolean visible) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void refreshUI(String action) {
        // The action is ignored; every refresh goes through the same time check as onResume.
        refreshLayout();
    }

    @Override
    public String getScreenName() {
        return "Home/Live";
    }
}
