/*
 * Handles C2DM push callbacks and reports each event to the app. On a message, it looks for a
 * foreground process whose name contains "symerex" but not "widget". If one is found, the header
 * and body are broadcast on the package-scoped push action. Otherwise a status-bar notification is
 * posted, and tapping it launches the push activity with the same extras.
 */
package com.symerex.client.sys.device;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.sys.c2dm.C2DMBaseReceiver;

import java.util.List;

import unnamed.ResourceHelper;

public class C2DMReceiver extends C2DMBaseReceiver {
	
	private Context context;
	
	public C2DMReceiver() {
		super();
	}

	@Override
	protected final void onMessage(Context context, Intent intent) {
		
		Log.d("C2DMReceiver", "onMessage");
		this.context = context;
		String header = intent.getExtras().getString("header");
		String body = intent.getExtras().getString("body");
		
		boolean symeRexInFront = false;
		ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		for(int i = 0; i < processes.size(); i++){
			String app = processes.get(i).processName;
			if(app.contains("symerex") && !app.contains("widget")){
				// 100 is the foreground importance level, so a process that is running but in the
				// background still gets a notification.
				if(processes.get(i).importance == 100){
					symeRexInFront = true;
				}
			}
		}
		
		if(!symeRexInFront){
			Log.d("C2DMReceiver", "showNotification");
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    String packageName = context.getPackageName();
			int resId = android.R.drawable.sym_def_app_icon;
			try {
				// Reads the package's R.drawable.icon by reflection; any failure keeps the
				// platform default icon.
				resId = Class.forName(packageName + ".R$drawable").getField("icon").getInt(null);
			} catch (Exception e) {
			}
			
			new ResourceHelper();
			String appName = AndroidUtil.getResourceString(context, "app_name");
			
			if(appName == null) {
				appName = "SymeRex";
			}
			
			Notification notif = new Notification(resId,
					appName + " Notification", System.currentTimeMillis());
			notif.flags = Notification.FLAG_AUTO_CANCEL;
			Intent notifyIntent = new Intent("com.symerex.client.action.PUSH_LAUNCH");
			notifyIntent.setPackage(packageName);
			notifyIntent.putExtra("header", header);
			notifyIntent.putExtra("body", body);
			notifyIntent.putExtra("time", System.currentTimeMillis());
			// Request code 0 with FLAG_UPDATE_CURRENT makes repeated pushes reuse one pending
			// intent and replace its extras with the newest header, body and time.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notif.setLatestEventInfo(getApplicationContext(), appName, header,
					pendingIntent);

			// Off 100 ms, vibrate 250 ms, off 100 ms, vibrate 500 ms.
			long[] vibratePattern = new long[] { 100, 250, 100, 500 };
			notif.vibrate = vibratePattern;

			// Fixed id 1, so each new push replaces the previous notification instead of stacking.
			nm.notify(1, notif);
		} else {
			Intent i = new Intent("com.symerex.pushnotification");
			i.setPackage(getPackageName());
			i.putExtra("header", header);
			i.putExtra("body", body);
			this.sendBroadcast(i);
		}
	}

	@Override
	public final void onError(String errorId) {
		Log.e("C2DMReceiver", "onError errorID: " + errorId);
	}
	
	@Override
	public final void onUnregistered() {
		// Registration, unregistration and delivered messages share this action and are told apart
		// by which extra is set.
		Intent i = new Intent("com.symerex.pushnotification");
		i.setPackage(getPackageName());
		i.putExtra("unreg", true);
		this.sendBroadcast(i);
	}
	
	@Override
	public final void onRegistered(String regId) {
		
		Intent i = new Intent("com.symerex.pushnotification");
		i.setPackage(getPackageName());
		i.putExtra("regID", regId);
		this.sendBroadcast(i);
		
	}
}
