/*
 * Keeps the context a player's HDMI / external display listener was created with, so the listener
 * can later be unregistered through a call that takes no arguments.
 */
package com.symerex.client.connect.core.media.playback;

import android.content.Context;

import com.symerex.client.connect.core.util.HDMIListener;

/**
 * The HDMI / external display listener of one player: it remembers the context it was made
 * with, so the player can stop it without one when playback stops.
 */
public class PlaybackHDMIListener extends HDMIListener {

    /**
     * The same context that was passed to the superclass, so unregistering uses the context the
     * listener was registered with.
     */
    private final Context mPlayerContext;

    public PlaybackHDMIListener(Context context) {
        super(context);
        mPlayerContext = context;
    }

    /**
     * Callers need no context at stop time; it passes the stored one to the inherited unregister.
     */
    public void unregister() {
        unregister(mPlayerContext);
    }
}
