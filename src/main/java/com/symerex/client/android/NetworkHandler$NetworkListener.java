/*
 * Receives connectivity and phone-state broadcasts for a NetworkHandler, but acts only on
 * connectivity changes of WiFi, mobile or WiMAX interfaces. For those it updates the handler's
 * static network type and tells the handler's callback about connects and disconnects. It also
 * passes the type to the shared playback when the interface is available.
 */
package com.symerex.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkHandler$NetworkListener extends AndroidReceiver {

  private NetworkHandler handler;

  /**
   * The AndroidReceiver constructor adds this listener to the shared list, which is what keeps it
   * reachable.
   */
  protected NetworkHandler$NetworkListener(NetworkHandler handler) {
    this.handler = handler;
  }

  @Override
  public final Intent register(Activity activity) {
    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    return activity.registerReceiver(this, filter);
  }

  /**
   * Receive network change events.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
      NetworkInfo ni = (NetworkInfo) intent.getExtras().getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
      NetworkInfo.State st = ni.getState();
      String netName = ni.getTypeName();
      int netType = ni.getType();
      Log.i("MobiNetworkHandler", "NetworkListener getTypeName= " + netName + ":" + st + ":" + netType + ":" + ni.isAvailable());
      
      // Only changes between WiFi, WiMax & mobile networks are handled;
      // other network type changes are only logged.
      if (netType != ConnectivityManager.TYPE_WIFI && netType != ConnectivityManager.TYPE_MOBILE &&
        netType != ConnectivityManager.TYPE_WIMAX) {
        Log.i("MobiNetworkHandler", "### ignores the network type change: " + netType);
        return;
      }

      // This is set for disconnects too, so losing WiFi still leaves "WIFI" as the type. It is
      // written before the callback runs, so the callback reads the new value through
      // getNetworkType.
      NetworkHandler.networkType = NetworkHandler.toNetworkType(netName, ni.getSubtype());
      
      if (ni != null && (st == NetworkInfo.State.CONNECTED || st == NetworkInfo.State.DISCONNECTED)) {		
        if ("mobile".equalsIgnoreCase(netName) || "wifi".equalsIgnoreCase(netName) ||
            "wimax".equalsIgnoreCase(netName)) {
          this.handler.callback.onNetworkChanged();
        }
      }
      // Playback is told only when the interface reports available, whatever its connection state.
      if (NetworkHandler.playback != null) {
        if (ni.isAvailable())
          NetworkHandler.playback.onNetworkInterfaceChanged(NetworkHandler.networkType);
      }
    }
  }
}
