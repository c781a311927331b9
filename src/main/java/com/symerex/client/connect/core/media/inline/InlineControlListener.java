/*
 * Callback interface through which the inline player's overlay reports a tap.
 */
package com.symerex.client.connect.core.media.inline;

/**
 * Told when the user taps the inline (preview) player.
 */
public interface InlineControlListener {
    void onInlinePlayerSelected();
}
