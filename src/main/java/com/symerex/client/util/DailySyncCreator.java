/*
 * Registers each content authority of an account for automatic and periodic sync through
 * ContentResolver. It keeps no state, so every call applies the settings again.
 */
package com.symerex.client.util;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;

/**
 * Sets up the periodic background sync of an account's content authorities.
 */
public class DailySyncCreator {

    private final Logger mLogger = LoggerFactory.getLogger(DailySyncCreator.class);

    /**
     * Makes each authority syncable for the account, syncs it automatically, and schedules a
     * periodic sync every intervalInHours hours. A null account schedules nothing.
     */
    public void initNightlySync(Activity activity, Account account, ArrayList<String> authorities, int intervalInHours) {
        if (account == null || authorities == null) {
            mLogger.warn("No account or authorities, periodic sync not scheduled");
            return;
        }
        // Widened to long before multiplying, so 24 hours gives 86400 seconds.
        long periodSeconds = intervalInHours * 60L * 60L;
        for (String authority : authorities) {
            ContentResolver.setIsSyncable(account, authority, 1);
            ContentResolver.setSyncAutomatically(account, authority, true);
            // With the same account, authority and empty extras, a later call changes the period
            // of the existing periodic sync rather than adding a second one.
            ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, periodSeconds);
            mLogger.debug("Periodic sync of {} every {} h", authority, intervalInHours);
        }
    }
}
