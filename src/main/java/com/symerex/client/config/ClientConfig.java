/*
 * Requests the configuration at construction, describing the device to CoreAPI.getClientConfig,
 * and answers lookups on the resulting data. getJSONObject reads a top-level object and also
 * accepts one stored as a string. getVariant walks the variants object through findVariant,
 * optObject, optString and opt, falling back to the default keys at the network and screen levels.
 * Until the download has ended, lookups see RemoteJsonFile's initial empty data.
 */
package com.symerex.client.config;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.symerex.client.rest.CoreAPI;
import com.symerex.client.util.AppUtil;
import com.symerex.client.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

/**
 * The client configuration (client_config.json, a JSON object of settings) downloaded from the
 * server through CoreAPI.getClientConfig when the object is created. onDownloaded runs once the
 * download has ended; when it failed, the copy stored by the last good download is used, or an
 * empty configuration.
 * <p/>
 * Stream variants are read from the "variants" object: media type ("tv", "VOD", ...), then network
 * type ("wifi", "lte", "3g", ... or "default"), then screen aspect ("16x9", "4x3" or "default"),
 * for example {"variants": {"tv": {"default": {"16x9": "H5_W270_H264_MP"}}}}. Keys match
 * without regard to case.
 */
public class ClientConfig extends RemoteJsonFile {

    public static final String KEY_VARIANTS = "variants";
    private static final String DEFAULT_KEY = "default";

    public ClientConfig(Context context, String fileName, CoreAPI coreAPI, Runnable onDownloaded) {
        super(context);
        Locale locale = mContext.getResources().getConfiguration().locale;
        // Layouts of size large or above count as tablet; the SCREENLAYOUT_SIZE values rise with
        // size, so xlarge also passes.
        boolean isTablet = (mContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // Describes the device as device class, network type, app version, platform, OS release,
        // model and language_country such as en_US. An empty country gives a value like en_.
        download(coreAPI.getClientConfig(
                isTablet ? "tablet" : "phone",
                NetworkUtil.getNetworkInfo(mContext).networkType.getValue(),
                AppUtil.getApplicationVersion(mContext),
                "android",
                Build.VERSION.RELEASE,
                Build.MODEL,
                locale.getLanguage() + "_" + locale.getCountry()), fileName, onDownloaded);
    }

    /**
     * @return the object under key, parsed from text if it is stored as a JSON string, or null when
     * absent or not an object
     */
    public JSONObject getJSONObject(String key) {
        // A null key yields null without a lookup. Unlike getVariant, the key here must match
        // exactly, case included.
        Object value = key != null ? getData().opt(key) : null;
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String) {
            try {
                // Text that is not a JSON object fails to parse and gives null.
                return new JSONObject((String) value);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * @return the stream variant configured for the media type, network type and screen aspect, or
     * null when none is configured
     */
    public String getVariant(String mediaType, String networkType, String screen) {
        // Each level falls back on its own. With network "lte" and screen "4x3", a "tv" entry
        // holding only "default": {"16x9": "A", "default": "B"} has no "lte" object, then finds no
        // "4x3" under "default" and returns B.
        JSONObject byMediaType = optObject(getJSONObject(KEY_VARIANTS), mediaType);
        if (byMediaType == null) {
            return null;
        }
        String variant = findVariant(optObject(byMediaType, networkType), screen);
        // The default network object is tried only when the specific one is absent or has neither
        // the screen key nor a default screen key.
        if (variant == null) {
            variant = findVariant(optObject(byMediaType, DEFAULT_KEY), screen);
        }
        return variant;
    }

    private static String findVariant(JSONObject byScreen, String screen) {
        if (byScreen == null) {
            return null;
        }
        String variant = optString(byScreen, screen);
        // Empty strings count as missing, so an empty screen value falls through to the default
        // screen entry.
        return variant != null ? variant : optString(byScreen, DEFAULT_KEY);
    }

    private static JSONObject optObject(JSONObject object, String key) {
        Object value = opt(object, key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    private static String optString(JSONObject object, String key) {
        Object value = opt(object, key);
        return value instanceof String && ((String) value).length() > 0 ? (String) value : null;
    }

    private static Object opt(JSONObject object, String key) {
        if (object == null || key == null) {
            return null;
        }
        // Linear scan over the keys. The first key the iteration yields that matches ignoring case
        // wins, so of "TV" and "tv" only one is ever read.
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String candidate = keys.next();
            if (candidate.equalsIgnoreCase(key)) {
                return object.opt(candidate);
            }
        }
        return null;
    }
}
