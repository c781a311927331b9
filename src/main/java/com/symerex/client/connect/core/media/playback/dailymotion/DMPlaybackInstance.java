/*
 * Exposes a Dailymotion web player as a PlaybackInstance. State queries read the
 * DMPlayerStateMachine, while control calls become JavaScript player.api calls loaded into the
 * WebView. Each control is posted to a Handler on the main looper, so the WebView is touched on
 * the UI thread whatever thread calls it. stop also marks the state machine stopped before it
 * blanks the page.
 */
package com.symerex.client.connect.core.media.playback.dailymotion;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.media.IMediaCallback;
import com.symerex.client.media.PlaybackInstance;
import com.symerex.client.media.constants.MediaPlayerState;
import com.symerex.client.media.log.MediaLog;

public class DMPlaybackInstance extends PlaybackInstance {
    public static final String TAG = DMPlaybackInstance.class.getSimpleName();

    private final WebView mDailyMotionWebView;
    private DMPlayerStateMachine mStateMachine;
    private final Handler mHandler;

    /**
     * For "pause" this loads javascript:player.api("pause"), which runs the call in the current
     * page.
     */
    private void invokeJavaScriptPlayerMethod(String methodName) {
        mDailyMotionWebView.loadUrl("javascript:player.api(\"" + methodName + "\")");
    }

    /**
     * The value is appended as a bare second argument, so seek(30) loads
     * javascript:player.api("seek",30).
     */
    private void invokeJavaScriptPlayerMethod(String methodName, String value) {
        mDailyMotionWebView.loadUrl("javascript:player.api(\"" + methodName + "\"," + value + ")");
    }

    public DMPlaybackInstance(Context context, WebView dailyMotionWebView, DMPlayerStateMachine dmStateMachine,
            MediaLog mediaLog) {

        this.mDailyMotionWebView = dailyMotionWebView;
        this.mStateMachine = dmStateMachine;
        // Bound to the main looper because WebView methods must run on the UI thread.
        this.mHandler = new Handler(context.getMainLooper());
        // Sets the media log field inherited from PlaybackInstance for this instance.
        this.mMediaLog = mediaLog;

    }

    @Override
    public void setCallback(IMediaCallback callback) {
        if (mStateMachine != null) {
            mStateMachine.setCallback(callback);
        }
    }

    @Override
    public boolean isPaused() {
        // Paused and playing reflect only the state machine's last event; with no state machine
        // both are false.
        return (mStateMachine != null && mStateMachine.getPlayerState() == MediaPlayerState.PAUSED);
    }

    @Override
    public boolean isPlaying() {
        return (mStateMachine != null && mStateMachine.getPlayerState() == MediaPlayerState.PLAYING_CONTENT);
    }

    @Override
    public long getMediaTime() {
        if (mStateMachine != null) {
            // This is the last timeupdate value, truncated to an int; it is 0 when there is no
            // state machine.
            return mStateMachine.getCurrentMediaTime();
        } else {
            return 0;
        }
    }

    @Override
    public void pause() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mDailyMotionWebView != null) {
                    invokeJavaScriptPlayerMethod("pause");
                }
            }
        });
    }

    @Override
    public void resume() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDailyMotionWebView != null) {
                    invokeJavaScriptPlayerMethod("play");
                }
            }
        });
    }

    @Override
    public void seek(final long time) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDailyMotionWebView != null) {
                    MobiLog.getLog().d(TAG, "Seeking to - " + time);
                    invokeJavaScriptPlayerMethod("seek", String.valueOf(time));
                }
            }
        });
    }

    @Override
    public void stop() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDailyMotionWebView != null) {
                    // The state machine is set to STOPPED and its callback told before an empty
                    // URL is loaded to clear the page.
                    mStateMachine.onStopped();
                    mDailyMotionWebView.loadUrl("");
                }
            }
        });
    }
}
