/*
 * Checked exception carrying the int type of the authorization check that failed. The constructor
 * builds the message from that type through describe. getErrorType maps the type to an alert
 * category: sign-in failures become authentication errors, network failures become network errors,
 * and every other type becomes a media error. The type itself is kept unchanged for callers that
 * need the exact check.
 */
package com.symerex.client.connect.core.media.authorization;

import com.symerex.client.connect.core.media.authorization.modules.IAuthorizationCheck;
import com.symerex.client.connect.core.ui.alert.ErrorType;

/**
 * Raised when a playback precondition ({@link IAuthorizationCheck}) fails and is not resolved.
 * The playback error type is the failed check's type (IAuthorizationCheck.LOGIN ... MULTISCREEN_DM),
 * which MediaUtils.showMediaAlert turns into the matching alert.
 */
public class PlaybackException extends Exception {

    private final int mPlaybackErrorType;

    public PlaybackException(@IAuthorizationCheck.TYPE int playbackErrorType) {
        // describe is static because it runs inside the super call, before any field is set.
        super(describe(playbackErrorType));
        mPlaybackErrorType = playbackErrorType;
    }

    public int getPlaybackErrorType() {
        return mPlaybackErrorType;
    }

    /**
     * The alert category of this failure.
     */
    public ErrorType getErrorType() {
        // Only LOGIN and NETWORK get their own category; for example, a BLACKOUT failure maps to
        // MEDIA_ERROR.
        switch (mPlaybackErrorType) {
            case IAuthorizationCheck.LOGIN:
                return ErrorType.AUTHENTICATION_ERROR;
            case IAuthorizationCheck.NETWORK:
                return ErrorType.NETWORK_ERROR;
            default:
                return ErrorType.MEDIA_ERROR;
        }
    }

    /**
     * Gives a readable message for each check type. A type outside the listed constants still gets
     * a message naming its number, so the exception never lacks a message.
     */
    private static String describe(int type) {
        switch (type) {
            case IAuthorizationCheck.LOGIN:
                return "Playback not allowed: the user is not signed in";
            case IAuthorizationCheck.PURCHASE:
                return "Playback not allowed: the content is not purchased";
            case IAuthorizationCheck.LOCATION:
                return "Playback not allowed: the user is not in an authorized location";
            case IAuthorizationCheck.DRM_RIGHTS:
                return "Playback not allowed: the content has no play rights on this device";
            case IAuthorizationCheck.SUPPORTED_MEDIA_CLASSES:
                return "Playback not allowed: the media class is not supported";
            case IAuthorizationCheck.SUPPORTED_APP_VERSION:
                return "Playback not allowed: the media class is not supported by this app version";
            case IAuthorizationCheck.BLACKOUT:
                return "Playback not allowed: the channel is blacked out";
            case IAuthorizationCheck.MEDIA_LIBRARY:
                return "Playback not allowed: the media library is not initialized";
            case IAuthorizationCheck.NETWORK:
                return "Playback not allowed: the network is insufficient";
            case IAuthorizationCheck.SUPPORTED_OS_VERSION_VEVO:
                return "Playback not allowed: VEVO needs a newer OS version";
            case IAuthorizationCheck.MULTISCREEN_VEVO:
                return "Playback not allowed: VEVO cannot play on a TV";
            case IAuthorizationCheck.MULTISCREEN_DM:
                return "Playback not allowed: Dailymotion cannot play on a TV";
            // For example, a type of 42 yields "Playback not allowed: check 42 failed".
            default:
                return "Playback not allowed: check " + type + " failed";
        }
    }
}
