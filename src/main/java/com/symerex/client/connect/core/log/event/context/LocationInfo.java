/*
 * Holds latitude, longitude and update time as strings, all empty until a location is set.
 */
package com.symerex.client.connect.core.log.event.context;

/**
 * Last known location of the event context (EventContext.setLocationInfo).
 */
public class LocationInfo {
    public String LocationLatitude = "";
    public String LocationLongitude = "";
    public String LocationUpdatedTS = "";
}
