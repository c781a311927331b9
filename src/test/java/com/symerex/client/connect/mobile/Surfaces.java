/*
 * Shadows SurfaceView so the holder's callbacks follow attach and detach. Attaching posts a task
 * to the main looper; detaching runs the real detach and then reports destruction. The mCreated
 * field, shared by both paths, pairs every surfaceDestroyed with one earlier surfaceCreated.
 */
package com.symerex.client.connect.mobile;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The device's part for a SurfaceView (Robolectric's own never makes a surface): as on a device, the
 * surface is created on the next frame after the view is attached to a window, with its layout size, and
 * destroyed when the view is detached. The holder's callbacks hear surfaceCreated/surfaceChanged and
 * surfaceDestroyed. Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(SurfaceView.class)
public class Surfaces extends ShadowSurfaceView {

    @RealObject
    private SurfaceView mView;
    /**
     * True from the posted create until the next detach; it blocks a second create and a destroy
     * without a create.
     */
    private boolean mCreated;

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // Posting defers creation to the looper's next run, after layout has given the view a
        // size; a view detached before then fails the isAttachedToWindow check and never gets a
        // surface.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mCreated && mView.isAttachedToWindow()) {
                    mCreated = true;
                    FakeSurfaceHolder holder = getFakeSurfaceHolder();
                    // Iterating over a copy lets a callback add or remove callbacks during the
                    // loop without a ConcurrentModificationException.
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                        callback.surfaceCreated(holder);
                    }
                    holder.emitSurfaceChanged(holder.getRequestedFormat(), mView.getWidth(), mView.getHeight());
                }
            }
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        // The @Direct reflector runs SurfaceView's own detach, so the framework's detach work
        // still happens before the callbacks hear surfaceDestroyed.
        reflector(SurfaceViewReflector.class, mView).onDetachedFromWindow();
        if (mCreated) {
            mCreated = false;
            FakeSurfaceHolder holder = getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /**
     * Calling mView.onDetachedFromWindow() directly would land back in this shadow, so the real
     * method is reached through this reflector.
     */
    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }
}
