/*
 * Each request runs on a three-thread daemon pool and loads data through loadChannels and
 * loadPrograms. Any RuntimeException is turned into an error response by getErrorType. The
 * response is posted to the main looper, where isSuccess picks the listener's success or failure
 * callback. Both loaders read GuideDataSource first: the lineup while it is under an hour old, and
 * a channel's programs while its stored span covers the requested one. Whatever the cache lacks is
 * fetched from GuideAPI and saved back. sync clears the cache and then runs the same loaders
 * directly on the caller's thread.
 */
package com.symerex.client.guide;

import android.os.Handler;
import android.os.Looper;

import com.symerex.client.guide.db.GuideDataSource;
import com.symerex.client.rest.GuideAPI;
import com.symerex.client.rest.data.ChannelData;
import com.symerex.client.rest.data.ChannelListResponse;
import com.symerex.client.rest.data.ProgramData;
import com.symerex.client.rest.data.ProgramListResponse;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.ServerClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import retrofit.RetrofitError;

/**
 * The live guide: the channel lineup and the programs of its channels. Requests run on a
 * background thread, go to the local cache first and to the guide service for what the cache
 * lacks, and are answered on the main thread.
 */
public class TVGuide {

    /**
     * The failure kinds a listener can see. getErrorType maps caught exceptions onto them, and
     * GuideResponse reports GENERIC_ERROR when none is set.
     */
    public enum ErrorType {
        GENERIC_ERROR, NETWORK_ERROR, SERVER_ERROR, DATA_ERROR
    }

    /** A stored lineup older than this is fetched again. */
    private static final long CHANNELS_MAX_AGE_MS = 60 * 60 * 1000L;
    /** Channel ids sent in one programs request, so the query stays short. */
    private static final int CHANNELS_PER_REQUEST = 25;
    /**
     * 86400 seconds, used for the kept-days window and for the pruning cutoff in loadPrograms.
     */
    private static final long DAY_SECONDS = 24 * 60 * 60L;

    private final Logger mLogger = LoggerFactory.getLogger(TVGuide.class);
    private final GuideAPI mGuideAPI;
    private final GuideDataSource mDataSource;
    /** Days of programs kept in the cache, counted from now. */
    private final int mNumberOfDays;
    /**
     * Up to three requests run at once, so answers to separate requests can arrive in any order.
     * Daemon threads don't keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "TVGuide thread");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Bound to the main looper, so every listener callback runs on the main thread whichever pool
     * thread built the answer.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * numberOfDays sets both the horizon that sync fetches and the end beyond which loadPrograms
     * stores nothing.
     */
    public TVGuide(GuideAPI guideAPI, GuideDataSource dataSource, int numberOfDays) {
        mGuideAPI = guideAPI;
        mDataSource = dataSource;
        mNumberOfDays = numberOfDays;
    }

    /**
     * Gets the channel lineup, in lineup order.
     */
    public void getChannels(final GuideListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ChannelsResponse response;
                try {
                    // toChannels is inside the try as well, so a failure while loading or
                    // converting becomes a failure response instead of escaping the pool thread.
                    response = new ChannelsResponse(toChannels(loadChannels()));
                } catch (RuntimeException e) {
                    // A null exception message is allowed; getErrorMessage then reports an empty
                    // string.
                    response = new ChannelsResponse(getErrorType(e), e.getMessage());
                }
                // Copied into a final local because the posted anonymous class can capture only
                // final variables.
                final ChannelsResponse result = response;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            listener.onChannelRequestSuccess(result);
                        } else {
                            listener.onChannelRequestFailure(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Gets the programs of the request's channels that air between its start and end. The answer
     * holds one list per requested channel, in request order.
     */
    public void getPrograms(final ProgramsRequest request, final GuideListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ProgramsResponse response;
                try {
                    // A null start or end date throws a NullPointerException here, which
                    // getErrorType reports as DATA_ERROR.
                    response = new ProgramsResponse(loadPrograms(request.getChannels(),
                            request.getStartTime(), request.getEndTime()));
                } catch (RuntimeException e) {
                    response = new ProgramsResponse(getErrorType(e), e.getMessage());
                }
                post(response, listener);
            }
        });
    }

    /**
     * Gets the program airing now on the channel: one list holding it, or an empty list when
     * nothing is scheduled now.
     */
    public void getCurrentProgram(Channel channel, GuideListener listener) {
        // Now comes from ServerClock, the same clock loadPrograms uses for pruning and for its
        // cacheable limit.
        Date now = new Date(ServerClock.getInstance().getCurrentServerTimeMillis());
        List<Channel> channels = new ArrayList<Channel>(1);
        channels.add(channel);
        // A one-second span. With now at 1000400 ms, start is 1000 and end is 1001, so only
        // programs starting at or before 1000 and ending after 1000 match.
        getPrograms(new ProgramsRequest(now, new Date(now.getTime() + 1000L), channels), listener);
    }

    /**
     * Gets one program by id: the answer holds one list with the program.
     */
    public void getProgram(final String programId, final GuideListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ProgramsResponse response;
                try {
                    // Cache first. On a miss the program is fetched from the service and stored,
                    // so the next lookup by this id stays local.
                    ProgramData data = mDataSource.getProgram(programId);
                    if (data == null) {
                        data = mGuideAPI.getProgram(programId);
                        if (data != null) {
                            // saveProgram leaves the channel's stored span unchanged, so one
                            // stored program never makes a time range look cached.
                            mDataSource.saveProgram(data);
                        }
                    }
                    // A null from both the cache and the service is reported as DATA_ERROR, with
                    // the id in the message.
                    if (data == null) {
                        response = new ProgramsResponse(ErrorType.DATA_ERROR, "No program " + programId);
                    } else {
                        List<Program> programs = new ArrayList<Program>(1);
                        programs.add(new Program(data));
                        List<List<Program>> lists = new ArrayList<List<Program>>(1);
                        lists.add(programs);
                        response = new ProgramsResponse(lists);
                    }
                } catch (RuntimeException e) {
                    response = new ProgramsResponse(getErrorType(e), e.getMessage());
                }
                post(response, listener);
            }
        });
    }

    /**
     * Fetches the lineup and the programs of the days the guide keeps, from the current half hour,
     * into the cache again, on the caller's thread (a background sync). A failed service call is
     * thrown, leaving cached what this sync fetched until then.
     */
    public void sync() {
        // Clearing also removes the lineup fetch time, so the loadChannels call below goes to the
        // service instead of reusing a stored lineup.
        mDataSource.clear();
        long nowSeconds = ServerClock.getInstance().getCurrentServerTimeMillis() / 1000L;
        // Rounds down to the half hour: now 4000 gives 4000 - 4000 % 1800 = 3600.
        long start = nowSeconds - nowSeconds % (30 * 60L);
        // The end is now plus the kept days, the same limit loadPrograms checks before storing
        // what it fetches.
        loadPrograms(toChannels(loadChannels()), start, nowSeconds + mNumberOfDays * DAY_SECONDS);
    }

    /**
     * Forgets everything cached, so the next requests go to the guide service.
     */
    public void clearCache() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the pool like the requests, so it can overlap requests in flight.
                // GuideDataSource's synchronized methods keep each database call whole.
                mDataSource.clear();
            }
        });
    }

    /**
     * Shared by the program requests. It hands the response to the main thread and calls the
     * success or failure callback that isSuccess selects.
     */
    private void post(final ProgramsResponse response, final GuideListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (response.isSuccess()) {
                    listener.onProgramRequestSuccess(response);
                } else {
                    listener.onProgramRequestFailure(response);
                }
            }
        });
    }

    private List<ChannelData> loadChannels() {
        // Device time in milliseconds is both compared with the stored fetch time and saved as the
        // new one.
        long now = System.currentTimeMillis();
        long fetchTime = mDataSource.getChannelsFetchTime();
        // Reuse needs a fetch time that is set, not in the future, and under an hour old. Fetched
        // at 1000000 and now 4000000 gives 3000000 < 3600000, so the stored lineup is reused.
        if (fetchTime > 0 && fetchTime <= now && now - fetchTime < CHANNELS_MAX_AGE_MS) {
            List<ChannelData> stored = mDataSource.getChannels();
            // An empty stored lineup falls through to the service, so a lineup fetched empty is
            // never served from the cache.
            if (!stored.isEmpty()) {
                return stored;
            }
        }
        ChannelListResponse response = mGuideAPI.getChannels();
        List<ChannelData> channels = new ArrayList<ChannelData>();
        // A null response or list is saved as an empty lineup. Entries that are null, or whose id
        // fails MobiUtil.isValid, are dropped.
        if (response != null && response.channels != null) {
            for (ChannelData channel : response.channels) {
                if (channel != null && MobiUtil.isValid(channel.id)) {
                    channels.add(channel);
                }
            }
        }
        // Replaces the stored lineup and its fetch time together, even when the list is empty.
        mDataSource.saveChannels(channels, now);
        mLogger.debug("fetched {} channels", channels.size());
        return channels;
    }

    private static List<Channel> toChannels(List<ChannelData> data) {
        List<Channel> channels = new ArrayList<Channel>(data.size());
        for (ChannelData channel : data) {
            channels.add(new Channel(channel));
        }
        return channels;
    }

    private List<List<Program>> loadPrograms(List<Channel> channels, long start, long end) {
        long nowSeconds = ServerClock.getInstance().getCurrentServerTimeMillis() / 1000L;
        // Programs that ended a day ago or more are no longer kept.
        mDataSource.deleteProgramsEndedBefore(nowSeconds - DAY_SECONDS);
        // Only spans inside the days the guide keeps are stored; others are fetched every time.
        boolean cacheable = end <= nowSeconds + mNumberOfDays * DAY_SECONDS;

        // LinkedHashMap keeps the first-seen channel order. The cache loop and the fetch loop both
        // fill the per-channel lists kept here.
        Map<String, List<Program>> byChannel = new LinkedHashMap<String, List<Program>>();
        List<String> missing = new ArrayList<String>();
        for (Channel channel : channels) {
            String id = channel.getId();
            // A channel listed twice is looked up once. The result loop then adds the same list
            // object once for each occurrence.
            if (byChannel.containsKey(id)) {
                continue;
            }
            List<Program> programs = new ArrayList<Program>();
            byChannel.put(id, programs);
            // The cache is used only when the stored span covers all of the requested span. A
            // partial overlap sends the whole channel to the service.
            if (cacheable && mDataSource.hasPrograms(id, start, end)) {
                for (ProgramData data : mDataSource.getPrograms(id, start, end)) {
                    programs.add(new Program(data));
                }
            } else {
                missing.add(id);
            }
        }

        // Missing ids go out in chunks of 25; for example, 60 ids make calls for ids 0-24, 25-49
        // and 50-59.
        for (int from = 0; from < missing.size(); from += CHANNELS_PER_REQUEST) {
            List<String> ids = missing.subList(from, Math.min(from + CHANNELS_PER_REQUEST, missing.size()));
            // A failing call throws out of loadPrograms and fails the whole request. Chunks
            // handled before it have already been saved when cacheable.
            ProgramListResponse response = mGuideAPI.getPrograms(MobiUtil.listToCSV(ids), start, end);
            Map<String, List<ProgramData>> fetched = new LinkedHashMap<String, List<ProgramData>>();
            for (String id : ids) {
                // Every requested id gets an entry, even with no programs. An empty result is
                // therefore still saved as a covered span and not fetched again.
                fetched.put(id, new ArrayList<ProgramData>());
            }
            // A null response or program list leaves every id of the chunk with an empty list.
            if (response != null && response.programs != null) {
                for (ProgramData data : response.programs) {
                    // Programs of channels not asked for, or outside the span, are dropped.
                    if (data != null && fetched.containsKey(data.channel_id)
                            && data.end_time > start && data.start_time < end) {
                        // For span [100, 200), programs 50-150 and 150-250 are kept, while 50-100
                        // and 200-260 are dropped.
                        fetched.get(data.channel_id).add(data);
                    }
                }
            }
            for (Map.Entry<String, List<ProgramData>> entry : fetched.entrySet()) {
                if (cacheable) {
                    // Replaces the channel's stored programs that overlap the span and records the
                    // span as covered, so the same request is next answered from the cache.
                    mDataSource.savePrograms(entry.getKey(), start, end, entry.getValue());
                }
                List<Program> programs = byChannel.get(entry.getKey());
                for (ProgramData data : entry.getValue()) {
                    programs.add(new Program(data));
                }
            }
        }

        // The result follows the input channel list, duplicates included, so result index i
        // belongs to channels.get(i).
        List<List<Program>> result = new ArrayList<List<Program>>();
        for (Channel channel : channels) {
            List<Program> programs = byChannel.get(channel.getId());
            // Fetched programs are added in the order the service lists them, so each list is
            // sorted here. Cached ones already arrive sorted.
            Collections.sort(programs, BY_START_TIME);
            result.add(programs);
        }
        return result;
    }

    private static final Comparator<Program> BY_START_TIME = new Comparator<Program>() {
        @Override
        public int compare(Program lhs, Program rhs) {
            // Compares instead of returning the difference, since a long difference cast to int
            // could overflow and flip the sign.
            return lhs.getStartTime() < rhs.getStartTime() ? -1 : (lhs.getStartTime() == rhs.getStartTime() ? 0 : 1);
        }
    };

    /**
     * A failed service call maps by its kind; any other failure is a data error.
     */
    private ErrorType getErrorType(RuntimeException e) {
        mLogger.warn("guide request failed: {}", e.toString());
        // Any other runtime failure, for example a JSON parse error from the cache or a null date,
        // counts as DATA_ERROR.
        if (!(e instanceof RetrofitError)) {
            return ErrorType.DATA_ERROR;
        }
        RetrofitError error = (RetrofitError) e;
        // Checked first because switching on a null enum value throws NullPointerException.
        if (error.getKind() == null) {
            return ErrorType.GENERIC_ERROR;
        }
        switch (error.getKind()) {
            case NETWORK:
                return ErrorType.NETWORK_ERROR;
            case HTTP:
                return ErrorType.SERVER_ERROR;
            case CONVERSION:
                return ErrorType.DATA_ERROR;
            default:
                return ErrorType.GENERIC_ERROR;
        }
    }
}
