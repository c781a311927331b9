/*
 * Holds the application's identity fields, each starting as an empty string so an unset field
 * reads as empty rather than null.
 */
package com.symerex.client.connect.core.log.event.context;

/**
 * Application info of the event context, set once at startup (EventContext.setAppInfo).
 */
public class AppInfo {
    public String AppCarrier = "";
    public String AppID = "";
    public String AppVersion = "";
    public String AppPlatform = "";
    public String AppLocale = "";
    public String AppDataHostName = "";
    public String AppDataOrigin = "";
}
