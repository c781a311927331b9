/*
 * Carries the answer to a lineup request. On success it holds the channel list and no error. On
 * failure it holds an error type and message with an empty list.
 */
package com.symerex.client.guide;

import java.util.ArrayList;
import java.util.List;

/**
 * The channels of a lineup request, in lineup order, or the reason it failed.
 */
public class ChannelsResponse extends GuideResponse {

    private final List<Channel> mChannels;

    public ChannelsResponse(List<Channel> channels) {
        super(null, null);
        // A null list becomes empty, so getChannels never returns null.
        mChannels = channels != null ? channels : new ArrayList<Channel>();
    }

    public ChannelsResponse(TVGuide.ErrorType errorType, String errorMessage) {
        super(errorType, errorMessage);
        mChannels = new ArrayList<Channel>();
    }

    public List<Channel> getChannels() {
        return mChannels;
    }
}
