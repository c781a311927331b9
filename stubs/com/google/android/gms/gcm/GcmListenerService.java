// Stand-in for com.google.android.gms.gcm.GcmListenerService (play-services-gcm, served only by Google's own
// repository, not Maven Central). A push message reaches it as an intent with the action
// com.google.android.c2dm.intent.RECEIVE started on the subclass; onStartCommand hands it to the callbacks
// (synchronously, on the calling thread) and stops the service.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String messageType = data.getString("message_type");
            data.remove("message_type");
            if (messageType == null || "gcm".equals(messageType)) {
                String from = data.getString("from");
                data.remove("from");
                // This runs on the thread that called onStartCommand, normally the main thread,
                // whereas the real service calls its callbacks on a background thread.
                onMessageReceived(from, data);
            } else if ("deleted_messages".equals(messageType)) {
                onDeletedMessages();
            } else if ("send_error".equals(messageType)) {
                onSendError(data.getString("google.message_id"), data.getString("error"));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    public void onDeletedMessages() {
    }

    public void onSendError(String msgId, String error) {
    }
}
