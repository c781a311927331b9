/*
 * App widget provider that shows tiles from a static tile list and keeps one current tile index
 * for each widget id. Every widget id that arrives in onUpdate gets a repeating "NEXT" alarm aimed
 * at the update service. onReceive handles widget deletion and the screen, network and service
 * status extras: it cancels all alarms when offline, when the screen turns off or when the service
 * is destroyed, and rearms them once screen and network are both on again. It also forwards PREV,
 * NEXT and REFRESH to the update service. All of this state is static, so every provider instance
 * shares it, and alarmManager is only assigned in onUpdate.
 */
package com.symerex.client.tmobiletvhd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class SymeRexAppWidget extends AppWidgetProvider {
	
		
	public static boolean initialized = false;	
	/**
	 * Tile list that every widget shares; the three tile lookups return null while it is null or
	 * empty.
	 */
	public static Vector tiles = null;
	public static Vector spareTiles = null;
	/**
	 * Defaults until onUpdate sets these to the shorter display side and half of it.
	 */
	public static int tileWidth = 300;
	public static int tileHalfWidth = 400;
	static AlarmManager alarmManager = null;
	private static Intent updateIntent = null;
	static long lastActionTime = 0;
	static long lastUpdateTime = 0;
	private static int enabledCount = 0;
	public static boolean widgetsUpdated = false;
	/**
	 * PendingIntents of the repeating alarms, so that they can all be cancelled or rearmed
	 * together.
	 */
	static Vector alarmIntents = new Vector();
	private static Vector enabledProviders = new Vector();
	private static PendingIntent repeatingIntent = null;
	/**
	 * Widget ids that already have an alarm; onUpdate skips these, and the offline branch redraws
	 * each of them.
	 */
	static Vector widgetIds = new Vector();
	/**
	 * Cleared when a WidgetRefreshTask is started, so a new task starts only while this is true.
	 */
	static boolean refreshAllowed = true;
	static boolean paused = false;
	/**
	 * Stays 0 or 1: onEnabled starts ScreenStatusService only at 0, and onDisabled resets it when
	 * the last provider goes.
	 */
	private static int serviceRunning = 0;
	/**
	 * Alarms run only while both of these flags are true; onReceive clears and sets them from the
	 * status extras.
	 */
	static boolean screenOn = true;
	static boolean networkUp = true;
	public static Boolean enabled = false;
	/**
	 * Maps widget id to the current tile index, loaded lazily from the widgettiles.txt file and
	 * written back after every change.
	 */
	private static ConcurrentHashMap tileIndexes  = new ConcurrentHashMap();
	public static HashMap cache=  new HashMap();
	
	private RemoteViews views = null;
    private Class updateServiceClass = null;
    /**
     * Per-instance calendar; onUpdate cuts it back to the start of the current hour to get the
     * first alarm time.
     */
    final Calendar calendar = Calendar.getInstance();
    
	public SymeRexAppWidget() {    	
    	super();
    	// Taken from an overridable method, so a subclass can route alarms and user actions to
    	// another service class.
    	updateServiceClass = getUpdateServiceClass(); 
    }
    
	
	// advances the widget to the next tile, wrapping around to the first one
	public static Tile nextTile(int appWidgetId, File cacheDir) {
		    // Moves forward one tile with wrap-around. A missing index counts as 0, so a widget's
		    // first call returns the second tile. Example: index 2 in 3 tiles gives (2+1)%3 = 0,
		    // the first tile.
		    Integer awId = new Integer(appWidgetId);
		    Integer num = getTileIndex(awId, cacheDir);
		           	
        	int index = -1;
        	if (num != null) {
        		index = num.intValue();
        	} else {
        		index = 0;
        	}
        	
        	Tile tile = null;
        	if (tiles != null && tiles.size() > 0) {
        		index = index + 1;
        		index = index % tiles.size();
        		Integer cur = new Integer(index);
        		
        		tileIndexes.put(awId, cur);
        		
        		SymeRexAppWidget.persistMap(tileIndexes, cacheDir);
        		
        		tile = (Tile) tiles.elementAt(index);
        		
        	}
        	
        	return tile;
	}


	private static Integer getTileIndex(Integer awId, File cacheDir) {
		// The file is read only when this lookup misses and the map is empty; once any entry is in
		// memory, a missing id returns null without reading the file.
		Integer num = (Integer)tileIndexes.get(awId);
   		if (num == null && tileIndexes.size() == 0) {
   			tileIndexes = SymeRexAppWidget.retrieveMap(cacheDir);
			num = (Integer)tileIndexes.get(awId);
   		}
   		
		return num;
	}
	
	
	public static void resetTileIndex(File cacheDir) {	
		// Clearing and saving also truncates the file, so the next load restores nothing.
		tileIndexes.clear();
		SymeRexAppWidget.persistMap(tileIndexes, cacheDir);
	}
	
	
	private static void persistMap(ConcurrentHashMap map, File cacheDir) {
		
		BufferedWriter buffer = null;
		StringBuilder sb = new StringBuilder();
		// Overwrites the whole file with "id:index," pairs and a trailing comma, e.g. widgets 3
		// and 7 at indexes 0 and 2 give "3:0,7:2,". An IOException is logged and the file may be
		// left incomplete.
		String file = cacheDir + "/" + "widgettiles" + ".txt";
		try {
			
			buffer = new BufferedWriter(new FileWriter(file));
			
			Iterator it = map.keySet().iterator();
			
			while (it.hasNext()) {
				Integer key = (Integer)it.next();
				Integer value = (Integer)map.get(key);
				sb.append((key + ":" + value + ","));
			}
			   
			buffer.write(sb.toString());
		} catch (IOException e) {
			Log.e("SymeRexAppWidget", "persistMap: writing to " + file, e);
		} finally {
			if (buffer != null) {
				try {
					buffer.flush();
					buffer.close();
				} catch (IOException e) {
				}
			}
		}
	}


	// get the previous tile, wrapping around to the last one
	public static Tile previousTile(int appWidgetId, File cacheDir) {
		    // Moves back one tile with wrap-around: an index of 0, or a missing one, jumps to the
		    // last tile, e.g. 4 tiles at index 0 give index 3; otherwise the index drops by one.
		    // The new index is stored and saved.
		    Integer awId = new Integer(appWidgetId);
		    Integer num = getTileIndex(awId, cacheDir);
		           	
        	int index = -1;
        	if (num != null) {      		
        		index = num.intValue();
        	} else {
      
        		index = 0;
        	}
        	
        	Tile tile = null;
        	if (tiles != null && tiles.size() > 0) {
        		if(index<=0)
        			index=tiles.size()-1;
        		else       				
        			index = index -1;
        		
        		Integer cur = new Integer(index);
        		
        		tileIndexes.put(awId,cur);
        		
           		SymeRexAppWidget.persistMap(tileIndexes, cacheDir);
           		
        		tile = (Tile)tiles.elementAt(index);
        	}
        	
        	return tile;
	}
	
	private static ConcurrentHashMap retrieveMap(File cacheDir) {
		// Returns an empty map when the file does not exist. The lines are joined and split on
		// ',', and each pair is split on ':'. The first piece is the key and the last piece is the
		// value, so "1:2:3" stores 1 -> 3. An empty piece, or one that is not a number, throws
		// NumberFormatException and is skipped.
		ConcurrentHashMap newMap = new ConcurrentHashMap();
		String file = cacheDir + "/" + "widgettiles" + ".txt";
		
		StringBuilder contents = new StringBuilder();
	     
	    BufferedReader input = null;       //used to read the file
	    try {
	    	    input =  new BufferedReader(new FileReader(file));
	    	    String line = null;
	    	     
	    	    while (( line = input.readLine()) != null){
	    	        contents.append(line);
	    	    }
	    	    String restored = contents.toString();
	    	    
	    	    // parse step: "key:value," pairs
	    	    TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
	    	    TextUtils.StringSplitter secondary = new TextUtils.SimpleStringSplitter(':');
	    	    splitter.setString(restored);
	    	    Iterator mainIterator = splitter.iterator();
	    	    while (mainIterator.hasNext()) {
	    	    	String pair = (String) mainIterator.next();
	    	    	secondary.setString(pair);
	    	    	Iterator secondIterator = secondary.iterator();
	    	    	String key = null;
	    	    	String value = null;
	    	    	while (secondIterator.hasNext()) {
	    	    		String temp = (String) secondIterator.next();
	    	    		if (key == null) {
	    	    			key = temp;
	    	    		} else {
	    	    			value = temp;
	    	    		}
	    	    	}
	    	    	
	    	    	try {
	    	    		newMap.put(new Integer(key), new Integer(value));
	    	    	} catch (java.lang.NumberFormatException e) {
	    	    		// ignore
	    	    	}
	    	    	
	    	    }
	    	    
	    	 }
	    	 catch (FileNotFoundException e) {
	    		 // ignore
	     }
	     catch (IOException e){
	         Log.e("SymeRexAppWidget", "retrieveMap: reading from " + file, e);
	     } finally{
	       if (input != null){
		      // also closes the underlying FileReader
		      try {
		        input.close();
		      } catch (IOException ignore) {
		      }
	       }
	    }
	    
	    return newMap;
	}
	

	public static Tile currentTile(int appWidgetId, File cacheDir) {
		    // Returns the stored tile without moving. A missing index reads as 0 and is not
		    // stored. A negative stored index is reset to 0 and saved.
		    Integer awId = new Integer(appWidgetId);
		    Integer num = getTileIndex(awId, cacheDir);
		           	
        	int index = -1;
        	if (num != null) {      		
        		index = num.intValue();
        	} else {
        		
        		index = 0;
        	}
        	
        	Tile tile = null;
        	
        	if (tiles != null && tiles.size() > 0) {
        		if(index<0)
        		{
        			index = 0;
        			tileIndexes.put(awId,new Integer(0));
        	   		SymeRexAppWidget.persistMap(tileIndexes, cacheDir);
        		}
        		
        		tile = (Tile)tiles.elementAt(index);
        	}
        	
        	return tile;
	}

	
	public Class getUpdateServiceClass() {
		return UpdateService.class;
	}

	private static void restartAlarms() {
		// Rearms every stored alarm to fire at once and then every 5000 ms; alarmManager must
		// already have been set by onUpdate.
		long now = System.currentTimeMillis();
		Iterator iter = alarmIntents.iterator();
		while (iter.hasNext()) {
			PendingIntent pIntent = (PendingIntent) iter.next();
			alarmManager.setRepeating(AlarmManager.RTC, now, 5000, pIntent);
		}
	}

	
	@Override
    public void onDisabled(Context context) { 	
		
    	// Counts provider classes, not widgets: each class name is added once, so a subclass
    	// counts on its own.
    	String providerName = this.getClass().getName();
    	if (enabledProviders != null && enabledProviders.contains(providerName)) {
    		enabledProviders.remove(providerName);
    		--enabledCount;
    		
    	}
    	
       	// only turned off alarms if no widgets left
    	if (enabledCount == 0) {
    		// Only the last provider to go cancels the alarms and stops the status service.
    		// Resetting serviceRunning lets a later onEnabled start the service again.
    		Iterator iter = alarmIntents.iterator();
           	while (iter.hasNext()) {
           		PendingIntent intent = (PendingIntent) iter.next();
           		alarmManager.cancel(intent);
           	}
           	
        	Intent intent = new Intent(context, ScreenStatusService.class);
           	context.stopService(intent);
    	
    		alarmIntents.clear();
    		enabledProviders.clear();
    		
    		serviceRunning = 0;
    	}
    	
    	super.onDisabled(context);    
    }
	
    @Override
    public void onEnabled(Context context) {
    	// only start service if there's no other widgets running
    	if (serviceRunning == 0) {
    		++serviceRunning;
    		Intent intent = new Intent(context, ScreenStatusService.class);
    		context.startService(intent);
    	}
    	
    	if (enabledProviders == null) {
    		enabledProviders = new Vector();
    	}
    	
    	String providerName = this.getClass().getName();
    	if (!enabledProviders.contains(providerName)) {
    		enabledProviders.add(providerName);
    		++enabledCount;	
    	}
    	
    	super.onEnabled(context);    	

    }


	@Override
    public void onReceive(Context context, Intent intent) { 
  
		String action = intent.getAction();

		// when a widget is removed, delete it from the tile indexes  
		if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)){
			// Without a valid id in the extras the whole deletion step is skipped.
			final int appWidgetId = intent.getExtras().getInt(  
			AppWidgetManager.EXTRA_APPWIDGET_ID,  AppWidgetManager.INVALID_APPWIDGET_ID);  
			
			if (appWidgetId!= AppWidgetManager.INVALID_APPWIDGET_ID) {  
				onDeleted(context, new int[] { appWidgetId });  
			
				if(widgetIds.contains(new Integer(appWidgetId)))
					widgetIds.remove(new Integer(appWidgetId));
				// Rebuilds the same action, data and component that onUpdate used, so
				// FLAG_NO_CREATE finds that widget's existing alarm, or returns null if it has
				// none.
				Intent alarmIntent = new Intent(context, updateServiceClass);
				alarmIntent.setAction("NEXT");
				alarmIntent.setData(Uri.parse(String.valueOf(appWidgetId)));
				PendingIntent pending = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
				if (pending != null) {
					((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
					alarmIntents.remove(pending);
				}
				tileIndexes.remove(new Integer(appWidgetId));
				// Saves to the files directory, not the cache directory that the tile lookups
				// receive.
				persistMap(tileIndexes,context.getFilesDir() );
				
			}	
		}
		
		
	     // Lifecycle broadcasts go through the base class, which calls onEnabled, onDisabled or
	     // onUpdate.
	     if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action) ||
				 AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action) ||
				 AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
	         super.onReceive(context, intent);
	      }
	     
	    // A missing extra becomes "", so the equals checks below never see null.
	    String screenStatus = intent.getStringExtra("screen_status") != null ? intent.getStringExtra("screen_status") : "";
	 	
	    String networkStatus = intent.getStringExtra("network_status") != null ? intent.getStringExtra("network_status") : "";
	    String service = intent.getStringExtra("service_status") != null ? intent.getStringExtra("service_status") : "";
		
		// A destroyed status service only cancels the alarms; the flags and the list are kept for
		// a later restart.
		if (service.equals("destroyed")) {


			Iterator delIter = alarmIntents.iterator();
           	while (delIter.hasNext()) {
           		PendingIntent intentDel = (PendingIntent) delIter.next();
           		alarmManager.cancel(intentDel);
           	}
		} 
		else {
  	  		
  	  		// Connectivity is checked on every broadcast, whatever the status extras say.
  	  		boolean networkConnected = true;
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				networkConnected = false;
			}
			
		  	if (!networkConnected) {
		  		
		  		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		  		Iterator iter = widgetIds.iterator(); 
		  		while (iter.hasNext()) {
		  			int appWidgetId = ((Integer) iter.next()).intValue();
	  			
		  			// Uses the widget's own initial layout, or the image layout when no info
		  			// exists. The text layout gets the no-network message and the image layout
		  			// gets the plain icon.
		  			AppWidgetProviderInfo mi = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
		  			int layoutId = R.layout.widget_image;
		  			if (mi != null)
		  			{
		  				layoutId = mi.initialLayout;
		  			}
		  			views = new RemoteViews(context.getPackageName(), layoutId);
		  			// text layout
		  			if(layoutId==R.layout.widget_text){
		  				views.setTextViewText(R.id.firstText, "");
		  				views.setTextViewText(R.id.secondText, context.getString(R.string.widget_no_network));				
		  			}
		  			// image layout
		  			else if(layoutId==R.layout.widget_image){
		  				views.setImageViewResource(R.id.image, R.drawable.icon);
		  			}
		  			manager.updateAppWidget(appWidgetId, views);
				
		  		}
			
		  		// Repeating alarms stop while offline. They start again once the network and the
		  		// screen are both back on.
		  		Iterator delIter = alarmIntents.iterator();
		  		while (delIter.hasNext()) {
		  			PendingIntent intentDel = (PendingIntent) delIter.next();
		  			alarmManager.cancel(intentDel);
		  		}
			
		  		networkUp = false;
			}
		  	else if (screenStatus.equals("TURNED_OFF")) {
		  		Iterator delIter = alarmIntents.iterator();
		  		while (delIter.hasNext()) {
		  			PendingIntent intentDel = (PendingIntent) delIter.next();
		  			alarmManager.cancel(intentDel);
		  		}
		  		
		  		screenOn = false;
  			} else {
  				// Read before the flags change, so alarms restart only when moving from stopped to
  				// running. networkUp comes back only with a "TURNED_ON" network extra, even if the
  				// connectivity check passes. Example: screen off earlier, network still up, and a
  				// screen "TURNED_ON" extra arrives: wasStopped is true and both flags are true, so
  				// the alarms are rearmed.
  				boolean wasStopped = !screenOn || !networkUp;
				
  				if (screenStatus.equals("TURNED_ON")) {
		  			screenOn = true;
		  		}
				
		  		if (networkStatus.equals("TURNED_ON")) {
		  			networkUp = true;
		  		}
		  		
		  		if (wasStopped && screenOn && networkUp) {
		  			restartAlarms();
		  		}
			     
		  		// user actions stop the repeating alarms and go to the update service
		  		if ("PREV".equals(action) || "NEXT".equals(action) || "REFRESH".equals(action)) {
		      
		  			// cancel repeating alarms
		  			Iterator iter = alarmIntents.iterator();
		  			// Any navigation or refresh stops the automatic 5-second rotation for every
		  			// widget.
		  			lastActionTime = System.currentTimeMillis();
		       
		  			while (iter.hasNext()) {
						PendingIntent pIntent = (PendingIntent)iter.next();
		        	alarmManager.cancel(pIntent);
		       
		  			}
			     
		  			if (refreshAllowed) {
		  				refreshAllowed = false;
		    	    	WidgetRefreshTask refreshTask = new WidgetRefreshTask(this);
		    	    	Thread thread = new Thread(refreshTask);
		    	    	thread.start();
		    	  	}
		    	  	Intent updateIntent = new Intent(context, updateServiceClass);
		    	  	updateIntent.setAction(action);
		    	  	// The data must be a decimal widget id, otherwise new Integer throws
		    	  	// NumberFormatException; without data, widget 0 is used.
		    	  	String id = intent.getDataString() != null ? intent.getDataString() : "0";
		    	  	Integer awId = new Integer(id);
		    	  	int appWidgetId = awId.intValue();
		    	  	updateIntent.setData(Uri.parse(String.valueOf(appWidgetId)));
		    	  	context.startService(updateIntent);
		      
		       	} else if (!AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
		  			super.onReceive(context, intent);
		  	}
		}
	     
	     

	}
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		
		widgetsUpdated = true;
    	// This is the only place alarmManager is assigned, so the alarm code elsewhere depends on
    	// onUpdate having run.
    	alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	// The first trigger is the start of the current hour, which is already past. AlarmManager
    	// fires a past trigger right away, and then every 5000 ms.
    	calendar.set(Calendar.MINUTE, 0);
    	calendar.set(Calendar.SECOND, 0);
    	calendar.set(Calendar.MILLISECOND, 0);
			
		updateIntent = new Intent(context, updateServiceClass);
		
	    for (int i = 0; i < appWidgetIds.length; ++i) {
	    	// Ids already in widgetIds keep their alarm, so repeated updates do not add alarms.
	    	if (!widgetIds.contains(new Integer(appWidgetIds[i]))) {
	    		// set alarm to update widget
	    		updateIntent.setAction("NEXT");
	    		widgetIds.add(new Integer(appWidgetIds[i]));
	    		updateIntent.setData(Uri.parse(String.valueOf(appWidgetIds[i])));

	    		// first trigger at the start of the hour, then repeating every 5 seconds
	    		repeatingIntent = PendingIntent.getService(context, 0, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    		alarmManager.setRepeating(AlarmManager.RTC, calendar.getTime().getTime(), 5000, repeatingIntent);
	    		PendingIntent intent = repeatingIntent;
	    		if (alarmIntents == null) {
	    			alarmIntents = new Vector();
	    		}

	    		if (!alarmIntents.contains(intent))
	    			alarmIntents.add(intent);
	    	}
	    }

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
       
        int width = display.getWidth();
        int height = display.getHeight();
        // Example: a 480x800 display gives tileWidth 480 and tileHalfWidth 240.
        int shorterDimention = width < height ? width : height;
        
        tileWidth = shorterDimention;
        tileHalfWidth = tileWidth / 2;
    }
}
