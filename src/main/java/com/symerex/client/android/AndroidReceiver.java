/*
 * Keeps every constructed receiver in one static list so all of them can be registered with, or
 * unregistered from, an activity at once. A static flag turns repeated calls of the same method
 * into no-ops. A receiver that throws is logged and the loop moves on.
 */
package com.symerex.client.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.util.Log;

import java.util.Vector;

/**
 * Abstract receivers of events on Android, registered and unregistered together.
 */
public abstract class AndroidReceiver extends BroadcastReceiver {
	private static final Vector receivers = new Vector();
	private static boolean registered = false;
	
	/**
	 * This only adds to the list. A receiver built while the flag is set is not registered until
	 * unregisterAll and then registerAll run.
	 */
	public AndroidReceiver() {
		receivers.add(this);
	}

	public static final void unregisterAll(Activity activity) {
		if (!registered) return;
		registered = false;
		for (int i=0; i < receivers.size(); i++)
			try {
				BroadcastReceiver ar = (BroadcastReceiver)receivers.elementAt(i);
				activity.unregisterReceiver(ar);
			} catch (Exception e) {
				Log.e(AndroidReceiver.class.toString(), "Error trying to unregister a receiver", e);
			}
	}

	public static final void registerAll(Activity activity) {
		if (registered) return;
		registered = true;		
		for (int i=0; i < receivers.size(); i++)
			try {
				AndroidReceiver ar = (AndroidReceiver)receivers.elementAt(i);
				ar.register(activity);
			} catch (Exception e) {
				Log.e(AndroidReceiver.class.toString(), "Error trying to register a receiver", e);
			}
	}
	


	/** Registers this receiver with the given activity. */
	public abstract Intent register(Activity activity);
}
