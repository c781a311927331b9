/*
 * Every field is a String, including numbers such as the start time and the duration. The
 * constructor copies all eleven values as given, nulls included. getString serializes the whole
 * object with a new Gson on each call, so it shows exactly the fields that are sent. Gson leaves
 * null fields out by default.
 */
package com.symerex.client.rest.data;

import com.google.gson.Gson;

/**
 * Body of every stream session action: the device, the stream and where playback starts.
 */
public class StreamManagerPostData {
    public String device_id;
    public String package_id;
    public String native_device_id;
    public String device_name;
    public String firmware_version;
    public String stream_protocol;
    public String media_time_start;
    public String stream_duration;
    public String stream_url;
    public String stream_session_id;
    public String network_type;

    /**
     * Argument order matches field order; swapping two neighbouring Strings here would still
     * compile.
     */
    public StreamManagerPostData(String deviceId, String packageId, String nativeDeviceId, String deviceName,
            String firmwareVersion, String streamProtocol, String mediaTimeStart, String streamDuration,
            String streamUrl, String streamSessionId, String networkType) {
        device_id = deviceId;
        package_id = packageId;
        native_device_id = nativeDeviceId;
        device_name = deviceName;
        firmware_version = firmwareVersion;
        stream_protocol = streamProtocol;
        media_time_start = mediaTimeStart;
        stream_duration = streamDuration;
        stream_url = streamUrl;
        stream_session_id = streamSessionId;
        network_type = networkType;
    }

    /**
     * The body as it is sent, for logging.
     */
    public String getString() {
        return new Gson().toJson(this);
    }
}
