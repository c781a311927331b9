/*
 * Callback pair for a network tiles request, called once with either success or the failure's
 * cause.
 */
package com.symerex.client.connect.mobile.networks;

/**
 * Told by NetworksViewModel when its network tiles are ready to read (getNetworkTiles) or the
 * request failed. It is called on a background thread.
 */
public interface NetworksResponseListener {

    void onNetworksRequestFinished();

    void onNetworksRequestFailed(Throwable ex);
}
