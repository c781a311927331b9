/*
 * Lists the error kinds with their default title and message string resources and their analytics
 * category. ErrorAlert reads these when an alert gives no title or message of its own, and when it
 * routes the error to analytics. Constants are also looked up by name from guide error kinds, so
 * renaming one makes Enum.valueOf throw for the old name.
 */
package com.symerex.client.connect.core.ui.alert;

import com.symerex.client.connect.core.R;

/**
 * Kinds of error the app reports to the user. Each kind has the title and message shown when the
 * alert gives none of its own, and the analytics category it is reported under. The ordinal is
 * handed to the account manager as an error code, so new kinds go at the end.
 */
public enum ErrorType {
    GENERIC_ERROR(R.string.error, R.string.alert_generic_error_message, "error_generic"),
    NETWORK_ERROR(R.string.network_error_title, R.string.network_connection_error, "error_network"),
    SERVER_ERROR(R.string.server_error_title, R.string.obe_server_error, "error_server"),
    DATA_ERROR(R.string.alert_data_error_title, R.string.alert_data_error_message, "error_data"),
    AUTHENTICATION_ERROR(R.string.alert_auth_error_title, R.string.alert_auth_error_message, "error_auth"),
    MEDIA_ERROR(R.string.alert_media_error_title, R.string.alert_media_error_message, "error_media"),
    /**
     * Shares MEDIA_ERROR's title and category, so it is logged through the media analytics call,
     * but it shows its own message.
     */
    EMK_ERROR_MKLIB(R.string.alert_media_error_title, R.string.alert_media_library_error_message, "error_media"),
    DEEPLINK_ERROR(R.string.alert_deeplink_error_title, R.string.alert_deeplink_error_message, "error_deeplink"),
    APPLICATION_ERROR(R.string.error, R.string.alert_application_error_message, "error_application");

    private final int mTitleRes;
    private final int mMessageRes;
    private final String mAnalyticsCategory;

    ErrorType(int titleRes, int messageRes, String analyticsCategory) {
        mTitleRes = titleRes;
        mMessageRes = messageRes;
        mAnalyticsCategory = analyticsCategory;
    }

    public int getDefaultTitle() {
        return mTitleRes;
    }

    public int getDefaultMessage() {
        return mMessageRes;
    }

    public String getAnalyticsCategory() {
        return mAnalyticsCategory;
    }
}
