/*
 * Loads recommendations for the signed-in profile as a stream of recommendation entries, one page
 * at a time, using the inherited offset and page size. Because the work is wrapped in defer, the
 * profile id, bearer token and offset are read when the stream is subscribed, not when it is
 * created. Each response sets the has-more flag before its items are wrapped.
 */
package com.symerex.client.connect.core.datasources;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.ondemand.BaseOnDemandItem;
import com.symerex.client.ondemand.OnDemandResponse;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.util.MobiUtil;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

class RecommendationDataSource extends ContentDataSource {

    protected RecommendationDataSource() {
        super(ContentData.Type.RECOMMENDATION);
    }

    @Override
    public boolean requiresAuth() {
        // The request built below carries the profile id and a bearer token, so this source cannot
        // run anonymously.
        return true;
    }

    @Override
    protected Observable<ContentData> createObservable(final Object requestData) {

        // Each subscription builds a fresh request, so resubscribing after the offset moves asks
        // for the next page with the current token.
        return Observable.defer(new Func0<Observable<ContentData>>() {

            @Override
            public Observable<ContentData> call() {
                Observable<ContentData> results;

                // a page size of 0 yields no results without a request
                if (mMaxResults == 0) {
                    setHasMoreData(false);
                    results = Observable.empty();

                } else {
                    SearchRequest.Builder builder;
                    // A caller may pass a prepared builder; any other value, including null, falls
                    // back to an empty builder.
                    if (requestData instanceof SearchRequest.Builder) {
                        builder = (SearchRequest.Builder) requestData;
                    } else {
                        builder = new SearchRequest.Builder();
                    }
                    // Paging is taken from getOffset() and mMaxResults at subscription time.
                    SearchRequest request = builder
                            .applyProfileId(Authentication.getProfileId())
                            .applyAuthBearer(new Authentication(AppManager.getContext()).getAuthTokenBearer())
                            .inRange(getOffset(), mMaxResults)
                            .build();

                    results = AppManager.getModels().getOnDemand().getRecommendation(request)
                            .flatMap(new Func1<OnDemandResponse, Observable<BaseOnDemandItem>>() {
                                @Override
                                public Observable<BaseOnDemandItem> call(OnDemandResponse onDemandResponse) {
                                    // The flag follows the server even when the page turns out to
                                    // hold no items.
                                    setHasMoreData(onDemandResponse.hasMoreData());
                                    // The items are emitted only when hasFirstItem accepts the
                                    // list; otherwise the page completes with nothing.
                                    return MobiUtil.hasFirstItem(onDemandResponse.getItems()) ? Observable.from(onDemandResponse.getItems()) : Observable.<BaseOnDemandItem>empty();
                                }
                            })
                            .map(new Func1<BaseOnDemandItem, ContentData>() {
                                @Override
                                public ContentData call(BaseOnDemandItem baseOnDemandItem) {
                                    return new ContentData(baseOnDemandItem, ContentData.Type.RECOMMENDATION);
                                }
                            });
                }

                return results;
            }
        });
    }
}
