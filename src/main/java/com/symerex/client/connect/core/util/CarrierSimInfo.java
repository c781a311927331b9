/*
 * Reads the current network operator code and name from TelephonyManager through a lazily created
 * singleton. It returns the empty string rather than null when the service or the value is
 * missing.
 */
package com.symerex.client.connect.core.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The mobile network the device is on, as the telephony service reports it.
 */
public class CarrierSimInfo {

    private static CarrierSimInfo sInstance;

    private final Context mContext;

    public static synchronized CarrierSimInfo getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so that the singleton holds no activity; the first
            // caller's context serves the whole process.
            sInstance = new CarrierSimInfo(context.getApplicationContext());
        }
        return sInstance;
    }

    private CarrierSimInfo(Context context) {
        mContext = context;
    }

    /**
     * The service is looked up again on each call rather than being kept.
     */
    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** @return MCC and MNC of the network in use (for example "310260"), or "" when there is none */
    public String getCurActiveNetworkOperator() {
        TelephonyManager telephony = getTelephonyManager();
        String operator = telephony != null ? telephony.getNetworkOperator() : null;
        return operator != null ? operator : "";
    }

    /** @return the name of the network in use, or "" when there is none */
    public String getCurActiveNetworkOperatorName() {
        TelephonyManager telephony = getTelephonyManager();
        String name = telephony != null ? telephony.getNetworkOperatorName() : null;
        return name != null ? name : "";
    }
}
