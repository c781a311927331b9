package com.symerex.client.connect.core.log;

import android.content.Context;

import org.apache.log4j.Level;

/**
 * Centralized place for Log4j configuration.
 * 
 */
public class ConfigureLog4J {

    /**
     * Size of log file.
     */
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024;

    /**
     * Crash Analytics.
     */
    private static final boolean ENABLE_CRASHLYTICS = true;

    /**
     * Logcat Android layout pattern.
     */
    private static final String LOGCAT_PATTERN = "%5p [%t]  - %m%n";

    /**
     * Enable logging to LogCat appender.
     */
    private static final boolean ENABLE_LOGCAT = true;

    /**
     * File logger pattern.
     */
    private static final String FILE_PATTERN = "%d %5p [%t]  - %m%n";

    /**
     * Enable logging to file appender.
     */
    private static final boolean ENABLE_FILE = false;

    /**
     * Log file path.
     */
    private static StringBuilder logPath;

    /**
     * Configure log4j.
     * 
     * @param context
     *            The application context.
     */
    public static void configure(Context context) {

        // Crashlytics reuses the Logcat pattern, which has no %d date field, unlike FILE_PATTERN.
        MobiLogConfigurator logConfigurator = new MobiLogConfigurator();
        logConfigurator.setUseCrashlyticsAppender(ENABLE_CRASHLYTICS);
        logConfigurator.setCrashlyticsPattern(LOGCAT_PATTERN);

        logConfigurator.setUseLogCatAppender(ENABLE_LOGCAT);
        logConfigurator.setLogCatPattern(LOGCAT_PATTERN);

        logConfigurator.setUseFileAppender(ENABLE_FILE);

        // configure() builds the appenders chosen above; the root and per-class levels are applied
        // only after it.
        logConfigurator.configure();

        // With the root at ALL every level passes by default, and only the three EPG view classes
        // below are narrowed to INFO.
        logConfigurator.setRootLevel(Level.ALL);

        // Set specific class level as needed.
        logConfigurator.setLevel("com.symerex.client.connect.core.epg.view.EpgContentView", Level.INFO);
        logConfigurator.setLevel("com.symerex.client.connect.core.epg.view.EpgLiveBtnView", Level.INFO);
        logConfigurator.setLevel("com.symerex.client.connect.core.epg.view.EpgView", Level.INFO);

    }

    /**
     * Gets the current log file location.
     * 
     * @return The current log file location.
     */
    public static String getLogPath() {
        // Returns null while logPath is unassigned, so callers must handle a null path.
        return logPath != null ? logPath.toString() : null;
    }
}
