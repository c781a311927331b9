/*
 * Runs on its own thread and sleeps until the shared lastActionTime is at least IDLE_TIME old. It
 * then re-arms each stored rotation alarm through the shared AlarmManager, but only when the
 * screen and the network are both up. refreshAllowed is set back in every outcome, including an
 * interrupt.
 */
package com.symerex.client.tmobiletvhd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.util.Log;

/**
 * Started by SymeRexAppWidget when the user presses PREV, NEXT or REFRESH, which stops the timed
 * rotation. It waits until the user has left the widget alone for IDLE_TIME, then sets the
 * repeating alarms of every widget again (unless the screen or the network went off meanwhile)
 * and allows the next refresh task.
 */
public class WidgetRefreshTask implements Runnable {

	/** How long the tile the user picked stays on screen. */
	static final long IDLE_TIME = 30000L;
	/** The rotation interval, as set by SymeRexAppWidget.onUpdate. */
	static final long ROTATION_INTERVAL = 5000L;

	private final SymeRexAppWidget widget;

	public WidgetRefreshTask(SymeRexAppWidget widget) {
		this.widget = widget;
	}

	public void run() {
		try {
			long wait;
			// every new user action moves lastActionTime on, and so the end of the wait
			while ((wait = SymeRexAppWidget.lastActionTime + IDLE_TIME - System.currentTimeMillis()) > 0) {
				Thread.sleep(wait);
			}

			AlarmManager manager = SymeRexAppWidget.alarmManager;
			if (manager != null && SymeRexAppWidget.screenOn && SymeRexAppWidget.networkUp) {
				// toArray takes a snapshot, so the loop runs over a fixed array even if the set
				// changes.
				Object[] intents = SymeRexAppWidget.alarmIntents.toArray();
				for (int i = 0; i < intents.length; ++i) {
					manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + ROTATION_INTERVAL,
							ROTATION_INTERVAL, (PendingIntent) intents[i]);
				}
				Log.d("WidgetRefreshTask", "rotation of " + widget.getClass().getSimpleName()
						+ " restarted for " + intents.length + " widgets");
			}
		} catch (InterruptedException e) {
			Log.w("WidgetRefreshTask", "interrupted before the rotation restarted");
		} finally {
			SymeRexAppWidget.refreshAllowed = true;
		}
	}
}
