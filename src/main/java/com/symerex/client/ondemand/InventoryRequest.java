/*
 * Keeps the caller's id list itself, not a copy, so later changes to that list show through
 * getInventoryIds. The cache value starts at the connector's default and can be replaced, e.g.
 * with "no-cache" for a manual refresh.
 */
package com.symerex.client.ondemand;

import com.symerex.client.rest.MobiRestConnector;

import java.util.List;

/**
 * The ids of the series or inventories to fetch, and how old a cached answer may be.
 */
public class InventoryRequest {

    private final List<String> mInventoryIds;
    private String mCacheExpireTime = MobiRestConnector.CACHE_TIME_DEFAULT;

    public InventoryRequest(List<String> inventoryIds) {
        mInventoryIds = inventoryIds;
    }

    public List<String> getInventoryIds() {
        return mInventoryIds;
    }

    public String getCacheExpireTime() {
        return mCacheExpireTime;
    }

    public void setCacheExpireTime(String cacheExpireTime) {
        mCacheExpireTime = cacheExpireTime;
    }
}
