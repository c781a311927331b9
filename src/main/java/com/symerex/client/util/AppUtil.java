/*
 * Static helpers that read the app version, a device id that stays the same across calls, a device
 * name without spaces, and the battery charge. Only the device id keeps state: it is worked out on
 * the first call and then served from a static field for the rest of the process.
 */
package com.symerex.client.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Application and device facts shared by the client libraries.
 */
public final class AppUtil {

    private static final String PREFS_NAME = "symerex_app_util";
    private static final String PREF_GENERATED_DEVICE_ID = "generated_device_id";

    /**
     * Process-wide cache for getDeviceId, guarded by that synchronized method.
     */
    private static String sDeviceId;

    private AppUtil() {
    }

    /**
     * @return the versionName of this package, or "" when it cannot be read
     */
    public static String getApplicationVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A versionName with surrounding blanks is trimmed, and a null one gives "".
            return info.versionName != null ? info.versionName.trim() : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The id this device registers and plays with: the platform ANDROID_ID, or, where the platform
     * gives none, a random id generated once and kept in this app's preferences.
     */
    public static synchronized String getDeviceId(Context context) {
        if (sDeviceId == null) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Null, empty and blank ids all count as missing here.
            if (MobiUtil.isEmpty(id)) {
                SharedPreferences prefs = context.getApplicationContext()
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                id = prefs.getString(PREF_GENERATED_DEVICE_ID, null);
                if (id == null) {
                    // A random UUID with its dashes removed, which is 32 hex characters. It is
                    // stored with apply(), which writes in the background, and is reused on later
                    // runs until the app's data is cleared.
                    id = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString(PREF_GENERATED_DEVICE_ID, id).apply();
                }
            }
            sDeviceId = id;
        }
        return sDeviceId;
    }

    /**
     * @return manufacturer and model without spaces, for example "GoogleNexus5"
     */
    public static String getDeviceInfo() {
        return (Build.MANUFACTURER + Build.MODEL).replaceAll("\\s", "");
    }

    /**
     * @return the battery charge in percent, or "NA" when the platform does not report it
     */
    public static String getBatteryLevel(Context context) {
        Intent battery = context.getApplicationContext()
                .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                // Integer arithmetic truncates: level 45 of scale 50 gives 90, and level 2 of
                // scale 3 gives 66.
                return String.valueOf(level * 100 / scale);
            }
        }
        return "NA";
    }
}
