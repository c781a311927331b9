package com.symerex.client.connect.core.media;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

/**
 * AudioSettingsContentObserver monitors volume changes from the native Android Audio Manager.
 * The device looks for content changes on the system content provider.
 *
 * AudioSettingsContentObserver reports changes on the volume level through the
 * IAudioSettingsChangeListener interface.
 */

public class AudioSettingsContentObserver extends ContentObserver {
    /**
     * Native android audio manager.
     */
    android.media.AudioManager mAudioManager;

    /**
     * The local device context used to access the content provider.
     */
    Context mContext;
    IAudioSettingsChangeListener mAudioChangeListener;
    AudioManager mLocalAudioManager;

    /**
     * Creates the AudioSettingContentObserver to look for manual volume change from other sources.
     *
     * @param context device context.
     * @param handler use to create a message loop.
     * @param audioChangeListener interface to listen for volume change.
     */
    public AudioSettingsContentObserver(Context context, Handler handler, IAudioSettingsChangeListener audioChangeListener) {
        super(handler);
        mContext=context;
        mAudioChangeListener = audioChangeListener;

        mAudioManager = (android.media.AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Gets the shared AudioManager, creating it here if no caller has yet.
        mLocalAudioManager=AudioManager.getInstance(mContext.getApplicationContext());
    }

    /**
     * @return boolean: if self notification should be delivered.
     */
    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    /**
     * Resynchronizes the local volume index when the device is not muted and reports
     * the current mute state to the audio change listener.
     *
     * @param selfChange
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        int currentVolume = mAudioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);

        // Only resync the local volume index when not muted
        if (currentVolume != AudioManager.MUTE_VALUE) {
            mLocalAudioManager.syncVolumeIndex();
        }
        // The listener is told about every change, muted or not. Mute means the stream volume
        // equals MUTE_VALUE.
        mAudioChangeListener.onAudioChanged(currentVolume==AudioManager.MUTE_VALUE);
    }

    /**
     *  IAudioSettingsChangeListener is used to monitor state changes to the native device audio manager.
     */
    public interface IAudioSettingsChangeListener {
        public void onAudioChanged(boolean isMute);
    }

}
