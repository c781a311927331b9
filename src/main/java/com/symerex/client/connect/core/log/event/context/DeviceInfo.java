/*
 * Holds device identity, screen, OS, advertising, time zone and paired-device fields. Every field
 * starts as an empty string, so an unset value reads as empty rather than null.
 */
package com.symerex.client.connect.core.log.event.context;

/**
 * Device info of the event context (EventContext.setDeviceInfo and updatePairedDeviceInfo).
 */
public class DeviceInfo {
    public String DeviceID = "";
    public String DeviceType = "";
    public String DeviceModel = "";
    public String DeviceClass = "";
    public String DeviceScreenSize = "";
    public String DeviceScreenResolution = "";
    public String DeviceBrandName = "";
    public String DeviceMfg = "";
    public String DeviceOS = "";
    public String DeviceOSVersion = "";
    public String DeviceUserAgentString = "";
    public String DeviceFirmwareVersion = "";
    public String DeviceAdID = "";
    /**
     * Kept as a string like every other field here, not as a boolean.
     */
    public String DeviceAdTrackingEnabled = "";
    public String DeviceTimeZone = "";
    public String DeviceAdIDDomain = "";
    public String DevicePairedDeviceID = "";
    public String DevicePairedDeviceType = "";
}
