/*
 * Mutable record describing one network interface, filled field by field by NetworkHandler;
 * netClass tells which family it is and netLevel indexes the matching type-name table.
 */
package com.symerex.client.mediaEngine.utils;

public class NetworkInfo {
    public static final String WIFI = "wifi";
    public static final String WIMAX = "wimax";
    public static final String GSM = "gsm";
    public static final String CDMA = "cdma";
    public static final String ETH = "eth";

    /**
     * Indexed by the LEVEL_GSM_* values, so levels 3 to 5 all read "HSPA".
     */
    public static final String[] GSM_TYPES = { "GPRS", "EDGE", "UMTS", "HSPA", "HSPA","HSPA", "LTE", "HSPAP"};

    public static final int LEVEL_GSM_GPRS = 0;
    public static final int LEVEL_GSM_EDGE = 1;
    public static final int LEVEL_GSM_UMTS = 2;
    public static final int LEVEL_GSM_HSDPA = 3;
    public static final int LEVEL_GSM_HSUPA = 4;
    public static final int LEVEL_GSM_HSPA = 5;
    public static final int LEVEL_GSM_LTE = 6;
    public static final int LEVEL_GSM_HSPAP = 7;

    /**
     * Indexed by the LEVEL_CDMA_* values, e.g. LEVEL_CDMA_EVDOrA (2) reads "DORA".
     */
    public static final String[] CDMA_TYPES = { "1XRTT", "EVDO", "DORA","DORB","DORA","LTE"};

    public static final int LEVEL_CDMA_1xRTT = 0;
    public static final int LEVEL_CDMA_EVDO = 1;
    public static final int LEVEL_CDMA_EVDOrA = 2;
    public static final int LEVEL_CDMA_EVDOrB = 3;
    public static final int LEVEL_CDMA_EHRPD = 4;
    public static final int LEVEL_CDMA_LTE = 5;

    public static final int NETWORK_CLASS_GSM = 0;
    public static final int NETWORK_CLASS_CDMA = 1;
    public static final int NETWORK_CLASS_WIFI = 2;
    public static final int NETWORK_CLASS_WIMAX = 3;
    public static final int NETWORK_CLASS_ETH = 4;
    public static final int NETWORK_CLASS_UNKNOWN = -1;

    public static final int LEVEL_UNKNOWN = -1;

    public int netClass;
    /**
     * Index into GSM_TYPES or CDMA_TYPES according to netClass, or LEVEL_UNKNOWN (-1) when no type
     * matched.
     */
    public int netLevel;

    public String netName;

    public String bsid;
    public String nid;
    public String sid;
    public String cellid;
    public String lac;
    public String[] apns;
    public String mobileCountryCode;
    public String mobileNetworkCode;
    public boolean isRoaming;
    public boolean active;

    /**
     * Starts as an unknown, inactive network; fields not set here stay null or false until
     * NetworkHandler fills them.
     */
    public NetworkInfo() {
        netClass = NETWORK_CLASS_UNKNOWN;
        netLevel = LEVEL_UNKNOWN;
        mobileCountryCode = null;
        mobileNetworkCode = null;
        active = false;
    }
}
