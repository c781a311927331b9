/*
 * Has no methods or fields: constructing it is the whole effect, and it acts on the activity
 * passed in.
 */
package com.symerex.client.luaj.android;

import android.app.Activity;
import android.media.AudioManager;

/**
 * Sets up the player activity for media: its volume keys control the music stream, which the
 * players play on.
 */
class ActivityHook {

    ActivityHook(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
