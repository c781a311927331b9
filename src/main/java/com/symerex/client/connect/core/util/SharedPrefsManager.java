/*
 * Wraps the app's default shared preferences as a lazily created singleton with typed getters and
 * setters for fixed keys. The constructor obtains the store and one editor from the AppManager
 * context, so that context must exist before the first getInstance call. Every setter writes
 * through the shared editor and commits synchronously, so the value is saved when the setter
 * returns. Getters read the store directly and fall back to a default for each key.
 */
package com.symerex.client.connect.core.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.rest.data.DefaultConstants;

import java.util.Set;

public class SharedPrefsManager {
    private static SharedPrefsManager mSharedPrefsManager;
    // Var to store reference to shared preference
    private SharedPreferences mSharedPreferences;
    /**
     * One editor is reused for all writes; because each setter commits at once, no edits stay
     * pending between calls.
     */
    private SharedPreferences.Editor mEditor;

    private SharedPrefsManager() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppManager.getContext());
        mEditor = mSharedPreferences.edit();
    }

    /**
     * Built on first use; later calls return the same object and the same editor.
     */
    public static SharedPrefsManager getInstance() {
        if (mSharedPrefsManager == null) {
            mSharedPrefsManager = new SharedPrefsManager();
        }
        return mSharedPrefsManager;
    }

    /**
     * Method used to save preference of EULA state
     *
     * @param filterOn contains current state of EULA
     */
    public void setEULAState(final boolean filterOn) {
        mEditor.putBoolean("EULA_ACCEPTED", filterOn);
        mEditor.commit();
    }

    /**
     * Method to retrieve state of Eula saved using SharedPreferences
     *
     * @return - boolean : current state of EULA
     */
    public boolean getEULAState() {
        // Defaults to false, so an install that never stored a value counts as not accepted.
        return mSharedPreferences.getBoolean("EULA_ACCEPTED", false);
    }

    public String getLastLaunchedAppVersion() {
        // Returns "UNKNOWN" when no version has been stored yet, for example on the very first
        // launch.
        return mSharedPreferences.getString("LAST_LAUNCHED_APP_VERSION", "UNKNOWN");
    }

    public void setLastLaunchedAppVersion(final String appVersion) {
        mEditor.putString("LAST_LAUNCHED_APP_VERSION", appVersion);
        mEditor.commit();
    }

    public String getNetwork() {
        return mSharedPreferences.getString("pref_is_correct_network", "NA");
    }

    public void setNetwork(final String networkName) {
        mEditor.putString("pref_is_correct_network", networkName);
        mEditor.commit();
    }

    public void setStringSet(final String key, final Set<String> set) {
        mEditor.putStringSet(key, set);
        mEditor.commit();
    }

    public Set<String> getStringSet(final String key, final Set<String> defValues) {
        // Returns defValues when the key has never been written.
        return mSharedPreferences.getStringSet(key, defValues);
    }

    public void removePreference(final String key) {
        // Remove and commit are chained, so the key is gone when this returns.
        mEditor.remove(key).commit();
    }

    /**
     * Clears every key, including the EULA state and the permission-info flag. Afterwards each
     * getter returns its default, so for example shouldDisplayPermissionInfoScreen returns true
     * again.
     */
    public void clearPreference() {
        mEditor.clear();
        mEditor.commit();
    }

    public String getLocale() {
        return mSharedPreferences.getString("pref_locale", "");
    }

    public void setLocale(final String locale) {
        mEditor.putString("pref_locale", locale);
        mEditor.commit();
    }

    public boolean allowPushNotification() {
        return mSharedPreferences.getBoolean("pref_allow_push_notification", false);
    }

    public void setAllowPushNotification(final Boolean allowPushNotification) {
        mEditor.putBoolean("pref_allow_push_notification", allowPushNotification);
        mEditor.commit();
    }

    public boolean isAppLaunchFirstTime() {
        // Defaults to false when the key is absent.
        return mSharedPreferences.getBoolean("app_launch_time", false);
    }

    public void setAppLaunchFirstTime(final boolean isLaunchedFirstTime) {
        mEditor.putBoolean("app_launch_time", isLaunchedFirstTime);
        mEditor.commit();
    }

    public String getAppLaunchType() {
        return mSharedPreferences.getString("app_launch_type", "Unknown");
    }

    public void setAppLaunchType(final String launchType) {
        mEditor.putString("app_launch_type", launchType);
        mEditor.commit();
    }

    public void setUpgradeStartTimestamp(final long startMillis) {
        mEditor.putLong("app_upgrade_start_timestamp", startMillis);
        mEditor.commit();
    }

    public long getUpgradeStartTimeStamp() {
        // Returns DefaultConstants.LONG_VALUE when no start time has been stored; the finish-time
        // getter below uses the same default.
        return mSharedPreferences.getLong("app_upgrade_start_timestamp", DefaultConstants.LONG_VALUE);
    }

    public void setUpgradeFinishTimestamp(final long upgradeFinishMillis) {
        mEditor.putLong("app_upgrade_finish_timestamp", upgradeFinishMillis);
        mEditor.commit();
    }

    public long getUpgradeFinishTimeStamp() {
        return mSharedPreferences.getLong("app_upgrade_finish_timestamp", DefaultConstants.LONG_VALUE);
    }

    /**
     * The stored value means the screen should still be shown. It defaults to true when never
     * written, and passing false to the setter below makes this return false from then on.
     */
    public boolean shouldDisplayPermissionInfoScreen() {
        return mSharedPreferences.getBoolean("permissions_info_dialog_already_displayed", true);
    }

    public void setShouldPermissionInfoScreenVisible(final boolean permInfoDialogShouldShown) {
        mEditor.putBoolean("permissions_info_dialog_already_displayed", permInfoDialogShouldShown);
        mEditor.commit();
    }
    public void setAnonymousUserID(final String anonymousUserID) {
        mEditor.putString("anonymous_user_id", anonymousUserID);
        mEditor.commit();
    }

    public String getAnonymousUserID() {
        // Returns an empty string when no id has been stored.
        return mSharedPreferences.getString("anonymous_user_id", "");
    }

}
