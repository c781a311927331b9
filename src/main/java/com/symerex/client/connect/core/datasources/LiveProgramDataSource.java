/*
 * Shows programs airing now on live channels. The first call fetches every channel, shuffles the
 * list once and stores it. That call and each later call hand out the next block of ten channels.
 * For each channel the latest program is fetched and paired with the channel's SKU ids, and only
 * programs whose time window contains the current moment are kept. The channel list and the block
 * index persist across calls, so repeated createObservable calls walk through the channels page by
 * page.
 */
package com.symerex.client.connect.core.datasources;

import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.rest.data.ProgramData;
import com.symerex.client.util.MobiUtil;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.internal.operators.OperatorToObservableList;

class LiveProgramDataSource extends ContentDataSource {
    /**
     * Number of channels handed out per page.
     */
    private static final int BLOCK_SIZE = 10;

    private EpgData mEpgData = EpgData.getInstance();
    /**
     * True until the first call builds the full channel fetch; after that, calls only page through
     * mAllChannelList.
     */
    private boolean mShouldLoadChannelListing = true;
    /**
     * Every channel, shuffled once; each page is a view into this list.
     */
    private List<Channel> mAllChannelList;
    /**
     * Start index of the next page.
     */
    private int mCurrentChannelIndex;

    protected LiveProgramDataSource() {
        super(ContentData.Type.LIVE);
    }

    @Override
    public boolean requiresAuth() {
        return false;
    }

    @Override
    protected Observable<ContentData> createObservable(Object requestData) {
        // Each channel maps to its latest program, and a failed program lookup drops only that
        // channel. Because flatMap merges the inner streams, the output order can differ from the
        // channel order.
        return getChannelListingObservable()
                .flatMap(new Func1<Channel, Observable<Program>>() {
                    @Override
                    public Observable<Program> call(Channel channel) {
                        return mEpgData.getLatestProgramObservable(channel)
                                .onErrorResumeNext(Observable.<Program>empty());
                    }
                }, new Func2<Channel, Program, ContentData>() {
                    @Override
                    public ContentData call(Channel channel, Program program) {
                        ContentData contentData = new ContentData(program);
                        // SKU ids come from the channel, not the program, so they are copied onto
                        // the item here.
                        contentData.setSkuIds(channel.getSKUIds());
                        return contentData;
                    }
                })
                .filter(new Func1<ContentData, Boolean>() {
                    @Override
                    public Boolean call(ContentData contentData) {
                        if (contentData != null && contentData.getProgramData() != null) {
                            long now = DateTimeHelper.getCurrentTimeSeconds();
                            ProgramData programData = contentData.getProgramData();
                            // Keeps only programs airing now, with strict bounds in seconds: a
                            // program with start 1000 and end 2800 is kept at now 1500 but dropped
                            // at now 1000 or 2800.
                            return programData.start_time < now && now < programData.end_time;
                        }
                        return false;
                    }
                });
    }

    private Observable<Channel> getChannelListingObservable() {
        Observable<Channel> channelListingByBlock;

        if (mShouldLoadChannelListing) {
            // Cleared when the pipeline is built rather than when channels arrive, so every later
            // call takes the paging branch.
            mShouldLoadChannelListing = false;
            // Gathers the whole channel stream into one list before paging, because shuffling and
            // the total count need every channel.
            channelListingByBlock = mEpgData.getChannels()
                    .lift(OperatorToObservableList.<Channel>instance())
                    .flatMap(new Func1<List<Channel>, Observable<Channel>>() {
                        @Override
                        public Observable<Channel> call(List<Channel> allChannelListing) {
                            Observable<Channel> observable;
                            if (MobiUtil.hasFirstItem(allChannelListing)) {
                                mAllChannelList = allChannelListing;
                                // Shuffled in place once, so pages follow a random channel order;
                                // the pages are consecutive ranges of the same list, so they do
                                // not overlap.
                                Collections.shuffle(mAllChannelList);
                                // Records the channel count as the result limit; paging ends when
                                // the index reaches mMaxResults.
                                setMaxResults(mAllChannelList.size());
                                observable = getChannelListingByBlock();
                            } else {
                                // Having no channels at all is treated as a data error, not as an
                                // empty row.
                                observable = Observable.error(
                                        new SimpleException(ErrorType.DATA_ERROR));
                            }
                            return observable;
                        }
                    });
        } else {
            channelListingByBlock = getChannelListingByBlock();
        }

        return channelListingByBlock;
    }

    private Observable<Channel> getChannelListingByBlock() {
        Observable<Channel> channels;
        // Past the last page, the call yields an empty stream.
        if (mCurrentChannelIndex == mMaxResults) {
            channels = Observable.empty();
        } else {
            int fromIndex = mCurrentChannelIndex;
            int remain = mAllChannelList.size() - fromIndex;
            // For example, 25 channels give the pages 0–10, 10–20 and 20–25; on the last page
            // remain is 5, so it takes 5 channels instead of 10.
            int toIndex = mCurrentChannelIndex + Math.min(BLOCK_SIZE, remain);

            mCurrentChannelIndex = toIndex;
            // In that example, hasMoreData is true after the first two pages and false after the
            // third.
            setHasMoreData(mCurrentChannelIndex != mMaxResults);
            // subList is a view over mAllChannelList, not a copy.
            channels = Observable.from(mAllChannelList.subList(fromIndex, toIndex));
        }

        return channels;
    }
}
