/*
 * Describes the Wi-Fi network by SSID, frequency and channel in custom dimensions 70 to 72.
 * Frequency and channel are dimensions, so they are sent as text.
 */
package com.symerex.GA.InfoBlocks;

public final class WiFiNetworkInfo extends InfoBlockBase {
    public WiFiNetworkInfo(String ssid, String frequency, String channel) {
        setSSID(ssid);
        setFrequency(frequency);
        setChannel(channel);
    }

    public final void setSSID(String ssid) {
        addDimension(70, ssid);
    }

    public final void setFrequency(String frequency) {
        addDimension(71, frequency);
    }

    public final void setChannel(String channel) {
        addDimension(72, channel);
    }
}
