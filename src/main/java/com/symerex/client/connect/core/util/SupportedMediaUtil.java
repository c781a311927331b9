/*
 * Decides from configuration whether a media class can be played here, and shows the matching
 * error alert when it cannot. loadData parses the configuration object into a map, keyed by
 * lower-cased class name, of minimum OS and app versions. isMediaClassSupported then checks
 * presence, API level and app version in that order, and returns one of the message constants.
 * Both methods are synchronized on the single instance, and until loadData finds the object every
 * class counts as supported.
 */
package com.symerex.client.connect.core.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.Constants;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.util.AppUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Which media classes this app can play, from the client configuration's supported_media_class
 * object: media class name to its requirements, for example
 * {"supported_media_class": {"symerex": {}, "vevo": {"min_os_version": 19, "min_app_version": "7.5"}}}.
 * min_os_version is an Android API level, min_app_version a dotted version of this app.
 * <p/>
 * A class not listed is not supported at all; when the configuration has no such object, nothing
 * is restricted.
 */
public class SupportedMediaUtil {

    public static final String TAG = SupportedMediaUtil.class.getSimpleName();

    /**
     * isMediaClassSupported returns these exact strings, so callers compare its result against the
     * constants with equals.
     */
    public static final String MEDIA_CLASS_SUPPORTED = "media class is supported";
    public static final String NOT_SUPPORTED_AT_ALL = "media class not supported at all";
    public static final String NOT_SUPPORTED_BY_OS = "media class not supported by OS";
    public static final String NOT_SUPPORTED_BY_APP_VERSION = "media class not supported by Current App Version";

    private static SupportedMediaUtil sInstance;

    private static final class Requirement {
        /**
         * 0 when absent, which every API level passes.
         */
        int minOsVersion;
        /**
         * Null when absent, which skips the app version check.
         */
        String minAppVersion;
    }

    /** Null until loadData found the configuration object. */
    private Map<String, Requirement> mSupported;

    public static synchronized SupportedMediaUtil getInstance() {
        if (sInstance == null) {
            sInstance = new SupportedMediaUtil();
        }
        return sInstance;
    }

    private SupportedMediaUtil() {
    }

    /**
     * Reads the supported media classes from the client configuration.
     */
    public synchronized void loadData() {
        JSONObject config = ClientConfigManager.getInstance().getJSONObject(Constants.CONFIG_SUPPORTED_MEDIA_CLASSES_KEY);
        if (config == null) {
            // Clearing the map drops any earlier restrictions, so a configuration without the
            // object allows every class.
            mSupported = null;
            MobiLog.getLog().i(TAG, "No supported media classes configured");
            return;
        }
        // The new map is filled completely before it replaces mSupported.
        Map<String, Requirement> supported = new HashMap<>();
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String mediaClass = keys.next();
            JSONObject entry = config.optJSONObject(mediaClass);
            Requirement requirement = new Requirement();
            // A class whose value is not an object, such as true, is listed with no requirements
            // and is therefore always supported.
            if (entry != null) {
                requirement.minOsVersion = entry.optInt("min_os_version", 0);
                requirement.minAppVersion = entry.optString("min_app_version", null);
            }
            // Keys are lower-cased with Locale.US so lookups ignore case; two keys that differ
            // only in case leave a single entry, whichever the iteration reaches last.
            supported.put(mediaClass.toLowerCase(Locale.US), requirement);
        }
        mSupported = supported;
    }

    /**
     * @return one of MEDIA_CLASS_SUPPORTED, NOT_SUPPORTED_AT_ALL, NOT_SUPPORTED_BY_OS or
     * NOT_SUPPORTED_BY_APP_VERSION
     */
    public synchronized String isMediaClassSupported(String mediaClass) {
        if (mSupported == null) {
            return MEDIA_CLASS_SUPPORTED;
        }
        // A null class is treated as unlisted.
        Requirement requirement = mediaClass != null ? mSupported.get(mediaClass.toLowerCase(Locale.US)) : null;
        if (requirement == null) {
            return NOT_SUPPORTED_AT_ALL;
        }
        // Example: min_os_version 19 on API level 18 gives NOT_SUPPORTED_BY_OS, and the app
        // version is not checked.
        if (Build.VERSION.SDK_INT < requirement.minOsVersion) {
            return NOT_SUPPORTED_BY_OS;
        }
        if (requirement.minAppVersion != null
                && compareVersions(AppUtil.getApplicationVersion(AppManager.getContext()), requirement.minAppVersion) < 0) {
            return NOT_SUPPORTED_BY_APP_VERSION;
        }
        return MEDIA_CLASS_SUPPORTED;
    }

    /**
     * Compares dotted versions number by number ("7.10" is newer than "7.9"); missing or
     * non-numeric parts count as 0.
     */
    static int compareVersions(String left, String right) {
        String[] a = left != null ? left.split("\\.") : new String[0];
        String[] b = right != null ? right.split("\\.") : new String[0];
        // Runs to the longer length, so "7.5" equals "7.5.0" because the missing third part counts
        // as 0.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? leadingNumber(a[i]) : 0;
            int y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // Only leading digits count, so "10b" gives 10 and "rc1" gives 0; at most nine digits are
        // parsed, which keeps Integer.parseInt within int range.
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, Math.min(end, 9)));
    }

    public void showNotSupportedByOSVersionMessage(Activity activity) {
        showMessage(activity, R.string.media_class_not_supported_by_os);
    }

    public void showNotSupportedByAppVersionMessage(Activity activity) {
        showMessage(activity, R.string.media_class_not_supported_by_app_version);
    }

    private void showMessage(Activity activity, int messageRes) {
        // Without an activity, the application context supplies the string for analytics, and the
        // alert is queued rather than shown.
        Context context = activity != null ? activity : AppManager.getContext();
        ErrorAlert.Builder builder = new ErrorAlert.Builder(ErrorType.MEDIA_ERROR)
                .title(R.string.media_class_not_supported_title)
                .message(messageRes)
                .analytics("error_media", "Unsupported media class", context.getString(messageRes));
        if (activity != null) {
            builder.show(activity);
        } else {
            builder.queue();
        }
    }
}
