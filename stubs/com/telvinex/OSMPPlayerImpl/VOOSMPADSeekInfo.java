// Stand-in for com.telvinex.OSMPPlayerImpl.VOOSMPADSeekInfo (OSMP player SDK, a vendor SDK that no registry
// serves): where a seek or resume lands, read from the native ads manager's Parcel. The stand-in's Parcel
// layout is int period id, long position.
package com.telvinex.OSMPPlayerImpl;

import android.os.Parcel;

public class VOOSMPADSeekInfo {

    private int mPeriodID;
    private long mPosition;

    public void parse(Parcel parcel) {
        mPeriodID = parcel.readInt();
        mPosition = parcel.readLong();
    }

    public int getPeriodID() {
        return mPeriodID;
    }

    public long getPosition() {
        return mPosition;
    }
}
