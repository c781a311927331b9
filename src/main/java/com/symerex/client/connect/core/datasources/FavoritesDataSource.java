/*
 * Builds the favorites row: it reads the user's saved favorites, fetches their catalog details and
 * emits one ContentData per favorite in the saved order. Favorites whose ref_type is "series" go
 * to a series lookup and all others go to an inventory lookup. The two requests run concurrently
 * on the io scheduler and their responses are merged. The merged responses are gathered into one
 * list, indexed by item id, and then walked in the order held in orderedFavoriteList, which the
 * first stage fills and the second stage reads. Once favorites load, the source reports no further
 * pages.
 */
package com.symerex.client.connect.core.datasources;

import android.support.v4.util.ArrayMap;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.ondemand.BaseOnDemandItem;
import com.symerex.client.ondemand.InventoryRequest;
import com.symerex.client.ondemand.OnDemand;
import com.symerex.client.ondemand.OnDemandResponse;
import com.symerex.client.personalization.PrefsDataModel;
import com.symerex.client.rest.data.FavoriteListItem;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Single;
import rx.functions.Func1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

/**
 * DataSource for Favorites flow.
 */
final class FavoritesDataSource extends ContentDataSource {
    /**
     * Supplies the saved favorites; it is read again on each createObservable call.
     */
    private final PrefsDataModel mPrefsModel = AppManager.getModels().getPrefDataModel();
    /**
     * Issues the series and inventory lookups.
     */
    private final OnDemand mOnDemand = AppManager.getModels().getOnDemand();

    protected FavoritesDataSource() {
        super(ContentData.Type.FAVORITES);
    }

    @Override
    public final boolean requiresAuth() {
        // Favorites belong to a signed-in user, so this source needs authentication.
        return true;
    }

    @Override
    public final Observable<ContentData> createObservable(Object requestData) {
        // Shared between the two stages: the first stage fills it with the saved favorites, and
        // the second uses it to restore their order, since the responses come from two merged
        // requests.
        final List<FavoriteListItem> orderedFavoriteList = new ArrayList<>();
        return mPrefsModel.getFavorites().toObservable()
                .flatMap(new Func1<List<FavoriteListItem>, Observable<OnDemandResponse>>() {
                    @Override
                    public Observable<OnDemandResponse> call(List<FavoriteListItem> favoriteList) {
                        // Cleared before filling so that a repeated emission of favorites does not
                        // append to an older list.
                        orderedFavoriteList.clear();
                        orderedFavoriteList.addAll(favoriteList);
                        // The whole favorites list is fetched at once, so no paging follows.
                        setHasMoreData(false);

                        List<String> seriesIdList = new ArrayList<>();
                        List<String> inventoryIdList = new ArrayList<>();

                        // A list without a first item leaves both id lists empty, so both lookups
                        // below become empty streams and the row completes with no items.
                        if (MobiUtil.hasFirstItem(favoriteList)) {
                            for (FavoriteListItem favoriteItem : favoriteList) {
                                // The match ignores case, so "Series" also counts as a series;
                                // every other ref_type, including null, goes to the inventory
                                // lookup.
                                if ("series".equalsIgnoreCase(favoriteItem.ref_type)) {
                                    seriesIdList.add(favoriteItem.ref_id);
                                } else {
                                    inventoryIdList.add(favoriteItem.ref_id);
                                }
                            }
                        }

                        Observable<OnDemandResponse> seriesOnDemandResponseObservable, vcdsObservable;

                        //creating an observable for series request
                        seriesOnDemandResponseObservable =
                                MobiUtil.hasFirstItem(seriesIdList) ?
                                        mOnDemand.getSeries(new InventoryRequest(seriesIdList))
                                                .onErrorResumeNext(Observable.<OnDemandResponse>empty()) :
                                        Observable.<OnDemandResponse>empty();

                        //creating an observable for vcds request
                        vcdsObservable =
                                MobiUtil.hasFirstItem(inventoryIdList) ?
                                        mOnDemand.getInventories(new InventoryRequest(inventoryIdList))
                                                .onErrorResumeNext(Observable.<OnDemandResponse>empty()) :
                                        Observable.<OnDemandResponse>empty();

                        // Each lookup turns its own error into an empty stream, so one failed
                        // request still lets the other's items show. Subscribing each on the io
                        // scheduler lets the two requests run concurrently.
                        return Observable.merge(
                                seriesOnDemandResponseObservable.subscribeOn(Schedulers.io()),
                                vcdsObservable.subscribeOn(Schedulers.io())
                        );
                    }
                })
                .lift(OperatorToObservableList.<OnDemandResponse>instance())
                .flatMap(new Func1<List<OnDemandResponse>, Observable<ContentData>>() {
                    // Runs once, with every response that the list operator above collected after
                    // both lookups completed.
                    @Override
                    public Observable<ContentData> call(List<OnDemandResponse> onDemandResponses) {
                        List<ContentData> dataList = new ArrayList<>();
                        // Maps item id to ContentData; if an id appears twice, the item put last
                        // wins.
                        ArrayMap<String, ContentData> dataReceived = new ArrayMap<>();

                        for (OnDemandResponse response : onDemandResponses) {
                            if (MobiUtil.hasFirstItem(response.getItems())) {
                                for (BaseOnDemandItem baseItem : response.getItems()) {
                                    ContentData contentData = new ContentData(baseItem, ContentData.Type.FAVORITES);
                                    dataReceived.put(contentData.getId(), contentData);
                                }
                            }
                        }

                        // Rebuilds the saved order: favorites A, B, C where only C and A came back
                        // yield A, C. Favorites with no returned item are left out.
                        for (FavoriteListItem item : orderedFavoriteList) {
                            ContentData data = dataReceived.get(item.ref_id);
                            if (data != null) {
                                dataList.add(data);
                            }
                        }
                        return Observable.from(dataList);
                    }
                });
    }
}
