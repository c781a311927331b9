/*
 * Hosts a playback fragment full screen and in landscape, with the action bar hidden and no
 * options menu. onCreate sets the layout, hides the action bar, binds the handler to the main
 * looper and registers a local receiver for playback deep links; onDestroy unregisters that
 * receiver before calling super. A deep-link broadcast finishes this activity unless it is the
 * root of its task. SKU ids and remote playback go to the fragment found by id. Network events
 * queue error alerts, and dismissing any error alert finishes the activity.
 */
package com.symerex.client.connect.mobile.media.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;

import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.media.playback.PlaybackFragment;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.mobile.BaseMobileActivity;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.util.NetworkType;
import com.symerex.client.util.NetworkUtil;

import java.util.List;

public class PlaybackActivity extends BaseMobileActivity {
    public static final String TAG = PlaybackActivity.class.getSimpleName();

    protected BroadcastReceiver mPlaybackDeepLinkReceiver;

    /**
     * Subclasses can override this to use another layout; onCreate passes the value straight to
     * setContentView.
     */
    protected int getLayoutResourceId() {
        return R.layout.activity_playback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The handler declared by the superclass is bound to the main looper, so work posted to it
        // runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        // Registration here pairs with the unregister call in onDestroy, so the receiver lives
        // only as long as the activity.
        registerPlaybackDeepLinkBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        unregisterPlaybackDeepLinkBroadcastReceiver();
        MobiLog.getLog().d(TAG, "Activity OnDestroy");
        super.onDestroy();
    }

    @Override
    public String getScreenName() {
        return "MobileMediaPlayback";
    }

    @Override
    protected List<String> getSkuIds() {
        return getPlaybackFragment().getSkuIds();
    }

    // Invoked after receiving deep link for playback
    protected void onPlaybackDeepLinkReceived() {
        // A playback that is its task's root stays open; any other playback instance is finished
        // when a new deep-link playback arrives.
        if (!isTaskRoot()) {
            // End the current playback
            MobiLog.getLog().d(TAG, " received another playback through deeplink so finishing the current one ");
            finish();
        }
    }

    protected void registerPlaybackDeepLinkBroadcastReceiver() {
        final IntentFilter filter = new IntentFilter();
        // The sender must broadcast this exact action through LocalBroadcastManager, which
        // delivers only inside this app's process.
        filter.addAction("com.symerex.mobiconnect.PLAYBACK_DEEPLINK_RECEIVED");

        mPlaybackDeepLinkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPlaybackDeepLinkReceived();
            }
        };

        // The receiver is kept in a field so that unregistering can pass the same instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackDeepLinkReceiver, filter);
    }

    protected void unregisterPlaybackDeepLinkBroadcastReceiver() {
        // An IllegalArgumentException here is only logged, so onDestroy still goes on to
        // super.onDestroy.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaybackDeepLinkReceiver);
        } catch (IllegalArgumentException iae) {
            MobiLog.getLog().d(TAG, "mPlaybackDeepLinkReceiver is already unregistered");
        }
    }

    @Override
    protected void refreshUI(String eventName) {
        // Do nothing
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    @Override
    public void onNetworkConnected(NetworkUtil.SymeRexNetworkInfo networkInfo) {
        MobiLog.getLog().d(TAG, "onNetworkConnected, type={}", networkInfo.networkType);
        // Only a 2G connection raises an alert; other network types are just logged. The alert is
        // queued with a close button and the "Bad coverage" analytics label.
        if (networkInfo.networkType == NetworkType._2G) {
            new ErrorAlert.Builder(ErrorType.NETWORK_ERROR)
                    .title(R.string.insufficient_network_title)
                    .message(R.string.insufficient_network_error)
                    .button(R.string.close)
                    .analyticsErrorType("Bad coverage")
                    .queue();
        }
    }

    @Override
    public void onNetworkDisconnected() {
        MobiLog.getLog().d(TAG, "onNetworkDisconnected");
        // Every disconnect queues a network error alert that has a title and a message but no
        // button set here.
        new ErrorAlert.Builder(ErrorType.NETWORK_ERROR)
                .title(R.string.network_error_title)
                .message(R.string.network_connection_error)
                .queue();
    }

    public void sendPlaybackToRemote() {
        getPlaybackFragment().sendPlaybackToRemote();
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        // The listener ignores the error type, so dismissing any alert ends playback by finishing
        // the activity.
        return new ErrorAlert.DefaultErrorListener() {
            @Override
            public void onUserDismissedError(final ErrorType errorType) {
                finish();
            }
        };
    }
    
    private PlaybackFragment getPlaybackFragment() {
        // getSkuIds and sendPlaybackToRemote both dereference this result, so the layout must
        // contain a PlaybackFragment with the playback_fragment id.
        return (PlaybackFragment) getFragmentManager().findFragmentById(R.id.playback_fragment);
    }

    @Override
    protected void setScreenOrientation() {
        // JELLY_BEAN_MR2 is API 18, the first level that offers SCREEN_ORIENTATION_USER_LANDSCAPE;
        // older devices fall back to sensor-driven landscape.
        final boolean hasAPI18 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        setRequestedOrientation(hasAPI18 ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
}
