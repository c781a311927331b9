/*
 * Holds a time span as two Dates plus a channel list. It converts the dates to the epoch seconds
 * that TVGuide passes to the cache and the guide service.
 */
package com.symerex.client.guide;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Asks for the programs of some channels that air at any time between a start and an end date.
 */
public class ProgramsRequest {

    private final Date mStartDate;
    private final Date mEndDate;
    private final List<Channel> mChannels;

    public ProgramsRequest(Date startDate, Date endDate, List<Channel> channels) {
        mStartDate = startDate;
        mEndDate = endDate;
        // A null channel list becomes empty, and TVGuide answers an empty list with no per-channel
        // lists.
        mChannels = channels != null ? channels : new ArrayList<Channel>();
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public List<Channel> getChannels() {
        return mChannels;
    }

    /** Start in epoch seconds, as the guide service counts. */
    public long getStartTime() {
        // Integer division truncates: 1999 ms gives 1 second. The date must not be null.
        return mStartDate.getTime() / 1000L;
    }

    /** End in epoch seconds, as the guide service counts. */
    public long getEndTime() {
        return mEndDate.getTime() / 1000L;
    }
}
