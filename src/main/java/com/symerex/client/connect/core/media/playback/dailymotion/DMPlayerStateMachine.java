/*
 * Turns events from the Dailymotion embed page into player state and media callbacks.
 * initializeWebView enables JavaScript and autoplay and installs a WebViewClient that intercepts
 * dmevent URLs: apiready answers with a play call, and every other event goes through
 * handleDMEvent to an on-handler. The handlers set mCurrentState, run BaseStateMachine bookkeeping
 * such as mediaPlaying or mediaStopped, and forward to the IMediaCallback when one is set. Time
 * updates are only stored for getCurrentMediaTime and raise no callback.
 */
package com.symerex.client.connect.core.media.playback.dailymotion;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.media.playback.dailymotion.legacy.BaseStateMachine;
import com.symerex.client.media.IMediaCallback;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.media.constants.MediaPlayerState;

public class DMPlayerStateMachine extends BaseStateMachine {
    public static final String TAG = DMPlayerStateMachine.class.getSimpleName();
    private final WebView mWebView;

    private Handler mHandler;
    /**
     * Last reported playback time, truncated from the event's float "time" parameter.
     */
    private int mCurrentMediaTime;
    private boolean mInitialStartReceived;

    DMPlayerStateMachine(Context context, IMediaCallback callback, WebView dailyMotionWebView) {
        this.mContext = context;
        this.mCallback = callback;
        this.mWebView = dailyMotionWebView;
        this.mHandler = new Handler(context.getMainLooper());
        this.mInitialStartReceived = false;
    }

    /**
     * Used here only to answer apiready, loading javascript:player.api("play").
     */
    private void invokeJavaScriptPlayerMethod(String methodName) {
        mWebView.loadUrl("javascript:player.api(\"" + methodName + "\")");
    }

    private void handleDMEvent(String playerEvent, Uri event) {
        // Names are lowercased first, so "Pause" and "pause" both match; unknown names reach the
        // default case and are ignored.
        switch (playerEvent.toLowerCase()) {
        case "started":
            onStarted();
            break;
        case "playing":
            onPlaying();
            break;
        case "ad_play":
            onAdPlaying();
            break;
        case "ad_start":
            // The ad_start event's duration is not read here, so the ad begins with duration 0.
            onADStart(0);
            break;
        case "ad_end":
            onADFinish();
            break;
        case "stopped":
            onStopped();
            break;
        case "waiting":
            onBuffering();
            break;
        case "durationchange":
            // A duration of "93.7" is parsed and truncated to 93; a missing parameter makes
            // parseFloat throw.
            onMediaDuration((int) Float.parseFloat(event.getQueryParameter("duration")));
            break;
        case "timeupdate":
        // Ad and content time updates both overwrite the same stored media time.
        case "ad_timeupdate":
            onMediaTimeChanged((int) Float.parseFloat(event.getQueryParameter("time")));
            break;
        case "pause":
        case "ad_pause":
            onPaused();
            break;
        case "end":
            onEndOfMedia();
            break;
        case "error":
            // The whole event URI becomes the description, and with a null code onError reports
            // code 0.
            onError(event.toString(), null);
            break;
        default:
            break;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void initializeWebView() {
        // Posted to the main looper because WebView settings and clients must be changed on the UI
        // thread, so the setup runs after this method returns.
        mHandler.post(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                WebSettings webSettings = mWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                // Appends an SDK marker to the existing user agent rather than replacing it.
                webSettings.setUserAgentString(webSettings.getUserAgentString() + "; DailymotionEmbedSDK 1.0");
                // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the version
                // check.
                if (Build.VERSION.SDK_INT >= 17) {

                    // Allow autoplay without a user gesture
                    webSettings.setMediaPlaybackRequiresUserGesture(false);
                }

                // An anonymous subclass with no overrides keeps WebChromeClient's default
                // behaviour.
                WebChromeClient chromeClient = new WebChromeClient() {};
                mWebView.setWebChromeClient(chromeClient);

                mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        boolean isEventHandled;
                        final Uri uri = Uri.parse(url);
                        // dmevent URLs are consumed and true is returned so the WebView does not
                        // navigate; other URLs get the default handling.
                        if (uri.getScheme().equals("dmevent")) {
                            String playerEvent = uri.getQueryParameter("event");

                            // Unlike the names in handleDMEvent, apiready is matched
                            // case-sensitively; playback is requested as soon as the player API is
                            // ready.
                            if (playerEvent.equals("apiready")) {
                                invokeJavaScriptPlayerMethod("play");
                            } else {
                                handleDMEvent(playerEvent, uri);
                            }
                            isEventHandled = true;
                        } else {
                            isEventHandled = super.shouldOverrideUrlLoading(view, url);
                        }
                        return isEventHandled;
                    }
                });
            }
        });
    }

    public void onBuffering() {
        MobiLog.getLog().i(TAG, "onBuffering()");

        startBuffering();

        if (mCallback != null) {
            // 0 is passed because the waiting event carries no amount.
            mCallback.onBuffering(0);
        }
    }

    public void onEndOfMedia() {
        MobiLog.getLog().i(TAG, "onEndOfMedia()");

        mediaStopped();
        // After the base stop bookkeeping, the log's finish type is marked EOM.
        mMediaLog.setFinishType(MediaConstants.MEDIA_FINISH_TYPE.EOM);

        if (mCallback != null) {
            mCallback.onEndOfMedia();
        }
    }

    public void onError(String description, String errorCode) {
        MobiLog.getLog().i(TAG, "onError() : description = {} : errorCode = {}", description, errorCode);

        long errCode = 0;
        try {
            // A null or non-numeric code throws NumberFormatException, which is caught, so errCode
            // stays 0; "42" gives 42.
            errCode = Long.parseLong(errorCode);
        } catch (NumberFormatException nfe) {
            MobiLog.getLog().d(TAG, "Exception parsing errorCode");
        }
        sendError(description, errCode);
    }

    public void onMediaDuration(int duration) {
        MobiLog.getLog().i(TAG, "onMediaDuration() : duration (seconds) = {}", duration);

        if (mCallback != null) {
            mCallback.onMediaDuration(duration);
        }
    }

    public void onMediaTimeChanged(int time) {
        // Only stored; no callback is raised for time changes.
        mCurrentMediaTime = time;
    }

    public int getCurrentMediaTime() {
        return mCurrentMediaTime;
    }

    public void onPaused() {
        MobiLog.getLog().i(TAG, "onPaused()");

        mCurrentState = MediaPlayerState.PAUSED;
        mediaPaused();

        if (mCallback != null) {
            mCallback.onPaused();
        }
    }

    public void onPlaying() {
        MobiLog.getLog().i(TAG, "onPlaying(), mCurrentState:" + mCurrentState);

        // mediaPlaying runs while mCurrentState still holds the previous value; onPaused sets its
        // state first instead.
        mediaPlaying();
        mCurrentState = MediaPlayerState.PLAYING_CONTENT;

        if (mCallback != null) {
            mCallback.onPlaying();
        }
    }

    public void onAdPlaying() {
        MobiLog.getLog().i(TAG, "onAdPlaying(), mCurrentState:" + mCurrentState);

        // Ad playback uses the same onPlaying callback; only mCurrentState separates ad from
        // content, so DMPlaybackInstance.isPlaying is false during ads.
        mediaPlaying();
        mCurrentState = MediaPlayerState.PLAYING_AD;

        if (mCallback != null) {
            mCallback.onPlaying();
        }
    }

    public void onStarted() {
        MobiLog.getLog().i(TAG, "onStarted()");

        mInitialStartReceived = true;
        mediaStarted();

        if (mCallback != null) {
            mCallback.onStarted();
        }
    }

    public void onStopped() {
        MobiLog.getLog().i(TAG, "onStopped()");

        // Also called directly by DMPlaybackInstance.stop, so a stop can be reported both from
        // there and from a "stopped" event.
        mCurrentState = MediaPlayerState.STOPPED;
        mediaStopped();

        if (mCallback != null) {
            mCallback.onStopped();
        }
    }

    public void onADStart(int duration) {
        MobiLog.getLog().i(TAG, "onADBegin() : duration = {}", duration);

        // Sets PLAYING_AD without the mediaPlaying bookkeeping that ad_play performs.
        mCurrentState = MediaPlayerState.PLAYING_AD;

        if (mCallback != null) {
            mCallback.onADBegin(duration);
        }
    }

    public void onADFinish() {
        MobiLog.getLog().i(TAG, "onADEnd()");

        // mCurrentState is left unchanged; the next playing or pause event sets it.
        if (mCallback != null) {
            mCallback.onADEnd();
        }
    }

}
