/*
 * Fetches five content sections for one network (channels, series, movies, clips, music), in that
 * order, through the DataSectionModel base class. The channel section is requested with a
 * ChannelRequestInfo, and the others with a search request filtered by the network reference id.
 * Results are combined in section order, either as flat ContentData with header and See All rows
 * for a ListView, or as DetailsSection rows for a RecyclerView. loadData passes the manual-refresh
 * flag to every section before loading, and getData uses it to choose the cache expiry.
 */
package com.symerex.client.connect.mobile.details;

import android.content.Context;
import android.content.res.Resources;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.DataSection;
import com.symerex.client.connect.core.datasources.DataSectionListener;
import com.symerex.client.connect.core.datasources.DataSectionModel;
import com.symerex.client.connect.core.epg.ChannelRequestInfo;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.rest.MobiRestConnector;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

/**
 * Used to retrieve different section data given a network's reference ID.
 */
public class DetailsNetworkViewModel extends DataSectionModel {
    public DetailsNetworkViewModel(Context context, DataSectionListener callback, String refId, boolean useRecyclerView) {
        super(context, callback);
        Resources res = mContext.getResources();
        // The second argument is the row type handed to DetailsSection.createSections, and the
        // third, read from resources, is how many items go in each row.
        addSection(new NetworkDataSection(
                ContentData.Type.CHANNEL,
                3,
                res.getInteger(R.integer.details_live_section_cell_count),
                refId,
                useRecyclerView));
        addSection(new NetworkDataSection(
                ContentData.Type.SERIES,
                1,
                res.getInteger(R.integer.details_network_poster_cell_count),
                refId,
                useRecyclerView));
        addSection(new NetworkDataSection(
                ContentData.Type.MOVIE,
                1,
                res.getInteger(R.integer.details_network_poster_cell_count),
                refId,
                useRecyclerView));
        addSection(new NetworkDataSection(
                ContentData.Type.CLIP,
                2,
                res.getInteger(R.integer.details_vod_section_cell_count),
                refId,
                useRecyclerView));
        addSection(new NetworkDataSection(
                ContentData.Type.MUSIC,
                2,
                res.getInteger(R.integer.details_vod_section_cell_count),
                refId,
                useRecyclerView));
    }

    /**
     * Concatenates each section's data in the order sections were added; on the ListView path this
     * includes the inserted header and See All rows.
     */
    public List<ContentData> getAllData() {
        List<ContentData> full = new ArrayList<>();
        List<DataSection> sections = getSections();

        for (DataSection section : sections) {
            full.addAll(section.getContentData());
        }

        return full;
    }

    /**
     * The cast holds for the sections added by this constructor, all of which are
     * NetworkDataSection; each section with data contributes a title row followed by its item
     * rows.
     */
    public List<DetailsSection> getAllDataAsSections() {
        List<DetailsSection> fullSections = new ArrayList<>();
        List<DataSection> sections = getSections();

        for (DataSection section : sections) {
            fullSections.addAll(((NetworkDataSection) section).getDataAsSections());
        }

        return fullSections;
    }

    /**
     * Each section gets the flag before super.loadData, because getData reads it when the request
     * is made.
     */
    public void loadData(boolean isManualRefresh) {
        List<DataSection> sections = getSections();

        for (DataSection section : sections) {
            ((NetworkDataSection) section).setIsManualRefresh(isManualRefresh);
        }

        super.loadData();
    }

    private class NetworkDataSection extends DataSection {
        /**
         * The RecyclerView path asks for up to 100 results per section, while the ListView path
         * asks for 10.
         */
        private static final int RECYCLER_SECTION_MAX_RESULTS = 100;
        private final String TAG = NetworkDataSection.class.getSimpleName();
        private final int mDetailsSectionType;
        private final String mRefId;
        private final int mItemsPerDetailsSection;
        private boolean mIsManualRefresh;
        private boolean mUsesRecyclerView;

        protected NetworkDataSection(ContentData.Type sectionType,
                                     int detailsSectionType,
                                     int itemsPerDetailsSection,
                                     String refId,
                                     boolean usesRecyclerView) {
            super(sectionType);
            setMaxResults(usesRecyclerView ? RECYCLER_SECTION_MAX_RESULTS : 10);
            mDetailsSectionType = detailsSectionType;
            mItemsPerDetailsSection = itemsPerDetailsSection;
            mRefId = refId;
            mIsManualRefresh = false;
            mUsesRecyclerView = usesRecyclerView;

            if (sectionType == ContentData.Type.CHANNEL) {
                mRequestData = new ChannelRequestInfo(ChannelRequestInfo.RequestType.CHANNEL_NETWORK, mRefId, null);
            } else {
                // Built while mIsManualRefresh is still false, so the initial request uses the
                // default cache time until getData resets it.
                mRequestData = updateVodRequest();
            }
        }

        private SearchRequest.Builder updateVodRequest() {
            // Assumes that, for non-channel types, the content source creates a
            // SearchRequest.Builder, which the cast and getData depend on.
            SearchRequest.Builder vodRequestBuilder = (SearchRequest.Builder) mContentSource.createRequestData();
            vodRequestBuilder.applyingFilter("network", mRefId)
                             .applyCacheExpireTime(mIsManualRefresh ? "no-cache" : MobiRestConnector.CACHE_TIME_DEFAULT);
            return vodRequestBuilder;
        }

        public List<DetailsSection> getDataAsSections() {
            List<DetailsSection> sections = new ArrayList<>();
            // A section without results adds nothing, not even its title row, so empty sections
            // disappear from the RecyclerView.
            if (mContentData != null && MobiUtil.hasFirstItem(mContentData)) {
                DetailsSection header = new DetailsSection(AppUtils.getSectionTitle(getDataType()));
                sections.add(header);
                sections.addAll(DetailsSection.createSections(mDetailsSectionType, mContentData, mItemsPerDetailsSection));
            }
            return sections;
        }

        /**
         * Add section header and see all IFF needed.
         *
         * @see DataSection
         */
        @Override
        protected void onDataReceived() {
            // On the ListView path, the title row is inserted at index 0 and a See All row
            // appended when more data exists; for example, 4 results with more available become 6
            // entries.
            if (!mContentData.isEmpty()) {
                //Footer and Header are not added when a RecyclerView is used
                if (!mUsesRecyclerView) {
                    mContentData.add(0, new ContentData(ContentData.Type.SECTION_HEADER,
                            AppUtils.getSectionTitle(getDataType()),
                            null,
                            null));
                    //Determine if we should show the See All footer.
                    if (mContentSource.hasMoreData()) {
                        mContentData.add(new ContentData(ContentData.Type.SECTION_SEE_ALL,
                                DetailsNetworkViewModel.this.mContext.getString(R.string.details_section_see_all),
                                getDataType().name(),
                                mRefId));
                    }
                }
            }
        }

        @Override
        protected void onErrorOccurred(Throwable throwable) {
            // Errors are logged per section.
            MobiLog.getLog().w(TAG, "Section: {} No data found : {}", getDataType(), throwable.getLocalizedMessage());
        }

        /**
         * @see DataSection
         */
        @Override
        public Observable<DataSection> getData() {
            //Bypass the cache for a pull-to-refresh
            if (getDataType() != ContentData.Type.CHANNEL) {
                ((SearchRequest.Builder) mRequestData).applyCacheExpireTime(mIsManualRefresh ? "no-cache" : MobiRestConnector.CACHE_TIME_DEFAULT);
            }
            // The cache expiry is rewritten before every fetch, so a pull uses no-cache and the
            // next normal load goes back to the default time.
            return super.getData();
        }

        public void setIsManualRefresh(boolean isManualRefresh) {
            mIsManualRefresh = isManualRefresh;
        }
    } // NetworkDataSection
}
