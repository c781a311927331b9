/*
 * Holds one published entry: public immutable fields plus an optional attributes object and
 * payload. The plain constructor leaves those two null, while the event constructor derives tag,
 * format and level from the attributes and serialises the payload once.
 */
package com.symerex.client.connect.core.log;

import com.google.gson.Gson;
import com.symerex.client.connect.core.log.event.EventConstants;
import com.symerex.client.connect.core.log.event.EventTypeAttributes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One entry published by MobiLog: either a plain log line (tag, level, format and arguments) or
 * an event, which also carries its attributes and a JSON payload.
 */
public class EventLog {

    private static final Gson GSON = new Gson();

    public final String mTag;
    public final EventConstants.LogLevel mLogLevel;
    public final String mFormat;
    public final Object[] mArgs;

    private final EventTypeAttributes mEventTypeAttributes;
    private final String mPayload;

    /**
     * A plain log entry, with no attributes and no payload.
     */
    public EventLog(String tag, EventConstants.LogLevel logLevel, String format, Object... args) {
        mTag = tag;
        mLogLevel = logLevel;
        mFormat = format;
        mArgs = args;
        mEventTypeAttributes = null;
        mPayload = null;
    }

    /**
     * An event. The payload is written to JSON here, so it holds the event context and the given
     * items as they are now; each item is keyed by its class's simple name.
     */
    protected EventLog(EventTypeAttributes attributes, Object... items) {
        // For an event, the category serves as tag and the event name as format, at INFO level
        // with no arguments.
        mTag = attributes.EventCategory;
        mLogLevel = EventConstants.LogLevel.INFO;
        mFormat = attributes.EventName;
        mArgs = new Object[0];
        mEventTypeAttributes = attributes;

        // LinkedHashMap keeps insertion order, so the JSON lists the attributes, then the context,
        // then the items. Items are keyed by simple class name, so a later item of the same class
        // replaces an earlier one, and an item whose class is named EventContext or
        // EventTypeAttributes replaces that entry. Items must not be null, since getClass is
        // called on each.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("EventTypeAttributes", attributes);
        payload.put("EventContext", MobiLog.getLog().getEventContext());
        for (Object item : items) {
            payload.put(item.getClass().getSimpleName(), item);
        }
        mPayload = GSON.toJson(payload);
    }

    /**
     * @return The attributes, or null for a plain log entry.
     */
    public EventTypeAttributes getEventTypeAttributes() {
        return mEventTypeAttributes;
    }

    /**
     * @return The payload as JSON, or null for a plain log entry.
     */
    public String getPayload() {
        return mPayload;
    }
}
