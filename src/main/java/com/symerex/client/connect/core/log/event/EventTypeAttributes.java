/*
 * Holds the category, name and label that every event passes to its EventLog base. The fields are
 * final. The label may be null, as the video events pass none.
 */
package com.symerex.client.connect.core.log.event;

/**
 * Names an event: its category, its name and an optional label. The loggers use the category to
 * tell events from plain log entries.
 */
public class EventTypeAttributes {
    public final String EventCategory;
    public final String EventName;
    public final String EventLabel;

    public EventTypeAttributes(String category, String name, String label) {
        EventCategory = category;
        EventName = name;
        EventLabel = label;
    }
}
