/*
 * Keeps the server's app-check result in a lazily created singleton and uses it to drive a forced
 * upgrade. setAppCheck has to be called before engageForcedUpgradeIntent, which reads the stored
 * url. While nothing is stored, the message getter falls back to a generic localized string and
 * the type getter returns null.
 */
package com.symerex.client.connect.core.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.rest.data.AppCheck;

public class ForceUpgradeManager {

    private AppCheck mAppCheck;
    private static ForceUpgradeManager instance = null;

    protected ForceUpgradeManager() {
        // Exists only to defeat instantiation.
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ForceUpgradeManager getInstance() {
        if (instance == null) {
            instance = new ForceUpgradeManager();
        }
        return instance;
    }

    public String getAppCheckMessage() {
        return (mAppCheck != null) ? mAppCheck.message
                : AppManager.getContext().getString(R.string.generic_upgrade_message);
    }

    public void setAppCheck(AppCheck appCheckData) {
        mAppCheck = appCheckData;
    }

    public String getAppCheckType() {
        return  (mAppCheck != null) ? mAppCheck.app_check : null;
    }

    /**
     * Opens the upgrade url with ACTION_VIEW in a new task before the app closes itself. It then
     * broadcasts the same close action as AppUtils.sendRequestCloseApp and finishes this activity.
     * Exceptions from the broadcast or from finish are printed and ignored.
     */
    public void engageForcedUpgradeIntent(Activity current_activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(mAppCheck.url));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        current_activity.startActivity(intent);
        try {
            Intent killIntent = new Intent("com.symerex.mobiconnect.CLOSE_APP");
            LocalBroadcastManager.getInstance(current_activity).sendBroadcast(killIntent);
            current_activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
