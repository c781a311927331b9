/*
 * Collects connectivity details from Android system services into NetworkInfo records and labels
 * the interface in use. networks() fetches one ConnectivityManager and passes it to the mobile,
 * WiMAX, Wi-Fi and Ethernet getters, each of which builds its own record or returns null. For
 * cellular data, getMobileInfo chooses GSM or CDMA by phone type and delegates to getMobileState,
 * which fills operator codes, cell ids through addCellInfo, a level index and, for GSM, the APN
 * list through enumerateApns. The static getActiveInterface and mapNetworkType work without an
 * instance and turn the connected interface into a label, optionally through a JSON mapping
 * supplied by AndroidUtil.
 */
package com.symerex.client.mediaEngine.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import com.symerex.client.sys.media.AndroidMediaPlayerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NetworkHandler {
    private final Context ctx;

    /**
     * Cached override for the mobile country code: null means the env file has not been read yet,
     * and an empty string means it was read and had no value, so getMobileState looks it up once
     * per instance. env_mnc below follows the same rule.
     */
    private String env_mcc = null ;
    private String env_mnc = null ;
    /**
     * Last label computed by getActiveInterface; it is static, so every caller sees the most
     * recent result, and that method resets it to "unknown" on each call.
     */
    private static String activeInterface = null;
    private static AndroidMediaPlayerManager.AndroidPlayback playback;
    public static final String TAG = "MobiNetworkHandler";

    /**
     * Order matters: getMobileState sets netLevel to the index of the name whose
     * TelephonyManager.NETWORK_TYPE_ constant equals the current network type, so these positions
     * line up with NetworkInfo.LEVEL_GSM_*, e.g. HSDPA at index 3 gives LEVEL_GSM_HSDPA.
     */
    protected static final String[] GSM_NETWORK_TYPES  =
        { "GPRS", "EDGE", "UMTS", "HSDPA", "HSUPA", "HSPA" , "LTE" , "HSPAP"};

    /**
     * Same role for CDMA phones; positions match NetworkInfo.LEVEL_CDMA_*, e.g. EVDO_B at index 3
     * gives LEVEL_CDMA_EVDOrB.
     */
    protected static final String[] CDMA_NETWORK_TYPES =
        { "1xRTT","EVDO_0", "EVDO_A", "EVDO_B", "EHRPD", "LTE" };

    /**
     * Passed to ConnectivityManager.getNetworkInfo as the connectivity type id for WiMAX by
     * getActiveInterface and getWimaxInfo.
     */
    public static final int TYPE_WIMAX = 6;

    // Value must be same as whats in android.telephony.NETWORK_TYPE_HSPAP.
    public static final int TYPE_HSPAP = 15;

    /**
     * Content provider that enumerateApns queries for its apn column.
     */
    private static final String CARRIERS_URI = "content://telephony/carriers";

    /**
     * Turns a TelephonyManager network subtype into a short name, with "UNKNOWN" for any value not
     * listed; mapNetworkType prefixes the result with "NETWORK_TYPE_" to match entries in an
     * application mapping, so TYPE_HSPAP (15) becomes "NETWORK_TYPE_HSPAP".
     */
    public static String getNetworkTypeName(int networkType) {
        String res;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                res = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                res = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                res = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                res = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                res = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                res = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                res = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                res = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                res = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                res = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                res = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                res = "EVDO_B";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                res = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                res = "EHRPD";
                break;
            case TYPE_HSPAP:
                res = "HSPAP";
                break;
            default:
                res = "UNKNOWN";
        }
        return res;
    }

    /**
     * The context is the source of every system service, the package manager and the content
     * resolver used by the instance methods.
     */
    public NetworkHandler(Context c) {
        ctx = c;
    }

    /**
     * Checks Wi-Fi, then WiMAX, then mobile, then Ethernet, and the first connected one decides
     * the label; only the mobile case consults mapNetworkType, passing the type name and subtype.
     * A null NetworkInfo for an absent type counts as not connected, and when nothing is connected
     * the result is "unknown".
     */
    public static String getActiveInterface(Context context) {
        ConnectivityManager cMgr = (ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reset first so a label from an earlier call is not returned when nothing is connected
        // now.
        activeInterface = "unknown";

        android.net.NetworkInfo nInfo = cMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (nInfo != null && nInfo.isConnected()) {
            activeInterface = "WIFI";
        } else {
            nInfo = cMgr.getNetworkInfo(TYPE_WIMAX);
            if (nInfo != null && nInfo.isConnected()) {
                activeInterface = "WIMAX";
            } else {
                nInfo = cMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (nInfo != null && nInfo.isConnected()) {
                    activeInterface = mapNetworkType(nInfo.getTypeName(),
                        nInfo.getSubtype());
                } else {
                    nInfo = cMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                    if (nInfo != null && nInfo.isConnected()) {
                        activeInterface = "ETHERNET";
                    }
                }
            }
        }
        return activeInterface;
    }

    /**
     * Without an application mapping, the type name selects the family and, for "mobile" or
     * "Cellular", the subtype picks an entry from NetworkInfo.GSM_TYPES or CDMA_TYPES: HSUPA gives
     * GSM_TYPES[5], which reads "HSPA", and CDMA is reported as 1xRTT, giving "1XRTT". Unmatched
     * names or subtypes give "unknown".
     */
    public static String mapNetworkType(String name, int sType) {
        String mapping = AndroidUtil.getNetMapping();
        String network_type = "unknown";

        if (mapping == null) {
            System.out.println("Using Default network mapping\n");

            if ( "mobile".equalsIgnoreCase(name) ||
                    "Cellular".equalsIgnoreCase(name)) {
                switch (sType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        network_type = NetworkInfo.GSM_TYPES[NetworkInfo.LEVEL_GSM_GPRS];
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        network_type = NetworkInfo.GSM_TYPES[NetworkInfo.LEVEL_GSM_EDGE];
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        network_type = NetworkInfo.GSM_TYPES[NetworkInfo.LEVEL_GSM_UMTS];
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        network_type = NetworkInfo.CDMA_TYPES[NetworkInfo.LEVEL_CDMA_1xRTT];
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        network_type = NetworkInfo.CDMA_TYPES[NetworkInfo.LEVEL_CDMA_EVDO];
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        network_type = NetworkInfo.CDMA_TYPES[NetworkInfo.LEVEL_CDMA_EVDOrA];
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        network_type = NetworkInfo.GSM_TYPES[NetworkInfo.LEVEL_GSM_HSPA];
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        network_type = NetworkInfo.CDMA_TYPES[NetworkInfo.LEVEL_CDMA_EVDOrB];
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        network_type = NetworkInfo.CDMA_TYPES[NetworkInfo.LEVEL_CDMA_LTE];
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    network_type = NetworkInfo.CDMA_TYPES[NetworkInfo.LEVEL_CDMA_EHRPD];
                        break;
                    case TYPE_HSPAP:
                        network_type = NetworkInfo.GSM_TYPES[NetworkInfo.LEVEL_GSM_HSPAP];
                        break;
                    default:
                        network_type= "unknown";
                        break;
                }
            } else if ("wifi".equalsIgnoreCase(name)) {
                network_type = "WIFI";
            } else if ("wimax".equalsIgnoreCase(name)) {
                network_type = "WIMAX";
            } else if ("ethernet".equalsIgnoreCase(name)) {
                network_type = "ETHERNET";
            } else {
                network_type= "unknown";
            }
        } else {
            System.out.println("Application has overridden network mapping\n");
            try {
                // In override mode the name argument is ignored: the mapping is a JSON object
                // whose keys are the labels to return and whose values are arrays of
                // "NETWORK_TYPE_" strings. With {"3G":["NETWORK_TYPE_UMTS"]} and a UMTS subtype,
                // the search returns "3G", the first key in names() order whose array holds the
                // string; no match leaves "unknown".
                String networkName = "NETWORK_TYPE_" + getNetworkTypeName(sType);
                JSONObject obj = new JSONObject(mapping);
                JSONArray arrays = obj.names();
                for (int k = 0; k < arrays.length(); k++){
                    JSONArray types = (JSONArray) obj.get(arrays.getString(k));
                    for (int j = 0; j < types.length(); j++) {
                        if (networkName.equals(types.get(j))) {
                            network_type = arrays.getString(k);
                            /* found the network */
                            return network_type;
                        }
                    }
                }
            } catch (JSONException e) {
                // Unparseable mapping JSON yields "unknown" rather than falling back to the
                // default table.
                e.printStackTrace();
                network_type = "unknown";
            }
        }

    return network_type;
    }

    /**
     * Builds the cellular record for one phone class; netNames must be the list for that class so
     * the index found is a valid level for it.
     */
    private NetworkInfo getMobileState(TelephonyManager tphone, int netClass,
            String[] netNames) throws SecurityException {
        NetworkInfo info = new NetworkInfo();
        info.netClass = netClass;
        String providerId = tphone.getNetworkOperator();
        // The operator string starts with the three-digit country code and the rest is the network
        // code, e.g. "310260" splits into "310" and "260"; strings of three characters or fewer
        // leave both codes null.
        if (providerId != null && providerId.length() > 3) {
            info.mobileCountryCode = providerId.substring(0, 3);
            info.mobileNetworkCode = providerId.substring(3);
        }

        //If mcc/mnc is in environment override these
        if (env_mcc == null)
        {
            env_mcc =  AndroidUtil.getEnvFileProperty("ri1");
            if (env_mcc == null) {
                env_mcc = "";
            }
        }

        if (env_mnc == null)
        {
            env_mnc = AndroidUtil.getEnvFileProperty("ri2");
            if (env_mnc == null) {
                env_mnc = "";
            }
        }

        // Non-empty values from env properties ri1 and ri2 replace the codes read from the
        // operator string.
        if (env_mcc != null && env_mcc.length() > 0) {
            info.mobileCountryCode = env_mcc;
        }
        if (env_mnc != null && env_mnc.length() > 0) {
            info.mobileNetworkCode = env_mnc;
        }

        CellLocation loc = tphone.getCellLocation();

        addCellInfo(loc, info);
        String opName = tphone.getNetworkOperatorName();
        if (opName != null) {
            info.netName = opName;
        }

        int state = tphone.getNetworkType();

        // Each name is looked up as a TelephonyManager static field; the first whose value equals
        // the current type sets netLevel, and if none match it stays LEVEL_UNKNOWN.
        for (int i = 0; i < netNames.length; i++) {
            try {
                Field f =
                        TelephonyManager.class.getField(
                                "NETWORK_TYPE_" + netNames[i]);
                // Boxing state lets it be compared with the Integer that the reflective field read
                // returns.
                if (new Integer(state).equals(f.get(null))) {
                    info.netLevel = i;
                    break;
                }
            } catch (NoSuchFieldException e) {
                /*
                 * The constant is missing on this platform version; skip it.
                 */
            } catch (IllegalArgumentException e) {
                /*
                 * Should never occur
                 */
            } catch (IllegalAccessException e) {
                /*
                 * Should never occur
                 */
            }
        }

        // APNs are listed only for GSM records; CDMA records keep apns null.
        if (netClass == NetworkInfo.NETWORK_CLASS_GSM) {
            enumerateApns(info);
        }
        return info;
    }


    /**
     * Fills result.apns with one entry per carrier row, in cursor order; a SecurityException, a
     * null cursor or an empty cursor leaves apns null.
     */
    private void enumerateApns(NetworkInfo result) {
        Cursor c;
        try {
            c = ctx.getContentResolver().query(
                    Uri.parse(CARRIERS_URI), new String[] {"apn"},
                    null, null, null);
        } catch (SecurityException e) {
            return;
        }
        if (c == null)
            return;
        if (c.moveToFirst()) {
            int num = c.getCount();
            result.apns = new String[num];
            int cidx = c.getColumnIndex("apn");
            for (int i = 0; i < num; i++) {
                result.apns[i] = c.getString(cidx);
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * Chooses getters by the runtime class name of the location and stores their Integer results
     * as decimal strings. Each getter is called reflectively in its own try, so one failure leaves
     * only that field null; a null location or any other class adds nothing.
     */
    public void addCellInfo(CellLocation loc, NetworkInfo result) {
        if (loc == null) {
            return;
        }
        String className = loc.getClass().getName();
        if ("android.telephony.cdma.CdmaCellLocation".equals(className)) {
            try {
                Class<?> cl = Class.forName("android.telephony.cdma.CdmaCellLocation");
                Method m = cl.getMethod("getBaseStationId", new Class[0]);
                Object ret = m.invoke(loc);
                if (ret instanceof Integer) {
                    result.bsid = ((Integer) ret).toString();
                }
            } catch (Exception e) {
                /*
                 * Just don't include the bsid if _any_ of the above fails...
                 */
            }
            try {
                Class<?> cl = Class.forName("android.telephony.cdma.CdmaCellLocation");
                Method m = cl.getMethod("getSystemId", new Class[0]);
                Object ret = m.invoke(loc);
                if (ret instanceof Integer) {
                    result.sid = ((Integer) ret).toString();
                }
            } catch (Exception e) {
                /*
                 * Just don't include the sid if _any_ of the above fails...
                 */
            }
            try {
                Class<?> cl = Class.forName("android.telephony.cdma.CdmaCellLocation");
                Method m = cl.getMethod("getNetworkId", new Class[0]);
                Object ret = m.invoke(loc);
                if (ret instanceof Integer) {
                    result.nid = ((Integer) ret).toString();
                }
            } catch (Exception e) {
                /*
                 * Just don't include the nid if _any_ of the above fails...
                 */
            }
        } else if ("android.telephony.gsm.GsmCellLocation".equals(className)) {
            try {
                Class<?> cl = Class.forName("android.telephony.gsm.GsmCellLocation");
                Method m = cl.getMethod("getCid", new Class[0]);
                Object ret = m.invoke(loc);
                if (ret instanceof Integer) {
                    result.cellid = ((Integer) ret).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Class<?> cl = Class.forName("android.telephony.gsm.GsmCellLocation");
                Method m = cl.getMethod("getLac", new Class[0]);
                Object ret = m.invoke(loc);
                if (ret instanceof Integer) {
                    result.lac = ((Integer) ret).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A CDMA record with a GSM-style location takes its base station, network and system
            // ids from system properties instead.
            if (result.netClass == NetworkInfo.NETWORK_CLASS_CDMA) {
                 /*
                  * CdmaCellLocation info is located in system properties.
                  * UNDOCUMENTED!
                  */

                 try {
                     result.bsid = AndroidUtil.getSystemProperty("ril.cdma.bid");
                     result.nid = AndroidUtil.getSystemProperty("ril.cdma.nid");
                     result.sid = AndroidUtil.getSystemProperty("ril.cdma.sid");
                 } catch (Exception e) {
                     /*
                      * Don't include the info...
                      */
                 }
             }
        }
    }

    /**
     * Returns null when the device has no Wi-Fi feature, otherwise always a record whose active
     * flag reflects whether Wi-Fi is connected. Class and SSID are filled unless filterDisabled is
     * set and Wi-Fi is not connected, in which case the record keeps NETWORK_CLASS_UNKNOWN and a
     * null name.
     */
    protected NetworkInfo getWifiInfo(ConnectivityManager cMgr,boolean filterDisabled) {
        if (!ctx.getPackageManager().hasSystemFeature(
                   PackageManager.FEATURE_WIFI)) {
            return null;
        }
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        NetworkInfo result = null;
        android.net.NetworkInfo nwi = cMgr.getNetworkInfo(
            ConnectivityManager.TYPE_WIFI);
        result = new NetworkInfo();
        result.active = nwi != null && nwi.isConnected();
        if (!(filterDisabled && !result.active)) {
            result.netClass = NetworkInfo.NETWORK_CLASS_WIFI;
            WifiInfo winfo = wm.getConnectionInfo();
            result.netName = winfo.getSSID();
        }
        return result;
    }

    /**
     * Returns null only when the device reports no telephony feature and there is no mobile
     * NetworkInfo either.
     */
    protected NetworkInfo getMobileInfo(ConnectivityManager cMgr) {
        android.net.NetworkInfo nwi = cMgr.getNetworkInfo(
            ConnectivityManager.TYPE_MOBILE);
        if (!ctx.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY) && nwi == null) {
            return null;
        }
        NetworkInfo result;
        TelephonyManager tphone = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tphone.getPhoneType();
        // When the public call reports no phone, getCurrentPhoneType is tried through reflection;
        // if that fails the type stays NONE and the record carries no mobile details.
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            try {
                Method m = TelephonyManager.class.getMethod("getCurrentPhoneType");
                phoneType = (Integer) m.invoke(tphone);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
            result = getMobileState(tphone, NetworkInfo.NETWORK_CLASS_GSM,
                GSM_NETWORK_TYPES);
        } else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
            result = getMobileState(tphone, NetworkInfo.NETWORK_CLASS_CDMA,
                CDMA_NETWORK_TYPES);
        } else {
            /*
             * Unknown phone type: report an entry without mobile details.
             */
            result = new NetworkInfo();
        }
        if (nwi != null) {
            android.net.NetworkInfo.State state = nwi.getState();
            // A suspended mobile connection counts as active here, unlike the isConnected checks
            // used for the other interfaces.
            result.active = (state == android.net.NetworkInfo.State.CONNECTED ||
                state  == android.net.NetworkInfo.State.SUSPENDED);
            result.isRoaming = nwi.isRoaming();
        }
        return result;
    }

    /**
     * Returns null without the telephony feature, or when no WiMAX NetworkInfo exists or its type
     * name is not "wimax"; the record's name comes from the telephony operator.
     */
    protected NetworkInfo getWimaxInfo(ConnectivityManager cMgr) {
        if (!ctx.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY)) {
            return null;
        }
        NetworkInfo result = null;
        android.net.NetworkInfo nwi = cMgr.getNetworkInfo(TYPE_WIMAX);
        TelephonyManager tphone =
            (TelephonyManager)
            ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if ((nwi != null) &&
             (nwi.getTypeName().equalsIgnoreCase("wimax"))) {
            result = new NetworkInfo();
            result.netClass = NetworkInfo.NETWORK_CLASS_WIMAX;
            String opName = tphone.getNetworkOperatorName();
            if (opName != null) {
                result.netName = opName;
            }
            result.active = nwi.isConnected();
        }
        return result;
    }

    /**
     * Returns null when there is no Ethernet NetworkInfo; the record carries only class and
     * connection state.
     */
    protected NetworkInfo getEtherInfo(ConnectivityManager cMgr) {
        android.net.NetworkInfo nwi =
            cMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        NetworkInfo result = null;
        if (nwi != null) {
            result = new NetworkInfo();
            result.netClass = NetworkInfo.NETWORK_CLASS_ETH;
            result.active = nwi.isConnected();
        }
        return result;
    }

    /**
     * This is similar to  ConnectivityManager#getAllNetworkInfo, but it
     * gives more information for mobile interfaces.
     *
     * @param filterDisconnected if true, a disconnected Wi-Fi entry is
     *        returned without class and name
     * @return mobile, WiMAX, Wi-Fi and Ethernet info, in that order; an
     *         entry is null where that network is unavailable
     */
    public NetworkInfo[] networks(boolean filterDisconnected) {
        // One ConnectivityManager is shared by all four getters, and each slot is filled
        // independently of the others.
        ConnectivityManager cMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return new NetworkInfo[] {getMobileInfo(cMgr),
                 getWimaxInfo(cMgr),
                 getWifiInfo(cMgr, filterDisconnected),
                 getEtherInfo(cMgr)};
    }
}
