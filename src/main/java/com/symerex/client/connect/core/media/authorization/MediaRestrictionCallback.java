/*
 * Single-method callback whose restrictionType is one of the IAuthorizationCheck type constants
 * that PlaybackException carries.
 */
package com.symerex.client.connect.core.media.authorization;

/**
 * Told when the user dismisses the alert of a playback restriction, with the restriction's
 * playback error type (see PlaybackException.getPlaybackErrorType()).
 */
public interface MediaRestrictionCallback {
    void onMediaRestricted(int restrictionType);
}
