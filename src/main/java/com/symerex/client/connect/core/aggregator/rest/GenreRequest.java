/*
 * Immutable pairing of a home child request type with a genre name, both fixed at construction and
 * exposed only through getters, with no null checks.
 */
package com.symerex.client.connect.core.aggregator.rest;

import com.symerex.client.connect.core.Constants;

public class GenreRequest {

    private final Constants.HomeChildRequestType requestType;
    private final String genreName;

    public GenreRequest(final Constants.HomeChildRequestType requestType, final String genreName) {
        this.requestType = requestType;
        this.genreName = genreName;
    }

    public Constants.HomeChildRequestType getRequestType() {
        return requestType;
    }

    public String getGenreName() {
        return genreName;
    }

}
