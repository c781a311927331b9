/*
 * Runs a paged search and turns each returned item into an entry whose type comes from the item's
 * content type. The caller passes a SearchRequest.Builder, and the paging range is applied to it
 * from the inherited offset and mMaxResults. A response sets the has-more flag and, when it holds
 * items, the total count read through getTotalResults. Items whose content type has no mapping
 * become null and are then filtered out.
 */
package com.symerex.client.connect.core.datasources;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.ondemand.BaseOnDemandItem;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.OnDemandResponse;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.util.MobiUtil;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class SearchResultDataSource extends ContentDataSource {

    /**
     * Holds the total from the last response that had items; it starts at 0 and an empty page
     * leaves it unchanged.
     */
    private int mTotalResults = 0;

    protected SearchResultDataSource() {
        super(ContentData.Type.SEARCH_RESULT);
    }

    @Override
    public boolean requiresAuth() {
        // Because no token is needed, searches can run without a login.
        return false; // searches do not require an access token
    }

    @Override
    protected Observable<ContentData> createObservable(Object requestData) {
        // Null or a built SearchRequest is rejected here with an error stream.
        if (!(requestData instanceof SearchRequest.Builder)) {
            return Observable.error(new SimpleException("RequestData is not a SearchRequest.Builder!"));
        }

        // The range is applied when createObservable is called, not when the stream is subscribed,
        // so the offset is the one current at that call.
        SearchRequest searchRequest = ((SearchRequest.Builder) requestData)
                .inRange(getOffset(), mMaxResults) // apply proper paging
                .build();

        return AppManager.getModels().getOnDemand().search(searchRequest)
                .flatMap(new Func1<OnDemandResponse, Observable<BaseOnDemandItem>>() {
                    @Override
                    public Observable<BaseOnDemandItem> call(OnDemandResponse onDemandResponse) {
                        // The server's flag is applied first and then overridden below for an
                        // empty page, so an empty result stops paging even if the server reports
                        // more.
                        setHasMoreData(onDemandResponse.hasMoreData());
                        if (MobiUtil.isEmpty(onDemandResponse.getItems())) {
                            setHasMoreData(false); // be certain no more data is returned
                            return Observable.empty();
                        } else {
                            // The total is only updated when the page holds items.
                            setTotalResults(onDemandResponse.getTotalResults());
                            return Observable.from(onDemandResponse.getItems());
                        }
                    }
                })
                .map(new Func1<BaseOnDemandItem, ContentData>() {
                    @Override
                    public ContentData call(BaseOnDemandItem baseOnDemandItem) {
                        ContentData.Type dataType = convertContentType(baseOnDemandItem);
                        // Null marks an unmapped type; the filter below drops it so subscribers
                        // never see null.
                        return dataType != null ? new ContentData(baseOnDemandItem, dataType) : null;
                    }
                })
                .filter(new Func1<ContentData, Boolean>() {
                    @Override
                    public Boolean call(ContentData contentData) {
                        return contentData != null;
                    }
                });
    }

    /**
     * Episodes and segments both map to VOD, while features and clips are split by category. With
     * categories ["music", "movies"], the result is MOVIE, because "movies" is checked first. A
     * feature with no categories becomes CLIP, and any other content type returns null.
     */
    private ContentData.Type convertContentType(BaseOnDemandItem item) {
        ContentData.Type dataType;
        switch (item.getContentType()) {
            case EPISODE:
            case SEGMENT:
                dataType = ContentData.Type.VOD;
                break;
            case SERIES:
                dataType = ContentData.Type.SERIES;
                break;
            case PROGRAM:
                dataType = ContentData.Type.PROGRAM;
                break;
            case FEATURE:
            case CLIP:
                // FEATURE and CLIP items are cast to OnDemandItem to reach their category list.
                List<String> categories = ((OnDemandItem) item).getData().category;
                if (MobiUtil.hasFirstItem(categories) && categories.contains("movies")) {
                    dataType = ContentData.Type.MOVIE;
                } else if (MobiUtil.hasFirstItem(categories) && categories.contains("music")) {
                    dataType = ContentData.Type.MUSIC;
                } else {
                    dataType = ContentData.Type.CLIP;
                }
                break;
            default:
                dataType = null;
        }

        return dataType;
    }

    /**
     * Returns 0 until a search returns items.
     */
    public int getTotalResults() { return mTotalResults; }

    private void setTotalResults(int totalResults) { mTotalResults = totalResults; }
}
