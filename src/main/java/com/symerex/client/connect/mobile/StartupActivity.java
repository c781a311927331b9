/*
 * Splash screen that waits for the app's startup sequence, then opens either a deep link from the
 * intent or the home screen, and finishes itself. onCreate registers a local receiver for the
 * analytics-initialized broadcast. When that broadcast arrives, the screen view is logged and the
 * receiver removes itself, and onDestroy unregisters it again as a fallback. The back button
 * broadcasts a close-app action and drops the startup subscription. The action bar is hidden and
 * the options menu is disabled.
 */
package com.symerex.client.connect.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.facebook.drawee.view.SimpleDraweeView;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.AppUtils;

/**
 * Splash Screen
 */
public class StartupActivity extends BaseMobileActivity {

    public static final String TAG = StartupActivity.class.getSimpleName();  // Used for logging purposes

    private GAInitializeReceiver mGAInitializeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, otherwise Android throws, so
        // this comes before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        registerGAInitializeReceiver();

        View splash = findViewById(R.id.splash_background);
        if (splash != null && splash instanceof SimpleDraweeView) {
            // The focus point is centered horizontally and set on the bottom edge, so when the
            // placeholder is cropped its bottom part stays visible.
            PointF focusPoint = new PointF(0.5f, 1.0f);

            ((SimpleDraweeView) splash).getHierarchy().setPlaceholderImageFocusPoint(focusPoint);
        }
        initActionBar();
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Return false to disable menu option
        return false;
    }

    /**
     * This is used to handle case when back button is pressed from Startup Activity
     * We need to broadcast the close app Intent.
     */
    @Override
    public void onBackPressed() {

        Intent killIntent = new Intent("com.symerex.mobiconnect.CLOSE_APP");
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(killIntent);

        // Dropping the subscription stops onCompleted from opening a screen after the user has
        // left the splash.
        unSubscribeToStartupSequence();

        super.onBackPressed();
    }

    @Override
    protected void refreshUI(String refreshHint) {
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {

        return new ErrorAlert.DefaultErrorListener() {
            @Override
            public void onUserDismissedError(ErrorType errorType) {
                // Dismissing any error shown on the splash closes the app.
                AppUtils.sendRequestCloseApp();
            }
        };
    }

    private void goToHome() {

        // Home is opened with allow_app_launch set to true on the passed intent.
        Flow.goTo(this, PathHelper.getHome(), null, -1, new Intent().putExtra("allow_app_launch",true));
    }

    /**
     * Once the startup sequence completes, opens the deep link from the intent if one resolves,
     * otherwise the home screen is shown.
     */
    @Override
    protected void onResume() {

        super.onResume();

        subscribeToStartupSequence(new BaseActivity.IStartupSequencerCallback() {

            @Override
            public void onCompleted() {

                Intent intent = getIntent();
                boolean runDeepLink = false;
                if (intent != null && intent.hasExtra("deep_link_url")) {

                    String deeplinkURL = intent.getExtras().getString("deep_link_url");

                    // Create deeplink intent
                    PackageManager packageManager = AppManager.getContext().getPackageManager();
                    Intent deepLinkIntent = new Intent();
                    deepLinkIntent.setData(Uri.parse(deeplinkURL));
                    // resolveActivity returns null when no installed activity handles the URI. In
                    // that case runDeepLink stays false and home opens instead.
                    runDeepLink = deepLinkIntent.resolveActivity(packageManager) != null;
                    if (runDeepLink) {

                        Flow.goToExternal(StartupActivity.this, deepLinkIntent, 0);
                    }
                }
                if (!runDeepLink) {

                    goToHome();
                }
                // The splash finishes in both branches, so it does not stay in the back stack.
                finish();
            }
        });
    }

    @Override
    public String getScreenName() {
        return "OBE/Splash";
    }

    /**
     * Register Receivers
     */
    private void registerGAInitializeReceiver() {

        mGAInitializeReceiver = new GAInitializeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.symerex.mobiconnect.GA_INITIALIZE_FINISHED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mGAInitializeReceiver, filter);
    }

    private void unRegisterGAInitializeReceiver() {
        // The receiver is unregistered both after its broadcast and in onDestroy, and
        // LocalBroadcastManager ignores a receiver that is no longer registered.
        if (mGAInitializeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mGAInitializeReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterGAInitializeReceiver();
    }

    /**
     * Receives the analytics initialization broadcast and logs the screen view.
     */
    private final class GAInitializeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The screen view is logged here, once analytics has finished initializing.
            logScreenView();
            // Unregistering straight after the first broadcast keeps the screen view from being
            // logged more than once.
            unRegisterGAInitializeReceiver();
        }
    }
}
