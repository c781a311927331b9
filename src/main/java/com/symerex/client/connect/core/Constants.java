/*
 * Gathers the app's shared values in one holder class: intent actions and extras, preference and
 * config-file keys, deep-link reference types, metadata keys and formats, layout fractions,
 * millisecond timings and page sizes. It has no methods and no instance state. Most fields are
 * static final primitives or String literals, which the compiler copies into every class that
 * reads them, so a changed value only takes effect in classes recompiled against it. A few fields
 * are computed when the class first loads instead: IS_JBMR2 and DEVICE_NAME read the running
 * device's build, and JUST_ADDED_DAYS_OFFSET parses its string default.
 */
package com.symerex.client.connect.core;

import android.os.Build;

public class Constants {

    public static final String NOT_AVAILABLE = "NA";

    public static final String CONNECT_MYMEDIA_MENU_ITEM_NAME = "Media";
    public static final String CONNECT_MYMEDIA_APP_PACKAGE_NAME = "com.symerex.connect.mymedia";
    public static final String CONNECT_MYMEDIA_DOWNLOAD_URL = "http://media-stage.example:1059/android/connect-media-android/";
    public static final String EASTER_EGG_CONFIGURATIONS_MENU_ITEM_NAME = "Configuration";
    public static final String DONGLE_APP_PACKAGE_NAME = "com.symerex.client.connect.dongle";
    public static final String GAME_APP_PACKAGE_NAME = "com.x18thparallel.appstore";

    // Titles to identify the specific tabhosts.
    public static final String TAB_SELECTED = "Currently Selected";
    public static final String TAB_UN_SELECTED = "Un-Selected";

    // Android 4.3 (API 18)
    public static final boolean IS_JBMR2 = Build.VERSION.SDK_INT == 18;

    public static final String ROBOTO_MEDIUM_FONT = "Roboto-Medium.ttf";
    public static final String ROBOTO_MEDIUM_ITALIC_FONT = "Roboto-MediumItalic.ttf";

    /**
     * Scheme names pair with their default ports: https with 443 and http with 80.
     */
    public static final String HTTPS_PROTOCOL = "https";
    public static final int HTTPS_PORT = 443;
    public static final String HTTP_PROTOCOL = "http";
    public static final int HTTP_PORT = 80;

    public static final int RELATED_VIDEOS_LENGTH = 10;
    public static final int TV_RELATED_VIDEOS_LENGTH = 20;

    // Deep linking
    public static final String LINK_SCHEME = "symerex";
    /**
     * These reference-type words reappear in other groups: "series" and "program" equal
     * MODULE_METADATA_FORMAT_KEY_SERIES and _PROGRAM, and REF_TYPE_VOD below equals
     * MODULE_METADATA_FORMAT_KEY_VOD. The fields are separate, so renaming one set does not rename
     * the other.
     */
    public static final String REF_TYPE_CHANNEL = "channel";
    public static final String REF_TYPE_NETWORK = "network";
    public static final String REF_TYPE_PROGRAM = "program";
    public static final String REF_TYPE_SERIES = "series";
    
    public static final String EM_FORMAT_EPISODE = "episode";
    public static final String EM_FORMAT_SEGMENT = "segment";
    /**
     * The value is the plural "movies", unlike the other singular format words, and equals
     * AGGREGATOR_TILE_GROUP_MOVIES. Comparisons against it are exact and case-sensitive, so
     * "movie" would not match.
     */
    public static final String EM_FORMAT_MOVIE = "movies";
    public static final String EM_FORMAT_FEATURE = "feature";
    public static final String EM_FORMAT_MUSIC = "music";
    public static final String EM_FORMAT_CLIP = "clip";

    public static final String ARTIST_NAME_METADATA_FIELD = "em_artist_name_tsi";

    public static final String REF_TYPE_OFFER = "offer";
    public static final String REF_TYPE_EXTERNAL = "external";
    public static final String REF_TYPE_VOD = "vod";

    public static final String AGGREGATOR_TILE_GROUP_MARKETING = "Marketing Tiles";

    public static final String AGGREGATOR_TILE_GROUP_MOVIES = "movies";

    // Media Server
    public static final String MEDIASERVER_VOD_PREFIX = "vod-";
    public static final String MEDIASERVER_LIVE_PREFIX = "live-";

    public static final String SEEK_POSITION = "seek_position";
    public static final String DEEP_LINK_URL = "deep_link_url";

    public static final String MEDIA_POLICY_DATA = "CSI_Policy_SetFormatConstraints";
    public static final String MEDIA_POLICY_SD = "media_policy_sd";
    public static final String MEDIA_POLICY_HD = "media_policy_hd";


    public static final String MEDIA_USER_AGENT = "MK_Player_HTTP_SetUserAgentVals";
    public static final String MEDIA_USER_AGENT_NAME = "Name";
    public static final String MEDIA_USER_AGENT_VERSION = "Version";
    public static final String MEDIA_USER_AGENT_DEVICE = "Device";
    public static final String MEDIA_USER_AGENT_EXTRA = "Extra";

    // Metadata keys
    public static final String METADATA_TITLE_KEY = "title";
    public static final String METADATA_DESCRIPTION_KEY = "description";
    public static final String METADATA_ARTIST_KEY = "artist";
    public static final String METADATA_CONTENT_RATING_KEY = "rating";
    public static final String METADATA_DURATION_KEY = "duration";
    public static final String METADATA_GENRE_KEY = "genre";
    public static final String METADATA_NETWORK_KEY = "network";
    public static final String METADATA_ORIGINAL_AIR_YEAR = "original_air_year";
    public static final String METADATA_SEASON_AND_EPISODE_KEY = "season_and_episode";
    public static final String METADATA_START_TIME_KEY = "start_time";
    public static final String METADATA_TIME_AVAIL_KEY = "time_available";

    public static final String PREF_SHOULD_SHOW_PERMISSION_INFO_SCREEN = "permissions_info_dialog_already_displayed";

    /**
     * Action strings are matched by exact text, and as compile-time constants they are inlined, so
     * a class compiled against an old value keeps sending or filtering on the old text.
     */
    public static final String REFRESH_UI = "com.symerex.mobiconnect.REFRESH_UI";
    public static final String REQUEST_RESTART_APP = "com.symerex.mobiconnect.REQUEST_RESTART_APP";

    public static final String EULA_ACTIVITY_FINISHED = "com.symerex.mobiconnect.EULA_ACTIVITY_FINISHED";
    public static final String PERMISSION_CHECK_FINISHED_SUCCESSFULLY = "com.symerex.mobiconnect.PERMISSION_CHECK_FINISHED_SUCCESSFULLY";

    public static final String SOFT_REMOTE_NOTIFICATION_STOP_ACTION = "com.symerex.mobiconnect.softremote.notification.STOP";
    public static final String SOFT_REMOTE_NOTIFICATION_TOGGLE_PLAY_PAUSE_ACTION = "com.symerex.mobiconnect.softremote.notification.PLAY_PAUSE_TOGGLE";
    public static final String SOFT_REMOTE_NOTIFICATION_TOGGLE_MUTE_ACTION = "com.symerex.mobiconnect.softremote.notification.TOGGLE_MUTE";
    public static final String SOFT_REMOTE_NOTIFICATION_UPDATE_ACTION = "com.symerex.mobiconnect.softremote.notification.UPDATE";
    public static final String SOFT_REMOTE_NOTIFICATION_UPDATE_METADATA_EXTRA = "com.symerex.mobiconnect.softremote.notification.METADATA_EXTRA";
    public static final int SOFT_REMOTE_NOTIFICATION_ID = 1000;

    public static final String DEFAULT_FILTER_FILE = "filtermetadata.json";

    /**
     * Read from the device build when the class loads, so unlike the literal strings it is not
     * inlined into other classes and always reflects the running device.
     */
    public static final String DEVICE_NAME = android.os.Build.MODEL;

    // Pref keys
    public static final String PREF_ALLOW_PUSH_NOTIFICATION = "pref_allow_push_notification";
    public static final String PREF_NETWORK = "pref_is_correct_network";
    public static final String PREF_LOCALE = "pref_locale";

    public static final String UNIVERSAL_FILTER_SETTINGS = "universal_filter_settings";

    public static final String DEFAULT_JUST_ADDED_DAYS_OFFSET = "2";
    /**
     * Parsed once at class load, so "2" yields 2. If the string default ever holds anything that
     * is not a decimal int, class initialisation throws and every later use of Constants fails.
     */
    public static final int JUST_ADDED_DAYS_OFFSET = Integer.parseInt(DEFAULT_JUST_ADDED_DAYS_OFFSET);


    public static final String DEFAULT_LAST_LAUNCHED_APP_VERSION = "UNKNOWN";
    public static final String APP_CRASH_RECORD = "APP_CRASH_RECORD";

    public static final String PUSH_NOTIFICATION_RECEIVED_ACTION = "com.symerex.mobiconnect.PUSH_NOTIFICATION_RECEIVED";
    public static final String DEEPLINK_RECEIVED_ACTION = "com.symerex.mobiconnect.DEEPLINK_RECEIVED";

    public static final String KILL_PROCESS_EXTRA = "KILL_PROCESS_EXTRA";
    public static final String GA_DATA_ORIGIN = "MobileApp";
    public static final String GA_INITIALIZE_FINISHED = "com.symerex.mobiconnect.GA_INITIALIZE_FINISHED";

    public static final String DEVICE_TYPE = "phone-android";

    /**
     * These are fractions, not percents: a caller multiplying 0.25 by a 1920-pixel height gets
     * 480, and 0.50 gives 960.
     */
    public static final double PLAYER_CONTROLS_PORTRAIT_PERCENTAGE = 0.25;
    public static final double PLAYER_CONTROLS_LANDSCAPE_PERCENTAGE = 0.50;

    public static final boolean DEFAULT_EULA_ACCEPTED_STATE = false;
    public static final String PREFERENCES_KEY_EULA_ACCEPTED = "EULA_ACCEPTED";
    public static final String CONFIG_FILE_SURVEY_OPTIONS_KEY = "survey_options";
    public static final String CONFIG_FILE_UNSUBSCRIBE_REASONS_KEY = "pack_unsubscribe_reasons";
    public static final String CONFIG_GHOST_PACKS_KEY = "ghost_packs";
    public static final String CONFIG_FILTER_KEY = "filter_metadata";
    public static final String CONFIG_SUPPORTED_MEDIA_CLASSES_KEY = "supported_media_class";
    public static final String CLIENT_CONFIG_FILE = "client_config.json";
    /**
     * Templates whose {mediaId}, {sku} and {quality} placeholders are filled by the caller. With
     * media 42, sku abc and THUMBNAIL_LOW_QUALITY, the VOD form becomes
     * /mm/fmp4/vod/42/abc/thumbnails/150_T.
     */
    public static final String THUMBNAIL_FMP4_VOD_TEMPALTE = "/mm/fmp4/vod/{mediaId}/{sku}/thumbnails/{quality}";
    public static final String THUMBNAIL_FMP4_LIVE_TEMPALTE = "/mm/fmp4/live/{mediaId}/{sku}/thumbnails/{quality}";
    public static final String THUMBNAIL_LOW_QUALITY = "150_T";
    public static final String THUMBNAIL_HIGH_QUALITY = "1280_T";
    /**
     * Uppercase and without a leading dot, so any code appending it to a file name has to supply
     * the dot itself.
     */
    public static final String DEFAULT_THUMBNAIL_FILE_EXT = "PNG";

    /**
     * Two columns with FEATURED_RECOMMENDATION_TILE_COUNT of 4 give two full rows.
     */
    public static final int FEATURED_GRID_COLUMN_COUNT = 2;
    public static final int FEATURED_RECOMMENDATION_TILE_COUNT = 4;
    /**
     * 7 * 1000 = 7000 milliseconds.
     */
    public static final int HOME_MARKETING_TILE_FLIP_INTERVAL = 7 * 1000;

    /**
     * 3,600,000 ms, and the daily value below is 86,400,000. Both fit in an int, but multiplying
     * the daily value by 25 days (2,160,000,000) exceeds Integer.MAX_VALUE and wraps unless the
     * arithmetic is done in long.
     */
    public static final int ONE_HOUR_IN_MILLISECONDS = 60 * 60 * 1000;
    public static final int ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    /**
     * The product 86,400 is computed in int and then widened to double, so division by it keeps
     * fractions: 43,200 seconds divided by this value gives 0.5.
     */
    public static final double ONE_DAY_IN_SECONDS = 24 * 60 * 60;

    // Five minutes
    public static final int BACKGROUND_REFRESH_DELAY = 5 * 60 * 1000;

    public static final String PREF_ANONYMOUS_USER_ID = "anonymous_user_id";
    public static final String PREF_THIRD_PARTY_USER_ID = "third_party_user_id";
    /**
     * The six format keys that follow reuse the exact lowercase words of matching EM_FORMAT_ and
     * REF_TYPE_ values, such as "episode" and "series".
     */
    public static final String MODULE_METADATA_FORMATS = "module_metadata_formats";
    public static final String MODULE_METADATA_FORMAT_KEY_EPISODE = "episode";
    public static final String MODULE_METADATA_FORMAT_KEY_MUSIC = "music";
    public static final String MODULE_METADATA_FORMAT_KEY_CLIP = "clip";
    public static final String MODULE_METADATA_FORMAT_KEY_SERIES = "series";
    public static final String MODULE_METADATA_FORMAT_KEY_PROGRAM = "program";
    public static final String MODULE_METADATA_FORMAT_KEY_VOD = "vod";

    public static final int SEARCH_SUGGESTION_LENGTH = 10;
    public static final int RECOMMENDATION_FOR_MARKETING_COUNT = 3;

    public static final String EXIT_APP = "EXIT_APP_EXTRA";

    public static final String APP_CLOSE_ACTION = "com.symerex.mobiconnect.CLOSE_APP";
    public static final int MAX_PROGRESS = 100;

    public static final String LAST_LAUNCHED_APP_VERSION = "LAST_LAUNCHED_APP_VERSION";

    public static final String WEBFRAGMENT_TYPE = "webviewWebfragmentType";

    public static final String INTENT_EXTRA_WEB_URL = "webViewUrl";
    public static final String INTENT_EXTRA_WEBVIEW_BUTTON_ACTION_VISIBILITY = "webViewButtonActionVisibility";
    public static final String INTENT_EXTRA_WEBVIEW_TITLE_TEXT = "webViewTitleText";
    public static final String INTENT_EXTRA_WEBVIEW_BUTTON_ACTION = "webViewButtonAction";
    public static final String INTENT_EXTRA_WEBVIEW_HIDE_UP_NAVIGATION = "webViewShowUpNavigation";
    public static final String INTENT_EXTRA_WEBVIEW_BUTTON_ACTION_TEXT = "webViewButtonText";
    public static final String INTENT_EXTRA_WEBVIEW_CONTROL_VISIBLE = "webViewControlVisibility";

    public static final String KEY_GOTO_FEATURED_TAB = "goto_featured";

    public static final String FORCE_UPGRADE_CANCELLED = "com.symerex.mobiconnect.FORCE_UPGRADE_CANCELLED";

    public static final String PREF_UPGRADE_START_TIMESTAMP = "app_upgrade_start_timestamp";
    public static final String PREF_UPGRADE_FINISH_TIMESTAMP = "app_upgrade_finish_timestamp";

    public static final String MEDIA_ID = "media_id";
    public static final String MEDIA_TYPE = "media_type";
    /**
     * These are five consecutive codes, 39322 through 39326. They need to stay distinct from each
     * other and from REQUEST_CODE_STARTUP_ACTIVITY_FOR_RESULT and REQUEST_CHECK_LOCATION_SETTINGS,
     * so that code comparing them can tell them apart.
     */
    public static final int SEND_CURRENT_PLAYBACK_TO_REMOTE = 39322;
    public static final int COMING_BACK_FROM_PLAYBACK = 39323;
    public static final int COMING_BACK_FROM_DETAILS = 39324;
    public static final int COMING_BACK_FROM_BACKGROUND = 39325;
    public static final int COMING_BACK_FROM_GOOGLE_UPDATE_SERVICES = 39326;

    public static final String GOTO_APP_EXTRA = "goto_app_extra";
    public static final String GOTO_APP_EXTRA_URI = "goto_app_extra_uri";
    public static final String ALLOW_APP_LAUNCH = "allow_app_launch";

    public static final String ASPECT_4x3 = "4x3";
    public static final String ASPECT_16x9 = "16x9";
    public static final String ACTIVITY_PARENT_CLASS_EXTRA = "activity_parent_class_extra";

    public static final String APP_LAUNCH_TYPE = "app_launch_type";
    public static final String APP_LAUNCH_FIRST_TIME = "app_launch_time";
    public static final String LAUNCH_TYPE_WIDGET = "widget";

    public static final String RECOMMENDATION_TYPE_EXTRA = "com.symerex.mobiconnect.RECOMMENDATION_TYPE";
    public static final String SEARCH_INTENT_SUGGESTION_KEYWORD = "com.symerex.client.connect.core.SELECTED_KEYWORD";

    /**
     * A block of 100 holds exactly five batches of 20.
     */
    public static final int PAGE_BATCH_SIZE = 20;
    public static final int PAGE_BLOCK_SIZE = 100;

    public static final int REQUEST_CODE_STARTUP_ACTIVITY_FOR_RESULT = 2;

    public static final int NO_OF_GENRE_FOR_MOVIE_DETAILS = 3;

    public static final String PURCHASE_CANCEL = "purchase_cancel";

    /**
     * 1 * 1000 = 1000 ms, which is one update per second.
     */
    public static final int PROGRESSBAR_UPDATE_INTERVAL_MS = 1 * 1000;
    public static final int DEVICE_VOLUME_INCREMENTS = 16;
    public static final int SIXTY_SECONDS = 60;

    /**
     * 3 * 3,600,000 = 10,800,000 ms, or three hours. Both operands are compile-time constants, so
     * the compiler folds the product.
     */
    public static final int TBA_DURATION_MS = 3 * ONE_HOUR_IN_MILLISECONDS;

    /**
     * The character class matches any single character outside ASCII letters and digits. "Top-10
     * Hits!".replaceAll with an empty replacement gives "Top10Hits". Accented letters such as é
     * also match, because only A-Z, a-z and 0-9 are excluded.
     */
    public static final String NON_ALPHANUMERIC_REGEX = "[^A-Za-z0-9]";

    /**
     * A fraction, not a pixel count: scaled by a 2000-pixel dimension it gives 500.
     */
    public static final float PULL_REFRESH_DISTANCE = 0.25f;

    public static final int ANIMATION_INTERVAL_MS = 250;
    public static final String INTENT_EXTRA_START_FULLSCREEN_PLAYBACK = "should_start_full_screen_playback";
    public static final int SNACKBAR_MAXLINES = 4;

    public static final double HIDING_OFFSET = 0.5;

    /**
     * The entries mix plain names with ".*[.]so", a regular expression that matches any name
     * ending in .so, such as libmedia.so. The final modifier only fixes the array reference, so
     * any code holding the array can still replace its elements.
     */
    public static final String[] EXCLUDED_FROM_DATA_CACHE_CLEARING = {"shared_prefs", "databases", "code_cache",
            "lib", ".*[.]so", "app_KeyFolder", "app_LicenseFolder",
            "version.dat", "appversion"};

    public static final int BOTTOM_ROWS_OFFSET = 4;
    public static final int BOTTOM_TILES_OFFSET = 8;

    public static final int FULL_BLEED_ITEMS_COUNT = 5;

    /**
     * Reuses the one-hour value, so the frequency is 3,600,000 ms.
     */
    public static final int LOCATION_CHECK_FREQUENCY = ONE_HOUR_IN_MILLISECONDS;
    public static final int LOCATION_CHECK_ACCURACY = 10000;

    public static final String LOCATION_SETTINGS_STATUS_UPDATE = "com.symerex.mobiconnect.LOCATION_SETTINGS_STATUS_UPDATE";
    public static final int REQUEST_CHECK_LOCATION_SETTINGS = 30586;

    public static final int APP_LAUNCHES_NOTIFICATION_DELAY = 10;

    public static final String PLAYBACK_DEEPLINK_RECEIVED_ACTION = "com.symerex.mobiconnect.PLAYBACK_DEEPLINK_RECEIVED";
    public static final int DEFAULT_SEEK_POS = 0;
    public static final String INTENT_EXTRA_SEEK_POSITION = "media_last_seek_position";

    public static final String SKIP_GOTO_APP = "skip_goto_app";

    /**
     * Not final, so it is not inlined. Any code can reassign it, and every reader then sees the
     * new value.
     */
    public static String AUTHENTICATE_PLAYBACK_SCOPE = "authenticate_playback";

    public static final String SEARCH_RESULT_FRAGMENT_TAG = "search_result_fragment";
    public static final String SEARCH_SUGGESTION_FRAGMENT_TAG = "suggestion_fragment";

    public static final boolean FEATURE_INLINE_PLAYER_ENABLED = true;

    public static final String INTENT_EXTRA_APP_LAUNCH_TYPE = "com.symerex.client.connect.core.APP_LAUNCH_TYPE";

    /**
     * 10 * 1000 = 10,000 ms.
     */
    public static final int SNACKBAR_SHOW_DURATION = 10 * 1000;

    /**
     * Nested holder for order status strings, with a single value.
     */
    public static final class ORDER_STATUS {
        public static final String CREATED = "CREATED";
    }

    /**
     * The trailing comments record ordinals, FEATURED as 0 and GENRE as 1. Reordering or inserting
     * constants changes ordinal() and any stored or compared ordinal values.
     */
    public enum HomeChildRequestType {
        FEATURED, //0
        GENRE //1
    }

    public enum LoginSource {
        FACEBOOK,
        NONE
    }
}
