/*
 * Resolves network ids or names to network details from the guide service and caches them in one
 * map, keyed by both the lower-cased id and the lower-cased name. Both public requests queue a
 * task on a single daemon worker thread, so fetches run one after another in call order. Each task
 * calls getNetworks, which asks the service only for entries not yet cached, in batches, then
 * reads every answer back from the cache. Listener callbacks run on that worker thread, not on the
 * main thread.
 */
package com.symerex.client.connect.core.networks;

import android.content.Context;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.rest.GuideAPI;
import com.symerex.client.rest.MobiRestURL;
import com.symerex.client.rest.data.ImageData;
import com.symerex.client.rest.data.NetworkData;
import com.symerex.client.rest.data.NetworkListResponse;
import com.symerex.client.util.MobiUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Network details (name and logos) from the guide service, kept in memory once fetched. Requests
 * run on a background thread and the listeners are called on it.
 */
public class NetworksDataProvider {

    public static final String TAG = NetworksDataProvider.class.getSimpleName();

    /** Network ids sent in one request, so the query stays short. */
    private static final int NETWORKS_PER_REQUEST = 25;

    public interface NetworkDataListener {
        /** The networks found for the requested ids, in request order; unknown ids are left out. */
        void onNetworkDataResponseSuccess(List<NetworkData> networkDataList);

        void onNetworkDataResponseFailed(String errorMsg);
    }

    public interface NetworkImageUrlListener {
        /** The network's name and the URLs of its logos, best first. */
        void onNetworkThumbnailUrlSuccess(String name, List<String> imageUrlList);

        void onNetworkThumbnailUrlFailed(String details);
    }

    private final GuideAPI mGuideAPI;
    private final Context mContext;
    /**
     * One thread serialises the requests, so a second request for the same uncached id finds it
     * already cached by the first. Daemon threads do not keep the VM from exiting while a fetch is
     * pending.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Networks thread");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** Fetched networks by lower-case id and by lower-case name. */
    private final Map<String, NetworkData> mNetworks = new HashMap<String, NetworkData>();

    public NetworksDataProvider(GuideAPI guideAPI, Context context) {
        mGuideAPI = guideAPI;
        mContext = context;
    }

    /**
     * Fetches the networks with these ids that are not known yet, then gives all of them.
     */
    public void prefetchNetworkData(final List<String> networkIds, final NetworkDataListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<NetworkData> networks;
                try {
                    networks = getNetworks(networkIds);
                } catch (RuntimeException e) {
                    MobiLog.getLog().w(TAG, "Network request failed: {}", e.toString());
                    // Falls back to toString when the exception has no message, so the listener
                    // never receives a null message.
                    listener.onNetworkDataResponseFailed(e.getMessage() != null ? e.getMessage() : e.toString());
                    return;
                }
                listener.onNetworkDataResponseSuccess(networks);
            }
        });
    }

    /**
     * Gives the logo URLs of the network with this id or name, fetching it if it is not known.
     */
    public void requestNetworkImageUrl(final String networkId, final MobiRestURL restUrl,
                                       final NetworkImageUrlListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                NetworkData network;
                try {
                    // A single id goes through the same batched path. The result is empty when the
                    // service returned no network under that id or name.
                    List<NetworkData> networks = getNetworks(Collections.singletonList(networkId));
                    network = networks.isEmpty() ? null : networks.get(0);
                } catch (RuntimeException e) {
                    listener.onNetworkThumbnailUrlFailed(e.toString());
                    return;
                }
                if (network == null) {
                    listener.onNetworkThumbnailUrlFailed("Unknown network " + networkId);
                    return;
                }
                List<String> urls = getUrlsFromNetworkImageData(network.images, restUrl);
                if (urls.isEmpty()) {
                    listener.onNetworkThumbnailUrlFailed("No image for network " + networkId);
                } else {
                    listener.onNetworkThumbnailUrlSuccess(network.name, urls);
                }
            }
        });
    }

    /**
     * The thumbnail URLs of the images at tile size, in order, each in its first listed format (PNG
     * when none). Images without an id are skipped.
     */
    public List<String> getUrlsFromNetworkImageData(List<ImageData> images, MobiRestURL restUrl) {
        List<String> urls = new ArrayList<String>();
        if (images == null || restUrl == null) {
            return urls;
        }
        // Every logo URL asks for the tile width and height from integer resources, the same size
        // for all images.
        int width = mContext.getResources().getInteger(R.integer.tile_width);
        int height = mContext.getResources().getInteger(R.integer.tile_height);
        for (ImageData image : images) {
            if (image == null || MobiUtil.isEmpty(image.id)) {
                continue;
            }
            // Locale.US keeps locale-specific case rules out of the lower-casing, so "PNG" always
            // becomes "png".
            String format = MobiUtil.hasFirstItem(image.formats) ? image.formats.get(0) : "png";
            URL url = restUrl.getThumbnailURL(image.id, width, height, false, format.toLowerCase(Locale.US));
            // Images whose URL could not be built are skipped, so the list may be shorter than
            // images.
            if (url != null) {
                urls.add(url.toString());
            }
        }
        return urls;
    }

    /**
     * Known networks from memory, the others from the service. Runs on the worker thread.
     */
    private List<NetworkData> getNetworks(List<String> networkIds) {
        // Null ids, ids already cached and repeated ids are left out, so each unknown id is
        // requested once.
        List<String> missing = new ArrayList<String>();
        for (String id : networkIds) {
            if (id != null && find(id) == null && !missing.contains(id)) {
                missing.add(id);
            }
        }
        // Example: 60 missing ids give from = 0, 25, 50, which makes batches of 25, 25 and 10 ids.
        for (int from = 0; from < missing.size(); from += NETWORKS_PER_REQUEST) {
            List<String> ids = missing.subList(from, Math.min(from + NETWORKS_PER_REQUEST, missing.size()));
            // Each batch is one comma-separated query. A RuntimeException aborts the remaining
            // batches and reaches the task's catch, but batches already stored stay cached.
            NetworkListResponse response = mGuideAPI.getNetworks(MobiUtil.listToCSV(ids));
            // A null response or list leaves those ids uncached, and they are simply absent from
            // the result.
            if (response != null && response.networks != null) {
                synchronized (mNetworks) {
                    for (NetworkData network : response.networks) {
                        if (network == null) {
                            continue;
                        }
                        // The same entry is stored under id and name, so later lookups by either,
                        // in any case, hit the cache.
                        if (network.network != null) {
                            mNetworks.put(network.network.toLowerCase(Locale.US), network);
                        }
                        if (network.name != null) {
                            mNetworks.put(network.name.toLowerCase(Locale.US), network);
                        }
                    }
                }
            }
        }
        // Results are read back from the cache in request order. Ids cached earlier or found under
        // their name are included, a repeated id appears twice, and ids the service did not return
        // are left out.
        List<NetworkData> networks = new ArrayList<NetworkData>();
        for (String id : networkIds) {
            NetworkData network = id == null ? null : find(id);
            if (network != null) {
                networks.add(network);
            }
        }
        return networks;
    }

    private NetworkData find(String idOrName) {
        synchronized (mNetworks) {
            // Lower-casing makes lookups case-insensitive. A null argument would throw here, which
            // is why both callers check for null first.
            return mNetworks.get(idOrName.toLowerCase(Locale.US));
        }
    }
}
