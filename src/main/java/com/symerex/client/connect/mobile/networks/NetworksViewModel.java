/*
 * Builds a sorted, de-duplicated list of network tiles, each a name plus thumbnail URL, for a
 * listener to read. initAllNetworks stores the listener, empties the list and starts an on-demand
 * search over VOD and channel items with the network facet. The entry names of the network
 * navigators become reference IDs for the network data provider's prefetch, and its results are
 * turned into NetworksRowData rows. The listener is then told the list is finished or the request
 * failed, and getNetworkTiles hands out the list. The search is subscribed on the io scheduler
 * with no observeOn, so the callbacks here are not moved to the main thread.
 */
package com.symerex.client.connect.mobile.networks;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.networks.NetworksDataProvider;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.rest.MobiRestURL;
import com.symerex.client.rest.data.Navigator;
import com.symerex.client.rest.data.NavigatorEntry;
import com.symerex.client.rest.data.NetworkData;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NetworksViewModel {

    public static final String TAG = NetworksViewModel.class.getSimpleName();
    private MobiRestURL mRestUrl;
    private NetworksResponseListener mNetworksResponseListener;
    private Subscription mNetworksSubscription;
    private ArrayList<NetworksRowData> mNetworksRowDataList = new ArrayList<>();

    public NetworksViewModel(MobiRestURL url) {
        mRestUrl = url;
    }

    /**
     * The listener is stored before the request starts because every callback reads it, and the
     * list is cleared so rows from an earlier call are not mixed in.
     */
    public void initAllNetworks(NetworksResponseListener networksResponseListener) {
        mNetworksResponseListener = networksResponseListener;
        clearNetworkTiles();
        addAllNetworks();
    }

    private void addAllNetworks() {

        SearchRequest searchRequest = new SearchRequest.Builder()
                .ofType(SearchRequest.MediaType.VOD)
                .ofType(SearchRequest.MediaType.CHANNEL)
                .withFacet(SearchRequest.Facet.NETWORK)
                .applyCacheExpireTime("no-cache")
                .build();

        // The subscription is kept so cancelRequest can stop the search.
        mNetworksSubscription = AppManager.getModels()
                .getOnDemand()
                .searchNetworks(searchRequest)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<List<Navigator>>() {

                    @Override
                    public void call(List<Navigator> navigatorList) {

                        List<String> refIDs = new ArrayList<>();

                        for (Navigator navigator: navigatorList){
                            // Upper-casing with Locale.US keeps the enum lookup independent of the
                            // device locale. A navigator name matching no Facet constant makes
                            // valueOf throw IllegalArgumentException.
                            if(SearchRequest.Facet.valueOf(navigator.name.toUpperCase(Locale.US)) == SearchRequest.Facet.NETWORK){
                                for (NavigatorEntry entry: navigator.entries){
                                    refIDs.add(entry.name);
                                }
                            }
                        }

                        // A response with no network entries is reported as a DATA_ERROR failure
                        // with an empty message, rather than as a finished empty list.
                        if (MobiUtil.isEmpty(refIDs)){
                            mNetworksResponseListener.onNetworksRequestFailed(new SimpleException(ErrorType.DATA_ERROR, ""));
                            return;
                        }
                        else {
                            final NetworksDataProvider dataProvider = AppManager.getModels().getNetworkDataProvider();

                            // The data provider is asked for all collected reference IDs at once,
                            // and rows are built only in its success callback.
                            dataProvider.prefetchNetworkData(refIDs, new NetworksDataProvider.NetworkDataListener() {
                                @Override
                                public void onNetworkDataResponseSuccess(List<NetworkData> networkDataList) {

                                    for (NetworkData networkData: networkDataList){
                                        // Null entries in the provider's result are skipped rather
                                        // than turned into empty rows.
                                        if (networkData == null){
                                            continue;
                                        }
                                        String thumbUrl = null;
                                        // The first image URL becomes the thumbnail; with no
                                        // images the row keeps a null thumbnail.
                                        List<String> imageUrls = dataProvider.getUrlsFromNetworkImageData(networkData.images, mRestUrl);
                                        if (MobiUtil.hasFirstItem(imageUrls)) {
                                            thumbUrl = imageUrls.get(0);
                                        }

                                        NetworksRowData networksRowData = new NetworksRowData(networkData.name, thumbUrl);
                                        // contains relies on equals, which needs both a name and a
                                        // thumbnail. Two ("A", "u") rows are added once, but two
                                        // ("A", null) rows are both added.
                                        if (!mNetworksRowDataList.contains(networksRowData)){
                                            mNetworksRowDataList.add(networksRowData);
                                        }

                                    }
                                    // Sorting uses compareTo: case-insensitive by name, with null
                                    // names last.
                                    Collections.sort(mNetworksRowDataList);

                                    if (mNetworksResponseListener != null){
                                        mNetworksResponseListener.onNetworksRequestFinished();
                                    }
                                }

                                @Override
                                public void onNetworkDataResponseFailed(String error) {
                                    // A prefetch failure is still reported as finished, so the
                                    // caller reads whatever the list holds, normally empty after
                                    // the clear.
                                    if(mNetworksResponseListener != null) {
                                        mNetworksResponseListener.onNetworksRequestFinished();
                                    }
                                }
                            });
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors from the search itself are forwarded as failures.
                        if (mNetworksResponseListener != null) {
                            mNetworksResponseListener.onNetworksRequestFailed(throwable);
                        }
                    }
                });
    }

    /**
     * Only the search subscription is stopped; a prefetch already handed to the data provider is
     * not tracked here.
     */
    public void cancelRequest() {
        if (mNetworksSubscription != null){
            mNetworksSubscription.unsubscribe();
        }
    }

    /**
     * Returns the live list that the callbacks fill, not a copy.
     */
    public ArrayList<NetworksRowData> getNetworkTiles() {
        return mNetworksRowDataList;
    }

    private void clearNetworkTiles() {
        mNetworksRowDataList.clear();
    }

    public static class NetworksRowData implements Comparable<NetworksRowData>{

        private String mNetworkName;
        private String mNetworkThumbUrl;

        public NetworksRowData(String name, String thumbUrl) {
            mNetworkName = name;
            mNetworkThumbUrl = thumbUrl;
        }

        public String getNetworkName() {
            return mNetworkName;
        }

        public String getNetworkThumbUrl() {
            return mNetworkThumbUrl;
        }

        @Override
        public int compareTo(NetworksRowData another) {
            String otherName = another.getNetworkName();
            if (mNetworkName == null || otherName == null) {
                // Null names sort after named rows: (null, "ABC") gives 1, ("ABC", null) gives -1,
                // and two nulls give 0.
                return mNetworkName == null ? (otherName == null ? 0 : 1) : -1;
            }
            // Case is ignored, so "abc" against "ABD" is negative and "abc" against "ABC" is 0.
            return mNetworkName.compareToIgnoreCase(otherName);
        }

        @Override
        public boolean equals(Object o) {
            // Rows are equal only when both name and thumbnail are non-null and match. A row with
            // either one null equals nothing, not even itself.
            NetworksRowData r = (NetworksRowData) o;
            return mNetworkName != null && mNetworkThumbUrl != null
                    && mNetworkName.equals(r.mNetworkName) && mNetworkThumbUrl.equals(r.mNetworkThumbUrl);
        }

        @Override
        public int hashCode() {
            // With both fields set the hash is that of their concatenation, so ("A", "u") hashes
            // as "Au". Otherwise it uses whichever field is set, or falls back to the identity
            // hash.
            return (mNetworkName != null && mNetworkThumbUrl != null  ? (mNetworkName + mNetworkThumbUrl).hashCode() : mNetworkName != null ? mNetworkName.hashCode() : mNetworkThumbUrl != null ? mNetworkThumbUrl.hashCode() : super.hashCode());
        }
    }
}
