/*
 * Immutable snapshot of a remote player's state that remote implementations build from a player
 * reply and pass to callbacks.
 */
package com.symerex.client.connect.core.secondscreen.generic;

/**
 * What a remote (second-screen) player reported about its current item.
 */
public class RemotePlayerMetadata {
    private final boolean mIsPlaying;
    private final boolean mIsPaused;
    private final long mPositionSec;

    public RemotePlayerMetadata(boolean isPlaying, boolean isPaused, long positionSec) {
        mIsPlaying = isPlaying;
        mIsPaused = isPaused;
        mPositionSec = positionSec;
    }

    /** true while the remote is playing or buffering its item */
    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * This is kept apart from isPlaying, so both false means the item is in neither state.
     */
    public boolean isPaused() {
        return mIsPaused;
    }

    public long getPositionSec() {
        return mPositionSec;
    }
}
