/*
 * Gives the widget code one process-wide instance, created on the first getInstance call. Its
 * connector and cache are built on first request and reused afterwards. getInstance is guarded by
 * the class lock, and the connector and cache getters by the instance lock.
 */
package com.symerex.client.connect;

import android.content.Context;

import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.connect.database.WidgetDataCache;
import com.symerex.client.rest.MobiRestConnector;
import com.symerex.client.rest.MobiRestSettings;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * What the home screen widget's data sources share: the plain REST connector (built from the same
 * CONFIG_* settings as the app's), a small worker pool and the item cache.
 */
public class WidgetModels {

    private static final int kNumberOfExecutorThreads = 3;

    private static WidgetModels sInstance = null;

    /**
     * A fixed pool of three threads with an unbounded queue, so extra tasks wait rather than being
     * rejected. Idle threads are kept because the core size equals the maximum.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(kNumberOfExecutorThreads,
            kNumberOfExecutorThreads, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private MobiRestConnector mRestConnector = null;
    private WidgetDataCache mWidgetCache = null;

    private WidgetModels() {
    }

    public static synchronized WidgetModels getInstance() {
        if (sInstance == null) {
            sInstance = new WidgetModels();
        }
        return sInstance;
    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return mExecutor;
    }

    /**
     * The plain (http, port 80) connector of CONFIG_HOST. ClientConfigManager has its values
     * once the application has started.
     */
    public synchronized MobiRestConnector getRestConnector(Context context) {
        // The CONFIG values are read only once. Later changes to them are not picked up, and
        // whatever they held at the first call stays in the connector.
        if (mRestConnector == null) {
            ClientConfigManager ccm = ClientConfigManager.getInstance();
            mRestConnector = new MobiRestConnector(new MobiRestSettings("http",
                    ccm.getString("CONFIG_HOST"), 80,
                    ccm.getString("CONFIG_CARRIER"),
                    ccm.getString("CONFIG_PRODUCT"),
                    ccm.getString("CONFIG_VERSION")));
        }
        return mRestConnector;
    }

    /**
     * The widget's item cache, shared by every widget of the application.
     */
    public synchronized WidgetDataCache getWidgetCache(Context context) {
        if (mWidgetCache == null) {
            // Only the first caller's context reaches the cache; contexts from later calls are
            // ignored.
            mWidgetCache = new WidgetDataCache(context);
        }
        return mWidgetCache;
    }
}
