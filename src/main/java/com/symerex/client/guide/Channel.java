/*
 * Read-only wrapper around one ChannelData record: every getter returns the matching field of the
 * wrapped record as it is, and toString shows the id and name.
 */
package com.symerex.client.guide;

import com.symerex.client.rest.data.ChannelData;
import com.symerex.client.rest.data.ExtendedMetaData;

import java.util.List;

/**
 * A live channel of the lineup, built from the channel data the guide service returns.
 */
public class Channel {

    private final ChannelData mOrigData;

    /**
     * origData must not be null, since every getter reads it.
     */
    public Channel(ChannelData origData) {
        // The record is kept by reference, not copied, so changes to it, or to the lists its
        // getters return, show through this Channel.
        mOrigData = origData;
    }

    public ChannelData getData() {
        return mOrigData;
    }

    public String getId() {
        return mOrigData.id;
    }

    public String getName() {
        return mOrigData.name;
    }

    public String getType() {
        return mOrigData.type;
    }

    public String getDescription() {
        return mOrigData.description;
    }

    public String getNetwork() {
        return mOrigData.network;
    }

    public String getThumbnailId() {
        return mOrigData.thumbnail_id;
    }

    public List<String> getThumbnailFormats() {
        return mOrigData.thumbnail_formats;
    }

    public String getMediaId() {
        return mOrigData.media_id;
    }

    public String getMediaClass() {
        return mOrigData.media_class;
    }

    public String getMediaAspectRatio() {
        return mOrigData.media_aspect_ratio;
    }

    public List<String> getSKUIds() {
        return mOrigData.sku_ids;
    }

    public List<String> getDrmRights() {
        return mOrigData.drm_rights;
    }

    public List<ExtendedMetaData> getExtendedMetadata() {
        return mOrigData.extended_metadata_attribute;
    }

    @Override
    public String toString() {
        // Only the id and name are included, which keeps log lines short.
        return "Channel[id=" + mOrigData.id + ", name=" + mOrigData.name + "]";
    }
}
