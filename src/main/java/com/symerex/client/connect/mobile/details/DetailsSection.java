/*
 * Holds one row of the details recycler: either a title with no items, or a type code with a list
 * of items, plus an optional ordering source that callers set afterwards. createSections cuts a
 * long list into rows of equal size for one content type.
 */
package com.symerex.client.connect.mobile.details;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.log.event.payload.ContentInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a details screen's recycler list (DetailsSectionAdapter). Its type is the row's view
 * type: 0 a divider title, 1 a poster section, 2 a VOD section, 3 a live section. A content row
 * holds at most as many items as its layout has tiles.
 */
public class DetailsSection {

    private final int mType;
    private final String mTitle;
    private final List<ContentData> mData;
    private ContentInfo.Source mContentOrderingSource;

    /**
     * A divider title row.
     */
    public DetailsSection(String title) {
        mType = 0;
        mTitle = title;
        // Title rows carry no item list, so getData returns null for them.
        mData = null;
    }

    public DetailsSection(int type, List<ContentData> data) {
        mType = type;
        mTitle = null;
        mData = data;
    }

    /**
     * Splits the items into rows of the given type holding itemsPerSection items each; the last
     * row takes the rest. For example, 7 items at 3 per row give rows of 3, 3 and 1.
     */
    public static List<DetailsSection> createSections(int type, List<ContentData> data, int itemsPerSection) {
        List<DetailsSection> sections = new ArrayList<>();
        // A null list, or a size of zero or less, yields no rows; an empty list yields none as
        // well.
        if (data != null && itemsPerSection > 0) {
            for (int start = 0; start < data.size(); start += itemsPerSection) {
                int end = Math.min(start + itemsPerSection, data.size());
                // Each row gets its own copy of the slice, so later changes to the source list do
                // not reach it.
                sections.add(new DetailsSection(type, new ArrayList<>(data.subList(start, end))));
            }
        }
        return sections;
    }

    public int getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<ContentData> getData() {
        return mData;
    }

    public ContentInfo.Source getContentOrderingSource() {
        return mContentOrderingSource;
    }

    public void setContentOrderingSource(ContentInfo.Source source) {
        mContentOrderingSource = source;
    }
}
