/*
 * Caches the network infos and refreshes them through the scheduler on every change, and once at
 * construction so a value exists early. The read runs on the scheduler's thread and is published
 * through a volatile field. getNetworkInfos therefore returns whichever array was stored last, or
 * null before the first refresh finishes. getNetworkType is a static lookup that does not use this
 * cache.
 */
package com.symerex.client.sys.net;

import android.content.Context;
import android.os.Handler;

import com.symerex.client.android.NetworkHandler;
import com.symerex.client.mediaEngine.utils.NetworkInfo;

import unnamed.Callback;
import unnamed.NetworkCallback;
import unnamed.Scheduler;

/**
 * The network as the script sees it (sys.net): the current network type, and the cellular,
 * WiMAX and WiFi information, read again on the script thread after each change.
 */
public class NetworkManager implements NetworkCallback {

    private final NetworkHandler networkHandler;
    private final Scheduler scheduler;
    final Handler handler;
    private volatile NetworkInfo[] infos;

    public NetworkManager(Context context, Scheduler scheduler, Handler handler) {
        this.scheduler = scheduler;
        this.handler = handler;
        this.networkHandler = new NetworkHandler(context, this);
        // Runs after networkHandler is assigned, because the posted read uses it.
        onNetworkChanged();
    }

    public void onNetworkChanged() {
        scheduler.post(new Callback() {
            public void call(Object[] args) {
                infos = networkHandler.getNetworkInfos(true);
            }
        }, null, 0L);
    }

    public String getNetworkType() {
        return NetworkHandler.getNetworkType();
    }

    /** Cellular, WiMAX (null without WiMAX) and WiFi, as last read. */
    public NetworkInfo[] getNetworkInfos() {
        return infos;
    }
}
