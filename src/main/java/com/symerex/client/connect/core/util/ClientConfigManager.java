package com.symerex.client.connect.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.symerex.client.config.ClientConfig;
import com.symerex.client.config.ClientDictionary;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.ConfigConstants;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.media.MediaDelegate;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.rest.CoreAPI;
import com.symerex.client.rest.MobiRestConnector;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * ClientConfigManager class is responsible for the configuration dictionary.  It retrieves
 * configuration settings from the client_config.json json file.  It also saves/loads some
 * configuration settings from sharedPreferences object.
 */
public class ClientConfigManager implements MediaDelegate {
    public static final String TAG = ClientConfigManager.class.getSimpleName();

    // Default bad integer value
    public static final int BAD_INT_VALUE = -1160008262;

    // global config variables
    public static final String CONFIG_APPID = "CONFIG_APPID";
    public static final String CONFIG_PASSWORD = "CONFIG_PASSWORD";
    public static final String CONFIG_USERNAME = "CONFIG_USERNAME";
    public static final String CONFIG_BITRATE = "CONFIG_BITRATE";
    public static final String CONFIG_CLOSED_CAPTION = "CONFIG_CLOSED_CAPTION";
    public static final String CONFIG_SUBTITLE_LANGUAGE = "CONFIG_SUBTITLE_LANGUAGE";
    public static final String CONFIG_SUBTITLE_TEXT_STYLE = "CONFIG_SUBTITLE_TEXT_STYLE";
    public static final String CONFIG_SUBTITLE_CAPTION_STYLE = "CONFIG_SUBTITLE_CAPTION_STYLE";
    public static final String CONFIG_SUBTITLE_FONT_FAMILY = "CONFIG_SUBTITLE_FONT_FAMILY";
    public static final String CONFIG_SUBTITLE_TEXT_COLOR = "CONFIG_SUBTITLE_TEXT_COLOR";
    public static final String CONFIG_SUBTITLE_TEXT_OPACITY = "CONFIG_SUBTITLE_TEXT_OPACITY";
    public static final String CONFIG_SUBTITLE_BACKGROUND_COLOR = "CONFIG_SUBTITLE_BACKGROUND_COLOR";
    public static final String CONFIG_SUBTITLE_BACKGROUND_OPACITY = "CONFIG_SUBTITLE_BACKGROUND_OPACITY";
    public static final String CONFIG_SUBTITLE_EDGE_TYPE = "CONFIG_SUBTITLE_EDGE_TYPE";
    public static final String LAST_RECEIVER_DEVICE_UDN = "LAST_RECEIVER_DEVICE_UDN";
    public static final String CURRENT_LOCATION = "CURRENT_LOCATION";

    // config for selection of dash files used for live content
    public static final String CONFIG_DASH_LIVE_SWITCH_GROUP = "tv_dash_switchgroup";
    /**
     * The key is prefixed with "bigscreen_", for example "bigscreen_tv_dash_switchgroup".
     */
    public static final String CONFIG_ANDROID_TV_DASH_LIVE_SWITCH_GROUP = "bigscreen_" + CONFIG_DASH_LIVE_SWITCH_GROUP;
    public static final String CONFIG_DASH_VOD_SWITCH_GROUP = "vod_dash_switchgroup";
    public static final String CONFIG_ANDROID_TV_DASH_VOD_SWITCH_GROUP = "bigscreen_" + CONFIG_DASH_VOD_SWITCH_GROUP;

    // Country codes and name for locations that app intends to be used in
    public static final String LOCATIONS_PERMITTED = "locations_permitted";

    // Dictionary file name where down loaded from
    public static final String DICTIONARY_FILENAME = "dictionary_filename";

    public static final String CONFIG_APP_VERSION = "CONFIG_APP_VERSION";

    // Vevo configuration
    public static final String CONFIG_VEVO_PARTNER_KEY = "vevo-partner-key";
    public static final String CONFIG_VEVO_SITE_SECTION = "vevo-site-section";
    public static final String CONFIG_JUST_ADDED_DAYS_OFFSET = "CONFIG_JUST_ADDED_DAYS_OFFSET";

    public static final String CONFIG_EPG_DAYS_BEFORE = "CONFIG_EPG_DAYS_BEFORE";
    public static final String CONFIG_EPISODE_EXPIRES_DAYS = "CONFIG_EPISODE_EXPIRES_DAYS";

    public static final String CONFIG_GA_ALLOW_IDFA_COLLECTION = "allow_idfa_collection";

    // Mai Tai
    public static final String CONFIG_MAI_TAI_TEMPLATE = "mai_tai_session_init_url";

    /** Determines whether or not to show the Dialog that asks users to change their "Date & Time" setting to "Automatic". */
    public static final String SHOW_AUTO_DATE_TIME_DIALOG = "show_auto_date_time_dialog";

    /**
     * Number of marketing recommendation items.
     */
    public static final String MARKETING_RECOMMENDATION_COUNT = "marketing_recommendation_count";

    /**
     * Number of full bleed items.
     */
    public static final String FULL_BLEED_ITEMS_COUNT = "full_bleed_items_count";


    public static final String CONFIG_SELECTED_STREAMING_DEVICE = "CONFIG_SELECTED_STREAMING_DEVICE";

    public static final String CONFIG_ENABLE_NIELSEN_LOGGING = "enable_nielsen_logging";

    public static final String CONFIG_ENABLE_MULTISCREEN = "enable_multiscreen";

    private MobiRestConnector mRestConnector = null;
    private Map<String, String> mConfigurableSettings = new HashMap<>();
    private ClientConfig mClientConfig = null;
    private ClientDictionary mClientDictionary = null;

    private static ClientConfigManager mClientConfigManagerInstance = null;
    private Context mAppContext;
    private SharedPreferences mSharedPreferences;

    private String mUAName;
    private String mUAVersion;
    private String mUADevice;
    /**
     * Emits this manager after each completed configuration download.
     */
    private PublishSubject<ClientConfigManager> managerPublishSubject = PublishSubject.create();

    // holds the client config that is currently being downloaded
    private final ClientConfig[] mLoadingClientConfigContainer = new ClientConfig[1];

    /**
     * This class cannot be instantiated.  Get an instance by using the <code>getInstance()</code> method.
     * @see #getInstance()
     */
    private ClientConfigManager() {
    }

    /**
     * The app name, app version and device hardware are read once here, for the player user agent.
     */
    private void initMediaUserAgent() {
        mUAName = mAppContext.getResources().getString(R.string.app_name);
        mUAVersion = AppUtils.getCurrentAppVersion(mAppContext);
        mUADevice = AppUtils.getDeviceHardware();
    }

    private void downloadConfig(final Runnable onDownloaded) {
        CoreAPI coreAPI = mRestConnector.getCoreServices(mAppContext);

        // The lock makes the completion callback wait until the new downloader is stored in the
        // slot, in case the download finishes on another thread before the constructor returns.
        synchronized (mLoadingClientConfigContainer) {
            // create a new client_config.json downloader, when download is finished we call onDownloaded
            mLoadingClientConfigContainer[0] = new ClientConfig(mAppContext, "client_config.json", coreAPI, new Runnable() {
                @Override
                public void run() {
                    synchronized (mLoadingClientConfigContainer) {
                        // The swap and the clear happen under the same lock as the store. An empty
                        // slot means no download is in progress.
                        mClientConfig = mLoadingClientConfigContainer[0];
                        mLoadingClientConfigContainer[0] = null;
                    }

                    // Runs once mClientConfig holds the new configuration, so the merge compares
                    // preferences against the values just downloaded.
                    loadValuesFromSharedPreferences();
                    // Writes the merged values back so shared preferences match the configuration
                    // values that were just chosen.
                    saveConfigurableSettings();

                    // Callers waiting on onDownloaded run before Observable subscribers are told
                    // about the new configuration.
                    if (onDownloaded != null) {
                        onDownloaded.run();
                    }

                    // Inform that there is new config manager created.
                    managerPublishSubject.onNext(ClientConfigManager.this);
                }
            });
        }

    }

    /**
     * Gets an instance of the <code>ClientConfig</code>.
     * @return the <code>ClientConfig</code> instance.
     */
    public ClientConfig getClientConfig() {
        return mClientConfig;
    }

    public Map<String, String> getAllSettings() {
        // This returns the live map, not a copy, so changes made by the caller alter the settings
        // directly.
        return mConfigurableSettings;
    }

    public void setAllSettings(Map<String, String> allSettings) {
        // The argument is copied, so later changes to the caller's map do not affect these
        // settings.
        mConfigurableSettings = new HashMap<>(allSettings);
    }

    /**
     * loadStringSetting() loads string setting from shared preferences.  If the client configuration
     * has a different value for the setting, that value is used instead.
     */
    private void loadStringSetting(String settingKey, String defaultValue) {
        // The result always lands in mConfigurableSettings, in memory only. Nothing reaches shared
        // preferences until saveConfigurableSettings runs.
        String prefValue;

        // retrieve value from shared preferences
        try {
            // case for String type setting
            prefValue = mSharedPreferences.getString(settingKey, defaultValue);
        } catch (ClassCastException e) {
            // case for boolean type setting
            prefValue = String.valueOf(mSharedPreferences.getBoolean(settingKey, Boolean.parseBoolean(defaultValue)));
        }

        // retrieve value from client configuration file
        String configValue = null;
        if (mClientConfig != null) {
            configValue = mClientConfig.getString(settingKey);
        }

        // if config value differs from the shared preference
        // then update the setting with the config value.
        // we do this so sharedPreferences will be in sync with the config value.

        if (configValue != null && !configValue.equals(prefValue)) {
            mConfigurableSettings.put(settingKey, configValue);
        } else {
            mConfigurableSettings.put(settingKey, prefValue);
        }
    }


    /**
     * Loads values from shared preferences and the client configuration dictionary.
     */
    private void loadValuesFromSharedPreferences() {
        String emptyString = "";

        loadStringSetting(Overrides.CONFIG_HOST, "data-prod.example");
        loadStringSetting(Overrides.CONFIG_SECURE_HOST, "auth-prod.example");
        loadStringSetting(Overrides.CONFIG_CARRIER, "tmobile");
        loadStringSetting(Overrides.CONFIG_PRODUCT, "connect");
        loadStringSetting(Overrides.CONFIG_VERSION, "7.0");
        loadStringSetting(CONFIG_APPID, "com.symerex.client.connect.core");

        loadStringSetting(CONFIG_USERNAME, emptyString);
        loadStringSetting(CONFIG_PASSWORD, emptyString);
        loadStringSetting(Overrides.CONFIG_EPG_DAYS_AFTER, "7");

        loadStringSetting(CONFIG_EPISODE_EXPIRES_DAYS, "2");
        loadStringSetting(CONFIG_BITRATE, "920");
        loadStringSetting(LAST_RECEIVER_DEVICE_UDN, emptyString);
        loadStringSetting(LOCATIONS_PERMITTED,
                "{\"countriesPermitted\":[{\"countryCode\":\"US\",\"countryName\":\"United States\"},{\"countryCode\":\"AS\",\"countryName\":\"America Samoa\"},{\"countryCode\":\"GU\",\"countryName\":\"Guam\"},{\"countryCode\":\"MP\",\"countryName\":\"Northern Mariana Islands\"},{\"countryCode\":\"PR\",\"countryName\":\"Puerto Rico\"},{\"countryCode\":\"VI\",\"countryName\":\"U.S. Virgin Islands\"}]}");
        loadStringSetting(CURRENT_LOCATION,
                "{\"address\":\"\", \"city\":\"\", \"postalCode\":\"\", \"CountryCode\":\"\", \"CountryName\":\"\"}");

        loadStringSetting(CONFIG_CLOSED_CAPTION, ConfigConstants.DEFAULT_CONFIG_CLOSED_CAPTION);
        loadStringSetting(Overrides.CONFIG_DEBUG_LOG, ConfigConstants.DEFAULT_CONFIG_DEBUG_LOG);
        loadStringSetting(Overrides.CONFIG_LOCATION, ConfigConstants.DEFAULT_CONFIG_LOCATION);
        loadStringSetting(Overrides.CONFIG_LOCATION_LATITUDE, "37.8314");
        loadStringSetting(Overrides.CONFIG_LOCATION_LONGITUDE, "-122.2853");
        loadStringSetting(Overrides.CONFIG_CONNECT_GAME_MENU, ConfigConstants.DEFAULT_CONFIG_CONNECT_GAME_MENU_STATUS);
        loadStringSetting(Overrides.CONFIG_DELAY_FOR_INSPECT_CHECK, ConfigConstants.DEFAULT_CONFIG_DELAY_FOR_INSPECT_CHECK);
        loadStringSetting(Overrides.CONFIG_USE_MOCK_XL_WEBSITE_CHECK, ConfigConstants.DEFAULT_CONFIG_USE_MOCK_XL_WEBSITE_CHECK);
        loadStringSetting(Overrides.CONFIG_ALLOW_SCREEN_ROTATION_CHECK, ConfigConstants.DEFAULT_CONFIG_ALLOW_SCREEN_ROTATION_CHECK);
        loadStringSetting(Overrides.CONFIG_BYPASS_CARRIER_NETWORK_CHECK, ConfigConstants.DEFAULT_CONFIG_BYPASS_CARRIER_NETWORK_CHECK);

        loadStringSetting(Overrides.CONFIG_MSISDN, "WFIji5bLhdf+ag==");
        loadStringSetting(Overrides.CONFIG_FAKEPHONENUMBER, emptyString);

        loadStringSetting(Overrides.CONFIG_AGGREGATOR_V2_ENABLED, ConfigConstants.DEFAULT_AGGREGATOR_V2_ENABLED);

        loadStringSetting(Overrides.CONFIG_VIDEO_DIAG, ConfigConstants.DEFAULT_CONFIG_VIDEO_DIAG);
        loadStringSetting(SHOW_AUTO_DATE_TIME_DIALOG, ConfigConstants.DEFAULT_CONFIG_SHOW_AUTO_DATE_TIME_DIALOG);

        loadStringSetting(Overrides.CONFIG_AB_EXPERIMENT_OVERRIDE, emptyString);
        loadStringSetting(CONFIG_GA_ALLOW_IDFA_COLLECTION, ConfigConstants.DEFAULT_CONFIG_ALLOW_IDFA_COLLECTION);

        // Subtitle / closed captioning values
        loadStringSetting(CONFIG_SUBTITLE_LANGUAGE, "0");
        loadStringSetting(CONFIG_SUBTITLE_TEXT_STYLE, "0");
        loadStringSetting(CONFIG_SUBTITLE_CAPTION_STYLE, "0");
        loadStringSetting(CONFIG_SUBTITLE_FONT_FAMILY, "0");
        loadStringSetting(CONFIG_SUBTITLE_TEXT_COLOR, "0");
        loadStringSetting(CONFIG_SUBTITLE_TEXT_OPACITY, "3");
        loadStringSetting(CONFIG_SUBTITLE_EDGE_TYPE, "0");
        loadStringSetting(CONFIG_SUBTITLE_BACKGROUND_COLOR, "3");
        loadStringSetting(CONFIG_SUBTITLE_BACKGROUND_OPACITY, "3");

        loadStringSetting(Overrides.CONFIG_STREAM_MANAGER,
                String.valueOf(mAppContext.getResources().getBoolean(R.bool.is_stream_manager_enabled)));

        // app version
        loadStringSetting(CONFIG_APP_VERSION, "0.0.100");

        loadStringSetting(CONFIG_VEVO_PARTNER_KEY, "YOUR_VEVO_PARTNER_KEY");
        loadStringSetting(CONFIG_VEVO_SITE_SECTION, "symerex_android_html5");

        loadStringSetting(CONFIG_JUST_ADDED_DAYS_OFFSET, "2");

        loadStringSetting(MARKETING_RECOMMENDATION_COUNT, "3");
        loadStringSetting(FULL_BLEED_ITEMS_COUNT, "5");

        // This is always taken from resources and never read from preferences, so every load
        // resets the selected streaming device to this one.
        mConfigurableSettings.put(CONFIG_SELECTED_STREAMING_DEVICE, mAppContext.getResources().getString(R.string.this_device));

    }

    /**
     * Saves the configurable settings to shared preferences.
     */
    public void saveConfigurableSettings() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        for (Map.Entry<String, String> entry : mConfigurableSettings.entrySet()) {
            // Entries that fail MobiUtil.isValid are removed from preferences instead of being
            // written. This is how null values put by restoreOverrideDefaultValues reach disk.
            if (!MobiUtil.isValid(entry.getValue())) {
                // Invalid values are removed from the preferences instead of being saved
                editor.remove(entry.getKey());
                continue;
            }

            editor.putString(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously on the calling thread before returning.
        editor.commit();

    }

    /**
     * Downloads the client config file from the server.
     * @param mobiRestFactory rest connector used for the download
     * @param onDownloaded called when the download has finished
     */
    public void loadConfig(MobiRestConnector mobiRestFactory, final Runnable onDownloaded) {
        // The connector is kept so refreshConfig and downloadDictionary can reuse it later.
        this.mRestConnector = mobiRestFactory;
        downloadConfig(onDownloaded);
    }

    /**
     * refreshConfig() is intended to be used in such a way that when the underlying configuration
     * file has changed on the server and would like to force the user to down load the latest changes.
     * @param onDownloaded called when the download has finished
     */
    public void refreshConfig(final Runnable onDownloaded) {
        // Without a prior loadConfig this only logs, and onDownloaded is never called.
        if (mRestConnector == null) {
            MobiLog.getLog().e(TAG, "No rest connector available.  Make sure loadConfig() has been called first.");
        } else {
            // downloadConfig() will cause a new set of shared preferences to be loaded.
            downloadConfig(onDownloaded);
        }
    }

    /**
     * Gets an instance of the configuration manager.
     * @return ClientConfigManager
     */
    public static ClientConfigManager getInstance() {
        // The instance is created on the first call and reused afterwards.
        if (mClientConfigManagerInstance == null) {
            mClientConfigManagerInstance = new ClientConfigManager();
        }
        return mClientConfigManagerInstance;
    }

    /**
     * loadSharedPreferences() loads the configuration values from shared preferences
     * into the configuration manager table.
     *
     * @param appContext application context
     * @return true if sharedPreferences loaded successfully
     */
    public boolean loadSharedPreferences(Context appContext) {
        // Call this before any method that uses mAppContext: restore*, getVariant, getAuthToken
        // and downloadDictionary. The preferences object is bound only on the first call, and
        // later calls with another context keep it. The result is always true.
        this.mAppContext = appContext;
        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        }
        // The user agent values set here feed getMediaPolicy. Before this call they are null.
        initMediaUserAgent();
        loadValuesFromSharedPreferences();

        return true;
    }

    /**
     * getString() retrieves the setting string for the key passed.
     * The config manager will first check the configurable settings list and look
     * up the setting value.  If not found then it will query the clientConfig list.
     *
     * @param settingKey used to look up the setting to be used.
     * @return String setting if found, null otherwise
     */
    public String getString(String settingKey) {
        // The in-memory settings win over the downloaded configuration. A key is looked up in
        // mClientConfig only when the map has no value or holds null for it.
        String value = mConfigurableSettings.get(settingKey);

        if (value == null && mClientConfig != null) {
            value = mClientConfig.getString(settingKey);
        }

        if (value == null) {
            MobiLog.getLog().d(TAG, "WARNING: no value found for setting <{}>", settingKey);
        }

        return value;
    }

    /**
     * int <code>getInt(String)</code> retrieves the integer setting for the key passed.
     *
     * @param settingKey key to lookup string from.
     * @return int setting if found, BAD_INT_VALUE otherwise
     */
    public int getInt(String settingKey) {
        String value = getString(settingKey);
        // BAD_INT_VALUE is returned only for a missing key. A non-numeric value throws
        // NumberFormatException, and a stored value equal to BAD_INT_VALUE cannot be told apart
        // from a missing one.
        return value != null ? Integer.parseInt(value) : BAD_INT_VALUE;
    }

    /**
     * getInt() retrieves the integer setting for the key passed.
     * @param settingKey key to lookup string from. 
     * @param defaultInt default value if the setting is not found
     * @return  returns the setting of find, defaultInt otherwise.
     */
    public int getInt(String settingKey, int defaultInt) {
        return  MobiUtil.parseInt(getString(settingKey), defaultInt);
    }

    /**
     * Returns <code>true</code> if the <code>String</code> passed has a true value.
     * This method provide a way for support for more than one definition of "true".
     * @param value a value of a configuration setting 
     * @return <code>true</code> if <code>value</code> is true, <code>false</code> otherwise.
     */
    private boolean toBool(String value) {
        // True only for "true", "yes" or "1", ignoring case. Null, an empty string and anything
        // else read as false.
        return value != null && ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equalsIgnoreCase(value));
    }

    public boolean getBool(String settingKey) {
        String value = getString(settingKey);
        return toBool(value);
    }

    public JSONObject getJSONObject(String settingKey) {
        String value = getString(settingKey);
        JSONObject jsonObject = null;
        // Null is returned both for a missing key and for a value that is not a valid JSON object.
        // The second case only logs a warning.
        if (value != null) {
            try {
                jsonObject = new JSONObject(value);
            } catch (JSONException e) {
                MobiLog.getLog().w(TAG, "Error while converting JSON from value: {}", value);
            }
        }
        return jsonObject;
    }

    /**
     * setSetting() is used to save the setting for the specified <i>settingKey</i>.
     *
     * @param settingKey key used to lookup setting
     * @param value      the value to save for the specified <i>settingKey</i>.
     */
    public void setSetting(String settingKey, String value, boolean commitImmediately) {
        // Without commitImmediately the change lives only in memory and is lost unless
        // saveConfigurableSettings runs later. Saving writes every setting, not just this one.
        mConfigurableSettings.put(settingKey, value);
        if (commitImmediately) {
            saveConfigurableSettings();
        }
    }

    public void setSetting(String settingKey, String value) {
        setSetting(settingKey, value, false);
    }

    /**
     * restoreOverrideDefaultValues() restores the override settings to their default values
     * and optionally writes them to shared preferences.
     */
    public void restoreOverrideDefaultValues(boolean writeToSharedPrefs) {
        // These defaults must match the ones in loadValuesFromSharedPreferences and in
        // Overrides.areAnyOverridesSet. If any differ, areAnyOverridesSet reports overrides right
        // after they were cleared.
        mConfigurableSettings.put(Overrides.CONFIG_HOST, "data-prod.example");
        mConfigurableSettings.put(Overrides.CONFIG_SECURE_HOST, "auth-prod.example");
        mConfigurableSettings.put(Overrides.CONFIG_CARRIER, "tmobile");
        mConfigurableSettings.put(Overrides.CONFIG_PRODUCT, "connect");
        mConfigurableSettings.put(Overrides.CONFIG_VERSION, "7.0");
        mConfigurableSettings.put(Overrides.CONFIG_EPG_DAYS_AFTER, "7");

        mConfigurableSettings.put(Overrides.CONFIG_DEBUG_LOG, ConfigConstants.DEFAULT_CONFIG_DEBUG_LOG);

        mConfigurableSettings.put(Overrides.CONFIG_LOCATION, ConfigConstants.DEFAULT_CONFIG_LOCATION);
        mConfigurableSettings.put(Overrides.CONFIG_LOCATION_LATITUDE, "37.8314");
        mConfigurableSettings.put(Overrides.CONFIG_LOCATION_LONGITUDE, "-122.2853");
        mConfigurableSettings.put(Overrides.CONFIG_CONNECT_GAME_MENU, ConfigConstants.DEFAULT_CONFIG_CONNECT_GAME_MENU_STATUS);
        mConfigurableSettings.put(Overrides.CONFIG_DELAY_FOR_INSPECT_CHECK, ConfigConstants.DEFAULT_CONFIG_DELAY_FOR_INSPECT_CHECK);
        mConfigurableSettings.put(Overrides.CONFIG_USE_MOCK_XL_WEBSITE_CHECK, ConfigConstants.DEFAULT_CONFIG_USE_MOCK_XL_WEBSITE_CHECK);
        mConfigurableSettings.put(Overrides.CONFIG_ALLOW_SCREEN_ROTATION_CHECK, ConfigConstants.DEFAULT_CONFIG_ALLOW_SCREEN_ROTATION_CHECK);
        mConfigurableSettings.put(Overrides.CONFIG_BYPASS_CARRIER_NETWORK_CHECK, ConfigConstants.DEFAULT_CONFIG_BYPASS_CARRIER_NETWORK_CHECK);

        mConfigurableSettings.put(Overrides.CONFIG_VIDEO_DIAG, ConfigConstants.DEFAULT_CONFIG_VIDEO_DIAG);

        mConfigurableSettings.put(Overrides.CONFIG_MSISDN, "WFIji5bLhdf+ag==");
        // Storing null makes getString fall through to the downloaded configuration for these
        // keys. saveConfigurableSettings removes such entries from preferences if MobiUtil.isValid
        // rejects them.
        mConfigurableSettings.put(Overrides.CONFIG_FAKEPHONENUMBER, null);
        mConfigurableSettings.put(Overrides.CONFIG_GA_TRACKING_ID, null);
        mConfigurableSettings.put(Overrides.CONFIG_UPLOAD_LOG_EMAIL, null);
        mConfigurableSettings.put(Overrides.CONFIG_SPRINT_NAI, null);
        mConfigurableSettings.put(Overrides.CONFIG_SPRINT_MEID, null);

        mConfigurableSettings.put(Overrides.CONFIG_OVERRIDE_NIELSEN_SETTINGS, null);

        // This needs mAppContext, so loadSharedPreferences must have been called first.
        mConfigurableSettings.put(Overrides.CONFIG_STREAM_MANAGER,
                String.valueOf(mAppContext.getResources().getBoolean(R.bool.is_stream_manager_enabled)));
        mConfigurableSettings.put(Overrides.CONFIG_BYPASS_SILENT_LOGIN_AT_STARTUP, "false");

        if (writeToSharedPrefs) {
            saveConfigurableSettings();
        }
    }

    /**
     * restoreDefaultValues() restores all settings to their default values, saves them
     * to shared preferences and drops the downloaded client configuration.
     */
    public void restoreDefaultValues() {
        // The override keys are reset first without saving, so the single save at the end writes
        // both groups.
        restoreOverrideDefaultValues(false);
        mConfigurableSettings.put(CONFIG_APPID, "com.symerex.client.connect.core");
        mConfigurableSettings.put(CONFIG_USERNAME, "");
        mConfigurableSettings.put(CONFIG_PASSWORD, "");
        mConfigurableSettings.put(CONFIG_EPISODE_EXPIRES_DAYS, "2");

        mConfigurableSettings.put(CONFIG_BITRATE, "920");
        mConfigurableSettings.put(LAST_RECEIVER_DEVICE_UDN, "");

        mConfigurableSettings.put(LOCATIONS_PERMITTED,
                "{\"countriesPermitted\":[{\"countryCode\":\"US\",\"countryName\":\"United States\"},{\"countryCode\":\"AS\",\"countryName\":\"America Samoa\"},{\"countryCode\":\"GU\",\"countryName\":\"Guam\"},{\"countryCode\":\"MP\",\"countryName\":\"Northern Mariana Islands\"},{\"countryCode\":\"PR\",\"countryName\":\"Puerto Rico\"},{\"countryCode\":\"VI\",\"countryName\":\"U.S. Virgin Islands\"}]}");
        mConfigurableSettings.put(CURRENT_LOCATION,
                "{\"address\":\"\", \"city\":\"\", \"postalCode\":\"\", \"CountryCode\":\"\", \"CountryName\":\"\"}");

        mConfigurableSettings.put(CONFIG_CLOSED_CAPTION, ConfigConstants.DEFAULT_CONFIG_CLOSED_CAPTION);

        mConfigurableSettings.put(SHOW_AUTO_DATE_TIME_DIALOG, ConfigConstants.DEFAULT_CONFIG_SHOW_AUTO_DATE_TIME_DIALOG);

        // Subtitle / closed captioning values
        mConfigurableSettings.put(CONFIG_SUBTITLE_LANGUAGE, "0");
        mConfigurableSettings.put(CONFIG_SUBTITLE_TEXT_STYLE, "0");
        mConfigurableSettings.put(CONFIG_SUBTITLE_CAPTION_STYLE, "0");
        mConfigurableSettings.put(CONFIG_SUBTITLE_FONT_FAMILY, "0");
        mConfigurableSettings.put(CONFIG_SUBTITLE_TEXT_COLOR, "0");
        mConfigurableSettings.put(CONFIG_SUBTITLE_TEXT_OPACITY, "3");
        mConfigurableSettings.put(CONFIG_SUBTITLE_EDGE_TYPE, "0");
        mConfigurableSettings.put(CONFIG_SUBTITLE_BACKGROUND_COLOR, "3");
        mConfigurableSettings.put(CONFIG_SUBTITLE_BACKGROUND_OPACITY, "3");

        mConfigurableSettings.put(CONFIG_APP_VERSION, "0.0.100");
        mConfigurableSettings.put(CONFIG_VEVO_PARTNER_KEY, "YOUR_VEVO_PARTNER_KEY");
        mConfigurableSettings.put(CONFIG_VEVO_SITE_SECTION, "symerex_android_html5");

        mConfigurableSettings.put(CONFIG_SELECTED_STREAMING_DEVICE, mAppContext.getResources().getString(R.string.this_device));

        mConfigurableSettings.put(CONFIG_JUST_ADDED_DAYS_OFFSET, "2");

        // Saving happens before the configuration is dropped. Afterwards getString sees only
        // mConfigurableSettings, because the fallback to mClientConfig is skipped while it is
        // null.
        saveConfigurableSettings();

        // Drop the downloaded client configuration
        mClientConfig = null;

    }

    /**
     * @return media policy name/value pairs for the player, or null if not available
     */
    public String [][] getMediaPolicy(String settingKey) {
        // The result holds two name/value rows, format constraints first and user agent second. It
        // is null when there is no configuration or no entry for settingKey.
        String [][] mMediaPolicy = null;
	    if (mClientConfig != null) {
		    try {
			    JSONObject mediaPolicy = mClientConfig.getJSONObject(settingKey);
			    if (mediaPolicy != null) {
				    // A missing CSI_Policy_SetFormatConstraints entry throws here, before the
				    // array exists, so the caught exception leaves the result null.
				    mediaPolicy = mediaPolicy.getJSONObject("CSI_Policy_SetFormatConstraints");
				    mMediaPolicy = new String [2][2];
				    mMediaPolicy[0][0] = "CSI_Policy_SetFormatConstraints";
				    mMediaPolicy[0][1] = mediaPolicy.toString();
				    JSONObject UserAgentJSON = new JSONObject();
				    UserAgentJSON.put("Name", mUAName);
				    UserAgentJSON.put("Version", mUAVersion);
				    UserAgentJSON.put("Device", mUADevice);
				    mMediaPolicy[1][0] = "MK_Player_HTTP_SetUserAgentVals";
				    mMediaPolicy[1][1] = UserAgentJSON.toString();
			    }
		    } catch (Exception e) {
			    e.printStackTrace();
		    }
	    }
        return mMediaPolicy;
    }


    @Override
    public String getVariant(MediaConstants.MEDIA_TYPE mediaType, String screen) {
        // LIVE is sent as "tv" and every other type as its enum name. mClientConfig must not be
        // null when this runs.
        return mClientConfig.getVariant(mediaType == MediaConstants.MEDIA_TYPE.LIVE ? "tv" : mediaType.toString(),
                NetworkUtil.getNetworkInfo(mAppContext).networkType.getValue(), screen);
    }

    @Override
    public MobiRestConnector getRestConnector() {
        return AppManager.getSecureRestConnector();
    }

    @Override
    public String getAuthToken() {
        // A new Authentication is built on every call, so nothing is cached between calls.
        return new Authentication(mAppContext).getAuthToken();
    }

    @Override
    public String getAuthTokenBearer() {
        return new Authentication(mAppContext).getAuthTokenBearer();
    }

    public ClientDictionary getClientDictionary() {
        return mClientDictionary;
    }

    public void downloadDictionary(final Runnable onDownloaded) {
        // The dictionary is replaced even when there is no configuration. In that case nothing is
        // downloaded and onDownloaded never runs.
        mClientDictionary = new ClientDictionary(mAppContext);
        if (mClientConfig != null) {
            String dictionaryFileName = mClientConfig.getString(DICTIONARY_FILENAME);
            // This needs mRestConnector, so loadConfig must have been called before.
            CoreAPI coreAPI = mRestConnector.getCoreServices(mAppContext);

            mClientDictionary.loadRemoteDictionary(dictionaryFileName, coreAPI, onDownloaded);
        }
    }

    /**
     * Return the config manager rx Observable.
     *
     * Use this Observable when want to monitor the config manager change.
     */
    public Observable<ClientConfigManager> getObservable() {
       // This is a PublishSubject, so subscribers only see downloads that complete after they
       // subscribe, and earlier ones are not replayed.
       return managerPublishSubject;
    }

    /**
     * Utility accessors for overrides.
     */
    public static class Overrides {
        public static final String CONFIG_DEBUG_LOG = "CONFIG_DEBUG_LOG";
        public static final String CONFIG_AGGREGATOR_V2_ENABLED = "CONFIG_OVERRIDE_V2_AGGREGATOR";
        public static final String CONFIG_AB_EXPERIMENT_OVERRIDE = "CONFIG_OVERRIDE_AB_TESTING";
        public static final String CONFIG_HOST = "CONFIG_HOST";
        public static final String CONFIG_SECURE_HOST = "CONFIG_SECURE_HOST";
        public static final String CONFIG_CARRIER = "CONFIG_CARRIER";
        public static final String CONFIG_PRODUCT = "CONFIG_PRODUCT";
        public static final String CONFIG_VERSION = "CONFIG_VERSION";
        public static final String CONFIG_EPG_DAYS_AFTER = "CONFIG_EPG_DAYS_AFTER";
        public static final String CONFIG_LOCATION = "CONFIG_LOCATION";
        public static final String CONFIG_LOCATION_LATITUDE = "CONFIG_LOCATION_LATITUDE";
        public static final String CONFIG_LOCATION_LONGITUDE = "CONFIG_LOCATION_LONGITUDE";
        public static final String CONFIG_CONNECT_GAME_MENU = "CONFIG_CONNECT_GAME_MENU";
        public static final String CONFIG_DELAY_FOR_INSPECT_CHECK = "CONFIG_DELAY_FOR_INSPECT_CHECK";
        public static final String CONFIG_MSISDN = "CONFIG_MSISDN";
        public static final String CONFIG_FAKEPHONENUMBER = "CONFIG_FAKEPHONENUMBER";
        public static final String CONFIG_GA_TRACKING_ID = "CONFIG_GA_TRACKING_ID";
        public static final String CONFIG_UPLOAD_LOG_EMAIL = "CONFIG_UPLOAD_LOG_EMAIL";
        public static final String CONFIG_SPRINT_NAI = "SPRINT_NAI";
        public static final String CONFIG_SPRINT_MEID = "SPRINT_MEID";
        public static final String CONFIG_VIDEO_DIAG = "CONFIG_VIDEO_DIAG";
        public static final String CONFIG_USE_MOCK_XL_WEBSITE_CHECK = "CONFIG_USE_MOCK_XL_WEBSITE_CHECK";
        public static final String CONFIG_ALLOW_SCREEN_ROTATION_CHECK = "CONFIG_ALLOW_SCREEN_ROTATION_CHECK";
        public static final String CONFIG_BYPASS_CARRIER_NETWORK_CHECK = "CONFIG_BYPASS_CARRIER_NETWORK_CHECK";
        public static final String CONFIG_BYPASS_SILENT_LOGIN_AT_STARTUP = "CONFIG_BYPASS_SILENT_LOGIN_AT_STARTUP";
        public static final String CONFIG_STREAM_MANAGER = "CONFIG_STREAM_MANAGER";
        public static final String CONFIG_OVERRIDE_NIELSEN_SETTINGS = "override_nielsen_settings";


        /**
         * A key counts as default when both values fail MobiUtil.isValid or when the stored value
         * equals the default. The value is read from the in-memory map, not from preferences.
         */
        private static boolean checkNotDefault(String key, String defaultValue) {
            String actualValue = ClientConfigManager.getInstance().mConfigurableSettings.get(key);
            boolean isDefault = ((!MobiUtil.isValid(actualValue) && !MobiUtil.isValid(defaultValue)) || actualValue.equals(defaultValue));
            MobiLog.getLog().d(TAG, "checkNotDefault key = {}, defaultValue = {}, actual value = {}, is default = {}",
                key, defaultValue, actualValue, isDefault);
            return !isDefault;
        }

        /**
         * The stored value is read with toBool, so a missing key compares as false.
         */
        private static boolean checkNotDefault(String key, boolean defaultValue) {
            ClientConfigManager ccm = ClientConfigManager.getInstance();
            String actualValue = ccm.mConfigurableSettings.get(key);
            boolean notDefault = ccm.toBool(actualValue) != defaultValue;
            MobiLog.getLog().d(TAG, "checkNotDefault key = {}, defaultValue = {}, actual value = {}, not default = {}",
                key, defaultValue, actualValue, notDefault);
            return notDefault;
        }

        /**
         * The checks stop at the first non-default key, so the debug log covers only keys up to
         * that one. The defaults listed here must match restoreOverrideDefaultValues.
         */
        public static boolean areAnyOverridesSet(Context context) {
            boolean anySet =
                checkNotDefault(CONFIG_HOST, "data-prod.example") ||
                checkNotDefault(CONFIG_SECURE_HOST, "auth-prod.example") ||
                checkNotDefault(CONFIG_CARRIER, "tmobile") ||
                checkNotDefault(CONFIG_PRODUCT, "connect") ||
                checkNotDefault(CONFIG_VERSION, "7.0") ||
                checkNotDefault(CONFIG_EPG_DAYS_AFTER, "7") ||
                checkNotDefault(CONFIG_DEBUG_LOG, ConfigConstants.DEFAULT_CONFIG_DEBUG_LOG) ||
                checkNotDefault(CONFIG_LOCATION, ConfigConstants.DEFAULT_CONFIG_LOCATION) ||
                checkNotDefault(CONFIG_LOCATION_LATITUDE, "37.8314") ||
                checkNotDefault(CONFIG_LOCATION_LONGITUDE, "-122.2853") ||
                checkNotDefault(CONFIG_CONNECT_GAME_MENU, ConfigConstants.DEFAULT_CONFIG_CONNECT_GAME_MENU_STATUS) ||
                checkNotDefault(CONFIG_DELAY_FOR_INSPECT_CHECK, ConfigConstants.DEFAULT_CONFIG_DELAY_FOR_INSPECT_CHECK) ||
                checkNotDefault(CONFIG_USE_MOCK_XL_WEBSITE_CHECK, ConfigConstants.DEFAULT_CONFIG_USE_MOCK_XL_WEBSITE_CHECK) ||
                checkNotDefault(CONFIG_ALLOW_SCREEN_ROTATION_CHECK, ConfigConstants.DEFAULT_CONFIG_ALLOW_SCREEN_ROTATION_CHECK) ||
                checkNotDefault(CONFIG_BYPASS_CARRIER_NETWORK_CHECK, ConfigConstants.DEFAULT_CONFIG_BYPASS_CARRIER_NETWORK_CHECK) ||
                checkNotDefault(CONFIG_VIDEO_DIAG, ConfigConstants.DEFAULT_CONFIG_VIDEO_DIAG) ||
                checkNotDefault(CONFIG_MSISDN, "WFIji5bLhdf+ag==") ||
                checkNotDefault(CONFIG_FAKEPHONENUMBER, null) ||
                checkNotDefault(CONFIG_GA_TRACKING_ID, null) ||
                checkNotDefault(CONFIG_UPLOAD_LOG_EMAIL, null) ||
                checkNotDefault(CONFIG_SPRINT_NAI, null) ||
                checkNotDefault(CONFIG_SPRINT_MEID, null) ||
                checkNotDefault(CONFIG_OVERRIDE_NIELSEN_SETTINGS, null) ||
                checkNotDefault(CONFIG_STREAM_MANAGER, context.getResources().getBoolean(R.bool.is_stream_manager_enabled)) ||
                checkNotDefault(CONFIG_BYPASS_SILENT_LOGIN_AT_STARTUP, false);
            MobiLog.getLog().i(TAG, "Overrides set: {}", anySet);
            return anySet;
        }

        public static void clearOverrides() {
            MobiLog.getLog().i(TAG, "Clearing overrides set");
            // Passing true writes the restored override values to shared preferences as well.
            ClientConfigManager.getInstance().restoreOverrideDefaultValues(true);
        }
    }
}
