/*
 * Describes the music row as a VOD search in the music category; OnDemandDataSource runs it.
 */
package com.symerex.client.connect.core.datasources;

import com.symerex.client.ondemand.SearchRequest;

class MusicDataSource extends OnDemandDataSource {

    protected MusicDataSource() {
        super(ContentData.Type.MUSIC);
    }

    @Override
    public SearchRequest.Builder createRequestData() {
        // Ordered by ott_popularity desc, then start_of_availability desc, then name asc, with
        // fields and directions paired by position.
        return new SearchRequest.Builder()
                .ofType(SearchRequest.MediaType.VOD)
                .applyingFilter("category", "music")
                .sortBy("ott_popularity,start_of_availability,name", "desc,desc,asc");
    }
}
