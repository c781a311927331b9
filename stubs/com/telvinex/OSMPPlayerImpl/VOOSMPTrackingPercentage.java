// Stand-in for com.telvinex.OSMPPlayerImpl.VOOSMPTrackingPercentage (OSMP player SDK, a vendor SDK that no
// registry serves): how much of a period or of the whole content has played, read from the native ads manager's
// Parcel. The stand-in's Parcel layout is int percentage, int period id, long elapsed time.
package com.telvinex.OSMPPlayerImpl;

import android.os.Parcel;

public class VOOSMPTrackingPercentage {

    private int mPercentage;
    private int mPeriodID;
    private long mElapsedTime;

    public void parse(Parcel parcel) {
        mPercentage = parcel.readInt();
        mPeriodID = parcel.readInt();
        mElapsedTime = parcel.readLong();
    }

    public int getPercentage() {
        return mPercentage;
    }

    public int getPeriodID() {
        return mPeriodID;
    }

    public long getElapsedTime() {
        return mElapsedTime;
    }
}
