/*
 * Maps media-button broadcasts (headset hook, play, pause, play/pause, stop) to the SoftRemote
 * singleton. Every play or pause key toggles, and stop ends the remote session.
 */
package com.symerex.client.connect.core.media.softremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media-button receiver of the soft remote's media session: headset and lock-screen play/pause
 * and stop keys control what plays on the TV.
 */
public class SoftRemoteBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only ACTION_DOWN is handled. A press also sends ACTION_UP, and handling both would
        // toggle twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (event.getKeyCode()) {
            // PLAY and PAUSE also toggle, so sending PLAY while the remote is not paused pauses
            // it.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                SoftRemote.getInstance().togglePlayPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // A null callback, because nothing waits for the device's answer here.
                SoftRemote.getInstance().stop(null);
                break;
            default:
                break;
        }
    }
}
