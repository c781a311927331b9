/*
 * Runnable that marks the launch as handled on the player and asks the window's decor view to
 * redraw from the frame bitmap.
 */
package com.symerex.client.luaj.android;

import android.graphics.Bitmap;

/**
 * Posted once the player view is the content: the launch intent has gone to the script, so
 * later intents reach it as events (onNewIntent), and the first frame is drawn.
 */
class RenderTask implements Runnable {

    private final AndroidLuaJPlayer player;
    private final Bitmap frame;

    RenderTask(AndroidLuaJPlayer player, Bitmap frame) {
        this.player = player;
        this.frame = frame;
    }

    public void run() {
        player.launchHandled = true;
        // A recycled bitmap can no longer be drawn, so the redraw is skipped; the flag is set
        // either way.
        if (!frame.isRecycled()) {
            player.getWindow().getDecorView().invalidate();
        }
    }
}
