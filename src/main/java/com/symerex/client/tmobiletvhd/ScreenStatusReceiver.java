/*
 * Receives screen on/off and connectivity broadcasts for the status service and maps each one to
 * TURNED_ON or TURNED_OFF. The service forwards that value to the widgets as a screen or network
 * status. Screen events always produce an update. A connectivity event produces one only when its
 * network info is of mobile or Wi-Fi type, and the no-connectivity extra picks which value is
 * sent.
 */
package com.symerex.client.tmobiletvhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Turns screen and connectivity broadcasts into the status strings that SymeRexAppWidget.onReceive
 * compares against.
 */
class ScreenStatusReceiver
  extends BroadcastReceiver
{
  private ScreenStatusService service;
  
  ScreenStatusReceiver(ScreenStatusService paramScreenStatusService)
  {
    this.service = paramScreenStatusService;
  }
  
  public void onReceive(Context context, Intent intent) 
  {
          String action = intent.getAction();
          // These literal strings must match the values checked in the widget's onReceive.
          if (action.equals("android.intent.action.SCREEN_OFF")) {
        	  // TURNED_OFF makes the service send a single status broadcast instead of a refresh
        	  // for each widget.
        	  ScreenStatusService.setScreenStatus(this.service, "TURNED_OFF");
		
          } else if (action.equals("android.intent.action.SCREEN_ON")) {
        	  ScreenStatusService.setScreenStatus(this.service, "TURNED_ON");
       
          } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
		
        	  // A missing extra is read as connected.
        	  boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE); 
        	  NetworkInfo info = (NetworkInfo) intent.getParcelableExtra("networkInfo");
        	  if (noConnectivity == false) {
        		  // Only mobile and Wi-Fi changes update the status; other network types are
        		  // ignored.
        		  if (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_WIFI) {
	       
        			  // TURNED_ON makes the service send a REFRESH to every widget, so content
        			  // reloads when the link returns.
        			  ScreenStatusService.setNetworkStatus(this.service, "TURNED_ON");
        		  }
          
        	  } else {
        		  // no connectivity
        		  if (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_WIFI) {

        			  ScreenStatusService.setNetworkStatus(this.service, "TURNED_OFF");
        		  }
          
        	  }
          }
    
  }
}
