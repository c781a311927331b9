/*
 * Writes EventLog entries from an observed stream to log4j. onNext sends event entries to the log
 * at DEBUG with their category and payload. Plain log entries go through only if MobiLog says
 * their level is loggable. log formats the message with `{}` placeholders when the text contains
 * them, and with String.format otherwise. Completion and error notifications are ignored.
 */
package com.symerex.client.connect.core.log.logger;

import com.symerex.client.connect.core.log.EventLog;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.EventConstants;
import com.symerex.client.connect.core.log.event.EventTypeAttributes;
import com.symerex.client.util.MobiUtil;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.slf4j.helpers.MessageFormatter;

import rx.Observer;

public class ConsoleLogger implements Observer<EventLog> {

    public static final String TAG = ConsoleLogger.class.getSimpleName();
    /**
     * A message containing this marker is formatted with slf4j-style placeholders instead of
     * printf-style ones.
     */
    private final String LOG4J_TOKEN = "{}";

    public ConsoleLogger() {

    }

    private void log(String tag, EventConstants.LogLevel logLevel, String message, Object... args) {

        String formattedMessage = null;
        if(!MobiUtil.isValid(message)) {
            return;
        }

        // For example, "Event {} Payload {}" with args ("Login", json) becomes "Event Login
        // Payload ...", while "%d items" with 3 becomes "3 items". With no args the text is logged
        // verbatim, so a literal % is never parsed.
        if(MobiUtil.hasFirstItem(args)) {
            if(message.contains(LOG4J_TOKEN)) {
                // The args is truly a log4j format
                formattedMessage = MessageFormatter.arrayFormat(message, args).getMessage();
            } else {
                formattedMessage = String.format(message, args);
            }
        } else {
            // The args is not formatted at all
            formattedMessage = message;
        }

        if(MobiUtil.isValid(formattedMessage)) {
            // Passing MobiLog's class name as the caller class lets log4j find the real call site
            // by skipping the logging wrapper frames. No throwable is attached.
            Logger.getLogger(tag).log(MobiLog.class.getCanonicalName(), getLogLevel(logLevel), formattedMessage, null);
        }
    }

    /**
     * VERBOSE maps to Level.ALL. A null or unlisted level falls through to DEBUG.
     */
    private Level getLogLevel(EventConstants.LogLevel logLevel){
        if(logLevel == EventConstants.LogLevel.VERBOSE) {
            return Level.ALL;
        } else if (logLevel == EventConstants.LogLevel.DEBUG) {
            return  Level.DEBUG;
        } else if (logLevel == EventConstants.LogLevel.INFO) {
            return Level.INFO;
        } else if (logLevel == EventConstants.LogLevel.WARN) {
            return Level.WARN;
        } else if (logLevel == EventConstants.LogLevel.ERROR) {
            return Level.ERROR;
        } else return Level.DEBUG;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onNext(EventLog eventInfo) {
        // Handle log entries that wrap an event first
        EventTypeAttributes attributes = eventInfo.getEventTypeAttributes();
        // Event entries skip the MobiLog level check and always go to log4j at DEBUG under the
        // fixed "ConsoleLogger" tag.
        if (attributes != null && MobiUtil.isValid(attributes.EventCategory)) {
            // print both the event name and the payload JSON to the console for readability
            log("ConsoleLogger",
                    EventConstants.LogLevel.DEBUG,
                    "Event {} Payload {}",
                    attributes.EventCategory,
                    eventInfo.getPayload());
        } else {
            // Otherwise, handle a basic logger
            if (MobiLog.getLog().isLoggable(eventInfo.mLogLevel) && MobiUtil.isValid(eventInfo.mFormat)) {
                // mArgs is forwarded as the varargs array, so its elements become the format
                // arguments.
                log(eventInfo.mTag, eventInfo.mLogLevel, eventInfo.mFormat, eventInfo.mArgs);
            }
        }
    }
}
