/*
 * Describes a live channel for playback: media ID, aspect ratio and class are read from the
 * Channel on each call, while SKU, duration and switch group are fixed at construction. The type
 * is LIVE, the seek position is -1, and it holds the status listener that BasePlayer clears on
 * stop.
 */
package com.symerex.client.connect.core.media.playback;

import com.symerex.client.guide.Channel;
import com.symerex.client.media.IPlaybackStatusListener;
import com.symerex.client.media.PlayableParams;
import com.symerex.client.media.constants.MediaConstants;

public class LivePlayableParams implements PlayableParams
{
	/**
	 * 5 * 60 = 300 seconds, returned as the paused-state session timeout.
	 */
	private static final int SESSION_TIMEOUT_SECS = 5 * 60; //5 min

	private Channel	                  mChannel;
	private String	                  mSkuID;
	private long	                  mDuration;
	private String	                  mSwitchGroup;

	private IPlaybackStatusListener mPlaybackStatusListener;

	public LivePlayableParams(Channel channel, String skuID, long duration, String switchGroup)
	{
		// The channel is used without null checks by the media getters, so it must not be null.
		mChannel = channel;
		mSkuID = skuID;
		mDuration = duration;
		mSwitchGroup = switchGroup;
	}

	@Override
	public String getMediaID()
	{
		return mChannel.getMediaId();
	}

	@Override
	public MediaConstants.MEDIA_TYPE getMediaType()
	{
		return MediaConstants.MEDIA_TYPE.LIVE;
	}

	@Override
	public String getMediaAspectRatio()
	{
		return mChannel.getMediaAspectRatio();
	}

	@Override
	public long getSeekPosition()
	{
		// A marker rather than a position; BasePlayer.playbackInitiated logs it unchanged to
		// Analytics and clamps it to 0 for MobiLog.
		return -1;
	}

	@Override
	public String getSkuID()
	{
		return mSkuID;
	}

	@Override
	public String getSwitchGroup()
	{
		return mSwitchGroup;
	}

	@Override
	public int getPausedStateSessionTimeoutSecs()
	{
		return SESSION_TIMEOUT_SECS;
	}

	@Override
	public long getDuration()
	{
		return mDuration;
	}

	@Override
	public String getMediaClass()
	{
		return mChannel.getMediaClass();
	}

	@Override
	public IPlaybackStatusListener getPlaybackStatusListener()
	{
		return mPlaybackStatusListener;
	}

	@Override
	public void setPlaybackStatusListener(IPlaybackStatusListener listener)
	{
		// BasePlayer.stopPlayback passes null here to detach the listener.
		mPlaybackStatusListener = listener;
	}
}
