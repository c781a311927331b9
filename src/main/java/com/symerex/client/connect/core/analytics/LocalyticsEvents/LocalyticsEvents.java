/*
 * Builds the attribute maps for app ready, video summary and subscription events and tags each one
 * through the Localytics library. Each method is static and stateless, so callers can call them in
 * any order. Optional objects add their attributes only when they are given.
 */
package com.symerex.client.connect.core.analytics.LocalyticsEvents;

import com.localytics.android.Localytics;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.ondemand.OnDemandItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The events tagged in Localytics.
 */
public class LocalyticsEvents {

    /**
     * The app has finished starting and the user can use it.
     */
    public static void appReadyEvent() {
        // The event is tagged with an empty attribute map.
        Localytics.tagEvent("App Ready", new HashMap<String, String>());
    }

    /**
     * A playback has ended.
     *
     * @param durationMs Watched time in milliseconds, from the media log; sent in whole seconds.
     * @param title The title played.
     * @param mediaType LIVE or VOD.
     * @param channel The channel of live playback, else null.
     * @param program The program of live playback, or null.
     * @param onDemandItem The item of on-demand playback, else null.
     */
    public static void videoSummaryEvent(long durationMs, String title, String mediaType, Channel channel,
                                         Program program, OnDemandItem onDemandItem) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("Title", title);
        attributes.put("Media Type", mediaType);
        // Integer division drops the remainder, so 61,999 ms is sent as "61".
        attributes.put("Seconds Watched", String.valueOf(durationMs / 1000));
        if (channel != null) {
            attributes.put("Channel", channel.getName());
            attributes.put("Network", channel.getNetwork());
        }
        if (program != null) {
            attributes.put("Program", program.getName());
        }
        if (onDemandItem != null && onDemandItem.getData() != null) {
            // This runs after the channel block, so when both a channel and an item are given, the
            // item's network replaces the channel's.
            attributes.put("Network", onDemandItem.getData().network);
            attributes.put("Series", onDemandItem.getData().series_name);
        }
        Localytics.tagEvent("Video Summary", attributes);
    }

    /**
     * A purchase or an unsubscribe has succeeded.
     */
    public static void subscriptionEvent(boolean isUnsubscribe, boolean isTrial, String offerName, String billingPeriod) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("Offer Name", offerName);
        attributes.put("Billing Period", billingPeriod);
        // The flag goes out as the text "Yes" or "No", not as a boolean.
        attributes.put("Trial", isTrial ? "Yes" : "No");
        // One method covers both directions; the flag picks the event name and the attributes stay
        // the same.
        Localytics.tagEvent(isUnsubscribe ? "Unsubscribe" : "Subscribe", attributes);
    }
}
