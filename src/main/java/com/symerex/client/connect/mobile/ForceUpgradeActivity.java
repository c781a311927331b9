/*
 * Reads the message and the app check type from the ForceUpgradeManager singleton. Each exit first
 * logs a consent value for analytics: "Yes" for upgrade, "No" for cancel or back. Only the cancel
 * path finishes this activity itself, after it has chosen one of the two broadcasts.
 */
package com.symerex.client.connect.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.util.ForceUpgradeManager;

/**
 * Tells the user a new version of the app is required (or offered), with the server's message.
 * Upgrade opens the store address of the app check and closes the app (ForceUpgradeManager).
 * Cancel, or back, continues start-up (FORCE_UPGRADE_CANCELLED) only when the upgrade is optional
 * (app_check "optional"); for any other app check the upgrade is mandatory and cancelling closes
 * the app.
 */
public class ForceUpgradeActivity extends BaseMobileActivity {

    public static final String TAG = ForceUpgradeActivity.class.getSimpleName();
    public static final String FORCE_UPGRADE_CANCELLED = "com.symerex.mobiconnect.FORCE_UPGRADE_CANCELLED";
    public static final String APP_CHECK_OPTIONAL = "optional";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_upgrade);
        initActionBar();

        ((TextView) findViewById(R.id.upgrade_message)).setText(ForceUpgradeManager.getInstance().getAppCheckMessage());
        findViewById(R.id.upgrade_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logUpgradeConsent("Yes");
                // The activity is not finished here; what follows is left to the manager.
                ForceUpgradeManager.getInstance().engageForcedUpgradeIntent(ForceUpgradeActivity.this);
            }
        });
        findViewById(R.id.upgrade_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelUpgrade();
            }
        });
    }

    static boolean isUpgradeOptional() {
        // The comparison ignores case and runs on the constant. So "Optional" counts as optional,
        // while a null or any other type means the upgrade is mandatory.
        return APP_CHECK_OPTIONAL.equalsIgnoreCase(ForceUpgradeManager.getInstance().getAppCheckType());
    }

    private void cancelUpgrade() {
        Analytics.logUpgradeConsent("No");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Example: app check "optional" lets start-up continue through FORCE_UPGRADE_CANCELLED,
        // while any other type sends the close-app broadcast. Either way the activity finishes
        // afterwards.
        if (isUpgradeOptional()) {
            broadcastManager.sendBroadcast(new Intent(FORCE_UPGRADE_CANCELLED));
        } else {
            broadcastManager.sendBroadcast(new Intent("com.symerex.mobiconnect.CLOSE_APP"));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back counts as cancel. It logs "No" too and cannot skip a mandatory upgrade.
        cancelUpgrade();
    }

    @Override
    public String getScreenName() {
        return "OBE/Upgrade";
    }

    @Override
    protected void refreshUI(String action) {
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        return new ErrorAlert.DefaultErrorListener();
    }
}
