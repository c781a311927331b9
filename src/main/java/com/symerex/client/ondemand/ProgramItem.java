/*
 * Built like OnDemandItem but from program data: name, id and thumbnail are copied into the base
 * fields, and the whole record is kept for getData.
 */
package com.symerex.client.ondemand;

import com.symerex.client.rest.data.ProgramData;

/**
 * On demand item built from the program data of a search hit.
 */
public class ProgramItem extends BaseOnDemandItem {

    private final ProgramData mOrigData;

    public ProgramItem(ProgramData origData, OnDemand.ContentType type) {
        super(type);
        mOrigData = origData;
        setName(origData.name);
        setId(origData.id);
        setThumbnailId(origData.thumbnail_id);
    }

    public ProgramData getData() {
        return mOrigData;
    }
}
