/*
 * Looks up one on-demand inventory item by id and emits the results as VOD entries in a single
 * batch. The request data must be the id string, which is wrapped in a one-element inventory
 * request. Every response clears the has-more flag, so this source never pages.
 */
package com.symerex.client.connect.core.datasources;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.ondemand.BaseOnDemandItem;
import com.symerex.client.ondemand.InventoryRequest;
import com.symerex.client.ondemand.OnDemandResponse;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

class VodDataSource extends ContentDataSource {

    protected VodDataSource() {
        super(ContentData.Type.VOD);
    }

    @Override
    public boolean requiresAuth() {
        return false;
    }

    @Override
    protected Observable<ContentData> createObservable(Object requestData) {
        // Null or a non-String value gives an error stream, and no request is made.
        if (!(requestData instanceof String)) {
            return Observable.error(new SimpleException("RequestData is not a String!"));
        }

        List<String> inventoryIdList = new ArrayList<>();
        inventoryIdList.add((String) requestData);
        InventoryRequest inventoryRequest = new InventoryRequest(inventoryIdList);

        return AppManager.getModels().getOnDemand().getInventories(inventoryRequest)
                .flatMap(new Func1<OnDemandResponse, Observable<ContentData>>() {
                    @Override
                    public Observable<ContentData> call(OnDemandResponse response) {
                        // There is only one lookup, so paging is turned off before the items are
                        // examined.
                        setHasMoreData(false);
                        List<ContentData> contentDataList = new ArrayList<>();
                        // A response with no items completes with nothing emitted instead of
                        // failing.
                        if (MobiUtil.hasFirstItem(response.getItems())) {
                            for (BaseOnDemandItem item : response.getItems()) {
                                contentDataList.add(new ContentData(item, ContentData.Type.VOD));
                            }
                        }
                        return Observable.from(contentDataList);
                    }
                });
    }

}
