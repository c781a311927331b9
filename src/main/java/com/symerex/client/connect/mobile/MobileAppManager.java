package com.symerex.client.connect.mobile;

import com.symerex.client.connect.core.AppManager;

/**
 * Manages the session of the mobile app
 * <p/>
 */
public class MobileAppManager extends AppManager {

    //Stores all the info and dialogs needed by the UI to run.
    private static MessageWarden mWarden;

    /**
     * The warden is created once per application process, when the application object is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mWarden = new MessageWarden();
    }

    /**
     * Accessor to the message warden object, this allows other objects/activities to pass info
     * to the warden for display and management.
     */
    public static MessageWarden getWarden() {
        return mWarden;
    }
}
