// Stand-in for com.telvinex.OSMPPlayerImpl.VOOSMPTrackingTimePassedInfoImpl (OSMP player SDK, a vendor SDK that
// no registry serves): the time played in a period, read from the native ads manager's Parcel. The stand-in's
// Parcel layout is int period id, long passed time.
package com.telvinex.OSMPPlayerImpl;

import android.os.Parcel;

public class VOOSMPTrackingTimePassedInfoImpl {

    private int mPeriodID;
    private long mPassedTime;

    public void parse(Parcel parcel) {
        mPeriodID = parcel.readInt();
        mPassedTime = parcel.readLong();
    }

    public int getPeriodID() {
        return mPeriodID;
    }

    public long getPassedTime() {
        return mPassedTime;
    }
}
