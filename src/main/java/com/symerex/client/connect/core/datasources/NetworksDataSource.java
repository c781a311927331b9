/*
 * Lists networks. A VOD and channel search with the network facet yields network names, which are
 * then prefetched as NetworkData and emitted as ContentData. The search result arrives as facet
 * navigators, and only entries under the NETWORK navigator are kept. The network lookup reports
 * through a listener, so Observable.create bridges it into the stream. Items are emitted as the
 * callback walks the list, with unsubscription and the mMaxResults limit both checked along the
 * way. The limit also decides whether more data remains.
 */
package com.symerex.client.connect.core.datasources;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.networks.NetworksDataProvider;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.rest.data.Navigator;
import com.symerex.client.rest.data.NavigatorEntry;
import com.symerex.client.rest.data.NetworkData;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

class NetworksDataSource extends ContentDataSource {

    protected NetworksDataSource() {
        super(ContentData.Type.NETWORK);
    }

    @Override
    public boolean requiresAuth() {
        return false;
    }

    @Override
    public Object createRequestData() {
        // Asks for both VOD and CHANNEL types with the NETWORK facet, so the response carries the
        // network names as facet entries.
        return new SearchRequest.Builder()
                .ofType(SearchRequest.MediaType.VOD)
                .ofType(SearchRequest.MediaType.CHANNEL)
                .withFacet(SearchRequest.Facet.NETWORK);
    }

    @Override
    protected Observable<ContentData> createObservable(Object requestData) {
        // Any value that is not a SearchRequest.Builder ends the stream with an error.
        if (!(requestData instanceof SearchRequest.Builder)) {
            return Observable.error(new SimpleException("RequestData is not a SearchRequest.Builder!"));
        }

        SearchRequest request = ((SearchRequest.Builder) requestData).build();
        return AppManager.getModels().getOnDemand().searchNetworks(request)
                .flatMap(new Func1<List<Navigator>, Observable<ContentData>>() {
                    @Override
                    public Observable<ContentData> call(List<Navigator> navigators) {
                        Observable<ContentData> networkObservable;

                        // When there are no navigators, the row is empty and the network provider
                        // is never called.
                        if (MobiUtil.isEmpty(navigators)) {
                            networkObservable = Observable.empty();
                        } else {
                            List<String> refIDs = new ArrayList<>();
                            for (Navigator navigator : navigators) {
                                // Names are upper-cased with Locale.US so that they match the enum
                                // constant names whatever the device locale is.
                                if (SearchRequest.Facet.valueOf(navigator.name.toUpperCase(Locale.US))
                                        == SearchRequest.Facet.NETWORK) {
                                    for (NavigatorEntry entry : navigator.entries) {
                                        // The entry name is the network id passed to
                                        // prefetchNetworkData.
                                        refIDs.add(entry.name);
                                    }
                                }
                            }

                            // Nothing is fetched until subscription, and each subscriber triggers
                            // its own prefetch.
                            networkObservable = Observable.create(new Observable.OnSubscribe<ContentData>() {
                                @Override
                                public void call(final Subscriber<? super ContentData> subscriber) {
                                    AppManager.getModels().getNetworkDataProvider().prefetchNetworkData(refIDs,
                                            new NetworksDataProvider.NetworkDataListener() {
                                                @Override
                                                public void onNetworkDataResponseSuccess(List<NetworkData> networkDataList) {
                                                    // itemCount counts only the items actually emitted,
                                                    // and this count is compared with mMaxResults.
                                                    int itemCount = 0;
                                                    boolean hasMore = false;

                                                    for (NetworkData data : networkDataList) {
                                                        // Stops emitting once the subscriber has gone;
                                                        // hasMore stays false and onCompleted is still
                                                        // called.
                                                        if (subscriber.isUnsubscribed()) {
                                                            break;
                                                        }

                                                        // An mMaxResults of -1 means no limit. The check
                                                        // runs before the entry is examined, so with
                                                        // mMaxResults 3 and five usable entries, three are
                                                        // emitted and the fourth pass sets hasMore and
                                                        // stops.
                                                        if (mMaxResults != -1 && itemCount >= mMaxResults) {
                                                            hasMore = true;
                                                            break;
                                                        }

                                                        // Null entries and networks without an image are
                                                        // skipped and do not count toward the limit.
                                                        if (data != null && MobiUtil.hasFirstItem(data.images)) {
                                                            subscriber.onNext(new ContentData(data));
                                                            itemCount++;
                                                        }
                                                    }

                                                    setHasMoreData(hasMore);
                                                    subscriber.onCompleted();
                                                }

                                                @Override
                                                public void onNetworkDataResponseFailed(String errorMsg) {
                                                    // A provider failure becomes a DATA_ERROR that
                                                    // carries the provider's message.
                                                    subscriber.onError(new SimpleException(
                                                            ErrorType.DATA_ERROR, errorMsg));
                                                }
                                            });
                                }
                            });
                        }

                        return networkObservable;
                    }
                });
    }
}
