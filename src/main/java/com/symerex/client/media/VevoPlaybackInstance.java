/*
 * Drives a VEVO player page hosted in a WebView. Control calls (pause, resume, seek, stop) become
 * javascript: URLs posted to the main thread, while state and time queries are answered from the
 * shared VevoPlayerStateMachine, which the page updates through its bridge callbacks. Because of
 * this split, isPlaying and isPaused change only once the page reports back, not when a command is
 * issued, and each query returns false or 0 when no state machine was given.
 */
package com.symerex.client.media;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.symerex.client.media.constants.MediaPlayerState;
import com.symerex.client.media.log.MediaLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VevoPlaybackInstance extends PlaybackInstance {

    private final Logger mLogger = LoggerFactory.getLogger(VevoPlaybackInstance.class);
    private final WebView mVevoWebView;
    private VevoPlayerStateMachine mStateMachine;
    private final Handler mHandler;

    public VevoPlaybackInstance(Context context, WebView webView, VevoPlayerStateMachine stateMachine, MediaLog mediaLog) {
        mVevoWebView = webView;
        mMediaLog = mediaLog;
        mStateMachine = stateMachine;
        // Bound to the main looper so every loadUrl below runs on the UI thread, whatever thread
        // calls pause, resume, seek or stop.
        mHandler = new Handler(context.getMainLooper());
    }

    /**
     * Prefix that evaluates to the page's video object; each command appends a method call, e.g.
     * seek(30) loads the prefix followed by ".seekTo(30);".
     */
    private String jsVideoObjectString = "javascript:vevoVideoManager.getVideoById('mobiVevoVideo')";

    @Override
    public void setCallback(IMediaCallback callback) {
        if (mStateMachine != null) {
            mStateMachine.setCallback(callback);
        }
    }

    @Override
    public boolean isPaused() {
        return (mStateMachine != null) && (mStateMachine.getPlayerState() == MediaPlayerState.PAUSED);
    }

    @Override
    public boolean isPlaying() {
        return (mStateMachine != null) && (mStateMachine.getPlayerState() == MediaPlayerState.PLAYING_CONTENT);
    }

    @Override
    public long getMediaTime() {
        // Returns the raw value last reported through onMediaTimeChanged, with no unit conversion.
        return (mStateMachine != null ? mStateMachine.getCurrentMediaTime() : 0);
    }

    @Override
    public void pause() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVevoWebView != null) {
                    mVevoWebView.loadUrl(jsVideoObjectString + ".pause();");
                }
            }
        });
    }

    @Override
    public void resume() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVevoWebView != null) {
                    mVevoWebView.loadUrl(jsVideoObjectString + ".play();");
                }
            }
        });
    }

    @Override
    public void seek(final long time) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVevoWebView != null) {
                    mLogger.debug("Seeking to - " + time);
                    mVevoWebView.loadUrl(jsVideoObjectString + ".seekTo(" + time + ");");
                }
            }
        });
    }

    @Override
    public void stop() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVevoWebView != null) {
                    // The state machine is told first, so the STOPPED state and the onStopped
                    // callback go out before the page is asked to stop.
                    mStateMachine.onStopped();
                    mVevoWebView.loadUrl("javascript:stop();");
                }
            }
        });
    }

}
