/*
 * Wraps a SeriesData record as an on-demand item. The constructor copies its name, id and
 * thumbnail id into the base item and reads per-format child counts from its format list. Child
 * item details are added later through addChildrenWithDetails and kept in insertion order.
 */
package com.symerex.client.ondemand;

import com.symerex.client.rest.data.SeriesData;

import java.util.ArrayList;
import java.util.List;

public class SeriesItem extends BaseOnDemandItem {

    private final SeriesData mOrigData;

    private final List<OnDemandItem> mChildren = new ArrayList<>();
    private int mEpisodeCount = 0;
    private int mSegmentCount = 0;


    /**
     * origData must not be null, as its fields are read before parseCategoryData runs.
     */
    public SeriesItem(SeriesData origData, OnDemand.ContentType type) {
        super(type);
        mOrigData = origData;
        super.setName(origData.name);
        super.setId(origData.id);
        super.setThumbnailId(origData.thumbnail_id);
        parseCategoryData();
    }

    public SeriesData getData(){
        return mOrigData;
    }

    /**
     * Matches category names to "episode" or "segment" ignoring case. Other names are skipped, a
     * repeated name keeps the last count, and both counts stay 0 when there is no format list.
     */
    private void parseCategoryData(){
        if (mOrigData == null || mOrigData.format == null) {
            return;
        }

        for(SeriesData.CategorizedChildren category : mOrigData.format){
            if (SeriesCategoryType.EPISODE.toString().equalsIgnoreCase(category.name)){
                mEpisodeCount = category.count;
            } else if (SeriesCategoryType.SEGMENT.toString().equalsIgnoreCase(category.name)){
                mSegmentCount = category.count;
            }
        }
    }

    /**
     * Appends without removing duplicates, and getChildren returns this same list.
     */
    void addChildrenWithDetails(List<OnDemandItem> childrenWithDetails){
        mChildren.addAll(childrenWithDetails);
    }

    public List<OnDemandItem> getChildren(){
        return mChildren;
    }

    public int getEpisodeCount(){
        return mEpisodeCount;
    }

    public int getSegmentCount(){
        return mSegmentCount;
    }

    private enum SeriesCategoryType {
        EPISODE("episode"),
        SEGMENT("segment");

        private String mName;

        SeriesCategoryType(String key){
            mName = key;
        }

        @Override
        public final String toString() {
            return mName;
        }
    }

}
