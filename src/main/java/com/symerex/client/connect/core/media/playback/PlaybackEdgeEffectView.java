package com.symerex.client.connect.core.media.playback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * This view will control the glow that indicates the end of the media and draw it on a transparent
 * view that can be placed on top of a streaming SurfaceView.
 */
public class PlaybackEdgeEffectView extends View {
    /****************************************************************************************
     * Members
     ***************************************************************************************/
    private Handler mHandler = new Handler();

    /**
     * This edge effect is used to draw the left spike
     */
    private EdgeEffectCompat mLeftEdgeEffectCompat = new EdgeEffectCompat(getContext());

    /**
     * This edge effect is used to draw the right spike
     */
    private EdgeEffectCompat mRightEdgeEffectCompat = new EdgeEffectCompat(getContext());

    /**
     * Activity that hosts this view.
     */
    private final Activity mHost;

    /****************************************************************************************
     * Constructors
     ***************************************************************************************/
    public PlaybackEdgeEffectView(Context context) {
        // The context must be an Activity or this cast throws; mHost is only used to run onPull on
        // the UI thread.
        super(context);
        mHost = (Activity) getContext();
    }

    /**
     * Same rule as the other constructor: a layout inflated from a non-Activity context fails
     * here.
     */
    public PlaybackEdgeEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHost = (Activity) getContext();
    }

    /**
     * This method will render the glow based on the values of the scroll
     *
     * @param e1
     *            first on down motion event that started a scroll
     * @param e2
     *            current scroll event
     * @param distanceX
     *            The distance along the X axis that has been scrolled since the last call to
     *            onScroll. This is NOT the distance between e1 and e2.
     * @param distanceY
     *            The distance along the Y axis that has been scrolled since the last call to
     *            onScroll. This is NOT the distance between e1 and e2.
     */
    public void setLeftGlow(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The effect's width is given the view's height because draw() turns the canvas by 90
        // degrees, so the glow runs along the left edge.
        mLeftEdgeEffectCompat.setSize(getHeight(), getWidth());
        // Make sure the left glow is finished, as we're going to be displaying a new one
        if (!mLeftEdgeEffectCompat.isFinished())
            mLeftEdgeEffectCompat.finish();
        // Transform the scroll value into a range [0 .. 1]
        final float pullDistance = Math.abs(e1.getX() - e2.getX())
                / getWidth();

        // Post the runnable so we are certain the left glow is drawn.
        mHost.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLeftEdgeEffectCompat.onPull(pullDistance);
                invalidate();
            }
        });
    }

    /**
     * This method will render the glow based on the values of the scroll
     *
     * @param e1
     *            first on down motion event that started a scroll
     * @param e2
     *            current scroll event
     * @param distanceX
     *            The distance along the X axis that has been scrolled since the last call to
     *            onScroll. This is NOT the distance between e1 and e2.
     * @param distanceY
     *            The distance along the Y axis that has been scrolled since the last call to
     *            onScroll. This is NOT the distance between e1 and e2.
     */
    public void setRightGlow(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        mRightEdgeEffectCompat.setSize(getHeight(), getWidth());
        // Make sure the right glow is finished, as we're going to be displaying a new one
        if (!mRightEdgeEffectCompat.isFinished())
            mRightEdgeEffectCompat.finish();
        // Transform the scroll value into a range [0 .. 1]
        final float pullDistance = Math.abs(e1.getX() - e2.getX())
                / getWidth();

        // Post the runnable so we are certain the right glow is drawn.
        mHost.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRightEdgeEffectCompat.onPull(pullDistance);
                invalidate();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mLeftEdgeEffectCompat.isFinished()) {
            final int restoreCount = canvas.save();
            // Rotating by -90 and shifting by the height maps the effect's top edge onto the
            // view's left edge, with the glow pointing right, into the view.
            canvas.rotate(-90);
            canvas.translate(-getHeight(), 0);

            super.draw(canvas);
            mLeftEdgeEffectCompat.draw(canvas);
            // Restoring here makes the right-edge transform start from the unrotated canvas.
            canvas.restoreToCount(restoreCount);
        }
        if (!mRightEdgeEffectCompat.isFinished()) {
            final int restoreCount = canvas.save();
            // Rotating by 90 and shifting by the width maps the effect's top edge onto the view's
            // right edge, with the glow pointing left.
            canvas.rotate(90);
            canvas.translate(0, -getWidth());

            super.draw(canvas);
            mRightEdgeEffectCompat.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        // Keeps redrawing while either glow is still fading; once both report finished, the frames
        // stop.
        if (!mLeftEdgeEffectCompat.isFinished() || !mRightEdgeEffectCompat.isFinished()) {
            invalidate();
        }
    }
}
