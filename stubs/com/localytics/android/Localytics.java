// Stand-in for com.localytics.android.Localytics (Localytics SDK, not served by Maven Central).
// A plain stand-in: it records what it is given (events, customer id, push options, session state) and uploads nothing.
package com.localytics.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics {

    /** One event given to tagEvent: its name and a copy of its attributes. */
    public static final class TaggedEvent {
        public final String name;
        public final Map<String, String> attributes;

        TaggedEvent(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    private static final List<TaggedEvent> sEvents = new ArrayList<TaggedEvent>();

    private static boolean sLoggingEnabled;
    private static String sCustomerId;
    private static PushNotificationOptions sPushOptions;
    private static int sOpenActivities;

    private Localytics() {
    }

    public static void setLoggingEnabled(boolean enabled) {
        // Only the flag is stored; nothing here writes to the log, while the real SDK prints its
        // debug output to logcat when enabled.
        sLoggingEnabled = enabled;
    }

    public static boolean isLoggingEnabled() {
        return sLoggingEnabled;
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        synchronized (sEvents) {
            sEvents.add(new TaggedEvent(eventName,
                    attributes != null ? new HashMap<String, String>(attributes) : new HashMap<String, String>()));
        }
    }

    /** The events tagged so far, in order. */
    public static List<TaggedEvent> getTaggedEvents() {
        synchronized (sEvents) {
            return new ArrayList<TaggedEvent>(sEvents);
        }
    }

    public static void setCustomerId(String customerId) {
        sCustomerId = customerId;
    }

    public static String getCustomerId() {
        return sCustomerId;
    }

    public static void setPushNotificationOptions(PushNotificationOptions options) {
        sPushOptions = options;
    }

    public static PushNotificationOptions getPushNotificationOptions() {
        return sPushOptions;
    }

    /** A session is open while at least one activity is resumed (fed by LocalyticsActivityLifecycleCallbacks). */
    public static synchronized boolean isSessionOpen() {
        return sOpenActivities > 0;
    }

    static synchronized void activityResumed() {
        sOpenActivities++;
    }

    static synchronized void activityPaused() {
        if (sOpenActivities > 0) {
            sOpenActivities--;
        }
    }
}
