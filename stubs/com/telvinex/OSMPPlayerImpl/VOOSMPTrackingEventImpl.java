// Stand-in for com.telvinex.OSMPPlayerImpl.VOOSMPTrackingEventImpl (OSMP player SDK, a vendor SDK that no
// registry serves): one ad tracking event as AdVOEngine builds it for a VOOSMPAdTracking.
package com.telvinex.OSMPPlayerImpl;

import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ADS_TRACKING_EVENT_TYPE;

public class VOOSMPTrackingEventImpl {

    private final VO_OSMP_ADS_TRACKING_EVENT_TYPE mType;
    private final int mPeriodID;
    private final long mElapsedTime;
    private final long mValue;
    private final int mAmount;
    private final String[] mUrls;

    public VOOSMPTrackingEventImpl(VO_OSMP_ADS_TRACKING_EVENT_TYPE type, int periodID, long elapsedTime, long value,
            int amount, String[] urls) {
        mType = type;
        mPeriodID = periodID;
        mElapsedTime = elapsedTime;
        mValue = value;
        mAmount = amount;
        mUrls = urls;
    }

    public VO_OSMP_ADS_TRACKING_EVENT_TYPE getType() {
        return mType;
    }

    public int getPeriodID() {
        return mPeriodID;
    }

    public long getElapsedTime() {
        return mElapsedTime;
    }

    public long getValue() {
        return mValue;
    }

    public int getAmount() {
        return mAmount;
    }

    public String[] getUrls() {
        return mUrls;
    }
}
