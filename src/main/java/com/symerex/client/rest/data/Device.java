/*
 * One registered device. The no-argument constructor fills empty strings for parsing, and the
 * three-argument one copies its values as given, nulls included.
 */
package com.symerex.client.rest.data;

public class Device {
    public String native_device_id;
    public String device_name;
    public String device_type;

    public Device() {
        native_device_id = "";
        device_name = "";
        device_type = "";
    }

    public Device(String nativeDeviceId, String deviceName, String deviceType) {
        native_device_id = nativeDeviceId;
        device_name = deviceName;
        device_type = deviceType;
    }
}
