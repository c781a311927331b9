/*
 * Runs a search from a raw query string passed as request data, pages it by offset, and emits each
 * returned item as VOD ContentData.
 */
package com.symerex.client.connect.core.datasources;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.ondemand.BaseOnDemandItem;
import com.symerex.client.ondemand.OnDemandResponse;
import com.symerex.client.util.MobiUtil;

import rx.Observable;
import rx.functions.Func1;

class FullSearchQueryDataSource extends ContentDataSource {
    protected FullSearchQueryDataSource() {
        super(ContentData.Type.FULL_SEARCH_QUERY);
    }

    @Override
    public boolean requiresAuth() {
        return false;
    }

    @Override
    public Object createRequestData() {
        return null;
    }

    @Override
    protected Observable<ContentData> createObservable(Object requestData) {
        // createRequestData returns null, which fails this check, so the caller must supply the
        // query string; any other value ends the stream with an error.
        if (!(requestData instanceof String)) {
            return Observable.error(new SimpleException("RequestData is not a String!"));
        }

        // Strips out the offset parameter if any + appends the current offset.
        String query = requestData.toString().replaceAll("&?offset=\\d*", "")
                .concat("&offset=" + getOffset());

        // For example, with the query "q=cats&offset=20" and an offset of 40, the pattern removes
        // "&offset=20" and the search uses "q=cats&offset=40".
        return AppManager.getModels()
                .getOnDemand()
                .searchWithFullQueryString(query, null, getOffset())
                .flatMap(new Func1<OnDemandResponse, Observable<BaseOnDemandItem>>() {
                    @Override
                    public Observable<BaseOnDemandItem> call(OnDemandResponse response) {
                        // Paging state follows the server's hasMoreData flag on each response.
                        setHasMoreData(response.hasMoreData());

                        return MobiUtil.hasFirstItem(response.getItems()) ?
                                Observable.from(response.getItems()) : Observable.<BaseOnDemandItem>empty();
                    }
                })
                .map(new Func1<BaseOnDemandItem, ContentData>() {
                    @Override
                    public ContentData call(BaseOnDemandItem item) {
                        // Results are typed VOD rather than this source's own FULL_SEARCH_QUERY
                        // type.
                        return new ContentData(item, ContentData.Type.VOD);
                    }
                });
    }
}
