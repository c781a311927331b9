/*
 * Gives the current time from the server clock and formats dates with SimpleDateFormat instances
 * cached by pattern. Every public formatter goes through the synchronized format method, which
 * creates a formatter for the default locale on first use of a pattern. onLocaleChanged empties
 * the cache, so the next call builds formatters for the new locale.
 */
package com.symerex.client.connect.core.util;

import com.symerex.client.util.ServerClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The current time (the server's clock) and the date and time texts shown in the app, formatted
 * for the device locale. Formatters are cached until the locale changes.
 */
public final class DateTimeHelper {

    private static final Map<String, SimpleDateFormat> sFormats = new HashMap<>();

    private DateTimeHelper() {
    }

    /**
     * Uses server time, not the device clock, so the times shown and compared follow ServerClock.
     */
    public static long getCurrentTimeMillis() {
        return ServerClock.getInstance().getCurrentServerTimeMillis();
    }

    public static long getCurrentTimeSeconds() {
        // Integer division truncates, so 1999 ms gives 1 s.
        return getCurrentTimeMillis() / 1000L;
    }

    /** Drops the cached formatters so the next texts use the new locale. */
    public static synchronized void onLocaleChanged() {
        sFormats.clear();
    }

    /**
     * Synchronized because SimpleDateFormat instances are not thread-safe and the cached ones are
     * shared by all callers.
     */
    private static synchronized String format(String pattern, Date date) {
        SimpleDateFormat format = sFormats.get(pattern);
        if (format == null) {
            // The locale is read only when a formatter is created, so after a locale change
            // without onLocaleChanged the old locale stays.
            format = new SimpleDateFormat(pattern, Locale.getDefault());
            sFormats.put(pattern, format);
        }
        return format.format(date);
    }

    /** For example "7:30 PM". */
    public static String getTimeInFormatHMMA(Date date) {
        return format("h:mm a", date);
    }

    /** For example "03/15/17". */
    public static String getDateInFormatMMDDYY(Date date) {
        return format("MM/dd/yy", date);
    }

    /** For example "March 15, 2017". */
    public static String getDateInFormatMMMMDDYY(Date date) {
        return format("MMMM dd, yyyy", date);
    }

    /** For example "Wednesday". */
    public static String getDateInFormatEEEE(Date date) {
        return format("EEEE", date);
    }

    /** For example "Wednesday 7:30", to be followed by " - " and an end time. */
    public static String getDateInFormatEEEEHMM(Date date) {
        return format("EEEE h:mm", date);
    }

    /** For example "20170315193000". */
    public static String getDateInFormatYYYYMMDDHHMMSS(long timeMillis) {
        return format("yyyyMMddHHmmss", new Date(timeMillis));
    }

    /** A time range such as "7:00 - 8:30 PM". */
    public static String getStartEndTimeInFormatHMM(long startMillis, long endMillis) {
        // The start time has no AM/PM marker, so a range from 11:00 to 13:00 reads "11:00 - 1:00
        // PM".
        return format("h:mm", new Date(startMillis)) + " - " + format("h:mm a", new Date(endMillis));
    }
}
