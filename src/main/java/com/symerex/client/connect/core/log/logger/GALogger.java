/*
 * Observes the stream of EventLog entries and turns each categorized event into a Google Analytics
 * event hit. For every entry, onNext reads the attributes and the tracker and drops the entry
 * unless it has a valid category, a tracker exists and Analytics is enabled. It then builds the
 * hit from the category and the name, adds the label only if it is valid, and sends the hit.
 */
package com.symerex.client.connect.core.log.logger;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.log.EventLog;
import com.symerex.client.connect.core.log.event.EventTypeAttributes;
import com.symerex.client.util.MobiUtil;

import rx.Observer;

/**
 * Sends each event (an entry with a category) to Google Analytics as an event hit on the
 * Analytics tracker: category, name as action, and label. Plain log entries are ignored, and so
 * is every event while the tracker is missing or Analytics is disabled.
 */
public class GALogger implements Observer<EventLog> {

    public static final String TAG = GALogger.class.getSimpleName();

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onNext(EventLog eventLog) {
        EventTypeAttributes attributes = eventLog.getEventTypeAttributes();
        Tracker tracker = Analytics.getTracker();
        // The tracker and the enabled flag are read per entry, so a tracker set later, or
        // Analytics enabled later, takes effect from the next event on.
        if (attributes == null || !MobiUtil.isValid(attributes.EventCategory) || tracker == null
                || !Analytics.getEnabled()) {
            return;
        }
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(attributes.EventCategory,
                attributes.EventName);
        if (MobiUtil.isValid(attributes.EventLabel)) {
            builder.setLabel(attributes.EventLabel);
        }
        tracker.send(builder.build());
    }
}
