/*
 * Describes the movies row as a VOD search in the movies category, limited to clip or feature
 * format and sorted newest first; OnDemandDataSource runs it.
 */
package com.symerex.client.connect.core.datasources;

import com.symerex.client.ondemand.SearchRequest;

class MoviesDataSource extends OnDemandDataSource {

    protected MoviesDataSource() {
        super(ContentData.Type.MOVIE);
    }

    @Override
    public SearchRequest.Builder createRequestData() {
        // sortBy pairs each field with the direction at the same position: start_of_availability
        // desc, original_air_date desc, then name asc.
        return new SearchRequest.Builder()
                .ofType(SearchRequest.MediaType.VOD)
                .applyingFilter("em_format_ssi", "clip,feature")
                .applyingFilter("category", "movies")
                .sortBy("start_of_availability,original_air_date,name", "desc,desc,asc");
    }
}
