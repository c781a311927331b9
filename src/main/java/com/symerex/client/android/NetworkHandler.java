/*
 * Keeps a process-wide current network type string and builds NetworkInfo snapshots on demand. The
 * constructor seeds the static networkType from whichever interface is connected and creates a
 * NetworkListener, which later overwrites that field and reads the static playback.
 * getNetworkInfos returns cellular, WiMAX and WiFi slots. The cellular slot comes from buildInfo,
 * which fills GSM or CDMA details through buildCellInfo.
 */
package com.symerex.client.android;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.mediaEngine.utils.NetworkInfo;
import com.symerex.client.sys.media.AndroidMedia.AndroidPlayback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import unnamed.NetworkCallback;

/**
 * Tracks the current network type and builds the network information.
 * 
 */
public final class NetworkHandler {
  /**
   * Shared with NetworkHandler$NetworkListener, so one playback serves every handler.
   */
  static AndroidPlayback playback;
  /**
   * Written by both the constructor and the listener, so constructing another handler resets it.
   */
  static String networkType;

	/**
	 * Position matters: buildCellInfo stores the index of the entry matching the current
	 * TelephonyManager network type as netLevel. For example, EDGE gives 1 and HSPAP gives 7, so
	 * reordering changes the reported levels.
	 */
	private static String[] gsmTypes = {
		"GPRS",		// NETWORK_TYPE_GPRS
		"EDGE",		// NETWORK_TYPE_EDGE
		"UMTS",		// NETWORK_TYPE_UMTS
		"HSDPA",	// NETWORK_TYPE_HSDPA
		"HSUPA",	// NETWORK_TYPE_HSUPA
		"HSPA",		// NETWORK_TYPE_HSPA
		"LTE",		// NETWORK_TYPE_LTE
		"HSPAP",	// NETWORK_TYPE_HSPAP
	};
	
	private static String[] cdmaTypes = {
		"1xRTT",	// NETWORK_TYPE_1xRTT
		"EVDO_0",	// NETWORK_TYPE_EVDO_0
		"EVDO_A",	// NETWORK_TYPE_EVDO_A
		"EVDO_B",	// NETWORK_TYPE_EVDO_B
		"EHRPD",	// NETWORK_TYPE_EHRPD
		"LTE",		// NETWORK_TYPE_LTE
	};
	
  final NetworkCallback callback;
  private final Context context;
  
  /**
   * Null means not looked up yet and empty means looked up with no value, so buildCellInfo reads
   * each property at most once per handler.
   */
  private String mccOverride = null;
  private String mncOverride = null;

	public NetworkHandler(Context ctx, NetworkCallback cb) {
		this.context = ctx;
		this.callback = cb;
		// The listener is not stored here; its AndroidReceiver constructor keeps it in the shared
		// receiver list. It only starts receiving once AndroidReceiver.registerAll runs.
		new NetworkHandler$NetworkListener(this);
		
		ConnectivityManager cm =(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		networkType = "unknown";
		android.net.NetworkInfo info;
		// Initial network type: WiFi first, then WiMAX, then mobile.
		info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null && info.isConnected()) {
			networkType = "WIFI";
		}
		else if ((info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX)) != null && info.isConnected())
			networkType = "WIMAX";
		
		else if ((info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) != null && info.isConnected())
			networkType = toNetworkType(info.getTypeName(), info.getSubtype());
	}

	/** Build the network information. */
	private NetworkInfo buildInfo(ConnectivityManager cm) {
		android.net.NetworkInfo in = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo status;
		TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		int type = mgr.getPhoneType();
		
		// Zero is PHONE_TYPE_NONE, so getCurrentPhoneType is tried by reflection. On failure type
		// stays 0 and an empty NetworkInfo results.
		if (type == 0) {
			try {
				// Below is the code for the following:
				//     type = mgr.getCurrentPhoneType();
				Method m = TelephonyManager.class.getMethod("getCurrentPhoneType");
				Object result = m.invoke((Object) mgr);
				type = ((Integer) result).intValue();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		switch (type) {
		case TelephonyManager.PHONE_TYPE_GSM:
			status = buildCellInfo(mgr, 0, gsmTypes);
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			status = buildCellInfo(mgr, 1, cdmaTypes);
			break;
		case TelephonyManager.PHONE_TYPE_SIP:
		case TelephonyManager.PHONE_TYPE_NONE:
		default:
			status = new NetworkInfo();
			break;
		}
		// Only the mobile interface decides active and isRoaming, and a SUSPENDED connection still
		// counts as active. Without mobile info, both keep their NetworkInfo defaults.
		if (in != null) {
			android.net.NetworkInfo.State st = in.getState();
			status.active = st == android.net.NetworkInfo.State.CONNECTED || st == android.net.NetworkInfo.State.SUSPENDED;
			status.isRoaming = in.isRoaming();
		}
		return status;
	}

	/** Build the cellular network information (type 0 is GSM, 1 is CDMA). */
	private NetworkInfo buildCellInfo(TelephonyManager mgr, int type, String[] net_types) {
		// type becomes netClass: 0 marks GSM, which alone gets APN names at the end, and 1 marks
		// CDMA.
		NetworkInfo status = new NetworkInfo();
		status.netClass = type;
		String operator = mgr.getNetworkOperator();
		// The operator string is split after three characters into country and network codes, e.g.
		// "12345" gives "123" and "45". Strings of three characters or fewer leave both unset.
		if (operator != null && operator.length() > 3) {
			status.mobileCountryCode = operator.substring(0,3);
			status.mobileNetworkCode = operator.substring(3);
		}
    
		if (this.mccOverride == null) {
			this.mccOverride = AndroidUtil.getEnvFileProperty("ri1");
			if (this.mccOverride == null) {
				this.mccOverride = "";
			}
		}

		if (mncOverride == null) {
			mncOverride = AndroidUtil.getEnvFileProperty("ri2");
			if (mncOverride == null) {
				mncOverride = "";
			}
		}
		
		// A non-empty override replaces the code read from the operator string, even when that
		// string was too short to parse.
		if (this.mccOverride != null && this.mccOverride.length() > 0) {
			status.mobileCountryCode = this.mccOverride;
		}

		if (mncOverride != null && mncOverride.length() > 0) {
			status.mobileNetworkCode = mncOverride;
		}
    
		CellLocation cellLoc = mgr.getCellLocation();
		String l = null;
		// Getters are called by reflection on an exact class-name match, each in its own try so
		// one failure does not skip the rest. A value is recorded only when the call returns an
		// Integer.
		if (cellLoc != null) {
			Object val;
			l = cellLoc.getClass().getName();
			if ("android.telephony.cdma.CdmaCellLocation".equals(l)) {
				try {
					l = "android.telephony.cdma.CdmaCellLocation";
					val = Class.forName(l).getMethod("getBaseStationId").invoke(cellLoc);
					if (val instanceof Integer)
						status.bsid = val.toString();
				} catch (Exception e) {
				}

				try {
					l = "android.telephony.cdma.CdmaCellLocation";
					val = Class.forName(l).getMethod("getSystemId").invoke(cellLoc);
					if (val instanceof Integer)
						status.sid = val.toString();
				} catch (Exception e) {
				}

				try {
					l = "android.telephony.cdma.CdmaCellLocation";
					val = Class.forName(l).getMethod("getNetworkId").invoke(cellLoc);
					if (val instanceof Integer)
						status.nid = val.toString();
				} catch (Exception e) {
				}

			} else if ("android.telephony.gsm.GsmCellLocation".equals(l)) {
				try {
					l = "android.telephony.gsm.GsmCellLocation";
					val = Class.forName(l).getMethod("getCid").invoke(cellLoc);
					if (val instanceof Integer)
						status.cellid = val.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					l = "android.telephony.gsm.GsmCellLocation";
					val = Class.forName(l).getMethod("getLac").invoke(cellLoc);
					if (val instanceof Integer)
						status.lac = val.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A GSM cell location seen while building CDMA info falls back to system
				// properties for the three CDMA ids.
				if (status.netClass == 1) {
					try {
						String prop = "ril.cdma.bid";
						status.bsid = AndroidUtil.getSystemProperty(prop);
						prop = "ril.cdma.nid";
						status.nid = AndroidUtil.getSystemProperty(prop);
						prop = "ril.cdma.sid";
						status.sid = AndroidUtil.getSystemProperty(prop);
					} catch (Exception e) {
					}
				}
			}
		}

		operator = mgr.getNetworkOperatorName();
		if (operator != null) 
			status.netName = operator;
		Integer nType = new Integer(mgr.getNetworkType());
		// netLevel keeps its default when no listed constant exists on this platform or matches
		// the current type; missing constants are skipped.
		for (int i=0; i < net_types.length; i++) {
			try {
				Field fld = TelephonyManager.class.getField("NETWORK_TYPE_"+net_types[i]);
				Object iVal = fld.get(null);
				if (nType.equals(iVal)) {
					status.netLevel = i;
					break;
				}
			} catch (NoSuchFieldException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}
		if (type == 0)
			fillApn(status);
		return status;
	}
	
	public static String getNetworkType() {
		return networkType;
	}
	
	/**
	 * Only "mobile", "wifi" and "wimax", compared ignoring case, map to a name. HSUPA, HSDPA and
	 * HSPA all give GSM_TYPES[5], while IDEN, UNKNOWN and unlisted subtypes leave "unknown".
	 */
	public static String toNetworkType(String typeName, int subType) {
		String networkType = "unknown";
		if ("mobile".equalsIgnoreCase(typeName)) {
			//The Mobile network type (for data connections)
			switch (subType) {
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				networkType = NetworkInfo.CDMA_TYPES[0];
				break;

			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
				networkType = NetworkInfo.GSM_TYPES[5];
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				networkType = NetworkInfo.GSM_TYPES[1];
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				networkType = NetworkInfo.GSM_TYPES[0];
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				networkType = NetworkInfo.GSM_TYPES[2];
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				networkType = NetworkInfo.CDMA_TYPES[1];
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				networkType = NetworkInfo.CDMA_TYPES[2];
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				networkType = NetworkInfo.CDMA_TYPES[3];
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				networkType = NetworkInfo.CDMA_TYPES[4];
				break;

			case TelephonyManager.NETWORK_TYPE_HSPAP:
				networkType = NetworkInfo.GSM_TYPES[7];
				break;

			case TelephonyManager.NETWORK_TYPE_LTE:
				networkType = NetworkInfo.CDMA_TYPES[5];
				break;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				break;

			}
		}
		else if ("wifi".equalsIgnoreCase(typeName)) {
			//WiFi Network Type  
			networkType = "WIFI";     
		}
		else if ("wimax".equalsIgnoreCase(typeName)) {
			//WiMax Network Type
			networkType = "WIMAX";     
		} 
		return networkType;
	}
  
	/** Gets the names of the APN's (Access Point Name). */
	private void fillApn(NetworkInfo status) {
		// Every row's apn column goes into status.apns in cursor order. A SecurityException, a
		// null cursor or an empty result leaves apns unset.
		final String[] projection = new String[] {"apn"};
		Cursor cur;
		try {
			cur = context.getContentResolver().query(Uri.parse("content://telephony/carriers"),
					projection, null, null, null);
		} catch (SecurityException e) {
			return;
		}
		if (cur == null)
			return;
		if (cur.moveToFirst()) {
			int size = cur.getCount();
			status.apns = new String[size];
			int column = cur.getColumnIndex(projection[0]);
			for (int i=0; i < size; i++) {
				status.apns[i] = cur.getString(column);
				cur.moveToNext();
			}
		}
		cur.close();
	}

	public static void setPlayback(AndroidPlayback pb) {
    // When a playback is already set, the swap happens while holding the old playback's monitor,
    // so it waits for any thread synchronized on that object.
    if (playback != null) {
		  synchronized (playback) {
  		  playback = pb;
		  }
    }
    else {
      playback = pb;
    }
	}

  
  /**
   * Slots 0 and 2 are always filled. Slot 1 stays null unless a WiMAX interface exists whose type
   * name is "wimax".
   */
  public final NetworkInfo[] getNetworkInfos(boolean identityOnly) {
    NetworkInfo[] result = new NetworkInfo[3];
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		result[0] = buildInfo(cm);
		result[1] = null;
		android.net.NetworkInfo in = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (in != null) {
			String typeName = in.getTypeName();
			if (typeName.equalsIgnoreCase("wimax")) {
				result[1] = new NetworkInfo();
				result[1].netClass = 3;
				String operator = tm.getNetworkOperatorName();
				if (operator != null) 
					result[1].netName = operator;
				result[1].active = in.isConnected();
			}
		}
		in = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		result[2] = new NetworkInfo();
		result[2].active = in != null && in.isConnected();
		// With identityOnly, the WiFi identity is only filled in when connected.
		if (!identityOnly || result[2].active) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			result[2].netClass = 2;
			result[2].netName = wm.getConnectionInfo().getSSID();
		}
    return result;
  }

  
}
