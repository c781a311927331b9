package com.symerex.client.connect.core.epg;

import com.symerex.client.guide.ChannelsResponse;

/**
 * Answer to a {@link ChannelRequestInfo} given to {@link EpgData}, on the main thread.
 */
public interface IEpgDataRequestCallback {

    /** The matching channels; the list may be empty. */
    void onEpgDataRequestSuccess(ChannelsResponse response);

    /** The lineup came back but holds no usable channel for the request. */
    void onEpgDataRequestDataFailure(ChannelsResponse response);

    /** The lineup could not be fetched. */
    void onEpgDataRequestServerFailure(ChannelsResponse response);
}
