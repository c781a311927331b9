/*
 * Abstract base holding the four shared fields: the content type is fixed at construction, while
 * id, name and thumbnail are filled by subclasses through protected setters from their own source
 * data.
 */
package com.symerex.client.ondemand;

/**
 * What every on demand item has: its guide id, name, thumbnail and content type.
 */
public abstract class BaseOnDemandItem {

    private final OnDemand.ContentType mContentType;
    /**
     * Fields start as "", so getters return null only if a subclass passes null to a setter.
     */
    private String mId = "";
    private String mName = "";
    private String mThumbnailId = "";

    protected BaseOnDemandItem(OnDemand.ContentType type) {
        mContentType = type;
    }

    public OnDemand.ContentType getContentType() {
        return mContentType;
    }

    public String getId() {
        return mId;
    }

    protected void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    protected void setName(String name) {
        mName = name;
    }

    public String getThumbnailId() {
        return mThumbnailId;
    }

    protected void setThumbnailId(String thumbnailId) {
        mThumbnailId = thumbnailId;
    }
}
