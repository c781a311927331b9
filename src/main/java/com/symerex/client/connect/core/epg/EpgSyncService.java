/*
 * Binds the platform's sync machinery to one process-wide sync adapter, created once in onCreate
 * and handed out by onBind. On each sync the adapter asks the TVGuide of AppManager's models to
 * sync and turns a runtime failure into an I/O error count on the SyncResult, which is how the
 * sync framework learns the run failed.
 */
package com.symerex.client.connect.core.epg;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.log.MobiLog;

/**
 * The sync adapter of the guide's authority: the periodic sync that Login schedules through
 * DailySyncCreator fetches the lineup and the programs of the days the guide keeps into its cache.
 */
public class EpgSyncService extends Service {

    public static final String TAG = EpgSyncService.class.getSimpleName();

    /**
     * Static so every instance of the service hands out the same adapter; creation is guarded by
     * the class lock in onCreate.
     */
    private static EpgSyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (EpgSyncService.class) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new EpgSyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // In the service lifecycle onCreate runs before onBind, so the adapter already exists
        // here.
        return sSyncAdapter.getSyncAdapterBinder();
    }

    static class EpgSyncAdapter extends AbstractThreadedSyncAdapter {

        EpgSyncAdapter(Context context) {
            // The true argument is autoInitialize, so the framework's initialization request for
            // the authority needs no separate handling in this adapter.
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                                  SyncResult syncResult) {
            try {
                // Runs on the adapter's own sync thread, so the blocking fetch stays off the main
                // thread.
                AppManager.getModels().getTVGuide().sync();
                MobiLog.getLog().d(TAG, "Guide synced");
            } catch (RuntimeException e) {
                MobiLog.getLog().w(TAG, "Guide sync failed: {}", e.toString());
                // An I/O error count marks the run as a soft failure, which lets the sync
                // framework retry it later; only runtime exceptions reach this point.
                syncResult.stats.numIoExceptions++;
            }
        }
    }
}
