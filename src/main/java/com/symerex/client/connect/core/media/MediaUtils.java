/*
 * Turns a playback failure into something the user sees. showMediaAlert logs the throwable's
 * message, then either queues an error alert built straight from a SimpleException or, for a
 * PlaybackException, picks a dialog, toast or helper message by its numeric playback error type.
 * For some types the optional MediaRestrictionCallback is given that type, but only after the user
 * dismisses the dialog or presses its button.
 */
package com.symerex.client.connect.core.media;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.media.authorization.MediaRestrictionCallback;
import com.symerex.client.connect.core.media.authorization.PlaybackException;
import com.symerex.client.connect.core.ui.alert.AbstractAlert;
import com.symerex.client.connect.core.ui.alert.Alert;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.connect.core.util.SupportedMediaUtil;
import com.symerex.client.connect.core.util.blackout.BlackoutManager;

public class MediaUtils {
    private static final String TAG = MediaUtils.class.getSimpleName();

    /**
     * cause must be non-null since its message is logged first; throwables of any other class, and
     * playback types with no case such as 2 or 3, are only logged and show nothing.
     */
    public static void showMediaAlert(final Activity activity, final MediaRestrictionCallback callback, Throwable cause) {
        MobiLog.getLog().e(TAG, cause.getMessage());
        if (cause instanceof SimpleException) {
            new ErrorAlert.Builder(cause)
                    .queue();
        } else if (cause instanceof PlaybackException) {
            final int type = ((PlaybackException) cause).getPlaybackErrorType();
            PlaybackException e = (PlaybackException) cause;
            switch (type) {
                case 1:
                    // The switch keys on the numeric playback error type, while this alert's title
                    // and analytics label use the exception's separate error type and its message.
                    new ErrorAlert.Builder(ErrorType.MEDIA_ERROR)
                            .title(e.getErrorType().toString())
                            .message(e.getMessage())
                            .analytics("error_media", e.getErrorType().toString(), e.getMessage())
                            .queue();
                    break;
                case 4:
                    // Analytics are suppressed, and dismissing the alert reports the restriction
                    // back through the callback with the same numeric type; a null callback is
                    // allowed and simply skipped.
                    new ErrorAlert.Builder(ErrorType.MEDIA_ERROR)
                            .title(R.string.playback_unsupported_title_message)
                            .message(R.string.playback_unsupported_device_error_message)
                            .noAnalytics()
                            .onErrorDismissed(new ErrorAlert.DefaultErrorListener() {
                                @Override
                                public void onUserDismissedError(ErrorType errorType) {
                                    if (callback != null) {
                                        callback.onMediaRestricted(type);
                                    }
                                }
                            })
                            .queue();
                    break;
                case 5:
                    // The OS-version and app-version messages are left to SupportedMediaUtil,
                    // which receives the activity to show them on.
                    SupportedMediaUtil.getInstance().showNotSupportedByOSVersionMessage(activity);
                    break;
                case 6:
                    SupportedMediaUtil.getInstance().showNotSupportedByAppVersionMessage(activity);
                    break;
                case 7:
                    BlackoutManager.getInstance().showBlackedOutNotification(null);
                    break;
                // Toast.makeText needs a thread with a Looper, so the toast is posted to the main
                // looper, which lets this method be called from a background thread.
                case 8: {
                    // Show the toast on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.toast_playbackmanager_still_initializing), Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
                }
                case 9:
                    // A network error alert with a single close button and no callback.
                    new ErrorAlert.Builder(ErrorType.NETWORK_ERROR)
                            .title(R.string.insufficient_network_title)
                            .message(R.string.insufficient_network_error)
                            .button(R.string.close)
                            .noAnalytics()
                            .queue();
                    break;
                case 10:
                    // Not cancelable and with no callback, so the caller learns nothing when the
                    // user closes it.
                    new ErrorAlert.Builder(ErrorType.MEDIA_ERROR)
                            .title(R.string.vevo_unsupported_title)
                            .message(R.string.vevo_unsupported_message)
                            .noAnalytics()
                            .isCancelable(false)
                            .queue();
                    break;
                case 11:
                    // Shown at once on the given activity instead of queued like the error alerts;
                    // a click on any button, whatever its id, reports the restriction through the
                    // callback.
                    new Alert.Builder()
                            .title(R.string.vevo_unsupported_on_tv_title)
                            .message(R.string.vevo_unsupported_on_tv_message)
                            .isCancelable(false)
                            .buttonListener(new AbstractAlert.ButtonListener() {
                                @Override
                                public void onDialogButtonClicked(int id) {
                                    if (callback != null) {
                                        callback.onMediaRestricted(type);
                                    }
                                }
                            })
                            .show(activity);
                    break;
                case 12:
                    // Same flow as the previous case, with its own title and message texts.
                    new Alert.Builder()
                            .title(R.string.dailymotion_unsupported_on_tv_title)
                            .message(R.string.dailymotion_unsupported_on_tv_message)
                            .isCancelable(false)
                            .buttonListener(new AbstractAlert.ButtonListener() {
                                @Override
                                public void onDialogButtonClicked(int id) {
                                    if (callback != null) {
                                        callback.onMediaRestricted(type);
                                    }
                                }
                            })
                            .show(activity);
                    break;
            }
        }
    }
}
