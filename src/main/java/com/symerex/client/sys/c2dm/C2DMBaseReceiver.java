/*
 * Subclasses implement the four abstract callbacks, and onHandleIntent is final, so the routing
 * here cannot be overridden. Registration intents are sorted in a fixed order: an error wins, then
 * an unregistered flag, then a registration id, and one with none of these is dropped silently.
 * Receive intents go to onMessage with the service itself as Context. Any other action, and a null
 * intent, is ignored.
 */
package com.symerex.client.sys.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Base of the push (C2DM) receiver service: the C2DM broadcasts (registration result and
 * messages) are handed to this service, which calls the matching method on a worker thread.
 */
public abstract class C2DMBaseReceiver extends IntentService {
    private static final String TAG = "C2DMBaseReceiver";

    public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

    public C2DMBaseReceiver() {
        // IntentService names its worker thread after this string.
        super(TAG);
    }

    /** A push message arrived. */
    protected abstract void onMessage(Context context, Intent intent);

    /** Registration failed, e.g. "SERVICE_NOT_AVAILABLE" or "ACCOUNT_MISSING". */
    public abstract void onError(String errorId);

    /** The device is registered for push under this id. */
    public abstract void onRegistered(String registrationId);

    /** The device is no longer registered for push. */
    public abstract void onUnregistered();

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            // Checked first, so an intent carrying both an error and an id reports only the error.
            if (error != null) {
                Log.w(TAG, "registration error: " + error);
                onError(error);
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered();
            } else if (registrationId != null) {
                onRegistered(registrationId);
            }
        } else if (C2DM_INTENT.equals(intent.getAction())) {
            onMessage(this, intent);
        }
    }
}
