/*
 * Describes one module row: title, section id, source query, module type and item type, all fixed
 * after construction, plus a content list that setData can replace.
 */
package com.symerex.client.connect.mobile.modules;

import com.symerex.client.connect.core.datasources.ContentData;

import java.util.List;

public class ModuleData {
    private final int MODULE_TYPE;
    private final int ITEM_TYPE;
    /**
     * Sent as the MODULE_ID extra when see-more opens the child screen, where it selects an app
     * data source.
     */
    private final String mSectionId;
    private final String mSourceQuery;
    private String mTitle;
    private List<ContentData> mData;

    public ModuleData(String title, String sectionId, String sourceQuery, List<ContentData> data, int moduleType, int itemType) {
        mTitle = title;
        mData = data;
        MODULE_TYPE = moduleType;
        ITEM_TYPE = itemType;

        mSectionId = sectionId;
        mSourceQuery = sourceQuery;
    }

    public String getSectionId() {
        return mSectionId;
    }

    public String getSourceQuery() {
        return mSourceQuery;
    }

    public void setData(List<ContentData> data) {
        mData = data;
    }

    public List<ContentData> getData() {
        return mData;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getModuleType() {
        return MODULE_TYPE;
    }

    public int getItemType() {
        return ITEM_TYPE;
    }
}
