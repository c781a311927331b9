package com.symerex.client.connect.core.media;

import android.content.Context;

import com.symerex.client.connect.core.AppManager;

/**
 * Local AudioManager is used to provide a uniform volume change model across devices. This manager
 * splits Max volume of a device into equal levels and adjusts the local volume index (current
 * position) accordingly when user sets the volume up or down.
 */
public class AudioManager {

    /**
     *  We split the volume range in equal chunks, here we cut the volume in pieces.
     * By default we set TOTAL_VOLUMEINCREMENT as max_volume+1, where max_volume
     * is the value returned by the android audio manager.
     */
    private static int TOTAL_VOLUME_INCREMENTS = ((android.media.AudioManager) AppManager.getContext()
            .getSystemService(Context.AUDIO_SERVICE))
            .getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) + 1;

    /**
     * Default value for volume to be used when muting the volume.
     */
    public static int MUTE_VALUE = 0;

    /**
     *Total available volume range from android native audio manager.
     */
    private int mMaxVolume;

    /**
     * Current volume of the music stream from android native audio manager.
     */
    private int mCurrentVolume;

    /**
     * Array of volume levels bounded by the phones Max volume. Each volume level is an incremented value
     * of same magnitude from the previous level with the first level set to 0 and last level maxVolumeByPhone.
     */
    private int[] volumeLevels;

    /**
     * A single process-wide instance, created lazily by getInstance.
     */
    private static AudioManager mInstance = null;
    private static android.media.AudioManager mAudioManager =null;


    /**
     * Initializes android audio manager and sets the local audio parameters.
     *
     * @param context context used to access the native audio service.
     */
    private AudioManager(Context context) {
        mAudioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        mCurrentVolume = mAudioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        // initVolumeLevels must run first because syncVolumeIndex searches volumeLevels.
        initVolumeLevels();
        syncVolumeIndex();
    }

    /*
*get Instance for singleton pattern
*
* @return AudioManager instance
*/
    public static synchronized AudioManager getInstance(Context context){
        if(mInstance==null)
        {
            // The context is used only on the first call. Later calls ignore their context
            // argument.
            mInstance = new AudioManager(context);
        }
        return mInstance;
    }

    /**
     * volumeLevels is sized in the constructor, so this must be called before the first
     * getInstance for the new count to be used.
     */
    public static void setVolumeIncrements(int volumeIncrements) {
        TOTAL_VOLUME_INCREMENTS = volumeIncrements;
    }

    /**
     * local volume index. current position in the volume array.
     */
    private int current_volume_index;

    /**
     * Splits the amplitude range for the volume a manipulatable range called volume levels.
     */
    private void initVolumeLevels() {
        // now we split the volume range in equal chunks
        volumeLevels = new int[TOTAL_VOLUME_INCREMENTS];
        // With max volume 15 and 6 increments the factor is 15/5 = 3.0, giving levels
        // 0,3,6,9,12,15. With 16 increments the levels are 0..15.
        float distributionFactor = (float)mMaxVolume / (float)(TOTAL_VOLUME_INCREMENTS-1);

        for(int i=0; i<TOTAL_VOLUME_INCREMENTS; i++) {
            volumeLevels[i] = Math.round(i*distributionFactor);
        }
    }

    /***
     * Updates the current device volume and calculates the current position in the volume array.
     */
    public void syncVolumeIndex() {
        mCurrentVolume = mAudioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        current_volume_index =0;
        // we find the current index for this volume level
        while (current_volume_index<TOTAL_VOLUME_INCREMENTS-1 && mCurrentVolume > volumeLevels[current_volume_index]) {
            current_volume_index++;
        }
    }

    /*
    *return the volume level at the current position in the volume array.
    *
    * @return the device volume value for the local volume index.
    */
    public int getCurrentVolumeLevel() {
        return volumeLevels[current_volume_index];
    }




    /*
    *Turn the device volume up a volume level, Updates current array position by 1 and sets the native audio manager.
    */
    public void setVolumeUp() {
        // At the top level the index stays put, but setVolume still runs so the system volume bar
        // is shown.
        if(current_volume_index<TOTAL_VOLUME_INCREMENTS-1) {
            current_volume_index++;
        }
        setVolume(getCurrentVolumeLevel(), true);
    }

    /*
        Turn the device volume down a volume level, Updates current array position by 1 and sets the native audio manager.
         */
    public void setVolumeDown() {
        // At index 0 the index stays put, and the volume is set to level 0.
        if(current_volume_index>0) {
            current_volume_index--;
        }
        setVolume(getCurrentVolumeLevel(), true);
    }

    /*
     * set the current main volume for the device and shows or hides the native volume bar depending
     * on the variable showUI parameter.
     */
    private void setVolume(int volumeValue, boolean showUI) {
        mAudioManager.setStreamVolume(
                android.media.AudioManager.STREAM_MUSIC,
                volumeValue,
                showUI ? android.media.AudioManager.FLAG_SHOW_UI : 0);
    }


    public void setMute(boolean turnOn) {
        setMute(turnOn,true);
    }

    public void setMute(boolean turnOn, boolean showUI) {
        // Unmuting restores the level at the local index. This works because the observer does not
        // resync the index while the stream is muted.
        setVolume(turnOn ? MUTE_VALUE : getCurrentVolumeLevel(), showUI);
    }

    public boolean isMute() {
        // This reads the live stream volume, so it also reports mute when the volume was lowered
        // to 0 outside this class.
        return mAudioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) == 0;
    }

}
