/*
 * Keeps a run-time receiver for screen and connectivity changes alive for as long as the service
 * runs. It turns each change into a broadcast to the widget provider. A change to TURNED_ON
 * becomes one REFRESH per widget id. Anything else, including the service's own shutdown, becomes
 * a single STATUS_CHANGED broadcast carrying the key and the value.
 */
package com.symerex.client.tmobiletvhd;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;

/**
 * Runs while a widget is on the home screen (SymeRexAppWidget starts it in onEnabled and stops it
 * in onDisabled). Screen on/off and connectivity can only be heard by a receiver registered at
 * run time, so this service holds a ScreenStatusReceiver and passes each change on to the widgets
 * as the "screen_status", "network_status" and "service_status" extras that
 * SymeRexAppWidget.onReceive reads.
 */
public class ScreenStatusService extends Service {

	/**
	 * Action set on the single broadcast sent for a change that turns something off, and for the
	 * service's shutdown.
	 */
	static final String ACTION_STATUS_CHANGED = "com.symerex.client.tmobiletvhd.STATUS_CHANGED";

	private ScreenStatusReceiver receiver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		receiver = new ScreenStatusReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered in onCreate rather than onStartCommand, so it happens once per instance and
		// is undone once in onDestroy.
		registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY has the system recreate the service after it is killed, which runs onCreate
		// and registers the receiver again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		// Sent after unregistering, so no screen or network change can follow the destroyed
		// status.
		notifyWidgets("service_status", "destroyed", false);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	static void setScreenStatus(ScreenStatusService service, String status) {
		service.notifyWidgets("screen_status", status, "TURNED_ON".equals(status));
	}

	static void setNetworkStatus(ScreenStatusService service, String status) {
		service.notifyWidgets("network_status", status, "TURNED_ON".equals(status));
	}

	/**
	 * A change that turns something off goes to the widget once, and the widget stops its alarms.
	 * A change back on is sent as REFRESH for each widget, so every widget shows fresh content and
	 * its rotation starts again.
	 */
	private void notifyWidgets(String key, String status, boolean refresh) {
		if (!refresh) {
			Intent intent = new Intent(this, SymeRexAppWidget.class);
			intent.setAction(ACTION_STATUS_CHANGED);
			intent.putExtra(key, status);
			sendBroadcast(intent);
			return;
		}

		int[] appWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(
				new ComponentName(this, SymeRexAppWidget.class));
		// A null or empty list of ids sends nothing.
		for (int i = 0; appWidgetIds != null && i < appWidgetIds.length; ++i) {
			Intent intent = new Intent(this, SymeRexAppWidget.class);
			intent.setAction("REFRESH");
			intent.setData(Uri.parse(String.valueOf(appWidgetIds[i])));
			intent.putExtra(key, status);
			sendBroadcast(intent);
		}
	}
}
