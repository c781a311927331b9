/*
 * Supplies clip rows by building a VOD search request limited to clip and feature formats in the
 * tv, news and sports categories, sorted by start of availability and then by name.
 */
package com.symerex.client.connect.core.datasources;

import com.symerex.client.ondemand.SearchRequest;

class ClipsDataSource extends OnDemandDataSource {

    protected ClipsDataSource() {
        super(ContentData.Type.CLIP);
    }

    @Override
    public SearchRequest.Builder createRequestData() {
        return new SearchRequest.Builder()
                .ofType(SearchRequest.MediaType.VOD)
                .applyingFilter("em_format_ssi", "clip,feature")
                .applyingFilter("category", "tv,news,sports")
                .sortBy("start_of_availability,name", "desc,asc");
    }
}
