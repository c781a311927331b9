/*
 * Defines the controls a second-screen player offers. Each request reports back through a
 * GetRemotePlayerMetadataCallback carrying what the player said about its item, so callers drive
 * every remote type through one flow.
 */
package com.symerex.client.connect.core.secondscreen.generic;

/**
 * A connection to a remote (second-screen) player that plays the app's content on a TV.
 * Answers arrive on the main thread; a metadata of null means the remote could not be asked or
 * has no item.
 */
public interface IRemotePlayback {

    interface GetRemotePlayerMetadataCallback {
        void callback(RemotePlayerMetadata metadata);
    }

    /**
     * Asks the remote to play the content behind the given URI (the app's playback path), from
     * the given position in seconds.
     */
    void play(String contentUri, long positionSec, GetRemotePlayerMetadataCallback callback);

    void pause(GetRemotePlayerMetadataCallback callback);

    void resume(GetRemotePlayerMetadataCallback callback);

    void stop(GetRemotePlayerMetadataCallback callback);

    /**
     * Asks the remote for the state of its current item without changing that state.
     */
    void getMetadata(GetRemotePlayerMetadataCallback callback);

    /** Changes the remote's volume by the given number of steps (negative to lower it). */
    void updateVolume(int delta);

    /** Silences the remote, or gives it back the volume it had before. */
    void setMute(boolean mute);
}
