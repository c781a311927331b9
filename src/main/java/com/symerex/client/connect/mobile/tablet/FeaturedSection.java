/*
 * Describes one entry of the Featured tab in one of two shapes. One is a whole section with a
 * title, its content list, a see-all flag and a nested adapter. The other is a single row of a
 * flat list holding either one ContentData item or a header or footer title. createSection builds
 * the first shape for FeaturedAdapter, picking the nested adapter by type, and createSectionList
 * builds the second for FeaturedListRecyclerAdapter. The int type constants double as RecyclerView
 * view types in both adapters.
 */
package com.symerex.client.connect.mobile.tablet;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.v7.widget.RecyclerView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.mobile.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * This class encapsulate the layout type of a particular section such as the adapter
 * and the data
 */
@Deprecated
public class FeaturedSection {

    /**
     * Lets lint check that an int passed as a section type is one of the constants below; the
     * annotation is not kept at runtime.
     */
    @IntDef({SECTION_MARKETING, SECTION_AGGREGATOR, SECTION_RECENTLY_WATCHED, SECTION_RECOMMENDATION_SHOWS_MOVIES, SECTION_RECOMMENDATION_CLIPS,
            SECTION_FREE_VIDEOS, SECTION_NETWORK, SECTION_HEADER, SECTION_FOOTER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SectionType {}

    /**
     * The values run from 0 to 8 with no gaps. The adapters reserve -2 and -3 for their own header
     * and footer positions, so these values must stay non-negative.
     */
    public static final int SECTION_MARKETING = 0;
    public static final int SECTION_AGGREGATOR = 1;
    public static final int SECTION_RECENTLY_WATCHED = 2;
    public static final int SECTION_RECOMMENDATION_SHOWS_MOVIES = 3;
    public static final int SECTION_RECOMMENDATION_CLIPS = 4;
    public static final int SECTION_FREE_VIDEOS = 5;
    public static final int SECTION_NETWORK = 6;
    public static final int SECTION_HEADER = 7;
    public static final int SECTION_FOOTER = 8;
    private int mType;
    private String mTitle;
    private RecyclerView.Adapter mAdapter;
    private String mFooterTag;

    /**
     * The list of data items
     */
    private List<ContentData> mDataList;
    /**
     * Set only by the two-argument ContentData constructor, for one tile of a flat list.
     */
    private ContentData mData;
    private boolean mHasMore;

    /**
     * The only constructor that sets the adapter, the data list and hasMore; the other two leave
     * them null or false.
     */
    public FeaturedSection(@SectionType int type, String title, List<ContentData> dataList,
                           boolean hasMore, RecyclerView.Adapter adapter) {
        mType = type;
        mTitle = title;
        mHasMore = hasMore;
        mAdapter = adapter;
        mDataList = dataList;
    }

    public FeaturedSection(int type, ContentData data) {
        mType = type;
        mData = data;
    }

    public FeaturedSection(int type, String title) {
        mType = type;
        mTitle = title;
    }

    @SectionType
    public int getType() {
        return mType;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * use of this method should be deprecated
     */
    public static FeaturedSection createSection(Context context, @SectionType int sectionType, String title, List<ContentData> contentDataList, boolean hasMore) {

        // Returns null when AppUtils rejects the content list, and also for SECTION_MARKETING or
        // an unknown type, so callers must check the result.
        FeaturedSection section = null;
        if (!AppUtils.hasValidContentData(contentDataList)) {
            return section;
        }

        switch (sectionType) {
            case FeaturedSection.SECTION_MARKETING:
                break;
            case FeaturedSection.SECTION_AGGREGATOR:
                section = new FeaturedSection(sectionType, title, contentDataList, hasMore
                        , new LandscapeSectionAdapter(context, contentDataList));
                break;
            case FeaturedSection.SECTION_RECENTLY_WATCHED:
                section = new FeaturedSection(sectionType, title, contentDataList, hasMore
                        , new ResumeWatchingSectionRecyclerAdapter(context, contentDataList));
                break;
            case FeaturedSection.SECTION_RECOMMENDATION_SHOWS_MOVIES:
                section = new FeaturedSection(sectionType, title, contentDataList, hasMore
                        , new SectionThreeRecyclerAdapter(context, contentDataList));
                break;
            // Clips and free videos share the aggregator's landscape adapter; only the section
            // type stored with them differs.
            case FeaturedSection.SECTION_RECOMMENDATION_CLIPS:
                // intentional fall through
            case FeaturedSection.SECTION_FREE_VIDEOS:
                section = new FeaturedSection(sectionType, title, contentDataList, hasMore
                        , new LandscapeSectionAdapter(context, contentDataList));
                break;
            case FeaturedSection.SECTION_NETWORK:
                section = new FeaturedSection(sectionType, title, contentDataList, hasMore
                        , new SectionNetworksAdapter(context, contentDataList));
                break;
            default:
                break;
        }
        return section;
    }

    // new model to create a list of sections to populate the Featured tab in a list/grid view
    public static List<FeaturedSection> createSectionList (@SectionType int type, String title, List<ContentData> contentDataList, boolean hasMore) {

        // Null, not an empty list, is returned when the content is rejected.
        List<FeaturedSection> section = null;

        if (!AppUtils.hasValidContentData(contentDataList)) {
            return section;
        }

        section = new ArrayList<FeaturedSection>();

        // always create a header
        FeaturedSection header = new FeaturedSection(SECTION_HEADER, title);
        section.add(header);

        // For example, three items with hasMore true give five entries: the header, three tiles of
        // the given type, and then a footer whose text is the see-all string.
        for(ContentData contentData : contentDataList) {
            section.add(new FeaturedSection(type, contentData));
        }
        if (hasMore) {
            FeaturedSection footerSection = new FeaturedSection(SECTION_FOOTER, AppManager.getContext().getString(R.string.genre_see_all_text));
            // The footer's tag keeps the section title because its text is replaced by the generic
            // see-all label, and FeaturedListRecyclerAdapter routes footer taps by this tag.
            footerSection.setFooterTag(title);
            section.add(footerSection);
        }
        return section;
    }

    public boolean getHasMore() {
        return mHasMore;
    }

    public void setHasMore(boolean hasMore) {
        mHasMore = hasMore;
    }

    public int getSize() {
        // Zero for flat-list rows, which never receive a data list.
        return mDataList != null ? mDataList.size() : 0;
    }

    public ContentData getData() {
        return mData;
    }

    public List<ContentData> getDataList () { return mDataList; }

    private void setFooterTag(String footerTag) {
        mFooterTag = footerTag;
    }

    public String getFooterTag() {
        return mFooterTag;
    }
}
