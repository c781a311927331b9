/*
 * Tracks the HDMI plug state from the system broadcast and reports only real changes to one
 * callback. tvOut separately asks the DisplayManager for presentation displays. register and
 * unregister are paired on the application context. register also sets the initial state from the
 * sticky intent, so isHdmiConnected is correct before any change arrives.
 */
package com.symerex.client.connect.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;

/**
 * Follows whether an HDMI cable is plugged in (the sticky android.intent.action.HDMI_PLUGGED
 * broadcast) and whether another display shows the screen, so playback can block protected
 * content on external displays.
 */
public class HDMIListener extends BroadcastReceiver {

    public static final String ACTION_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED";
    public static final String EXTRA_HDMI_PLUGGED_STATE = "state";

    public interface OnHdmiCablePlugStatusChanged {
        void onHDMIConnected(boolean connected);
    }

    private final Context mContext;
    private OnHdmiCablePlugStatusChanged mCallback;
    private boolean mHdmiConnected;
    private boolean mRegistered;

    public HDMIListener(Context context) {
        // Falls back to the given context when it has no application context; tvOut queries this
        // one.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Starts listening; the current cable state is read from the sticky broadcast at once.
     */
    public void register(Context context) {
        // mRegistered keeps a second register call from adding the receiver twice.
        if (mRegistered) {
            return;
        }
        Intent sticky = context.getApplicationContext().registerReceiver(this, new IntentFilter(ACTION_HDMI_PLUGGED));
        mRegistered = true;
        if (sticky != null) {
            // Because the state is set here first, the same state arriving later in onReceive does
            // not count as a change.
            mHdmiConnected = sticky.getBooleanExtra(EXTRA_HDMI_PLUGGED_STATE, false);
        }
    }

    public void unregister(Context context) {
        if (mRegistered) {
            try {
                // An IllegalArgumentException from a receiver that is already gone is ignored, and
                // the flag is reset either way.
                context.getApplicationContext().unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // not registered
            }
            mRegistered = false;
        }
    }

    public void initHDMICallBack(OnHdmiCablePlugStatusChanged callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_HDMI_PLUGGED.equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra(EXTRA_HDMI_PLUGGED_STATE, false);
            // The callback hears only transitions: after one unplugged broadcast, a second
            // unplugged broadcast reports nothing.
            boolean changed = connected != mHdmiConnected;
            mHdmiConnected = connected;
            if (changed && mCallback != null) {
                mCallback.onHDMIConnected(connected);
            }
        }
    }

    public boolean isHdmiConnected() {
        return mHdmiConnected;
    }

    /**
     * @return true when the screen is shown on another display (presentation displays such as
     * wireless or cabled TV outputs)
     */
    public boolean tvOut() {
        // Does not depend on the cable state; a null service counts as no external display.
        DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager != null
                && displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
    }
}
