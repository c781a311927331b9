// Stand-in for com.nielsen.app.sdk.AppSdk (Nielsen App SDK, not served by Maven Central).
// A plain stand-in: it records each call it is given ("method:argument", see getCalls) and meters nothing.
package com.nielsen.app.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AppSdk {

    private static AppSdk sInstance;
    private static final List<String> sCalls = new ArrayList<String>();

    private final boolean mValid;

    private AppSdk(String config) {
        boolean valid = false;
        try {
            valid = new JSONObject(config).optString("appId").length() > 0;
        } catch (JSONException e) {
            // an unreadable config leaves the SDK invalid
        }
        mValid = valid;
    }

    /** The config is the JSON object the app builds; the SDK is valid when it names an appId. */
    public static synchronized AppSdk getInstance(Context context, String config, IAppNotifier notifier) {
        // The notifier is never kept or called here, whereas the real SDK reports its events
        // through it.
        sInstance = new AppSdk(config);
        record("getInstance", config);
        return sInstance;
    }

    public static synchronized boolean isValid() {
        return sInstance != null && sInstance.mValid;
    }

    public static void appDisableApi(boolean disabled) {
        record("appDisableApi", String.valueOf(disabled));
    }

    /** The stand-in has no opt-out page, so there is no URL to give. */
    public static String userOptOutURLString() {
        record("userOptOutURLString", null);
        return null;
    }

    public static void userOptOut(String value) {
        record("userOptOut", value);
    }

    public static void play(String playParams) {
        record("play", playParams);
    }

    public static void loadMetadata(String metadata) {
        record("loadMetadata", metadata);
    }

    public static void stop() {
        record("stop", null);
    }

    public static void sendID3(String id3) {
        record("sendID3", id3);
    }

    /** Every call so far, in order, as "method:argument". */
    public static List<String> getCalls() {
        synchronized (sCalls) {
            return new ArrayList<String>(sCalls);
        }
    }

    private static void record(String method, String argument) {
        synchronized (sCalls) {
            sCalls.add(method + ":" + argument);
        }
    }
}
