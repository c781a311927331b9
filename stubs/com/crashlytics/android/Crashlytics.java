// Stand-in for com.crashlytics.android.Crashlytics (Fabric's Crashlytics kit, not served by Maven Central).
// A plain stand-in: it records the keys, user id and log lines it is given and sends nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics {

    private static final Map<String, String> sKeys = new LinkedHashMap<String, String>();
    private static final List<String> sLog = new ArrayList<String>();
    private static String sUserIdentifier;

    private final CrashlyticsCore mCore;

    private Crashlytics(CrashlyticsCore core) {
        mCore = core;
    }

    public CrashlyticsCore getCore() {
        return mCore;
    }

    /** Like the real kit, values given before Fabric.with(...) holds this kit are dropped. */
    public static void setString(String key, String value) {
        if (Fabric.getKit(Crashlytics.class) == null) {
            return;
        }
        synchronized (sKeys) {
            sKeys.put(key, value);
        }
    }

    public static void setUserIdentifier(String identifier) {
        if (Fabric.getKit(Crashlytics.class) != null) {
            sUserIdentifier = identifier;
        }
    }

    public static void log(String msg) {
        if (Fabric.getKit(Crashlytics.class) == null) {
            return;
        }
        synchronized (sLog) {
            // Lines are kept in memory with no size cap and never sent, whereas the real kit caps
            // its log and sends it with the next crash report.
            sLog.add(msg);
        }
    }

    /** What the kit would attach to a crash report: its keys, "user_id" and the "log" lines. */
    public static Map<String, Object> getRecorded() {
        Map<String, Object> recorded = new LinkedHashMap<String, Object>();
        synchronized (sKeys) {
            recorded.putAll(sKeys);
        }
        recorded.put("user_id", sUserIdentifier);
        synchronized (sLog) {
            recorded.put("log", new ArrayList<String>(sLog));
        }
        return recorded;
    }

    public static class Builder {
        private CrashlyticsCore mCore;

        public Builder core(CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(mCore != null ? mCore : new CrashlyticsCore.Builder().build());
        }
    }
}
