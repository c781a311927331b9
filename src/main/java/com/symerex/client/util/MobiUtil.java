/*
 * Static helpers for null- and blank-aware emptiness checks, first-element tests, joining and
 * splitting comma lists, lenient int parsing and cleaning deep-link path segments. None of them
 * keeps state, and null input gives false, an empty result or the default instead of an exception.
 */
package com.symerex.client.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Null-safe checks and list/string conversions shared by the client libraries.
 */
public final class MobiUtil {

    private MobiUtil() {
    }

    public static boolean isEmpty(String value) {
        // Whitespace-only strings count as empty, so isValid("  ") is false.
        return value == null || value.trim().length() == 0;
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isValid(String value) {
        return !isEmpty(value);
    }

    public static boolean isValid(Collection<?> values) {
        return !isEmpty(values);
    }

    /**
     * Only a null check. A String or collection whose static type is Object lands here, so an
     * empty one still counts as valid.
     */
    public static boolean isValid(Object value) {
        return value != null;
    }

    /** True when the list has an element at index 0 that is not null. */
    public static boolean hasFirstItem(List<?> list) {
        // get(0) is called only after the emptiness check, so an empty list returns false instead
        // of throwing.
        return list != null && !list.isEmpty() && list.get(0) != null;
    }

    /** True when the array has an element at index 0 that is not null. */
    public static boolean hasFirstItem(Object[] array) {
        return array != null && array.length > 0 && array[0] != null;
    }

    public static String listToString(List<?> list, String separator) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (Object item : list) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                // Items are appended through String.valueOf, so a null item shows up as "null".
                sb.append(item);
            }
        }
        return sb.toString();
    }

    public static String listToCSV(List<?> list) {
        return listToString(list, ",");
    }

    public static List<String> CSVToList(String csv) {
        List<String> list = new ArrayList<>();
        if (isValid(csv)) {
            // "a, ,b" gives ["a", "b"]: blank parts are dropped and the rest are trimmed. Null or
            // blank input gives an empty list.
            for (String item : csv.split(",")) {
                if (isValid(item)) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            // Surrounding spaces are allowed, so " 42 " gives 42, while null, "" or "4.2" give the
            // default.
            return Integer.parseInt(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Cleans the path segments of a deep-link URI: empty segments are dropped and the rest are
     * trimmed, in order. A details link such as scheme://host/movie/123 gives ["movie", "123"], so
     * the content id is always the last entry; a play link scheme://host/movie/play/123 gives
     * ["movie", "play", "123"], with "play" at PathQueryConstants.DEEPLINK_PATH_PLAY_POSITION.
     * PathHelper form-encodes each segment (a space becomes '+') and Uri decodes only %XX escapes,
     * so a '+' is turned back into a space: scheme://host/network/Cinema+One gives "Cinema One".
     *
     * @return a new list, empty when there are no segments
     */
    public static List<String> parsePathSegments(List<String> segments) {
        List<String> parsed = new ArrayList<>();
        if (segments != null) {
            for (String segment : segments) {
                if (isValid(segment)) {
                    parsed.add(segment.replace('+', ' ').trim());
                }
            }
        }
        return parsed;
    }
}
