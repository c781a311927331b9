/*
 * Base for rows backed by a catalog search. Subclasses supply a SearchRequest.Builder through
 * createRequestData. createObservable then adds the paging range, runs the search and turns each
 * item into ContentData of the source's own type. Paging state follows the server's hasMoreData
 * flag.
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

abstract class OnDemandDataSource extends ContentDataSource {

    protected OnDemandDataSource(ContentData.Type dataType) {
        super(dataType);
    }

    @Override
    public abstract Object createRequestData();

    @Override
    public boolean requiresAuth() {
        return false;
    }

    @Override
    protected Observable<ContentData> createObservable(Object requestData) {
        // requestData is expected to be the builder from createRequestData; any other value ends
        // the stream with an error.
        if (!(requestData instanceof SearchRequest.Builder)) {
            return Observable.error(new SimpleException("RequestData is not a SearchRequest.Builder!"));
        }

        SearchRequest.Builder request = (SearchRequest.Builder) requestData;

        // -1 means no page size, so the search is sent without a range. Otherwise it asks for
        // mMaxResults items starting at the current offset. The range is set on the caller's own
        // builder.
        if (mMaxResults != -1) {
            request.inRange(getOffset(), mMaxResults);
        }

        return AppManager.getModels().getOnDemand().search(request.build())
                .flatMap(new Func1<OnDemandResponse, Observable<BaseOnDemandItem>>() {
                    @Override
                    public Observable<BaseOnDemandItem> call(OnDemandResponse response) {
                        setHasMoreData(response.hasMoreData());

                        // A response without items completes the row empty instead of failing.
                        return MobiUtil.hasFirstItem(response.getItems()) ?
                                Observable.from(response.getItems()) : Observable.<BaseOnDemandItem>empty();
                    }
                })
                .map(new Func1<BaseOnDemandItem, ContentData>() {
                    @Override
                    public ContentData call(BaseOnDemandItem item) {
                        // Uses getDataType, so the items take whatever type the subclass passed to
                        // the constructor.
                        return new ContentData(item, getDataType());
                    }
                });
    }
}
