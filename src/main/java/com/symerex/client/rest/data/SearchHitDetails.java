/*
 * Search result with rank and type; result defaults to null.
 */
package com.symerex.client.rest.data;

public class SearchHitDetails {
    public int rank = DefaultConstants.INTEGER_VALUE;
    public String type = "";
    public Result result;

    /**
     * Non-static inner class, so an instance needs an enclosing SearchHitDetails.
     */
    public class Result {
        public ProgramData program;
        public SeriesData series;
        public VideoOnDemandData vod;
    }
}
