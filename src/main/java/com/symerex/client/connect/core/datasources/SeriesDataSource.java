/*
 * Supplies the default request for series listings: only series media, sorted by series name in
 * ascending order.
 */
package com.symerex.client.connect.core.datasources;

import com.symerex.client.ondemand.SearchRequest;

class SeriesDataSource extends OnDemandDataSource {

    protected SeriesDataSource() {
        super(ContentData.Type.SERIES);
    }

    @Override
    public SearchRequest.Builder createRequestData() {
        return new SearchRequest.Builder().ofType(SearchRequest.MediaType.SERIES).sortBy("series_name", "asc");
    }

}
