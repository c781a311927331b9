/*
 * Every callback has an empty body. An answer whose callback a subclass does not override is
 * dropped on the main thread without effect.
 */
package com.symerex.client.guide;

/**
 * A {@link GuideListener} that ignores every answer, so a caller overrides only those it asked for.
 */
public class GuideListenerAdapter implements GuideListener {

    @Override
    public void onChannelRequestSuccess(ChannelsResponse channelsResponse) {
    }

    @Override
    public void onChannelRequestFailure(ChannelsResponse channelsResponse) {
    }

    @Override
    public void onProgramRequestSuccess(ProgramsResponse programsResponse) {
    }

    @Override
    public void onProgramRequestFailure(ProgramsResponse programsResponse) {
    }
}
