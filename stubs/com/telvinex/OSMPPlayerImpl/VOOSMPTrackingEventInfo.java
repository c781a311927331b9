// Stand-in for com.telvinex.OSMPPlayerImpl.VOOSMPTrackingEventInfo (OSMP player SDK, a vendor SDK that no
// registry serves): a VMAP tracking event's period and tracking URLs, read from the native ads manager's Parcel.
// The stand-in's Parcel layout is int period id, String[] URLs.
package com.telvinex.OSMPPlayerImpl;

import android.os.Parcel;

public class VOOSMPTrackingEventInfo {

    private int mPid;
    private String[] mPeriodUrlList;

    public void parse(Parcel parcel) {
        mPid = parcel.readInt();
        mPeriodUrlList = parcel.createStringArray();
    }

    public int getPid() {
        return mPid;
    }

    public String[] getPeriodUrlList() {
        return mPeriodUrlList;
    }
}
