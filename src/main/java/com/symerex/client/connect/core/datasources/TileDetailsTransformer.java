package com.symerex.client.connect.core.datasources;

import android.support.v4.util.ArrayMap;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.GuideListenerAdapter;
import com.symerex.client.guide.Program;
import com.symerex.client.guide.ProgramsRequest;
import com.symerex.client.guide.ProgramsResponse;
import com.symerex.client.ondemand.BaseOnDemandItem;
import com.symerex.client.ondemand.InventoryRequest;
import com.symerex.client.ondemand.OnDemandResponse;
import com.symerex.client.rest.data.ChannelData;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Completable;
import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Fills in tile details on the given ContentData objects in place, before they are emitted.
 */
public class TileDetailsTransformer {

    /**
     * Emits every item of contentDataList in its original order, section headers included. This
     * happens only after both detail lookups end. Lookup errors are swallowed, so tiles are still
     * emitted without their details.
     */
    public Observable<ContentData> fetchAndUpdateTileDetails(List<ContentData> contentDataList) {
        // Segregate response objects according to reference type, data section and populate tile details separately
        List<ContentData> contentDataListChannels = new ArrayList<>();
        List<ContentData> contentDataListShowsMovies = new ArrayList<>();

        for (ContentData item : contentDataList) {
            // Section headers get no details, but they are still emitted below.
            if (item.getType() != ContentData.Type.SECTION_HEADER) {
                // Items with ref type "channel", in any letter case, get guide details. Everything
                // else goes to the VOD lookup.
                if ("channel".equalsIgnoreCase(item.getRefType())) {
                    contentDataListChannels.add(item);
                } else {
                    contentDataListShowsMovies.add(item);
                }
            }
        }

        // Both lookups run on the io scheduler at the same time. onErrorComplete turns a failure
        // into normal completion.
        Completable tgUpdateCompletable = fetchAndUpdateChannelDetails(contentDataListChannels).subscribeOn(Schedulers.io()).onErrorComplete();
        Completable vodUpdateCompletable = fetchAndUpdateVodDetails(contentDataListShowsMovies).subscribeOn(Schedulers.io()).onErrorComplete();

        Completable tileLineupUpdateCompletable = Completable.merge(vodUpdateCompletable, tgUpdateCompletable);
        Observable<ContentData> originalDataObservable = Observable.from(contentDataList);
        // concat subscribes to the item list only after the merged lookups complete. Emitted items
        // therefore already carry the updated details.
        return Observable.concat(tileLineupUpdateCompletable.toObservable(), originalDataObservable);

    }

    /**
     * Use the guide service and fetch a list of programs currently running on requested channel ids.
     * Populate the details of each corresponding channel tile in returned data list.
     *
     * @param contentDataList List of ContentData objects for which this method needs to fetch and update Program details.
     * @return program details for requested channel ids
     */
    private Completable fetchAndUpdateChannelDetails(List<ContentData> contentDataList) {
        Completable completable;
        if (MobiUtil.isEmpty(contentDataList)) {
            completable = Completable.complete();
        } else {
            // Keyed by channel id. When two tiles share an id, only the last one is kept here and
            // updated.
            final ArrayMap<String, ContentData> channelItems = new ArrayMap<>();
            List<Channel> channels = new ArrayList<>();
            for (ContentData item : contentDataList) {
                ChannelData data = new ChannelData();
                data.id = item.getId();

                channels.add(new Channel(data));
                channelItems.put(item.getId(), item);
            }
            Date startTime = new Date(DateTimeHelper.getCurrentTimeMillis());
            // 10800000 ms = 3 h × 3600 s × 1000 ms.
            Date endTime = new Date(startTime.getTime() + 10800000L); // three hours from now

            final ProgramsRequest request = new ProgramsRequest(startTime, endTime, channels);

            completable = Completable.create(new Completable.OnSubscribe() {
                @Override
                public void call(final rx.CompletableSubscriber completableSubscriber) {
                    AppManager.getModels().getTVGuide().getPrograms(request, new GuideListenerAdapter() {

                        @Override
                        public void onProgramRequestSuccess(ProgramsResponse programsResponse) {
                            // Only the first program in each channel's list is shown. Programs for
                            // channel ids not requested are ignored.
                            for (List<Program> programs : programsResponse.getPrograms()) {
                                if (MobiUtil.hasFirstItem(programs)) {
                                    Program program = programs.get(0);
                                    if (channelItems.containsKey(program.getChannelId())) {
                                        ContentData item = channelItems.get(program.getChannelId());

                                        // Start and end times are joined with " - ".
                                        item.setProgramTime(formatTime(program.getStartTime()) + " - " + formatTime(program.getEndTime()));
                                        item.setSubtitle(program.getName());
                                    }
                                }
                            }
                            completableSubscriber.onCompleted();
                        }

                        @Override
                        public void onProgramRequestFailure(ProgramsResponse programsResponse) {
                            // complete anyway so the tiles are still emitted
                            completableSubscriber.onCompleted();
                        }
                    });
                }
            });
        }

        return completable;
    }

    /**
     * Use the VOD service and fetch a list of episodes associate with their series details in provided object.
     * Populate the details of each corresponding episode tile in returned data list.
     *
     * @param contentDataList List of ContentData objects for which this method needs to fetch and update Episode details.
     * @return Episode details for provided show or movie ids
     */
    private Completable fetchAndUpdateVodDetails(List<ContentData> contentDataList) {
        Completable completable;
        if (MobiUtil.isEmpty(contentDataList)) {
            completable = Completable.complete();
        } else {
            // Form a VOD mediaId list in request.
            final ArrayMap<String, List<ContentData>> seriesItems = new ArrayMap<>();
            for (ContentData item : contentDataList) {
                // Only episodes are looked up. Other VOD tiles are left as they are.
                if ("episode".equalsIgnoreCase(item.getEmFormat())) {
                    item.setSubtitle(item.getTitle()); // populate subtitle with episode name.

                    // Episodes are grouped by series id, so each series is requested once and its
                    // name is applied to all of its episodes.
                    List<ContentData> contentDataSeriesList = seriesItems.get(item.getSeriesId());
                    if (contentDataSeriesList == null)
                        contentDataSeriesList = new ArrayList<>();
                    contentDataSeriesList.add(item);
                    seriesItems.put(item.getSeriesId(), contentDataSeriesList);
                }
            }

            List<String> mediaIds = new ArrayList<>();
            mediaIds.addAll(seriesItems.keySet());
            InventoryRequest request = new InventoryRequest(mediaIds);

            // Completes when the series lookup completes. An error is passed on and turned into
            // completion by the caller.
            completable = Completable.fromObservable(AppManager.getModels().getOnDemand().getSeries(request)
                    .doOnNext(new Action1<OnDemandResponse>() {
                        @Override
                        public void call(OnDemandResponse response) {
                            if (MobiUtil.hasFirstItem(response.getItems())) {
                                for (BaseOnDemandItem baseOnDemandItem : response.getItems()) {
                                    if (seriesItems.containsKey(baseOnDemandItem.getId())) {
                                        List<ContentData> contentDataListToUpdate = seriesItems.get(baseOnDemandItem.getId());
                                        for (ContentData contentDataToUpdate : contentDataListToUpdate) {
                                            // The title becomes the series name. The episode name
                                            // was already copied into the subtitle above.
                                            contentDataToUpdate.setTitle(baseOnDemandItem.getName()); // populate series details to VOD objects
                                        }
                                    }
                                }
                            }
                        }
                    }));
        }
        return completable;
    }

    private String formatTime(long time) {
        // Guide times are in seconds and Date needs milliseconds. For example, 1,700,000,000 s
        // becomes 1,700,000,000,000 ms. The result is lowercased.
        return DateTimeHelper.getTimeInFormatHMMA(new Date(time * 1000)).toLowerCase();
    }
}
