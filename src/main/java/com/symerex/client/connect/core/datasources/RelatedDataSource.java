/*
 * Fetches content related to an item from a complete SearchRequest and emits the results as
 * related-content entries. The results arrive as a single batch: every response clears the
 * has-more flag, so no further page is asked for. No offset or page size from the base class is
 * applied here.
 */
package com.symerex.client.connect.core.datasources;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.ondemand.BaseOnDemandItem;
import com.symerex.client.ondemand.OnDemandResponse;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.util.MobiUtil;

import rx.Observable;
import rx.functions.Func1;

class RelatedDataSource extends ContentDataSource {

    protected RelatedDataSource() {
        super(ContentData.Type.RELATED_CONTENT);
    }

    @Override
    public boolean requiresAuth() {
        // Related content is requested without an access token.
        return false;
    }

    @Override
    public SearchRequest.Builder createRequestData() {
        return new SearchRequest.Builder().inRange(0, 10);
    }

    @Override
    protected Observable<ContentData> createObservable(Object requestData) {
        // A builder, null or any other type ends the stream with an error, and no request is sent.
        if (!(requestData instanceof SearchRequest)) {
            return Observable.error(new SimpleException("RequestData is not a SearchRequest!"));
        }

        SearchRequest searchRequest = (SearchRequest) requestData;

        return AppManager.getModels().getOnDemand().getRelatedContent(searchRequest)
                .flatMap(new Func1<OnDemandResponse, Observable<BaseOnDemandItem>>() {
                    @Override
                    public Observable<BaseOnDemandItem> call(OnDemandResponse onDemandResponse) {
                        // The flag is cleared before the items are checked, so even a full
                        // response never leads to a second page.
                        setHasMoreData(false);
                        // A null response is tolerated here and yields an empty stream instead of
                        // an error.
                        return (onDemandResponse != null && MobiUtil.hasFirstItem(onDemandResponse.getItems())) ? Observable.from(onDemandResponse.getItems()) : Observable.<BaseOnDemandItem>empty();
                    }
                })
                .map(new Func1<BaseOnDemandItem, ContentData>() {
                    @Override
                    public ContentData call(BaseOnDemandItem baseOnDemandItem) {
                        return new ContentData(baseOnDemandItem, ContentData.Type.RELATED_CONTENT);
                    }
                });
    }

}
