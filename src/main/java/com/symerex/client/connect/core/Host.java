/*
 * Holds fixed data and secure host names plus product, carrier and version strings as compile-time
 * String constants.
 */
package com.symerex.client.connect.core;

public class Host {
    public static final String HOST = "data-prod.example";
    public static final String SECURE_HOST = "auth-prod.example";

    public static final String PRODUCT = "connect";
    public static final String CARRIER = "tmobile";
    public static final String VERSION = "7.0";
}
