/*
 * Collects appender choices and patterns through its setters, and configure() rebuilds the root
 * logger from them. Setters changed later take effect only on the next configure(). The level
 * setters act on log4j at once, independent of configure(). The two nested appenders format each
 * event with their layout and hand the text to Logcat or to Crashlytics.
 */
package com.symerex.client.connect.core.log;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

import java.io.File;
import java.io.IOException;

/**
 * Sets up log4j on Android: appenders to Logcat, to the Crashlytics log and to a rolling file,
 * each switched on by its setter before configure().
 */
public class MobiLogConfigurator {

    /**
     * File lines carry the date, the level padded to five characters, the thread name and the
     * message.
     */
    private static final String FILE_PATTERN = "%d %5p [%t]  - %m%n";
    /**
     * Once the file passes this size, it is rolled over to a backup and a new file is begun.
     */
    private static final String FILE_MAX_SIZE = "5MB";

    private boolean mUseCrashlyticsAppender;
    private String mCrashlyticsPattern = "%m%n";
    private boolean mUseLogCatAppender;
    private String mLogCatPattern = "%m%n";
    private boolean mUseFileAppender;

    public void setUseCrashlyticsAppender(boolean useCrashlyticsAppender) {
        mUseCrashlyticsAppender = useCrashlyticsAppender;
    }

    public void setCrashlyticsPattern(String crashlyticsPattern) {
        mCrashlyticsPattern = crashlyticsPattern;
    }

    public void setUseLogCatAppender(boolean useLogCatAppender) {
        mUseLogCatAppender = useLogCatAppender;
    }

    public void setLogCatPattern(String logCatPattern) {
        mLogCatPattern = logCatPattern;
    }

    public void setUseFileAppender(boolean useFileAppender) {
        mUseFileAppender = useFileAppender;
    }

    /**
     * Replaces the root logger's appenders with the ones switched on. The file goes to
     * mobilog.txt in the temporary directory (the app's cache directory on Android).
     */
    public void configure() {
        Logger root = Logger.getRootLogger();
        // Removing all appenders first means a second configure() does not add duplicates.
        root.removeAllAppenders();
        if (mUseLogCatAppender) {
            root.addAppender(new LogCatAppender(new PatternLayout(mLogCatPattern)));
        }
        if (mUseCrashlyticsAppender) {
            root.addAppender(new CrashlyticsAppender(new PatternLayout(mCrashlyticsPattern)));
        }
        if (mUseFileAppender) {
            try {
                File file = new File(System.getProperty("java.io.tmpdir"), "mobilog.txt");
                RollingFileAppender appender = new RollingFileAppender(new PatternLayout(FILE_PATTERN), file.getPath());
                appender.setMaxFileSize(FILE_MAX_SIZE);
                root.addAppender(appender);
            } catch (IOException e) {
                Log.e(MobiLogConfigurator.class.getSimpleName(), "Cannot open the log file", e);
            }
        }
    }

    public void setRootLevel(Level level) {
        Logger.getRootLogger().setLevel(level);
    }

    public void setLevel(String loggerName, Level level) {
        Logger.getLogger(loggerName).setLevel(level);
    }

    /**
     * Writes to Logcat under the logger's name, at the priority matching the log4j level.
     */
    private static class LogCatAppender extends AppenderSkeleton {

        LogCatAppender(Layout layout) {
            setLayout(layout);
        }

        @Override
        protected void append(LoggingEvent event) {
            int level = event.getLevel().toInt();
            // Levels map by threshold: WARN becomes Log.WARN, FATAL lies above ERROR and becomes
            // Log.ERROR, and TRACE lies below DEBUG and becomes Log.VERBOSE.
            int priority = level >= Level.ERROR_INT ? Log.ERROR : level >= Level.WARN_INT ? Log.WARN
                    : level >= Level.INFO_INT ? Log.INFO : level >= Level.DEBUG_INT ? Log.DEBUG : Log.VERBOSE;
            String tag = event.getLoggerName();
            // The tag is the last dotted segment of the logger name, so a.b.EventLog gives
            // EventLog. A name without a dot is used whole, because lastIndexOf returns -1.
            Log.println(priority, tag.substring(tag.lastIndexOf('.') + 1), layout.format(event));
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return true;
        }
    }

    /**
     * Adds each line to the Crashlytics log, which is sent with the next crash report.
     */
    private static class CrashlyticsAppender extends AppenderSkeleton {

        CrashlyticsAppender(Layout layout) {
            setLayout(layout);
        }

        @Override
        protected void append(LoggingEvent event) {
            Crashlytics.log(layout.format(event));
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return true;
        }
    }
}
