/*
 * Brings the script's rendered bitmap and a single video child to the screen. onDraw paints
 * ScreenManager's bitmap once setScreenManager has been called, and onLayout stretches every child
 * to the full size. addVideo, removeVideo and getVideo manage the one video view for the media
 * player manager. Attaching and detaching the view set
 * AndroidMediaPlayerManager.m_surface_destroy, a static flag shared with that manager.
 */
package com.symerex.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.symerex.client.sys.media.AndroidMediaPlayerManager;

import unnamed.EventDispatcher;
import unnamed.Scheduler;
import unnamed.ScreenManager;
import unnamed.ScriptEnvironment;

/**
 * The player's screen: draws the bitmap the script renders into and holds the video view of
 * the current playback, which fills the screen beneath it.
 */
public class PlayerView extends ViewGroup implements AndroidMediaPlayerManager.AndroidMediaScreenHooks {

    final ScriptEnvironment environment;
    final Scheduler scheduler;
    final EventDispatcher dispatcher;
    private ScreenManager screenManager;
    private View video;

    public PlayerView(Context context, ScriptEnvironment environment, Scheduler scheduler,
            EventDispatcher dispatcher) {
        super(context);
        this.environment = environment;
        this.scheduler = scheduler;
        this.dispatcher = dispatcher;
        // ViewGroup skips onDraw by default, so without this the bitmap would never be painted.
        setWillNotDraw(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setScreenManager(ScreenManager screenManager) {
        this.screenManager = screenManager;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (screenManager != null) {
            Bitmap bitmap = screenManager.getBitmap();
            // A recycled bitmap cannot be drawn, so that frame is left blank.
            if (!bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Children are laid out relative to this view, so 0,0 to the width and height makes
            // each one fill it.
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AndroidMediaPlayerManager.m_surface_destroy = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // the video surface goes with the window
        AndroidMediaPlayerManager.m_surface_destroy = true;
        super.onDetachedFromWindow();
    }

    public boolean isSurfaceViewReady() {
        // True only when the video is a SurfaceView whose surface exists. Any other view type, or
        // no video, gives false.
        return video instanceof SurfaceView && ((SurfaceView) video).getHolder().getSurface().isValid();
    }

    /** Shows a video view; null takes the current one away. */
    public void addVideo(View v) {
        if (video != null && video != v) {
            removeView(video);
        }
        video = v;
        if (v != null && v.getParent() == null) {
            // Index 0 puts the video below the other children. A view that already has a parent
            // becomes the current video but is not added again.
            addView(v, 0);
        }
    }

    public void removeVideo(View v) {
        // Null removes whatever video is shown, and a view that is not the current one is ignored.
        if (video != null && (v == null || v == video)) {
            removeView(video);
            video = null;
        }
    }

    public View getVideo() {
        return video;
    }
}
