/*
 * Receives playback events from the VEVO player page through a JavaScript bridge and turns them
 * into player states, media-log updates and IMediaCallback calls. initializeWebView must run
 * first: it configures the WebView on the main thread, registers this object as NativeInterface
 * and, once the player page finishes loading, asks it to load the media ID. After that the page
 * drives the flow, with onStarted followed by onMediaDuration applying any pending start seek. The
 * state and time that VevoPlaybackInstance reads come from mCurrentState and mCurrentMediaTime set
 * here.
 */
package com.symerex.client.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.media.constants.MediaPlayerState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VevoPlayerStateMachine extends BaseStateMachine {

    private int mCurrentMediaTime;
    /**
     * Raised by onStarted and cleared by the next onMediaDuration, so a start seek position is
     * applied at most once per start.
     */
    private boolean mInitialStartReceived;
    private final Logger mLogger = LoggerFactory.getLogger(VevoPlayerStateMachine.class);
    private final WebView mWebView;
    private String jsVideoObjectString = "javascript:vevoVideoManager.getVideoById('mobiVevoVideo')";
    /**
     * Main-thread handler; bridge methods are called off the UI thread, so any WebView call they
     * make is posted here.
     */
    private Handler mHandler;
    private MediaInitParams mInitParams;

    VevoPlayerStateMachine(Context context, IMediaCallback callback, WebView webView, MediaInitParams initParams) {
        super();
        mContext = context;
        mCallback = callback;
        mWebView = webView;
        mHandler = new Handler(context.getMainLooper());
        mInitParams = initParams;

        // Set once onStarted is received; a pending seek is applied on the
        // next reported duration
        mInitialStartReceived = false;
    }

    // Setup the webview's settings and client, and pre-load the vevo player
    @TargetApi(19)
    public void initializeWebView() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                WebSettings webSettings = mWebView.getSettings();
                webSettings.setDomStorageEnabled(true);
                // Lets the player start playback without a user tap, which the automatic loadVideo
                // below relies on.
                webSettings.setMediaPlaybackRequiresUserGesture(false);
                webSettings.setJavaScriptEnabled(true);

                mWebView.setWebChromeClient(new WebChromeClient() {
                });

                // Set a javascript hook mechanism
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Load the video only when the player is fully loaded.
                        if (url.equals(mInitParams.getVevoPlayerUrl())) {
                            mLogger.info("Calling loadVideo('" + mInitParams.getVevoPartnerKey() + "', '" + mInitParams.getVevoSiteSection() + "', '"
                                    + mPlayableParams.getMediaID() + "');");
                            mWebView.loadUrl("javascript:loadVideo('" + mInitParams.getVevoPartnerKey() + "', '" + mInitParams.getVevoSiteSection() + "', '"
                                    + mPlayableParams.getMediaID() + "');");
                        }
                    }
                });

                // Exposes the @JavascriptInterface methods below to page script under the name
                // NativeInterface.
                mWebView.addJavascriptInterface(VevoPlayerStateMachine.this, "NativeInterface");
            }
        });
    }

    @JavascriptInterface
    public void onBuffering() {
        mLogger.info("VEVO NativeInterface.onBuffering()");
        startBuffering();
        if (mCallback != null) {
            // No buffer to report for now. Assume always zero
            mCallback.onBuffering(0);
        }
    }

    @JavascriptInterface
    public void onEndOfMedia() {
        mLogger.info("VEVO NativeInterface.onEndOfMedia()");
        // Unlike onStopped, leaves mCurrentState as it was and records end of media as the finish
        // type.
        mediaStopped();
        mMediaLog.setFinishType(MediaConstants.MEDIA_FINISH_TYPE.EOM);
        if (mCallback != null) {
            mCallback.onEndOfMedia();
        }
    }

    @JavascriptInterface
    public void onError(String description, String errorCode) {
        mLogger.info("VEVO NativeInterface.onError() : description = {} : errorCode = {}", description, errorCode);
        // A code that is not a whole number, such as "E12" or null, falls back to 0 before
        // sendError.
        long errorCodeLong = 0L;
        try {
            errorCodeLong = Long.parseLong(errorCode);
        } catch (NumberFormatException nfe) {
            mLogger.debug("VEVO Exception parsing errorCode");
            // use 0 instead
        }
        sendError(description, errorCodeLong);
    }

    @JavascriptInterface
    public void onMediaDuration(int duration) {
        // value reported by VEVO is in milliseconds; UI expects seconds
        int durationSec = duration / 1000;
        mLogger.info("VEVO NativeInterface.onMediaDuration() : duration (seconds) = {}", durationSec);
        if (mInitialStartReceived) {
            // In case seek request originated before duration was available
            mInitialStartReceived = false;
            // The stored seek position is passed to seekTo as is; nothing is sent when it is zero
            // or when the page reports no duration.
            if (mPlayableParams.getSeekPosition() > 0 && duration > 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mWebView != null) {
                            mLogger.debug("VEVO calling VEVO to seek to - " + mPlayableParams.getSeekPosition());
                            mWebView.loadUrl(jsVideoObjectString + ".seekTo(" + mPlayableParams.getSeekPosition() + ");");
                        }
                    }
                });
            }
        }
        if (mCallback != null) {
            mCallback.onMediaDuration(durationSec);
        }
    }

    /**
     * Only records the value; no callback fires, and VevoPlaybackInstance.getMediaTime reads it
     * through getCurrentMediaTime.
     */
    @JavascriptInterface
    public void onMediaTimeChanged(int mediaTime) {
        // Just keep track of current media time
        mCurrentMediaTime = mediaTime;
    }

    public int getCurrentMediaTime() {
        return mCurrentMediaTime;
    }

    @JavascriptInterface
    public void onPaused() {
        mLogger.info("VEVO NativeInterface.onPaused()");
        mCurrentState = MediaPlayerState.PAUSED;
        mediaPaused();
        if (mCallback != null) {
            mCallback.onPaused();
        }
    }

    @JavascriptInterface
    public void onPlaying() {
        // The log shows the state before this change, e.g. PLAYING_AD when content starts after an
        // ad.
        mLogger.info("VEVO NativeInterface.onPlaying(), mCurrentState:" + mCurrentState);
        mediaPlaying();
        mCurrentState = MediaPlayerState.PLAYING_CONTENT;
        if (mCallback != null) {
            mCallback.onPlaying();
        }
    }

    @JavascriptInterface
    public void onStarted() {
        mLogger.info("VEVO NativeInterface.onStarted()");
        // Raised before the callback so the next reported duration can apply a pending seek.
        mInitialStartReceived = true;
        mediaStarted();
        if (mCallback != null) {
            mCallback.onStarted();
        }
    }

    @JavascriptInterface
    public void onStopped() {
        mLogger.info("VEVO NativeInterface.onStopped()");
        mCurrentState = MediaPlayerState.STOPPED;
        mediaStopped();
        if (mCallback != null) {
            mCallback.onStopped();
        }
    }

    @JavascriptInterface
    public void onADStart(int duration) {
        mLogger.info("VEVO NativeInterface.onADStart() : duration = {}", duration);
        // Stays PLAYING_AD until onPlaying, onPaused or onStopped sets another state, since
        // onADFinish changes none; isPlaying reports false meanwhile.
        mCurrentState = MediaPlayerState.PLAYING_AD;
        if (mCallback != null) {
            mCallback.onADBegin(duration);
        }
    }

    @JavascriptInterface
    public void onADFinish() {
        mLogger.info("VEVO NativeInterface.onADFinish()");
        if (mCallback != null) {
            mCallback.onADEnd();

        }

    }
}
