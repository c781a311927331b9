/*
 * Keeps one shared copy of the live lineup and answers channel requests from it. While nothing is
 * loaded, the first request starts a single guide fetch, and later requests queue until that fetch
 * returns. The lineup is then indexed by id and 1-based position and announced on the bus, and
 * each queued request is answered. mLock guards the lineup, indexes, queue and loading flag, while
 * guide calls and callbacks run outside it. Program lookups go straight to the guide as Rx
 * streams, and getNextProgramObservable chains timers and latest-program lookups to follow a
 * channel's schedule.
 */
package com.symerex.client.connect.core.epg;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Produce;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.connect.core.util.BusProvider;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.ChannelsResponse;
import com.symerex.client.guide.GuideListener;
import com.symerex.client.guide.GuideListenerAdapter;
import com.symerex.client.guide.Program;
import com.symerex.client.guide.ProgramsRequest;
import com.symerex.client.guide.ProgramsResponse;
import com.symerex.client.guide.TVGuide;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.ServerClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * The app's copy of the live lineup: fetched once through the TV guide, indexed by channel id, and
 * announced on the bus. Program lookups for a channel go through the guide as well.
 */
public class EpgData {

    public static final String TAG = EpgData.class.getSimpleName();

    /** How far back the latest program of a channel is looked for. */
    private static final long LATEST_PROGRAM_LOOKBACK_MS = 12 * 60 * 60 * 1000L;
    /** Wait before checking a channel again while its schedule has a gap. */
    private static final long SCHEDULE_GAP_CHECK_DELAY_MS = 60 * 1000L;

    /**
     * Created lazily by getInstance, which is synchronized on the class so two threads cannot
     * create two instances.
     */
    private static EpgData sInstance;

    /**
     * Guards mChannels, both maps, mPendingRequests and mIsLoading. It is never held while the
     * guide or a callback is called.
     */
    private final Object mLock = new Object();
    /**
     * Bound to the main looper, so the bus events and request callbacks posted through it run on
     * the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Lineup in display order; null until fetched. */
    private List<Channel> mChannels;
    /**
     * Keyed by channel id; with duplicate ids the later channel in the lineup wins.
     */
    private final Map<String, Channel> mChannelsById = new HashMap<String, Channel>();
    /**
     * Positions count from 1, so the third channel of the lineup maps to 3.
     */
    private final Map<String, Integer> mDisplayPositions = new HashMap<String, Integer>();
    /** Requests waiting for the lineup fetch in progress. */
    private final List<ChannelRequestInfo> mPendingRequests = new ArrayList<ChannelRequestInfo>();
    /**
     * True from the first queued request until the fetch returns either way. While it is true, new
     * requests queue instead of starting a second fetch.
     */
    private boolean mIsLoading;
    /**
     * Counts nested registrations. It is read and written without mLock, which is why registration
     * is main-thread only.
     */
    private int mBusRegistrations;

    public static synchronized EpgData getInstance() {
        if (sInstance == null) {
            sInstance = new EpgData();
        }
        return sInstance;
    }

    private EpgData() {
    }

    private TVGuide getTVGuide() {
        return AppManager.getModels().getTVGuide();
    }

    /* Bus */

    /**
     * Registers with the bus, so a new subscriber gets the lineup at once when it is loaded.
     * Calls nest: the last matching unRegisterWithBus unregisters. Main thread only.
     */
    public void registerWithBus() {
        // Post-increment means only the step from 0 to 1 registers. Register, register, unregister
        // leaves the object registered; the second unregister removes it.
        if (mBusRegistrations++ == 0) {
            BusProvider.getInstance().register(this);
        }
    }

    public void unRegisterWithBus() {
        // The guard keeps an extra unregister from driving the count below zero or unregistering
        // twice.
        if (mBusRegistrations > 0 && --mBusRegistrations == 0) {
            BusProvider.getInstance().unregister(this);
        }
    }

    /**
     * The loaded lineup for subscribers that register after it was announced; nothing before.
     */
    @Produce
    public EpgEvents.ChannelDataParsedAndIndexedEvent produceChannelData() {
        synchronized (mLock) {
            return mChannels == null ? null
                    : new EpgEvents.ChannelDataParsedAndIndexedEvent(new ArrayList<Channel>(mChannels));
        }
    }

    private void post(final Object event) {
        // Sending the event through the main-thread handler means the bus gets it on the main
        // thread, whatever thread calls post.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(event);
            }
        });
    }

    /* Channels */

    /**
     * Answers the request from the lineup, fetching the lineup first if it is not loaded. The
     * callback, if any, is called on the main thread. A request with no callback just loads the
     * lineup, which is announced on the bus.
     */
    public void getChannels(ChannelRequestInfo requestInfo) {
        boolean startLoading = false;
        boolean answerNow = false;
        // The choice is made under the lock but carried out after it, so only one fetch starts.
        // For example, three calls before the lineup arrives give one fetch and three answers when
        // it returns.
        synchronized (mLock) {
            if (mChannels == null) {
                mPendingRequests.add(requestInfo);
                if (!mIsLoading) {
                    mIsLoading = true;
                    startLoading = true;
                }
            } else {
                // Already loaded: the answer is built now, and its callback is still posted to the
                // main thread.
                answerNow = true;
            }
        }
        if (startLoading) {
            loadChannels();
        } else if (answerNow) {
            answer(requestInfo);
        }
    }

    /**
     * Same as {@link #getChannels(ChannelRequestInfo)}; used with CHANNEL_ID requests.
     */
    public void getChannel(ChannelRequestInfo requestInfo) {
        getChannels(requestInfo);
    }

    /**
     * Every channel of the lineup, in display order.
     */
    public Observable<Channel> getChannels() {
        return Observable.create(new Observable.OnSubscribe<Channel>() {
            @Override
            public void call(final Subscriber<? super Channel> subscriber) {
                // Each subscription builds a new request, so two subscribers make two requests.
                // Only the first of them starts a fetch when nothing is loaded.
                getChannels(new ChannelRequestInfo(ChannelRequestInfo.RequestType.CHANNEL_ALL, null,
                        new ObservableCallback(subscriber)));
            }
        });
    }

    /**
     * The channel with this id; an error when it is not in the lineup.
     */
    public Observable<Channel> getChannelDetailsObservable(final String channelId) {
        return Observable.create(new Observable.OnSubscribe<Channel>() {
            @Override
            public void call(final Subscriber<? super Channel> subscriber) {
                getChannel(new ChannelRequestInfo(ChannelRequestInfo.RequestType.CHANNEL_ID, channelId,
                        new ObservableCallback(subscriber)));
            }
        });
    }

    /**
     * The loaded channel with this id, or null when the lineup is not loaded or lacks it.
     */
    public Channel getChannelByID(String channelId) {
        synchronized (mLock) {
            return channelId == null ? null : mChannelsById.get(channelId);
        }
    }

    /**
     * The 1-based position of the channel in the lineup, or 0 when it is not loaded.
     */
    public int getDisplayPosition(String channelId) {
        synchronized (mLock) {
            Integer position = channelId == null ? null : mDisplayPositions.get(channelId);
            // Also 0 for a null or unknown id.
            return position != null ? position : 0;
        }
    }

    /**
     * Forgets the lineup and the guide's cache, so the next request fetches everything again.
     */
    public void reset() {
        synchronized (mLock) {
            mChannels = null;
            mChannelsById.clear();
            mDisplayPositions.clear();
        }
        // The loading flag and the queue are left as they are. The next getChannels call starts a
        // fetch unless one is already running.
        getTVGuide().clearCache();
    }

    private void loadChannels() {
        getTVGuide().getChannels(new GuideListenerAdapter() {
            @Override
            public void onChannelRequestSuccess(ChannelsResponse channelsResponse) {
                List<ChannelRequestInfo> pending;
                List<Channel> channels = channelsResponse.getChannels();
                synchronized (mLock) {
                    // A fresh list, so later changes to the response's list do not alter the
                    // stored lineup.
                    mChannels = new ArrayList<Channel>(channels);
                    mChannelsById.clear();
                    mDisplayPositions.clear();
                    for (int i = 0; i < channels.size(); i++) {
                        Channel channel = channels.get(i);
                        mChannelsById.put(channel.getId(), channel);
                        mDisplayPositions.put(channel.getId(), i + 1);
                    }
                    // The flag is cleared and the queue taken in the same locked block that sets
                    // mChannels. A request arriving afterwards finds the lineup and is answered
                    // directly instead of joining a queue no one drains.
                    mIsLoading = false;
                    pending = new ArrayList<ChannelRequestInfo>(mPendingRequests);
                    mPendingRequests.clear();
                }
                MobiLog.getLog().d(TAG, "Lineup indexed: {} channels", channels.size());
                // The event is queued on the main looper before any answer, so bus subscribers see
                // the lineup before queued callbacks run.
                post(new EpgEvents.ChannelDataParsedAndIndexedEvent(new ArrayList<Channel>(channels)));
                for (ChannelRequestInfo requestInfo : pending) {
                    answer(requestInfo);
                }
            }

            @Override
            public void onChannelRequestFailure(ChannelsResponse channelsResponse) {
                List<ChannelRequestInfo> pending;
                synchronized (mLock) {
                    // mChannels stays null, so the next request starts a fresh fetch.
                    mIsLoading = false;
                    pending = new ArrayList<ChannelRequestInfo>(mPendingRequests);
                    mPendingRequests.clear();
                }
                MobiLog.getLog().w(TAG, "Lineup request failed: {}", channelsResponse.getErrorMessage());
                post(new EpgEvents.ChannelDataRequestFailedEvent(channelsResponse.getErrorType(),
                        channelsResponse.getErrorMessage()));
                for (ChannelRequestInfo requestInfo : pending) {
                    // Failure callbacks are called directly on the thread the guide calls back on,
                    // not through mHandler. Requests without a callback are dropped.
                    if (requestInfo.getCallback() != null) {
                        requestInfo.getCallback().onEpgDataRequestServerFailure(channelsResponse);
                    }
                }
            }
        });
    }

    /**
     * Filters the loaded lineup for the request and calls its callback on the main thread. An id
     * that is not in the lineup is a data failure; a network with no channel gets an empty list.
     */
    private void answer(final ChannelRequestInfo requestInfo) {
        final IEpgDataRequestCallback callback = requestInfo.getCallback();
        // Without a callback there is nothing to answer; the load itself is announced on the bus.
        if (callback == null) {
            return;
        }
        List<Channel> matching = new ArrayList<Channel>();
        synchronized (mLock) {
            // Filtering happens under the lock because reset can clear the maps meanwhile.
            String info = requestInfo.getChannelInfo();
            switch (requestInfo.getRequestType()) {
                case CHANNEL_ID: {
                    Channel channel = info == null ? null : mChannelsById.get(info);
                    if (channel != null) {
                        matching.add(channel);
                    }
                }
                break;
                case CHANNEL_NETWORK: {
                    for (Channel channel : mChannels) {
                        // Ignores case. A null network on either side matches nothing, which gives
                        // an empty success.
                        if (info != null && info.equalsIgnoreCase(channel.getNetwork())) {
                            matching.add(channel);
                        }
                    }
                }
                break;
                default: {
                    matching.addAll(mChannels);
                }
                break;
            }
        }
        final ChannelsResponse response;
        // Only an id request can fail, and only when the id is absent. Then "42" gives DATA_ERROR
        // "No channel 42", while a network with no channel gets an empty list.
        final boolean found = !matching.isEmpty()
                || requestInfo.getRequestType() != ChannelRequestInfo.RequestType.CHANNEL_ID;
        if (found) {
            response = new ChannelsResponse(matching);
        } else {
            response = new ChannelsResponse(TVGuide.ErrorType.DATA_ERROR,
                    "No channel " + requestInfo.getChannelInfo());
        }
        // The response is built before posting, so the callback gets the lineup as it was when the
        // request was filtered.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (found) {
                    callback.onEpgDataRequestSuccess(response);
                } else {
                    callback.onEpgDataRequestDataFailure(response);
                }
            }
        });
    }

    /* Programs */

    /**
     * Gets the programs of the channels between the dates. A failure is also announced on the bus.
     */
    public void getPrograms(List<Channel> channels, Date startDate, Date endDate, final GuideListener listener) {
        getTVGuide().getPrograms(new ProgramsRequest(startDate, endDate, channels), new GuideListenerAdapter() {
            @Override
            public void onProgramRequestSuccess(ProgramsResponse programsResponse) {
                listener.onProgramRequestSuccess(programsResponse);
            }

            @Override
            public void onProgramRequestFailure(ProgramsResponse programsResponse) {
                // Posted on the bus directly, on the guide callback's thread, not through mHandler
                // as the lineup events are.
                BusProvider.getInstance().post(new EpgEvents.ProgramDataRequestFailedEvent(
                        programsResponse.getErrorType(), programsResponse.getErrorMessage()));
                listener.onProgramRequestFailure(programsResponse);
            }
        });
    }

    /**
     * The latest program of the channel: the last one that started by now, which is the one
     * airing unless the schedule has a gap. An error when the channel has none.
     */
    public Observable<Program> getLatestProgramObservable(final Channel channel) {
        return Observable.create(new Observable.OnSubscribe<Program>() {
            @Override
            public void call(final Subscriber<? super Program> subscriber) {
                // A null channel errors at subscribe time without calling the guide.
                if (channel == null) {
                    subscriber.onError(new SimpleException(ErrorType.DATA_ERROR, "No channel"));
                    return;
                }
                final long now = ServerClock.getInstance().getCurrentServerTimeMillis();
                List<Channel> channels = Collections.singletonList(channel);
                // The window runs from 12 hours back to one second past now, so a program that
                // starts this second is included.
                ProgramsRequest request = new ProgramsRequest(new Date(now - LATEST_PROGRAM_LOOKBACK_MS),
                        new Date(now + 1000L), channels);
                getTVGuide().getPrograms(request, new GuideListenerAdapter() {
                    @Override
                    public void onProgramRequestSuccess(ProgramsResponse programsResponse) {
                        Program latest = null;
                        // Program times are in seconds. With programs starting at 18:00, 19:00 and
                        // 20:00 and now at 19:30, the result is 19:00. With equal start times, the
                        // later one in the list wins.
                        long nowSeconds = now / 1000L;
                        if (MobiUtil.hasFirstItem(programsResponse.getPrograms())) {
                            // Only the first list is read, which belongs to the one channel
                            // requested.
                            for (Program program : programsResponse.getPrograms().get(0)) {
                                if (program.getStartTime() <= nowSeconds
                                        && (latest == null || program.getStartTime() >= latest.getStartTime())) {
                                    latest = program;
                                }
                            }
                        }
                        // After unsubscription the result is dropped silently.
                        if (subscriber.isUnsubscribed()) {
                            return;
                        }
                        if (latest != null) {
                            subscriber.onNext(latest);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new SimpleException(ErrorType.DATA_ERROR,
                                    "No program on channel " + channel.getId()));
                        }
                    }

                    @Override
                    public void onProgramRequestFailure(ProgramsResponse programsResponse) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(toException(programsResponse.getErrorType(),
                                    programsResponse.getErrorMessage()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Emits the channel's latest program each time the current one ends: first when the given
     * program ends (at once when there is none), then when each emitted one ends. While the
     * schedule has a gap the channel is checked again every minute, and the ended program is not
     * emitted again. Ends at the first failure.
     */
    public Observable<Program> getNextProgramObservable(final Channel channel, final Program currentProgram) {
        // defer makes the delay depend on the clock at subscribe time, not at creation.
        return Observable.defer(new Func0<Observable<Program>>() {
            @Override
            public Observable<Program> call() {
                long delay = 0;
                if (currentProgram != null) {
                    // End time in seconds times 1000. If the program ends at 20:00 and now is
                    // 19:45, the wait is 900,000 ms; if it has already ended, the wait is 60,000
                    // ms.
                    long untilEnd = currentProgram.getEndTime() * 1000L - ServerClock.getInstance().getCurrentServerTimeMillis();
                    delay = untilEnd > 0 ? untilEnd : SCHEDULE_GAP_CHECK_DELAY_MS;
                }
                return Observable.timer(delay, TimeUnit.MILLISECONDS)
                        .flatMap(new Func1<Long, Observable<Program>>() {
                            @Override
                            public Observable<Program> call(Long tick) {
                                return getLatestProgramObservable(channel);
                            }
                        })
                        .concatMap(new Func1<Program, Observable<Program>>() {
                            @Override
                            public Observable<Program> call(Program next) {
                                // Each emitted program sets up the next wait by recursion.
                                // concatMap keeps emissions in order.
                                Observable<Program> following = getNextProgramObservable(channel, next);
                                // The same id means no new program has started. It is not emitted
                                // again, and since its end has passed, the next check comes a
                                // minute later.
                                boolean isSame = currentProgram != null && currentProgram.getId().equals(next.getId());
                                return isSame ? following : Observable.just(next).concatWith(following);
                            }
                        });
            }
        });
    }

    /**
     * The program with this id.
     */
    public Single<Program> getProgramDetailsSingle(final String programId) {
        return Single.create(new Single.OnSubscribe<Program>() {
            @Override
            public void call(final SingleSubscriber<? super Program> subscriber) {
                getTVGuide().getProgram(programId, new GuideListenerAdapter() {
                    @Override
                    public void onProgramRequestSuccess(ProgramsResponse programsResponse) {
                        List<List<Program>> programs = programsResponse.getPrograms();
                        // Only the first program of the first list is used; any empty level gives
                        // DATA_ERROR.
                        if (MobiUtil.hasFirstItem(programs) && MobiUtil.hasFirstItem(programs.get(0))) {
                            subscriber.onSuccess(programs.get(0).get(0));
                        } else {
                            subscriber.onError(new SimpleException(ErrorType.DATA_ERROR, "No program " + programId));
                        }
                    }

                    @Override
                    public void onProgramRequestFailure(ProgramsResponse programsResponse) {
                        subscriber.onError(toException(programsResponse.getErrorType(),
                                programsResponse.getErrorMessage()));
                    }
                });
            }
        });
    }

    /**
     * The app's error for a guide failure; the guide's error types share the app's names.
     */
    static SimpleException toException(TVGuide.ErrorType errorType, String message) {
        // For example, a guide DATA_ERROR becomes the app's DATA_ERROR.
        return new SimpleException(ErrorType.valueOf(errorType.name()), message);
    }

    /**
     * Passes the channels of a request to an Rx subscriber.
     */
    private static class ObservableCallback implements IEpgDataRequestCallback {
        private final Subscriber<? super Channel> mSubscriber;

        ObservableCallback(Subscriber<? super Channel> subscriber) {
            mSubscriber = subscriber;
        }

        @Override
        public void onEpgDataRequestSuccess(ChannelsResponse response) {
            for (Channel channel : response.getChannels()) {
                // Checked before each channel. After unsubscription it stops without calling
                // onCompleted.
                if (mSubscriber.isUnsubscribed()) {
                    return;
                }
                mSubscriber.onNext(channel);
            }
            mSubscriber.onCompleted();
        }

        @Override
        public void onEpgDataRequestDataFailure(ChannelsResponse response) {
            // A missing id and a failed fetch both end the stream with an error.
            mSubscriber.onError(toException(response.getErrorType(), response.getErrorMessage()));
        }

        @Override
        public void onEpgDataRequestServerFailure(ChannelsResponse response) {
            mSubscriber.onError(toException(response.getErrorType(), response.getErrorMessage()));
        }
    }
}
