/*
 * Queries ConnectivityManager, WifiManager, TelephonyManager and the airplane-mode setting to
 * describe the active connection. getNetworkInfo is the main path: it fills a SymeRexNetworkInfo
 * whose fields start as unknown and are overwritten only for a connected network. It maps the
 * platform type, and for mobile the radio subtype, to both NetworkType and the analytics naming.
 * The signal helpers turn a missing service, an old platform or a SecurityException into -1.
 */
package com.symerex.client.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Reads the state of the active data connection from the platform.
 */
public final class NetworkUtil {

    /** Levels reported by signalStrength run from 0 (none) to 4 (full); -1 when unknown. */
    public static final int SIGNAL_LEVELS = 5;

    private NetworkUtil() {
    }

    /**
     * Connection kind as reported to analytics.
     */
    public enum GANetworkType {
        WIFI("WiFi"),
        ETHERNET("Ethernet"),
        CELLULAR_4G("4G"),
        CELLULAR_3G("3G"),
        CELLULAR_2G("2G"),
        UNKNOWN("Unknown");

        private final String mValue;

        GANetworkType(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Snapshot of the active connection.
     */
    public static class SymeRexNetworkInfo {
        /** Kind of the active connection, UNKNOWN when there is none. */
        public NetworkType networkType = NetworkType.UNKNOWN;
        /** The same kind as analytics names it. */
        public GANetworkType gaNetworkType = GANetworkType.UNKNOWN;
        /** Platform name of the connection subtype, for example "LTE" or "WIFI"; "" when none. */
        public String subTypeName = "";
        /** Signal level from 0 to 4, -1 when unknown. */
        public int signalStrength = -1;
        /** True when the connection is up. */
        public boolean isConnected;

        @Override
        public String toString() {
            // Used for logging, and leaves out the analytics type.
            return networkType + "/" + subTypeName + " connected=" + isConnected + " signal=" + signalStrength;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        // A null context or a missing connectivity service gives null, which every caller treats
        // as no connection.
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * @return true when a data connection is up
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, which means off, and a null context also gives false.
        return context != null
                && Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Describes the active connection. With no connection every field keeps its "unknown" value.
     */
    public static SymeRexNetworkInfo getNetworkInfo(Context context) {
        SymeRexNetworkInfo result = new SymeRexNetworkInfo();
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is not connected returns the defaults, with isConnected false.
        if (info == null || !info.isConnected()) {
            return result;
        }
        result.isConnected = true;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                result.networkType = NetworkType.WIFI;
                result.gaNetworkType = GANetworkType.WIFI;
                result.subTypeName = info.getTypeName();
                // Only Wi-Fi and cellular connections get a signal level; Ethernet and other types
                // keep -1.
                result.signalStrength = getWifiSignalLevel(context);
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                result.networkType = NetworkType.ETH;
                result.gaNetworkType = GANetworkType.ETHERNET;
                result.subTypeName = info.getTypeName();
                break;
            case ConnectivityManager.TYPE_WIMAX:
                result.networkType = NetworkType.LTE;
                result.gaNetworkType = GANetworkType.CELLULAR_4G;
                result.subTypeName = info.getTypeName();
                result.signalStrength = getCellSignalLevel(context);
                break;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                // The subtype picks the generation, so an LTE subtype gives LTE and CELLULAR_4G,
                // and an HSPA subtype gives _3G and CELLULAR_3G.
                result.networkType = getMobileNetworkType(info.getSubtype());
                result.gaNetworkType = toGANetworkType(result.networkType);
                result.subTypeName = info.getSubtypeName() != null ? info.getSubtypeName() : "";
                result.signalStrength = getCellSignalLevel(context);
                break;
            default:
                // Any other connected type keeps UNKNOWN but still records its type name.
                result.subTypeName = info.getTypeName() != null ? info.getTypeName() : "";
                break;
        }
        return result;
    }

    private static NetworkType getMobileNetworkType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            // NR shares the LTE bucket, so a 5G link reports as "lte" and 4G.
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.LTE;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType._3G;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType._2G;
            // Unlisted subtypes, including NETWORK_TYPE_UNKNOWN, give UNKNOWN.
            default:
                return NetworkType.UNKNOWN;
        }
    }

    private static GANetworkType toGANetworkType(NetworkType type) {
        // Only mobile results reach this, so WIFI and ETH never arrive here, and UNKNOWN maps to
        // UNKNOWN.
        switch (type) {
            case LTE:
                return GANetworkType.CELLULAR_4G;
            case _3G:
                return GANetworkType.CELLULAR_3G;
            case _2G:
                return GANetworkType.CELLULAR_2G;
            default:
                return GANetworkType.UNKNOWN;
        }
    }

    private static int getWifiSignalLevel(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
            // calculateSignalLevel spreads the RSSI over SIGNAL_LEVELS buckets, which gives 0 to
            // 4. Without connection info the level is -1.
            return wifiInfo != null ? WifiManager.calculateSignalLevel(wifiInfo.getRssi(), SIGNAL_LEVELS) : -1;
        } catch (SecurityException e) {
            // A denied permission gives -1 instead of failing the whole snapshot.
            return -1;
        }
    }

    private static int getCellSignalLevel(Context context) {
        // TelephonyManager.getSignalStrength exists only from API 28, so older platforms always
        // report -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return -1;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SignalStrength strength = tm != null ? tm.getSignalStrength() : null;
            // getLevel yields 0 to 4, the same scale as Wi-Fi, and a missing signal object gives
            // -1.
            return strength != null ? strength.getLevel() : -1;
        } catch (SecurityException e) {
            return -1;
        }
    }
}
