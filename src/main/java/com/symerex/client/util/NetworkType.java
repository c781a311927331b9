/*
 * A fixed set of connection kinds, each paired with the string that getValue returns.
 */
package com.symerex.client.util;

/**
 * Kind of the active data connection. The value is the lower-case name sent to the server and
 * used to pick a stream variant.
 */
public enum NetworkType {
    WIFI("wifi"),
    ETH("eth"),
    LTE("lte"),
    /**
     * Enum constant names cannot start with a digit, hence the leading underscore; getValue still
     * gives "3g".
     */
    _3G("3g"),
    _2G("2g"),
    UNKNOWN("unknown");

    private final String mValue;

    NetworkType(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
