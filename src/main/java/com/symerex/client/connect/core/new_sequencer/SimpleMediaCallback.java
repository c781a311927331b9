/*
 * An IMediaCallback in which every callback has an empty body, so every media event passed to it
 * is ignored. Because the class is public and not final, a subclass can override just the events
 * it needs and inherit no-ops for the rest.
 */
package com.symerex.client.connect.core.new_sequencer;

import com.symerex.client.media.IMediaCallback;
import com.symerex.client.media.stats.MediaStats;

public class SimpleMediaCallback implements IMediaCallback {

    @Override
    public void onInited(boolean success, String error) {
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onPlaying() {
    }

    @Override
    public void onResumable() {
    }

    @Override
    public void onUrlChanged(String serverId, float bitrate) {
    }

    @Override
    public void onBuffering(int percent) {
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onEndOfMedia() {
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onVideoSize(int width, int height) {
    }

    /**
     * Both onProgress overloads ignore their values, so neither the position alone nor the
     * position with seconds is kept or passed on.
     */
    @Override
    public void onProgress(int position) {

    }

    @Override
    public void onProgress(int position, int seconds) {

    }

    @Override
    public void onADBegin(int i) {

    }

    @Override
    public void onADEnd() {

    }

    @Override
    public void onStatus(String status) {
    }

    @Override
    public void onMediaStats(MediaStats stats) {
    }

    @Override
    public void onMediaDuration(int i) {

    }

    @Override
    public void onMediaMetadata(String status) {
    }

    @Override
    public void onPreempted() {
    }

    @Override
    public void onError(String msg, long code) {
    }

    /**
     * The ID3 byte array is neither read nor stored.
     */
    @Override
    public void onID3(byte[] geobId3Tag) {
    }
}
