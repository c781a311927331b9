package com.symerex.client.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.symerex.client.media.constants.MediaPlaybackParams;
import com.symerex.client.media.constants.SupportedMediaType;
import com.symerex.client.rest.CoreAPI;
import com.symerex.client.rest.data.TemplateResponse;
import com.symerex.client.util.NetworkUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * Utility to assemble SymeRex Media URLs from the template URLs returned by the
 * MVSS API. This class is NOT exposed as part of the public media player API.
 *
 */
class URLManager {

    private CoreAPI mCoreAPI;
    private String mVodUrlTemplate;
    private String mLiveUrlTemplate;
    // Stores a reference to the application context
    private Context mAppContext;
    private String mDeviceType;
    private String mAppVersion;
    private String mCellCap;
    private String mProfileID;
    private String mSessionID;
    private int mPackageCount;

    private final String SHARED_PREF_URL_TEMPLATE_LIVE = "SHARED_PREF_URL_TEMPLATE_LIVE";
    private final String SHARED_PREF_URL_TEMPLATE_VOD = "SHARED_PREF_URL_TEMPLATE_VOD";
    private SharedPreferences mSharedPref;
    // Use to SLF4J as the client logging wrapper
    private final Logger mLogger = LoggerFactory.getLogger(URLManager.class);

    private static URLManager mInstance = null;

    private URLManager() {
        // private constructor to ensure singleton instance
    }

    public static URLManager getInstance() {
        if (null == mInstance) {
            mInstance = new URLManager();
        }
        return mInstance;
    }

    /**
     * Initializes the URLManager and gets LIVE and VOD template ASAP for use
     * later this method can be called eagerly.
     *
     * @param initParams
     *            Provides the context, CoreAPI, device type, app version,
     *            cell cap, profile ID and session ID
     */
    public void initialize(MediaInitParams initParams) {
        // initialize the application context
        mAppContext = initParams.getContext();
        mCoreAPI = initParams.getCoreAPI();
        mDeviceType = initParams.getDeviceType();
        mAppVersion = initParams.getAppVersion();
        mCellCap = initParams.getCellCap();
        mProfileID = initParams.getProfileID();
        mSessionID = initParams.getSID();
        mPackageCount = 1;

        // Check the templates in in SharedPrefs first, then try from API
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        // For each listed type, the template saved by an earlier run is used at once. A type never
        // saved reads as null. A background request then replaces it, and a type that hits the
        // default branch still gets a request thread.
        for (final SupportedMediaType type : initParams.getSupportedMediaTypes()) {
            switch (type) {
                case LIVE:
                    mLiveUrlTemplate = mSharedPref.getString(SHARED_PREF_URL_TEMPLATE_LIVE, null);
                    break;
                case VOD:
                    mVodUrlTemplate = mSharedPref.getString(SHARED_PREF_URL_TEMPLATE_VOD, null);
                    break;
                default:
                    mLogger.error("initialize() : unsupported media type {}", type);
                    break;
            }
            // One thread per listed type keeps the network call off the caller's thread. The
            // cached template stays in effect until the response arrives, and stays as it is if
            // the request fails.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    requestTemplate(type, mCellCap);
                }
            }).start();
        }
    }

    /**
     * commit() writes synchronously, so it blocks the request thread that calls it rather than the
     * caller of initialize().
     */
    private void saveSharedPref(String tag, String value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(tag, value);
        editor.commit();
    }

    /**
     * Does nothing when CoreAPI or the type is null. A RetrofitError from getTemplate is caught
     * below, leaving the current template unchanged.
     */
    private void requestTemplate(SupportedMediaType type, String cellCap) throws RetrofitError {
        if (mCoreAPI != null && type != null) {
            Locale currentLocale = mAppContext.getResources().getConfiguration().locale;
            // Gives e.g. "en-US". A locale with no country gives "en-".
            String locale = currentLocale.getLanguage() + "-" + currentLocale.getCountry();
            try {
                TemplateResponse response = mCoreAPI.getTemplate(type.toString(), "FMP4", mDeviceType, mAppVersion, cellCap, locale);
                switch (type) {
                    case LIVE:
                        mLiveUrlTemplate = response.template;
                        saveSharedPref(SHARED_PREF_URL_TEMPLATE_LIVE, mLiveUrlTemplate);
                        break;
                    case VOD:
                        mVodUrlTemplate = response.template;
                        saveSharedPref(SHARED_PREF_URL_TEMPLATE_VOD, mVodUrlTemplate);
                        break;
                    default:
                        mLogger.error("requestTemplate() : unsupported media type {}", type);
                        break;
                }
            } catch (RetrofitError error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Replaces tokens in template URLs with actual values Tokens are in the
     * form {XXXXX} where XXXXX represents the token name
     *
     * @param tokens -- pairs of "token","value"
     * @param input -- string containing zero or more tokens to be replaced
     * @return string with all specified tokens replaced with values
     */
    private String replaceTemplateUrlTokens(String input, String... tokens) {
        // The reluctant match keeps "{MID}/{VARIANT}" as two tokens instead of one token
        // "MID}/{VARIANT". A token with no value is never replaced, so the next appendReplacement
        // or appendTail copies it through as plain text.
        Pattern regex = Pattern.compile("\\{(.+?)\\}");
        HashMap<String, String> args = new HashMap<String, String>();
        // Arguments are read as name,value pairs. An odd trailing element is ignored, and a null
        // value leaves its token in place.
        for (int i = 0; i < (tokens.length - 1); i += 2) {
            args.put(tokens[i], tokens[i + 1]);
        }
        Matcher regexMatcher = regex.matcher(input);
        StringBuffer output = new StringBuffer();
        while (regexMatcher.find()) {
            String token = regexMatcher.group(1);
            String value = args.get(token);
            if (value != null) {
                // replace token in template with value
                regexMatcher.appendReplacement(output, "");
                output.append(value);
            }
        }
        regexMatcher.appendTail(output);
        String outputString = output.toString();

        return outputString;
    }

    /**
     * Utility function to create a URL with optional query parameters
     *
     * @param keyValue
     *            populates query parameters for every key, value pair
     * @param input
     *            base URL to add query parameters into
     * @return URL with query parameters (if any are specified)
     */
    private String getURLWithOptionalQueryParams(String input, String... keyValue) {
        // check to see which of the optional query parameters have values
        // and only add those to the URL.
        final List<NameValuePair> qparams = new LinkedList<NameValuePair>();
        // Pairs whose value is null or "" are dropped, so they add no "key=" to the URL. An odd
        // trailing key is ignored.
        for (int i = 0; i < (keyValue.length - 1); i += 2) {
            if ((keyValue[i + 1] != null) && (!keyValue[i + 1].equals(""))) {
                qparams.add(new BasicNameValuePair(keyValue[i], keyValue[i + 1]));
            }
        }

        // Format the query parameters into string
        String qstring = URLEncodedUtils.format(qparams, "utf-8");
        // Commas in query parameters should NOT be url-encoded
        final String COMMA_ENCODE_TOKEN = "%2C";
        final String COMMA_DECODE_TOKEN = ",";
        // Every encoded comma is restored, e.g. "ids=1%2C2" becomes "ids=1,2", including commas
        // that were inside values.
        qstring = qstring.replace(COMMA_ENCODE_TOKEN, COMMA_DECODE_TOKEN);

        // The input is joined as-is, so the caller must supply the "?" separator.
        return (input + qstring);

    }

    /**
     * Create a full media URL with appended parameters.
     *
     * @param mediaUrl
     *            The media URL built from the template
     * @param playCount
     *            The number of times the consumer has played this video
     * @return The full media URL
     */
    private String appendQueryParams(String mediaUrl, int playCount) {
        // add query parameters to the URL
        String url = mediaUrl;
        // Play ID and package count are never empty, so something always follows this "?".
        url += "?";
        NetworkUtil.SymeRexNetworkInfo networkInfo = NetworkUtil.getNetworkInfo(mAppContext);
        // Order is uid, session ID, play ID, network type, package count. A null or empty profile
        // ID, session ID or network subtype is omitted. Package count is always 1 after
        // initialize().
        url = getURLWithOptionalQueryParams(url, MediaPlaybackParams.UID.getValue(), mProfileID, MediaPlaybackParams.SESSION_ID.getValue(),
                mSessionID, MediaPlaybackParams.PLAY_ID.getValue(), Integer.toString(playCount), MediaPlaybackParams.NETWORK_TYPE.getValue(), networkInfo.subTypeName,
                MediaPlaybackParams.PACKAGE_COUNT.getValue(), Integer.toString(mPackageCount));
        return url;
    }

    /**
     * @param mid
     *            The SymeRex media ID of the content to play
     * @param variant
     *            The variant associated with the media you'd like to play
     * @param skuid
     *            The SkuId of the media you'd like to be played
     * @param playCount
     *            The number of times the consumer has played this video
     * @return The SymeRex Live URL
     */
    public String createLiveURL(String mid, String variant, String skuid, int playCount) {
        String url = "";
        // retrieve the live url template and change the tokens to real
        // values
        if (mLiveUrlTemplate != null) {
            url = replaceTemplateUrlTokens(mLiveUrlTemplate, "VARIANT", variant, "MID", mid,
                    "SKUID", skuid);
            // construct query params
            url = appendQueryParams(url, playCount);

            return url;
        } else {
            mLogger.error("Live url template not available");
            return "";
        }
    }

    /**
     * @param mid
     *            The SymeRex media ID of the content to play
     * @param variant
     *            The variant associated with the media you'd like to play
     * @param skuid
     *            The SkuId of the media you'd like to be played
     * @param playCount
     *            The number of times the consumer has played this video
     * @return The SymeRex VOD URL
     */
    public String createVodURL(String mid, String variant, String skuid, int playCount) {
        String url = "";
        // Retrieve the VOD url template and change the tokens to real values
        if (mVodUrlTemplate != null) {
            url = replaceTemplateUrlTokens(mVodUrlTemplate, "VARIANT", variant, "MID", mid, "SKUID",
                    skuid);

            // construct query params
            url = appendQueryParams(url, playCount);

            return url;
        } else {
            mLogger.error("VOD url template not available");
            return "";
        }
    }
}
