/*
 * The callbacks TVGuide uses to deliver answers. Each request gets one success or failure call,
 * chosen by the response's isSuccess.
 */
package com.symerex.client.guide;

/**
 * Receives the answers of {@link TVGuide} requests, on the main thread.
 */
public interface GuideListener {

    void onChannelRequestSuccess(ChannelsResponse channelsResponse);

    void onChannelRequestFailure(ChannelsResponse channelsResponse);

    void onProgramRequestSuccess(ProgramsResponse programsResponse);

    void onProgramRequestFailure(ProgramsResponse programsResponse);
}
