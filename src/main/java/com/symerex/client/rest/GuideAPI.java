package com.symerex.client.rest;

import com.symerex.client.rest.data.ChannelListResponse;
import com.symerex.client.rest.data.NetworkListResponse;
import com.symerex.client.rest.data.ProgramData;
import com.symerex.client.rest.data.ProgramListResponse;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * V1 Guide API: the live lineup, its programs and the networks, on the paths GuideAPIv2 names.
 * Calls are synchronous and throw RetrofitError on any failure.
 */
public interface GuideAPI {

    /** Live channel lineup: {channels:[ChannelData]}. */
    @GET(GuideAPIv2.LINEUP)
    public ChannelListResponse getChannels() throws RetrofitError;

    /** Programs of the channels (csv ids) overlapping [start_time, end_time), epoch seconds: {programs:[ProgramData]}. */
    @GET(GuideAPIv2.PROGRAMS)
    public ProgramListResponse getPrograms(@Query("channel_ids") String channelIds, @Query("start_time") long startTime, @Query("end_time") long endTime) throws RetrofitError;

    /** One program by id. */
    @GET(GuideAPIv2.PROGRAM)
    public ProgramData getProgram(@Path("program_id") String programId) throws RetrofitError;

    /** Networks by id (csv; null for all): {networks:[NetworkData]}. */
    @GET(GuideAPIv2.NETWORK)
    public NetworkListResponse getNetworks(@Query("network_ids") String networkIds) throws RetrofitError;
}
