package com.symerex.client.media;

import com.symerex.client.media.stats.MediaStats;

/**
 * Implemented by the application. BaseStateMachine calls onError with a description and code, for
 * example 2000 when the external stream manager refuses an action.
 */
public interface IMediaCallback {

    /*
     * initialization result
     */
    void onInited(boolean success, String message);

    /*
     * the lifecycle of playback
     */
    void onStarted();

    void onPlaying();

    void onPaused();

    void onResumable();

    void onClosed();

    void onStopped();

    /*
     * the playback progress
     */
    void onProgress(int position);

    void onProgress(int position, int duration);

    /*
     * when video is end
     */
    void onEndOfMedia();

    /*
     * media info
     */
    void onMediaMetadata(String metadata);

    void onMediaDuration(int duration);

    /*
     * buffering info
     */
    void onBuffering(int percent);

    /*
     * video dimension
     */
    void onVideoSize(int width, int height);

    /*
     * caused by ad
     */
    void onADBegin(int duration);

    void onADEnd();

    /*
     * media info
     */
    void onUrlChanged(String url, float bitrate);

    /*
     * error handling
     */
    void onError(String message, long errorCode);

    void onPreempted();

    void onStatus(String status);

    void onID3(byte[] buf);

    void onMediaStats(MediaStats mediaStats);
}
