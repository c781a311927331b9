package com.symerex.client.connect.mobile.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.R;

/**
 * Service for receiving and displaying messages from Google Cloud Messaging (GCM).
 */
public class MobiGcmListenerService extends GcmListenerService {

    public static final String NOTIFICATION_ALERT_KEY = "alert";
    /**
     * A single fixed id, so each new message replaces the previous notification instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 1;
    
    /** The TAG for logging purposes */
    private static final String TAG = MobiGcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        MobiLog.getLog().i(TAG, "Received: " + data.toString());
        
        // Without an alert key the notification is still shown, with empty text.
        String message = "";
        if(data.containsKey(NOTIFICATION_ALERT_KEY)){
            message = data.getString(NOTIFICATION_ALERT_KEY);
        }

        /**
         * A notification is raised using NotificationCompat class to notify user that a message
         * is received.
         */
        sendNotification(message);
    }

    /**
     * This method is called if the server deletes any pending messages (e.g. because of too many pending
     * messages). This occurs on startup or immediately after the device comes online (or is switched on).
     * 
     * Override this to do any work (typically a re-sync). Note that it is not called for every message that is
     * deleted.
     */
    @Override
    public void onDeletedMessages() {
        MobiLog.getLog().i(TAG, "Deleted messages on server");
    }

    /**
     * On upstream message completion.
     * 
     * @param messageId The identifier for the message.
     * @param error The error for the send message operation.
     */
    @Override
    public void onSendError(String messageId, String error) {
        MobiLog.getLog().i(TAG, "Send error: " + error);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     * 
     * @param message The GCM message.
     */
    private void sendNotification(String message) {
        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent mMainActivityIntent = new Intent(this, MainActivity.class);
        // Flag extra read by MainActivity when the notification is tapped.
        mMainActivityIntent.putExtra("goto_featured", true);
        // Request code 0 is always reused. CANCEL_CURRENT cancels the earlier pending intent and
        // puts a new one in its place, carrying this intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mMainActivityIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Auto-cancel removes the notification once the user taps it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(getResources().getString(R.string.gcm_trial_notification_header))
                .setAutoCancel(true).setContentText(message);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
