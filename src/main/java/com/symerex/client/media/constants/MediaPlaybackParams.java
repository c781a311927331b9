/*
 * Each constant pairs an enum name with its query key. Use getValue, not name(), for the key: the
 * two differ, e.g. SESSION_ID is sent as sid.
 */
package com.symerex.client.media.constants;

/**
 * Query parameters appended to every media URL built from a URL template.
 * getValue() is the parameter name as it appears in the URL.
 */
public enum MediaPlaybackParams {
    UID("uid"),
    SESSION_ID("sid"),
    PLAY_ID("play_id"),
    NETWORK_TYPE("network_type"),
    PACKAGE_COUNT("package_count");

    private final String mValue;

    MediaPlaybackParams(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
