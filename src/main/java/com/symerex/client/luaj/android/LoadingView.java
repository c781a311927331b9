/*
 * Placeholder view whose first non-empty size drives player startup: it allocates a bitmap
 * matching the view and hands it, with the dimensions, to initPlayer on a later pass of the UI
 * loop.
 */
package com.symerex.client.luaj.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

/**
 * Shown while the player starts. Once it knows its size it starts the player with a bitmap of
 * that size for the script to draw on.
 */
class LoadingView extends View {

    private final AndroidLuaJPlayer player;
    /**
     * onSizeChanged fires again on rotation or resize; this flag makes later sizes be ignored, so
     * the player starts once.
     */
    private boolean started;

    LoadingView(Context context, AndroidLuaJPlayer player) {
        super(context);
        this.player = player;
        setBackgroundColor(Color.BLACK);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size of 0 in either dimension is skipped, as createBitmap would reject it.
        if (!started && w > 0 && h > 0) {
            started = true;
            // ARGB_8888 uses four bytes per pixel, e.g. 1080 by 1920 takes 8,294,400 bytes.
            final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // initPlayer replaces the content view, which must not happen inside this layout pass
            post(new Runnable() {
                public void run() {
                    player.initPlayer(bitmap, w, h);
                }
            });
        }
    }
}
