/*
 * Downloads one companion APK at a time through DownloadManager, and checks whether packages are
 * installed. downloadApplication enqueues the request, remembers its id and registers a completion
 * receiver. The receiver ignores other downloads, unregisters itself and resets the id so that
 * another download may start. It then opens the installer on the file's content URI, or logs the
 * failure.
 */
package com.symerex.client.connect.core.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.log.MobiLog;

/**
 * Downloads companion applications (APK files) through the system download manager and offers
 * them for installation when the download has finished.
 */
public class ClientDownloadManager {

    public static final String TAG = ClientDownloadManager.class.getSimpleName();
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private static ClientDownloadManager sInstance;

    /**
     * -1 means no download is running; any other value is the id of the download in progress and
     * blocks new requests.
     */
    private long mDownloadId = -1;
    private BroadcastReceiver mCompletionReceiver;

    public static synchronized ClientDownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new ClientDownloadManager();
        }
        return sInstance;
    }

    private ClientDownloadManager() {
    }

    public boolean isGamePackageInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // becomes false.
            AppManager.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts downloading the APK at url into the public Downloads folder as fileName. When it
     * completes, the package installer is opened on it. A download already running is not started
     * twice.
     */
    public synchronized void downloadApplication(String url, String fileName) {
        final Context context = AppManager.getContext();
        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Nothing starts without the download service or a url, or while an earlier download has
        // not completed; such calls return without any sign.
        if (downloadManager == null || url == null || mDownloadId != -1) {
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setMimeType(APK_MIME_TYPE)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // The id is stored before the receiver is created so that the receiver can compare it with
        // each broadcast's id.
        mDownloadId = downloadManager.enqueue(request);
        MobiLog.getLog().i(TAG, "Downloading {} as {}", url, fileName);

        mCompletionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // ACTION_DOWNLOAD_COMPLETE is sent for every download on the device, so only the
                // one started here is handled.
                if (id != mDownloadId) {
                    return;
                }
                // getUriForDownloadedFile returns null when the download did not succeed, and that
                // leads to the warning below.
                Uri file = downloadManager.getUriForDownloadedFile(id);
                // Held under the same lock as downloadApplication, so that method sees the
                // receiver and the id cleared together.
                synchronized (ClientDownloadManager.this) {
                    ctx.unregisterReceiver(this);
                    mCompletionReceiver = null;
                    mDownloadId = -1;
                }
                if (file != null) {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an
                    // activity; the read grant lets the installer open the content URI.
                    Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(file, APK_MIME_TYPE)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ctx.startActivity(install);
                } else {
                    MobiLog.getLog().w(TAG, "Download {} failed", id);
                }
            }
        };
        context.registerReceiver(mCompletionReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
