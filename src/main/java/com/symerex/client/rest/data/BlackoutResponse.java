/*
 * Fields start at the DefaultConstants markers: not blacked out, and -1 for both times, so a
 * missing window differs from epoch zero.
 */
package com.symerex.client.rest.data;

/**
 * Blackout state of one channel or program for the caller's location. Times are epoch seconds.
 */
public class BlackoutResponse {
    public String ref_type = "";
    public String ref_id = "";
    public boolean is_blacked_out = DefaultConstants.BOOLEAN_VALUE;
    public long start_time = DefaultConstants.LONG_VALUE;
    public long end_time = DefaultConstants.LONG_VALUE;
}
