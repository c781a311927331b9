/*
 * Copies name, id and thumbnail from the inventory record into the base fields at construction and
 * keeps the record, so other values such as duration and description are read from it on demand.
 */
package com.symerex.client.ondemand;

import com.symerex.client.rest.data.VideoOnDemandData;

/**
 * On demand item built from inventory data: an episode, segment, clip or feature.
 */
public class OnDemandItem extends BaseOnDemandItem {

    private final VideoOnDemandData mOrigData;

    /**
     * origData must not be null. type is null when the inventory's format is not known.
     */
    public OnDemandItem(VideoOnDemandData origData, OnDemand.ContentType type) {
        // A null origData throws NullPointerException here, at the first field read.
        super(type);
        mOrigData = origData;
        setName(origData.name);
        setId(origData.id);
        setThumbnailId(origData.thumbnail_id);
    }

    public VideoOnDemandData getData() {
        return mOrigData;
    }

    /**
     * Length in seconds; 0 when the inventory has none.
     */
    public long getDuration() {
        // duration is boxed and may be null; mapping null to 0 keeps callers from unboxing null.
        return mOrigData.duration != null ? mOrigData.duration : 0L;
    }

    public String getDescription() {
        return mOrigData.description;
    }
}
