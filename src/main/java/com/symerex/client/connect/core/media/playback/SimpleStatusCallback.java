package com.symerex.client.connect.core.media.playback;

import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.media.stats.MediaStats;

/**
 * This is a very basic callback that will allow the inheriting players to override only the needed
 * methods.
 */
public class SimpleStatusCallback implements BasePlayer.StatusCallback {

	/**
	 * Called when the native player has been initialized.
	 * @param isSuccess the status of the inited behavior.
	 * @param bootstrapUrl the url used to be used
	 */
	public void onInited(boolean isSuccess, String bootstrapUrl){}
	/**
	 * Called when the native player has been started.
	 */
	public void onStarted(){}
	
	/**
	 * Called when the native player has been resumed from any tries to do so.
	 */
	public void onResumable(){}
	
	/**
	 * Called when the media has started playing the content.
	 */
	public void onPlaying(){}
	
	/**
	 * Called when the native player has been paused.
	 */
    public void onPaused(){}
	
	/**
	 * Called when the native player has been stopped.
	 */
	public void onStopped(){}
	
	/**
	 * Called when the native player has been closed.
	 */
	public void onClosed(){}
	
	/**
	 * Called when the native player has been interrupted.
	 */
	public void onInterrupted(){}
	
	/**
	 * Called when the native player has been preempted.
	 */
	public void onPreempted(){}
	
	/**
	 * Called when the native player has started buffering the content.
	 */
	public void onBuffering(int percentage){}
	
	/**
	 * Called when something went wrong while manipulating the native player.
	 * 
	 * @param msg The user-friendly error message
	 * @param code The error code in case you need to decide further
	 */
	public void onError(String msg, long code){}
	
	/**
	 * Called when an error occurs, just before the native players close().
	 *
	 * @param errorBuilder builder for the error
	 */
	public void onError(ErrorAlert.Builder errorBuilder) { }
	
	/**
	 * Called when the native player needs to expose the internal status results.
	 * 
	 * @param msg
	 */
	public void onStatus(String msg){}
	
	/**
	 * Called when the media stats needs to be pushed.
	 * 
	 * @param stats
	 */
	public void onMediaStats(MediaStats stats){}
	
	/**
	 * Called when the MediaStreamer needs to report the overall media duration.
	 * 
	 * @param duration
	 */
	public void onMediaDuration(int duration){}
	
	/**
	 * Called when the media url changed in the middle of stream.
	 * @param newUrl - the new url that is playing. 
	 * @param timeInSeconds - the time within the stream when URLChange occurred.
	 */
	public void onUrlChanged(String newUrl, float timeInSeconds){}

	/**	 
	 * Called once the video size information is known or is changed during the playback 
	 * 
	 * @param videoWidth - Real video content width
	 * @param videoHeight - Real video content height
	 */
	public void onVideoSize(int videoWidth, int videoHeight){};     

	/**
	 * Called when the Metadata arrives.
	 */
	public void onMediaMetadata(String metadata){}
	
	/**
	 * Called when a progress range is reported.
	 * 
	 * @param percentage
	 * @param endPosition
	 */

	public void onProgress(int percentage, int endPosition) {}
	
	/**
	 * Called when a mid-roll or post-roll ad just started.
	 * 
	 * @param endPosition the position in sec in the original content where the
	 * main content will resume.
	 */
	public void onADBegin(int endPosition) {}
	
	/**
	 * Called when a mid-roll or post-roll ad just ended.
	 */
	public void onADEnd() {}
	
	/**
	 * Called when a progress report need to be issued either for a media buffering or downloading
	 * offline.
	 */
	public void onProgress(int percentage) {}
	
	/**
	 * Called when an ID3 Tag is received.
	 */
	public void onID3(byte[] id3Tags){}

	/**
	 * Called when the native player is notified that the media has finished playing.
	 */
	public void onEndOfMedia(){}
}
