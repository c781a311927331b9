/*
 * Carries one channel query to EpgData: what kind it is, its id or network, and where the answer
 * goes. The type, info and callback are fixed at construction. The SKU list is the only mutable
 * part and is set afterwards. A null callback makes EpgData load the lineup without answering.
 */
package com.symerex.client.connect.core.epg;

import java.util.List;

/**
 * A request for channels of the lineup: all of them, those of one network, or the one with an id.
 * The channel info is the network or the channel id; the callback, when given, gets the answer.
 */
public class ChannelRequestInfo {

    public enum RequestType {
        /** Every channel of the lineup; the channel info is not used. */
        CHANNEL_ALL,
        /** The channels whose network is the channel info. */
        CHANNEL_NETWORK,
        /** The channel whose id is the channel info. */
        CHANNEL_ID
    }

    private final RequestType mRequestType;
    private final String mChannelInfo;
    private final IEpgDataRequestCallback mCallback;
    /**
     * Null until setSkuIds is called; the list is stored as given, not copied.
     */
    private List<String> mSkuIds;

    public ChannelRequestInfo(RequestType requestType, String channelInfo, IEpgDataRequestCallback callback) {
        mRequestType = requestType;
        mChannelInfo = channelInfo;
        mCallback = callback;
    }

    public RequestType getRequestType() {
        return mRequestType;
    }

    public String getChannelInfo() {
        return mChannelInfo;
    }

    public IEpgDataRequestCallback getCallback() {
        return mCallback;
    }

    /**
     * SKU ids that the caller keeps channels to; EpgData itself does not filter by them.
     */
    public List<String> getSkuIDs() {
        return mSkuIds;
    }

    public void setSkuIds(List<String> skuIds) {
        mSkuIds = skuIds;
    }
}
