/*
 * Loads channel rows for the guide from EPG data, titled with each channel's current program. A
 * subscription runs onSubscribe, which stores the request and, for CHANNEL_ALL or CHANNEL_NETWORK,
 * asks EpgData for channels. loadChannelsData then filters the channels by SKU, caps the count at
 * mMaxResults and starts one current-program lookup per channel. addContentData collects those
 * answers under a lock and emits every row in list order once the last answer arrives. CHANNEL_ID
 * requests emit the returned channels directly, without program lookups. The fields hold state for
 * the latest subscription, and each new subscription overwrites them.
 */
package com.symerex.client.connect.core.datasources;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.epg.ChannelRequestInfo;
import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.epg.IEpgDataRequestCallback;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.ChannelsResponse;
import com.symerex.client.guide.GuideListenerAdapter;
import com.symerex.client.guide.Program;
import com.symerex.client.guide.ProgramsResponse;
import com.symerex.client.guide.TVGuide;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.ServerClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

class ChannelsDataSource extends ContentDataSource {
    public static final String TAG = ChannelsDataSource.class.getSimpleName();

    /**
     * Counts down the program lookups still pending; when it reaches zero, the collected rows are
     * emitted.
     */
    private int mChannelCount;
    /**
     * Channels left after SKU filtering and truncation; its order fixes the order in which rows
     * are emitted.
     */
    private List<Channel> mFilteredChannelList;
    /**
     * Rows keyed by channel id, filled in as the program lookups answer.
     */
    private Map<String,ContentData> mChannelsMap;
    private ChannelRequestInfo mChannelRequestInfo;
    /**
     * Set only when mMaxResults cuts the list short; it is reported through setHasMoreData after
     * emission.
     */
    private boolean mHasMoreChannels;

    protected ChannelsDataSource() {
        super(ContentData.Type.CHANNEL);
    }

    @Override
    public boolean requiresAuth() {
        return false;
    }

    @Override
    protected Observable<ContentData> createObservable(final Object requestData) {
        // No work starts until something subscribes, and each subscription runs its own request.
        return Observable.create(new Observable.OnSubscribe<ContentData>() {
            @Override
            public void call(final Subscriber<? super ContentData> subscriber) {
                onSubscribe(requestData, subscriber);
            }
        });
    }

    private void onSubscribe(Object requestData,
                             final Subscriber<? super ContentData> subscriber) {
        // A wrong request type fails the subscriber at once rather than throwing.
        if (!(requestData instanceof ChannelRequestInfo)) {
            subscriber.onError(new SimpleException("RequestData is not a ChannelRequestInfo!"));
        } else {
            mChannelRequestInfo = (ChannelRequestInfo) requestData;
            // The counters are reset on each subscription, so a previous request's truncation flag
            // or pending count cannot carry over.
            mChannelCount = 0;
            mHasMoreChannels = false;
            final ChannelRequestInfo.RequestType requestType = mChannelRequestInfo.getRequestType();

            switch (requestType) {
                case CHANNEL_NETWORK:
                case CHANNEL_ALL: {
                    // The caller's request info is copied with a callback bound to this
                    // subscriber, so results are routed back to it; both kinds of failure end the
                    // stream through processError.
                    ChannelRequestInfo newRequestInfo = new ChannelRequestInfo(requestType,
                            mChannelRequestInfo.getChannelInfo(), new IEpgDataRequestCallback() {
                        @Override
                        public void onEpgDataRequestSuccess(ChannelsResponse response) {
                            loadChannelsData(response.getChannels(), subscriber);
                        }

                        @Override
                        public void onEpgDataRequestDataFailure(ChannelsResponse response) {
                            processError(response, subscriber);
                        }

                        @Override
                        public void onEpgDataRequestServerFailure(ChannelsResponse response) {
                            processError(response, subscriber);
                        }
                    });
                    EpgData.getInstance().getChannels(newRequestInfo);
                }
                break;

                case CHANNEL_ID: {
                    ChannelRequestInfo newRequestInfo = new ChannelRequestInfo(requestType,
                            mChannelRequestInfo.getChannelInfo(), new IEpgDataRequestCallback() {
                        @Override
                        public void onEpgDataRequestSuccess(ChannelsResponse response) {
                            // A single-channel lookup needs no program titles, so channels are
                            // emitted as they arrive, and the loop stops early once the subscriber
                            // unsubscribes.
                            for (Channel item : response.getChannels()) {
                                if (subscriber.isUnsubscribed()) {
                                    break;
                                }
                                subscriber.onNext(new ContentData(item));
                            }
                            // mHasMoreChannels is still false on this path, since only
                            // loadChannelsData sets it.
                            setHasMoreData(mHasMoreChannels);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onEpgDataRequestDataFailure(ChannelsResponse response) {
                            processError(response, subscriber);
                        }

                        @Override
                        public void onEpgDataRequestServerFailure(ChannelsResponse response) {
                            processError(response, subscriber);
                        }
                    });
                    EpgData.getInstance().getChannel(newRequestInfo);
                }
                break;

                default: {

                }
                break;
            }
        }
    }

    private void processError(ChannelsResponse response, Subscriber<? super ContentData> subscriber) {
        // When a response is present, it is wrapped so that its details reach the error; otherwise
        // a bare SimpleException is used.
        subscriber.onError(response != null ? new SimpleException(response) : new SimpleException());
    }

    /**
     * Guards mChannelsMap and mChannelCount, which the program-lookup callbacks update.
     */
    private final Object mLock = new Object();

    private void loadChannelsData(List<Channel> channels, final Subscriber<? super ContentData> subscriber) {
        // If SKU IDs are provided, include channels associated with these SKU IDs only.
        if (mChannelRequestInfo != null && MobiUtil.isValid(mChannelRequestInfo.getSkuIDs())) {
            // A channel is kept if its SKU ids contain any requested id. The contains check stops
            // a channel that matches several ids, such as both A and B, from being added twice.
            List<Channel> filteredChannels = new ArrayList<Channel>();
            List<String> skuIDs = mChannelRequestInfo.getSkuIDs();
            for (Channel channel : channels) {
                for (String skuId : skuIDs) {
                    if (channel.getSKUIds() != null && channel.getSKUIds().contains(skuId) &&
                            !filteredChannels.contains(channel)) {
                        filteredChannels.add(channel);
                    }
                }
            }
            channels = filteredChannels;
        }
        mChannelCount = channels.size();
        // With no channels left, the stream completes at once, and the loop below has nothing to
        // request.
        if (mChannelCount == 0) {
            subscriber.onCompleted();
            setHasMoreData(false);
        }
        // If max results is specified, only return that many channels.
        if (mMaxResults != -1 && mChannelCount > mMaxResults) {
            // For example, 25 channels with mMaxResults of 10 keep the first 10, set the countdown
            // to 10 and mark that more exist; a value of -1 skips this cap.
            channels = channels.subList(0, mMaxResults);
            mChannelCount = mMaxResults;
            mHasMoreChannels = true;
        }
        mFilteredChannelList = channels;
        // A fresh map for each load keeps rows from an earlier request out of this one.
        mChannelsMap = new HashMap<String, ContentData>();
        TVGuide tvGuide = AppManager.getModels().getTVGuide();
        for (final Channel channel : mFilteredChannelList) {
            // Answers are collected in addContentData rather than emitted here, so the emission
            // order does not depend on the order in which the lookups answer.
            tvGuide.getCurrentProgram(channel, new GuideListenerAdapter() {
                @Override
                public void onProgramRequestSuccess(ProgramsResponse programsResponse) {
                    // The title falls back to the "to be announced" string. The first program of
                    // the first list is used only if it has already started by server time, so a
                    // program that starts later leaves the fallback in place.
                    Program currentProgram = null;
                    String programName = AppManager.getContext().getString(R.string.to_be_announced);
                    List<List<Program>> listOfProgramList = programsResponse.getPrograms();
                    if (MobiUtil.hasFirstItem(listOfProgramList)) {
                        List<Program> programsList = listOfProgramList.get(0);
                        if (MobiUtil.hasFirstItem(programsList)) {
                            currentProgram = programsList.get(0);
                        }
                        if (currentProgram != null) {
                            long currentTimeMS = ServerClock.getInstance().getCurrentServerTimeMillis();
                            if (currentProgram.getStartTime() <= currentTimeMS) {
                                programName = currentProgram.getName();
                            }
                        } else {
                            MobiLog.getLog().d(TAG, "Cannot retrieve current program");
                        }
                    }
                    addContentData(channel, programName, subscriber);
                }

                @Override
                public void onProgramRequestFailure(ProgramsResponse programsResponse) {
                    // A failed lookup still counts toward the countdown, using the fallback title,
                    // so one failure cannot stall the whole result.
                    MobiLog.getLog().d(TAG, programsResponse.getErrorMessage());
                    String programName = AppManager.getContext().getString(R.string.to_be_announced);
                    addContentData(channel, programName, subscriber);
                }
            });
        }
    }

    private void addContentData(Channel item, String programName, final Subscriber<? super ContentData> subscriber) {
        // The row's title is set to the program name found by the lookup, or to the fallback.
        ContentData row = new ContentData(item);
        row.setTitle(programName);
        synchronized (mLock) {
            // Lookups answer on several threads, so the map is written under the same lock.
            mChannelsMap.put(item.getId(), row);
            // Maintain the filtered list's order and return all channels at once.
            mChannelCount--;
            // For example, with channels A, B and C answering in the order C, A, B, nothing is
            // emitted until B's answer brings the count to zero; the rows then go out as A, B, C.
            if (mChannelCount == 0) {
                for (Channel channel : mFilteredChannelList) {
                    String key = channel.getId();
                    if (mChannelsMap.containsKey(key)){
                        if (subscriber.isUnsubscribed()) {
                            break;
                        }
                        subscriber.onNext(mChannelsMap.get(key));
                    }
                }
                // Emission, the hasMoreData update and completion all happen inside the lock, on
                // the thread whose answer brought the count to zero.
                setHasMoreData(mHasMoreChannels);
                subscriber.onCompleted();
            }
        }
    }
}
