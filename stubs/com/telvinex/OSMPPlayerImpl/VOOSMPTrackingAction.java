// Stand-in for com.telvinex.OSMPPlayerImpl.VOOSMPTrackingAction (OSMP player SDK, a vendor SDK that no registry
// serves): an ad tracking action read from the native ads manager's Parcel. The stand-in's Parcel layout is
// int action, int period id, long elapsed time (there is no native side here to write one).
package com.telvinex.OSMPPlayerImpl;

import android.os.Parcel;

public class VOOSMPTrackingAction {

    private int mAction;
    private int mPeriodID;
    private long mElapsedTime;

    public void parse(Parcel parcel) {
        mAction = parcel.readInt();
        mPeriodID = parcel.readInt();
        mElapsedTime = parcel.readLong();
    }

    public int getAction() {
        return mAction;
    }

    public int getPeriodID() {
        return mPeriodID;
    }

    public long getElapsedTime() {
        return mElapsedTime;
    }
}
