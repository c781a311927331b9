/*
 * Holds the active network type, carrier and Wi-Fi details as strings, each empty until the
 * network info is updated.
 */
package com.symerex.client.connect.core.log.event.context;

/**
 * Active network of the event context (EventContext.updateNetworkInfo).
 */
public class NetworkInfo {
    public String NetworkTypeActive = "";
    public String NetworkCarrierName = "";
    public String NetworkCarrierType = "";
    public String NetworkWiFiSSID = "";
    public String NetworkWifiSecured = "";
}
