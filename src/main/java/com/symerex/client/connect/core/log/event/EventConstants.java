/*
 * Holds the log levels and the event category names used when events are built and filtered. The
 * private constructor keeps this holder from being instantiated.
 */
package com.symerex.client.connect.core.log.event;

/**
 * Constants shared by MobiLog, its loggers and the events.
 */
public final class EventConstants {

    /**
     * Log levels, declared from least to most severe: MobiLog.isLoggable compares their
     * positions, so ALWAYS, declared last, passes any limit.
     */
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARN, ERROR, ALWAYS
    }

    /**
     * Event categories.
     */
    public static final String CATEGORY_AUTH = "Auth";
    public static final String CATEGORY_VIDEO = "Video";
    public static final String CATEGORY_SUBSCRIPTION = "Subscription";

    private EventConstants() {
    }
}
