/*
 * Registers a pass-through player with AndroidMediaPlayerManager under the "hdmi" and "cvbs" keys,
 * and for each player() call builds a MediaPlayer that drives a PassThroughVideoView to show an
 * external input instead of decoding a stream. The manager given to the constructor is kept in a
 * static field, which the nested MediaPlayer reads for its activity and current URL. An instance
 * keeps one live playback at a time. After start(), a timer checks the source through VideoControl
 * and reports failure through the Notification callbacks. When video starts, the hardware video is
 * scaled to the view's on-screen rectangle.
 */
package com.symerex.client.sys.media.mrvl;

import android.content.Context;
import android.net.Uri;

import com.ralritix.tv.mediadevices.ATVUtils;
import com.ralritix.tv.mediadevices.MrvlTvView;
import com.ralritix.tv.mediadevices.StateBundle;
import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;

import java.util.Timer;
import java.util.TimerTask;

public class MobiPassThroughPlayer implements Media
{
	private static final String[] SUPPORTED_ALL_MEDIA_FILE_TYPES = {"*", ""};
	private MediaPlayer mPlayback;
	/**
	 * Static, so each constructor call replaces it for every instance and for all MediaPlayer
	 * objects, which read it when built and again in start().
	 */
	private static AndroidMediaPlayerManager mManager;
	
	public static void register()
	{
		System.out.println("Registering Pass Through Player");
		AndroidMediaPlayerManager.registerPlayback("hdmi", SUPPORTED_ALL_MEDIA_FILE_TYPES, MobiPassThroughPlayer.class);
		AndroidMediaPlayerManager.registerPlayback("cvbs", SUPPORTED_ALL_MEDIA_FILE_TYPES, MobiPassThroughPlayer.class);
	}
	
	public MobiPassThroughPlayer(AndroidMediaPlayerManager manager)
	{
		mManager = manager;
	}
	
	@Override
	public Media.Playback player(String uri, Media.Notification callbacks, Media.MediaOptions options)
	{
		// The previous playback is stopped and its timer cancelled before a new TV view is built,
		// so its pending connection check does not fire for a replaced player.
		if (mPlayback != null)
		{
			mPlayback.stop();
			mPlayback.close();
		}
		mPlayback = new MobiPassThroughPlayer.MediaPlayer(uri, callbacks, options, mManager.getActivity());
		return mPlayback;
	}
	
	@Override
	public Media.Playback getCurrentPlayback()
	{
		return mPlayback;
	}
	
	/**
	 * Adapts the TV view to the engine's Playback interface and listens for its controller, source
	 * and ATV events; the listener methods below ignore those events.
	 */
	public static class MediaPlayer implements MrvlTvView.ControllerStateListener, MrvlTvView.SourceStateListener, MrvlTvView.ATVStateListener, AndroidMediaPlayerManager.AndroidPlayback
	{
		private Media.Notification mCallbacks;
		private PassThroughVideoView mTVView;
		private MobiMediaEngine.MediaEngineVideoView mVideoView;
		private Context mCtx = null;
		private Timer mTimer = new Timer();
		
		/**
		 * uri and options are not kept, because start() takes the source from the manager's
		 * current URL. The view is built on the manager's activity, while ctxt is kept for
		 * VideoControl calls.
		 */
		public MediaPlayer(String uri, Media.Notification callbacks, Media.MediaOptions options, Context ctxt)
		{
			mCallbacks = callbacks;
			mCtx = ctxt;
			mTVView = new PassThroughVideoView(mManager.getActivity());
			mTVView.setSourceStateListener(this);
			mTVView.setControllerStateListener(this);
			mTVView.setATVStateListener(this);
		}
		
		@Override
		public void close() {
			// A cancelled Timer rejects later schedule calls with IllegalStateException, so
			// close() must be the last call on this playback.
			mTimer.cancel();
		}

		@Override
		public void setDisplaySize(int left, int top) {
		}

		@Override
		public boolean start(String uri, Media.MediaOptions options) {
			return false;
		}

		@Override
		public void start() {
			// The URL is read again on every start; if the view is already playing, a repeat call
			// only sets the URI and schedules another check.
			Uri sourceUri = Uri.parse(mManager.getCurrentUrl());
			mTVView.setSourceURI(sourceUri);
			if(!mTVView.isPlaying())
			{
			    mTVView.start();
			}
			// Report an error if the source is still not connected after a delay
			mTimer.schedule(new ConnectedTask(), 4000);
			
		}
		
		/**
		 * Runs on the Timer's background thread, so onError reaches the callbacks off the UI
		 * thread.
		 */
		class ConnectedTask extends TimerTask {
			@Override
			public void run() {
			    if(!VideoControl.TestSourceConnected(mCtx))
				{
					mCallbacks.onError(MediaPlayer.this, "Passthrough Source not connected");
				}
				
			}
			
		}

		@Override
		public void stop() {
			// A playing view is only stopped; a view that is not playing is torn down instead.
			if(mTVView.isPlaying())
			{
				mTVView.stopPlayback();
			}
			else
			{
				mTVView.teardown();
			}
		}

		@Override
		public void pause() {
			// There is no separate paused state: pause stops playback, and resume() starts the
			// view again on its current source.
			mTVView.stopPlayback();
		}

		@Override
		public void setCallback(Media.Notification callbacks) {
			mCallbacks = callbacks;
		}

		@Override
		public Media.Notification getCallback() {
			return mCallbacks;
		}

		@Override
		public void resume() {
			mTVView.start();	
		}

		@Override
		public void setVideoView(Object object) {
			// Anything that is not a MediaEngineVideoView fails the cast with ClassCastException.
			// The TV view is then handed to the engine view, which PEVideoView adds as its child.
			mVideoView = (MobiMediaEngine.MediaEngineVideoView) object;
			mVideoView.addVideo(mTVView);
		}

		@Override
		public Object getVideoView() {
			return mVideoView;
		}

		@Override
		public int getDuration() {
			// A live input has no timeline, so duration is 0 and media time is -1.
			return 0;
		}

		@Override
		public long getMediaTime() {
		    return -1;
		}

		@Override
		public void setMediaTime(long position) {
		}

		@Override
		public void setVolume(int volume) {
		}

		@Override
		public int getVolume() {
		    return 0;
		}

		@Override
		public boolean isPlaying() {
		    return mTVView.isPlaying();
		}
		
		@Override
		public boolean queuelist(String playlist) {
		    return false;
		}
		
		@Override
		public boolean playlist(String uri, Media.MediaOptions options) {
		    return false;
		}
		
		@Override
		public String[] getfmp4position() {
		    return null;
		}

		@Override
		public String[] getSubtitleLanguage() {
		    return null;
		}

		@Override
		public boolean setClosedCaption(Object cc) {
		    return false;
		}

		@Override
		public void setVideoAreaClear(boolean clear)
		{
		}

		/**
		 * Reports playing first, then scales the hardware video to the TV view's current screen
		 * rectangle.
		 */
		public void onVideoStarted() {
			mCallbacks.onPlaying(this);
			VideoControl.MatchVideoToView(mCtx, mTVView);
		}

		@Override
		public void onVideoError(int what, int extra) {
			
		}

		@Override
		public void onVideoPrepared() {
			
		}

		@Override
		public void onSourceUnavailable(Uri sourceUri) {
			
		}

		@Override
		public void onSourceChanged(Uri sourceUri) {
			
		}

		@Override
		public void onTvOutStateChanged(boolean connected) {
			
		}

		@Override
		public void onNetworkInterfaceChanged(String ifName) {
			
		}

		@Override
		public void onControllerStateChanged(StateBundle state) {
			
		}

		@Override
		public void onStateChanged(MrvlTvView.State state) {
			
		}

		@Override
		public void onScanEvent(StateBundle state) {
			
		}

		public void onAppEventLocked(boolean lock) {
			
		}

		public void onAppEventVideoStd(ATVUtils.AtvVideoStd videoStandard) {
			
		}

		public void onAppEventAudioStd(ATVUtils.AtvAudioStd audioStandard) {
			
		}

		public void onAppEventAudioMode(ATVUtils.AudioOutMode audioMode) {
			
		}

		public void onAppEventSecondAudioCarrierMode(int carrierMode) {
			
		}
	}

}
