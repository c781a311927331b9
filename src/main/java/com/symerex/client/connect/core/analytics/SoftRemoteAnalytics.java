/*
 * Forwards the soft remote's shift-to-TV report to Analytics, for playback screens to call.
 */
package com.symerex.client.connect.core.analytics;

/**
 * Analytics of the soft remote that the playback screens report.
 */
public class SoftRemoteAnalytics {

    /**
     * Playback moves from this device to the paired TV.
     */
    public static void logShiftToTV() {
        Analytics.logSoftRemoteShiftToTV();
    }
}
