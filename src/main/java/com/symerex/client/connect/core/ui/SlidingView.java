package com.symerex.client.connect.core.ui;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.util.ControllerManager;
import com.symerex.client.util.MobiUtil;

public class SlidingView extends FrameLayout {

    private Context mContext;

    private boolean mTracking;

    private boolean mAnimating;

    private boolean mExpanded;

    public SlidingView(Context context) {
        super(context);
        mContext = context;
    }

    public SlidingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SlidingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * Returns whether the sliding drawer is opened or not.
     *
     * @return {@code} true if the view is opened.
     */
    public boolean isOpened() {
        return mExpanded;
    }

    /**
     * Returns whether the sliding drawer is in movement or not.
     *
     * @return {@code} true is something is going on with
     *         the view regarding movements.
     */
    public boolean isMoving() {
        return mTracking || mAnimating;
    }

    /**
     * Sets the visibility of current view.
     *
     * @param isShow     A boolean to indicate the visibility of current view.
     * @param hasAnimate A boolean to indicate if current view has
     *                   animation applied.
     */
    public void setViewVisibility(final boolean isShow, final boolean hasAnimate) {

        // Acts only when the view is not already visible, so repeated show calls do not restart
        // the opening animation.
        if (isShow) {
            if (getVisibility() != VISIBLE) {
                setVisibility(View.VISIBLE);
                if (!mExpanded && hasAnimate) {
                    animateOpen();
                }
            }
        } else {
            // Starts the slide-down only when currently expanded; animateClose clears mExpanded.
            if (mExpanded && hasAnimate) {
                animateClose();
            }

            if (getVisibility() == VISIBLE) {
                setVisibility(View.GONE);
            }
        }
    }

    /**
     * Closes the view and fires the animation.
     */
    public void animateClose() {
        Animation slide_down = AnimationUtils.loadAnimation(mContext,
                R.anim.slide_down);
        // Hiding the remote is delayed by the animation interval so the slide-down can play before
        // it turns GONE. The floating button is then shown again.
        findViewById(R.id.sliding_remote).postOnAnimationDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.sliding_remote).setVisibility(View.GONE);
                findViewById(R.id.sliding_drawer_view).setClickable(false);
                ((FloatingActionButton)findViewById(R.id.soft_remote_up)).show();
            }
        }, mContext.getResources().getInteger(R.integer.soft_remote_animation_interval));

        findViewById(R.id.sliding_remote).startAnimation(slide_down);
        // Cleared immediately, before the delayed hide runs, so isOpened reports closed during the
        // animation.
        mExpanded = false;
    }

    /**
     * Opens the view and fires the animation.
     */
    public void animateOpen() {
        ((FloatingActionButton)findViewById(R.id.soft_remote_up)).hide();
        // Made visible before the animation starts, otherwise the slide-up would not be drawn.
        findViewById(R.id.sliding_remote).setVisibility(View.VISIBLE);
        findViewById(R.id.sliding_drawer_view).setClickable(true);
        Animation slide_up = AnimationUtils.loadAnimation(mContext, R.anim.slide_up);
        findViewById(R.id.sliding_remote).startAnimation(slide_up);

        // getSelectedDevice must not return null here. An invalid name becomes empty, leaving the
        // label ending in a space.
        String accessoryName = MobiUtil.isValid(ControllerManager.getInstance().getSelectedDevice().mName) ? ControllerManager.getInstance().getSelectedDevice().mName : "";
        ((TextView)findViewById(R.id.hdmi_accessary_name)).setText(
            getResources().getString(R.string.soft_remote_playing_on) + " " + accessoryName);
        mExpanded = true;
    }
}
