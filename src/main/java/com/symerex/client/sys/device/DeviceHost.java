package com.symerex.client.sys.device;

/**
 * What the device layer asks of the activity hosting the (Lua) player.
 */
public interface DeviceHost {
    /** Starts the system flow that adds a Google account. */
    void addGoogleAccount();

    /** @return true when called on the UI thread */
    boolean isMainThread();
}
