/*
 * Plain enum with no fields; ad and content playback are separate states.
 */
package com.symerex.client.media.constants;

/**
 * States a media state machine passes through. A new state machine has no state (null) until the
 * engine reports its first event.
 */
public enum MediaPlayerState {
    PLAYING_CONTENT,
    PLAYING_AD,
    PAUSED,
    SEEKING,
    STOPPED,
    ERROR
}
