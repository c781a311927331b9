/*
 * Collects the query keys and the play path marker that code building navigation URIs and code
 * reading them back both use, so the two sides agree on the strings. The play marker is found by
 * position: movie/play/{id} splits into movie, play and the id, and play sits at index 1.
 */
package com.symerex.client.connect.core.flow;

/**
 * Query keys and path markers of the app's navigation URIs (see PathHelper).
 */
public final class PathQueryConstants {

    private PathQueryConstants() {
    }

    /** Boolean query parameter telling whether the page was reached through a deep link. */
    public static final String DEEPLINK_QUERY_KEY = "is_deeplink";

    /** Content id, for example of a playback or genre page. */
    public static final String ID = "id";

    /** Media type (MediaConstants.MEDIA_TYPE name) of a playback page. */
    public static final String MEDIA_TYPE = "media_type";

    /** Start position of playback, in seconds. */
    public static final String SEEK_POSITION = "seek";

    /**
     * Path segment asking a details page to start full-screen playback, as in
     * scheme://host/movie/play/{id}?seek=120.
     */
    public static final String DEEPLINK_PATH_PLAY = "play";

    /** Index of DEEPLINK_PATH_PLAY in the parsed path segments (MobiUtil.parsePathSegments). */
    public static final int DEEPLINK_PATH_PLAY_POSITION = 1;
}
