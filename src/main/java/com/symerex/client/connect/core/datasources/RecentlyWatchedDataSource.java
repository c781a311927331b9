/*
 * Builds the recently watched row. It reads the user's recents, trims them to the request's limit,
 * looks the ids up in the inventory, and emits the movies and episodes it finds, in recents order.
 * inventoryIds is shared between the stages: the first stage fills it in recents order, and the
 * second uses it to restore that order, because the response is indexed by id. The source needs
 * authentication and reports no further pages.
 */
package com.symerex.client.connect.core.datasources;

import android.support.v4.util.ArrayMap;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.Constants;
import com.symerex.client.ondemand.BaseOnDemandItem;
import com.symerex.client.ondemand.InventoryRequest;
import com.symerex.client.ondemand.OnDemandResponse;
import com.symerex.client.personalization.RecentsEvent;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Single;
import rx.functions.Func1;

class RecentlyWatchedDataSource extends ContentDataSource {

    protected RecentlyWatchedDataSource() {
        super(ContentData.Type.RECENTLY_WATCHED);
    }

    @Override
    public boolean requiresAuth() {
        return true;
    }

    @Override
    protected Observable<ContentData> createObservable(Object requestData) {
        // Filled by the first stage and read by the second; it fixes the output order.
        final List<String> inventoryIds = new ArrayList<>();
        return AppManager.getModels().getPrefDataModel().getRecents().toObservable()
                .flatMap(new Func1<List<RecentsEvent>, Observable<OnDemandResponse>>() {
                    @Override
                    public Observable<OnDemandResponse> call(List<RecentsEvent> recentlyWatchedList) {
                        Observable<OnDemandResponse> observable;
                        // Set before any branch, so even an empty recents list reports no further
                        // page.
                        setHasMoreData(false);

                        if (MobiUtil.isEmpty(recentlyWatchedList)) {
                            // With no recents, no inventory request is made and the row is empty.
                            observable = Observable.empty();
                        } else {
                            boolean toLimitResult;

                            // Return a subset of the list in case of a featured request from Home.
                            if (requestData instanceof Constants.HomeChildRequestType &&
                                    requestData == Constants.HomeChildRequestType.FEATURED &&
                                    recentlyWatchedList.size() > 2) {
                                // Featured rows on Home show at most the first two recents, and
                                // this cut happens before the mMaxResults trim.
                                recentlyWatchedList = recentlyWatchedList.subList(0, 2);
                            }

                            // Cleared so that a later emission of recents does not keep ids from
                            // an earlier one.
                            inventoryIds.clear();
                            for (RecentsEvent recentItem : recentlyWatchedList) {
                                inventoryIds.add(recentItem.getData().ref_id);
                            }

                            // For example, with five ids and mMaxResults 3, the view from index 3
                            // to 5 is cleared and the first three remain; -1 turns the trim off.
                            toLimitResult = mMaxResults != -1 && inventoryIds.size() > mMaxResults;

                            if (toLimitResult) {
                                inventoryIds.subList(mMaxResults, inventoryIds.size()).clear();
                            }

                            InventoryRequest inventoryRequest = new InventoryRequest(inventoryIds);
                            // No error handler is attached here, so a failed inventory request
                            // reaches the subscriber as an error.
                            observable = AppManager.getModels().getOnDemand().getInventories(inventoryRequest);
                        }

                        return observable;
                    }
                })
                .flatMap(new Func1<OnDemandResponse, Observable<ContentData>>() {
                    @Override
                    public Observable<ContentData> call(OnDemandResponse response) {
                        List<ContentData> recentlyWatched = new ArrayList<>();

                        // A response without items gives an empty row.
                        if (MobiUtil.hasFirstItem(response.getItems())) {
                            ArrayMap<String, BaseOnDemandItem> map = new ArrayMap<>();

                            for (BaseOnDemandItem onDemandItem : response.getItems()) {
                                switch (onDemandItem.getContentType()) {
                                    // Limit to only Movies and Shows
                                    case FEATURE:
                                    case EPISODE:
                                        // Indexed by id so that the loop below can rebuild recents
                                        // order; other content types never enter the map and drop
                                        // out.
                                        map.put(onDemandItem.getId(), onDemandItem);
                                        break;
                                }
                            }

                            // Walks the ids in recents order and skips ids that have no matching
                            // movie or episode: ids X, Y, Z, where Y is another type, give X, Z.
                            for (String id : inventoryIds) {
                                BaseOnDemandItem item = map.get(id);
                                if (item != null) {
                                    ContentData row = new ContentData(item, ContentData.Type.RECENTLY_WATCHED);
                                    recentlyWatched.add(row);
                                }
                            }
                        }

                        return Observable.from(recentlyWatched);
                    }
                });
    }
}
