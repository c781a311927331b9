/*
 * Describes the device in custom dimensions 5 to 10, all set by the constructor. The setters later
 * replace single values, while the device id and app name stay as constructed.
 */
package com.symerex.GA.InfoBlocks;

public final class DeviceInfo extends InfoBlockBase {
    public DeviceInfo(String deviceId, String deviceType, String brand, String networkType, String appName, String userAgent) {
        addDimension(5, deviceId);
        addDimension(6, deviceType);
        addDimension(7, brand);
        addDimension(8, networkType);
        addDimension(9, appName);
        addDimension(10, userAgent);
    }

    /**
     * Writing the same index again overwrites the constructor's value, because the base keys
     * dimensions by index.
     */
    public final void setDeviceType(String deviceType) {
        addDimension(6, deviceType);
    }

    public final void setBrand(String brand) {
        addDimension(7, brand);
    }

    public final void setNetworkType(String networkType) {
        addDimension(8, networkType);
    }

    public final void setUserAgent(String userAgent) {
        addDimension(10, userAgent);
    }
}
