/*
 * Holds fixed configuration defaults as public static final constants with no methods. Every value
 * is a String, even when it stands for a number, a boolean or a JSON document, so code that reads
 * one must parse it into its real type.
 */
package com.symerex.client.connect.core;

public class ConfigConstants {

        public static final String DEFAULT_CONFIG_AB_TESTING_EXPS = "";
        public static final String DEFAULT_CONFIG_APPID = "TestAppID";
        public static final String DEFAULT_CONFIG_APP_VERSION = "0.0.100";
        /**
         * Numeric defaults such as "920" or "7" are decimal digit strings and must be converted
         * before use; for example, Integer.parseInt("7") gives 7.
         */
        public static final String DEFAULT_CONFIG_BITRATE = "920";
        public static final String DEFAULT_CONFIG_CARRIER = "tmobile";
        /**
         * A JSON object with five keys, all empty. The keys "CountryCode" and "CountryName" start
         * with capitals, unlike the lowercase countryCode and countryName in the
         * permitted-countries list below, so a parser that reads both must match each spelling
         * exactly.
         */
        public static final String DEFAULT_CONFIG_CURRENT_LOCATION = "{\"address\":\"\", \"city\":\"\", \"postalCode\":\"\", \"CountryCode\":\"\", \"CountryName\":\"\"}";
        public static final String DEFAULT_CONFIG_EPG_DAYS_AFTER = "7";
        public static final String DEFAULT_CONFIG_EPISODE_EXPIRES_DAYS = "2";
        public static final String DEFAULT_CONFIG_FULL_BLEED_ITEMS_COUNT = "5";
        public static final String DEFAULT_CONFIG_HOST = "data-prod.example";
        public static final String DEFAULT_CONFIG_JUST_ADDED_DAYS_OFFSET = "2";
        /**
         * Both coordinates are decimal-degree strings, and the longitude carries a leading minus
         * sign, so they need a floating-point parse such as Double.parseDouble, not an integer
         * one.
         */
        public static final String DEFAULT_CONFIG_LOCATION_LATITUDE = "37.8314";
        public static final String DEFAULT_CONFIG_LOCATION_LONGITUDE = "-122.2853";
        public static final String DEFAULT_CONFIG_MARKETING_RECOMMENDATION_COUNT = "3";
        public static final String DEFAULT_CONFIG_MSISDN = "WFIji5bLhdf+ag==";
        public static final String DEFAULT_CONFIG_PRODUCT = "connect";
        public static final String DEFAULT_CONFIG_SECURE_HOST = "auth-prod.example";
        /**
         * The subtitle and selection style values are single-digit strings and are parsed the same
         * way as the other numeric defaults.
         */
        public static final String DEFAULT_CONFIG_SELECTION_BACKGROUND_COLOR = "3";
        public static final String DEFAULT_CONFIG_SELECTION_BACKGROUND_OPACITY = "3";
        public static final String DEFAULT_CONFIG_SELECTION_EDGE_TYPE = "0";
        public static final String DEFAULT_CONFIG_SELECTION_FONT_FAMILY = "0";
        public static final String DEFAULT_CONFIG_SELECTION_TEXT_COLOR = "0";
        public static final String DEFAULT_CONFIG_SELECTION_TEXT_OPACITY = "3";
        public static final String DEFAULT_CONFIG_SUBTITLE_CAPTION_STYLE = "0";
        public static final String DEFAULT_CONFIG_SUBTITLE_LANGUAGE = "0";
        public static final String DEFAULT_CONFIG_SUBTITLE_TEXT_STYLE = "0";
        public static final String DEFAULT_CONFIG_VERSION = "7.0";
        public static final String DEFAULT_CONFIG_VEVO_PARTNER_KEY = "VEVO_PARTNER_KEY_PLACEHOLDER";
        public static final String DEFAULT_CONFIG_VEVO_SITE_SECTION = "symerex_android_html5";
        /* Countries in which use is permitted */
        public static final String DEFAULT_CONFIG_LOCATIONS_PERMITTED =
            "{\"countriesPermitted\":[{\"countryCode\":\"US\",\"countryName\":\"United States\"}," +
                "{\"countryCode\":\"AS\",\"countryName\":\"America Samoa\"}," +
                "{\"countryCode\":\"GU\",\"countryName\":\"Guam\"}," +
                "{\"countryCode\":\"MP\",\"countryName\":\"Northern Mariana Islands\"}," +
                "{\"countryCode\":\"PR\",\"countryName\":\"Puerto Rico\"}," +
                "{\"countryCode\":\"VI\",\"countryName\":\"U.S. Virgin Islands\"}]}";

        /**
         * Boolean defaults are the strings "true" or "false". Boolean.parseBoolean returns true
         * only for "true", ignoring case, so any other text reads as false. Only this flag and the
         * auto date-time dialog flag are true.
         */
        public static final String DEFAULT_AGGREGATOR_V2_ENABLED = "true";
        public static final String DEFAULT_CONFIG_CLOSED_CAPTION = "false";
        public static final String DEFAULT_CONFIG_DEBUG_LOG = "false";
        public static final String DEFAULT_CONFIG_LOCATION = "false";
        public static final String DEFAULT_CONFIG_CONNECT_GAME_MENU_STATUS = "false";

        /**
         * All four check flags default to "false".
         */
        public static final String DEFAULT_CONFIG_DELAY_FOR_INSPECT_CHECK = "false";
        public static final String DEFAULT_CONFIG_USE_MOCK_XL_WEBSITE_CHECK = "false";
        public static final String DEFAULT_CONFIG_ALLOW_SCREEN_ROTATION_CHECK = "false";
        public static final String DEFAULT_CONFIG_BYPASS_CARRIER_NETWORK_CHECK = "false";

        /**
         * These flags default to off; the auto date-time dialog flag below is the one that
         * defaults to on.
         */
        public static final String DEFAULT_CONFIG_ALLOW_IDFA_COLLECTION = "false";
        public static final String DEFAULT_CONFIG_VIDEO_DIAG = "false";
        public static final String DEFAULT_CONFIG_SHOW_AUTO_DATE_TIME_DIALOG = "true";
}
