/*
 * Holds the inputs a VOD playback needs, as a PlayableParams. The item, seek position, purchased
 * SKU id, duration and switch group are fixed in the constructor. Media id, aspect ratio and media
 * class are read from the item's data on each call, the media type is always VOD, and the status
 * listener is the only field that can be set after construction.
 */
package com.symerex.client.connect.core.media.playback;

import com.symerex.client.media.IPlaybackStatusListener;
import com.symerex.client.media.PlayableParams;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.OnDemandItem;

public class VodPlayableParams implements PlayableParams {

    /**
     * Session timeout is 300 secs
     */
    private static final int SESSION_TIMEOUT_SECS = 5 * 60 /** 5 Mins */;

    /**
     * Must be non-null with non-null data, because three getters dereference it on every call.
     */
    private OnDemandItem mOnDemandItem;
    private long mSeekPosition;
    private String mSkuID;
    private long mDuration;
    private String mSwitchGroup;
    private IPlaybackStatusListener mPlaybackStatusListener;

    public VodPlayableParams(OnDemandItem onDemandItem, long seekPosition, String skuID, long duration,
            String switchGroup) {
        this.mOnDemandItem = onDemandItem;
        this.mSeekPosition = seekPosition;
        this.mSkuID = skuID;
        this.mDuration = duration;
        this.mSwitchGroup = switchGroup;
    }

    @Override
    public String getMediaID() {
        // Read through the item on each call, so it reflects the item's data at that moment.
        return mOnDemandItem.getData().media_id;
    }

    @Override
    public MediaConstants.MEDIA_TYPE getMediaType() {
        return MediaConstants.MEDIA_TYPE.VOD;
    }

    @Override
    public String getMediaAspectRatio() {
        return mOnDemandItem.getData().media_aspect_ratio;
    }

    @Override
    public long getSeekPosition() {
        return mSeekPosition;
    }

    @Override
    public String getSkuID() {
        return mSkuID;
    }

    @Override
    public String getSwitchGroup() {
        return mSwitchGroup;
    }

    @Override
    public int getPausedStateSessionTimeoutSecs() {
        return SESSION_TIMEOUT_SECS;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public String getMediaClass() {
        return mOnDemandItem.getData().media_class;
    }

    @Override
    public IPlaybackStatusListener getPlaybackStatusListener() {
        return mPlaybackStatusListener;
    }

    @Override
    public void setPlaybackStatusListener(IPlaybackStatusListener listener) {
        // The players call this right after construction; until then the getter returns null.
        this.mPlaybackStatusListener = listener;
    }
}
