/*
 * Tracks the HDMI state from the plug broadcast and passes each real change to the registered
 * playbacks on the handler's thread. The playback set holds weak keys, so a playback nothing else
 * references drops out without being removed. The set is synchronized because broadcasts and
 * callers may run on different threads. The HdmiReceiver is created in the constructor but only
 * registers when register is called with an activity.
 */
package com.symerex.client.sys.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.symerex.client.android.AndroidReceiver;
import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.sys.media.AndroidMedia.AndroidPlayback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import unnamed.EventDispatcher;
import unnamed.PlayerDevice;

/**
 * The device as the Lua player sees it. It follows the HDMI plug (its receiver is registered
 * with the other AndroidReceivers while the player is in front) and tells the playbacks when an
 * external screen comes or goes, so they can stop when the stream may not go out.
 */
public class AndroidDevice implements PlayerDevice {

    final Context context;
    final EventDispatcher dispatcher;
    final Handler handler;
    final DeviceHost host;
    private final Set<AndroidPlayback> playbacks =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<AndroidPlayback, Boolean>()));
    /**
     * Volatile so isHdmiConnected sees the value written on the receiving thread; it is false
     * until the first broadcast.
     */
    private volatile boolean hdmiConnected;

    public AndroidDevice(Context context, EventDispatcher dispatcher, Handler handler, DeviceHost host) {
        this.context = context;
        this.dispatcher = dispatcher;
        this.handler = handler;
        this.host = host;
        new HdmiReceiver();
    }

    public boolean isHdmiConnected() {
        return hdmiConnected;
    }

    public boolean isTvOutConnected() {
        return AndroidUtil.GetTVOut(context);
    }

    /** The playback now playing; it replaces the ones told so far. */
    public void setPlayback(AndroidPlayback playback) {
        playbacks.clear();
        playbacks.add(playback);
    }

    public void addTvOutCallback(AndroidPlayback playback) {
        playbacks.add(playback);
    }

    void onHdmiChanged(final boolean connected) {
        // Repeated broadcasts with an unchanged state tell nobody, so playbacks see each
        // transition once.
        if (connected == hdmiConnected) {
            return;
        }
        hdmiConnected = connected;
        final List<AndroidPlayback> told;
        synchronized (playbacks) {
            // Copied under the lock, so the loop later runs on the handler without holding it and
            // without seeing later additions.
            told = new ArrayList<AndroidPlayback>(playbacks);
        }
        // Posted so onTvOutStateChanged always runs on the handler's thread, whatever thread
        // delivered the broadcast.
        handler.post(new Runnable() {
            public void run() {
                for (AndroidPlayback p : told) {
                    p.onTvOutStateChanged(connected);
                }
            }
        });
    }

    class HdmiReceiver extends AndroidReceiver {
        static final String ACTION_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED";

        @Override
        public Intent register(Activity activity) {
            return activity.registerReceiver(this, new IntentFilter(ACTION_HDMI_PLUGGED));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the state extra counts as unplugged.
            onHdmiChanged(intent.getBooleanExtra("state", false));
        }
    }
}
