/*
 * Prepares the process for opening a stream. It first sets or clears the JVM-wide HTTP proxy
 * properties from the media options, so the change reaches every later connection in the process.
 * It then polls the active network every 100 ms until one is connected or the timeout runs out. It
 * returns in both cases, so the caller learns nothing about whether the network came up.
 */
package com.symerex.client.sys.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.symerex.client.sys.Media.MediaOptions;

/**
 * The network part of the media options, applied before a stream opens.
 */
public final class NetworkSettings {

    private NetworkSettings() {
    }

    /**
     * Sets or clears the HTTP proxy as the options ask, then waits up to timeoutMs for a
     * connected network.
     */
    public static void apply(Context context, int timeoutMs, MediaOptions options) {
        // A forced proxy with no host leaves the properties as they were, and any mode other than
        // force or avoid also leaves them untouched.
        if (options.useProxy == MediaOptions.PROXY_FORCE && options.proxyHost != null) {
            System.setProperty("http.proxyHost", options.proxyHost);
            System.setProperty("http.proxyPort", String.valueOf(options.proxyPort));
        } else if (options.useProxy == MediaOptions.PROXY_AVOID) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a timeout of zero or less the connection is checked once and the method returns at
        // once.
        long end = SystemClock.uptimeMillis() + timeoutMs;
        while (!isConnected(cm) && SystemClock.uptimeMillis() < end) {
            SystemClock.sleep(100);
        }
    }

    private static boolean isConnected(ConnectivityManager cm) {
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
