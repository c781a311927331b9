/*
 * Abstract base for media players that wraps one PlaybackInstance, relays the media engine's
 * callbacks to registered StatusCallback listeners, and records start, end, error and buffering
 * figures to Analytics and MobiLog. Subclasses create the instance, tear down their view and
 * supply the content title. startPlayback posts instance creation to the main thread, and
 * onStopped clears the instance so a later start or resume can build a new one. The private
 * mTerminated flag, set by terminate and onError, stops any further start; nothing in this class
 * clears it. An HDMI listener is registered on the first onPlaying and released in onStopped.
 */
package com.symerex.client.connect.core.media.playback;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.media.VideoEndEvent;
import com.symerex.client.connect.core.log.event.media.VideoStartEvent;
import com.symerex.client.connect.core.log.event.payload.MediaStats;
import com.symerex.client.connect.core.media.ClosedCaptionManager;
import com.symerex.client.connect.core.media.playback.logging.VideoEngagementTask;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.connect.core.util.HDMIListener;
import com.symerex.client.connect.core.util.NetworkManager;
import com.symerex.client.media.IMediaCallback;
import com.symerex.client.media.IPlaybackStatusListener;
import com.symerex.client.media.MediaManager;
import com.symerex.client.media.PlayableParams;
import com.symerex.client.media.PlaybackInstance;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.media.log.MediaLog;
import com.symerex.client.rest.data.ExtendedMetaData;
import com.symerex.client.util.NetworkType;
import com.symerex.client.vending.VendingManager;

import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is an abstract base class for MediaPlayers
 */
public abstract class BasePlayer implements IMediaCallback, IPlaybackStatusListener
{
	public static final String	TAG				    = BasePlayer.class.getSimpleName();
	/**
	 * Metadata field name that needsMaiTai matches against ExtendedMetaData.fieldName.
	 */
	private static final String MAI_TAI_REQD_KEY	= "em_maitai_chk_reqd_bsi";

	/**
	 * Adds two events to IMediaCallback: a ready-made error alert builder, sent right after the
	 * raw onError, and onInterrupted, sent by interrupt().
	 */
	public interface StatusCallback extends IMediaCallback
	{
		void onError(ErrorAlert.Builder builder);

		void onInterrupted();
	}

	/**
	 * Null until the posted start task creates it, and reset to null in onStopped; every method
	 * that uses it checks for null first.
	 */
	public PlaybackInstance mPlaybackInstance;
	public PlayableParams	mPlayableParams;
	public Context			mContext;
	/**
	 * Bound to the main looper, so the instance creation in startPlayback runs on the main thread
	 * whatever thread calls it.
	 */
	protected Handler		mHandler;
	
	protected VideoEngagementTask		mVideoEngagementTask;
	protected boolean mLogToRecents = true;
	protected boolean mIsMediaError	= false;
	private boolean	  mIsAdPlaying	= false;
	protected boolean mMediaCompleted = false;
	/**
	 * Set by the posted start task to the requested start time; it serves as the media time and
	 * the resume point while no instance exists, and as the end position logged when playback
	 * stops.
	 */
	public long		  mSeekPosition	= 0;
	private boolean   mTerminated = false;

	private PlaybackHDMIListener                    mHdmiListener;
	/**
	 * A set, so registering the same callback twice has no effect, and linked, so listeners are
	 * notified in the order they were added; add, remove and clear lock on the set itself.
	 */
	private final LinkedHashSet<StatusCallback> mPlaybackListeners = new LinkedHashSet<StatusCallback>();

	/**
	 * The engagement task is created here so stopPlayback can cancel it even before any playback
	 * has started.
	 */
	public BasePlayer(Context context)
	{
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
		initVideoEngagementLogging();
	}

	public void addPlaybackListener(StatusCallback statusCallback)
	{
		synchronized (mPlaybackListeners)
		{
			mPlaybackListeners.add(statusCallback);
		}
	}

	public void removePlaybackListener(StatusCallback statusCallback)
	{
		synchronized (mPlaybackListeners)
		{
			mPlaybackListeners.remove(statusCallback);
		}
	}

	public void clearPlaybackListeners()
	{
		synchronized (mPlaybackListeners)
		{
			mPlaybackListeners.clear();
		}
	}

	/**
	 * Terminates before notifying, so listeners see a player that has already stopped and will not
	 * restart.
	 */
	public void interrupt()
	{
		terminate();
		for (StatusCallback statusCallback : mPlaybackListeners)
		{
			statusCallback.onInterrupted();
		}
	}

	/**
	 * Subclasses are expected to stop playback and perform any other necessary
	 * cleanup upon receiving this call.
	 */
	public void terminate()
	{
		// Guarded so stopPlayback runs once; onError sets the flag itself, so a later terminate
		// does not stop a second time.
		if (!mTerminated)
		{
			mTerminated = true;
			stopPlayback();
		}
	}

	/**
	 * Starts the App playback with no seek position in the content.
	 */
	public final void startPlayback()
	{
		// Same as startPlayback(0).
		startPlayback(0);
	}

	/**
	 *
	 * @param time Start playback with this seek position in the content.
	 */
	public final void	startPlayback(final long time)
	{
		MobiLog.getLog().d(TAG, "startPlayback({}) playbackInstance:{}", time, mPlaybackInstance);
		// Checked here and again inside the posted task, because terminate or onError may run
		// between the post and its execution.
		if (!mTerminated)
		{
			// Create the playback instance on the main thread
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The null check stops a second instance being made when two starts are posted
					// before the first one runs.
					if (mPlaybackInstance == null && !mTerminated)
					{
						mSeekPosition = time;
						mMediaCompleted = false;
						// The media policy for the current network is pushed to MediaManager
						// before the instance is created.
						updateMediaPolicy();
						mPlaybackInstance = createPlaybackInstance(time);
						MobiLog.getLog().i(TAG, "created new Playback Instance: {}", mPlaybackInstance);
						// Applies the current closed caption settings; it does nothing if
						// createPlaybackInstance returned null.
						updateCCSettings();
					}
				}
			});
		}
	}

	/**
	 * pause playback
	 */
	public void	pausePlayback()
	{
		MobiLog.getLog().d(TAG, "pausePlayback()");
		if (mPlaybackInstance != null)
		{
			mPlaybackInstance.pause();
		}
	}

	/**
	 * resume playback from paused or suspended states
	 */
	public void	resumePlayback()
	{
		MobiLog.getLog().d(TAG, "resumePlayback playbackInstance:{}", mPlaybackInstance);
		// A paused instance is resumed; with no instance, playback restarts at mSeekPosition; an
		// instance that exists but is not paused is left alone.
		if (mPlaybackInstance != null && mPlaybackInstance.isPaused())
		{
			mPlaybackInstance.resume();
		}
		else if (mPlaybackInstance == null)
		{
			startPlayback(mSeekPosition);
		}
	}

	/**
	 * stop playback
	 */
	public void	stopPlayback()
	{
		MobiLog.getLog().d(TAG, "stopPlayback() playbackInstance:{}", mPlaybackInstance);
		// Cancelled on every stop, even when there is no instance.
		mVideoEngagementTask.cancelTask();
		if (mPlaybackInstance != null)
		{
			// Stopping does not clear mPlaybackInstance; only onStopped does, and the ad flag and
			// view are reset only when an instance existed.
			mPlaybackInstance.stop();
			mIsAdPlaying = false;
			cleanupView();
		}
		if (mPlayableParams != null)
		{
			mPlayableParams.setPlaybackStatusListener(null);
		}
	}

	protected abstract void cleanupView();

	/**
	 * Create a PlaybackInstance from the underlying PlayableParams and seek position.
	 *
	 * @param position the position to start playback from
	 * @return the created PlaybackInstance
	 */
	protected abstract PlaybackInstance createPlaybackInstance(long position);

	protected abstract String getContentTitle();

	/**
	 * Called from onStopped while the instance is still set, so its MediaLog is still readable;
	 * the end reason becomes "error" only after onError, otherwise the reason set earlier stays.
	 */
	private void logVideoStopped()
	{
		if (mIsMediaError)
		{
			Analytics.updateEndReason("error");
			MobiLog.getLog().getMediaStats().setEndReason(MediaStats.EndReason.ERROR);
		}
		Analytics.updateMediaEndTimestamp();
		Analytics.updateMediaEndPosition(Long.toString(mSeekPosition));

		MobiLog.getLog().getMediaStats().VideoLastPosition = Long.toString(mSeekPosition);
		MobiLog.getLog().getMediaStats().updateMediaLastTimestamp();

		String contentTitle = getContentTitle();

		// The player statistics below are filled only when both an instance and its MediaLog
		// exist; logVideoEnd still runs without them.
		if (mPlaybackInstance != null)
		{
			MediaLog mediaLog = mPlaybackInstance.getMediaLog();
			if (mediaLog != null)
			{
				long mediaDuration = mediaLog.getDuration();

				Analytics.updateMediaStartupTime(String.valueOf(mediaLog.getStartupTime()));

				Analytics.updateConsumedMediaDuration(String.valueOf(mediaDuration));

				Analytics.updateBitRate(String.valueOf(mediaLog.getAvgBitrate()));

				Analytics.updateBytesReceived(String.valueOf(mediaLog.getBytesReceived()));

				Analytics.updateHighestVariant(mediaLog.getBestKnownVariant());

				Analytics.fillBufferingInfo(mediaLog.getBufferDurations(), mediaLog.getBufferCount());
				Analytics.logVideoBufferingDuration(contentTitle, mediaDuration);
				Analytics.logVideoWatchDuration(contentTitle, mediaDuration);

				MobiLog.getLog().getBufferingInfo().update(mediaLog);
				MobiLog.getLog().getMediaStats().update(mediaLog);
			}
		}
		Analytics.logVideoEnd(contentTitle);
	}

	/**
	 * seek to the given Position in playback
	 *
	 * @param	time : time to seek the content to
	 */
	public void seek(long time)
	{
		MobiLog.getLog().d(TAG, "seek({})", time);
		if (mPlaybackInstance != null)
		{
			mPlaybackInstance.seek(time);
		}
	}

	// IMediaCallBack callbacks

	@Override
	public void onInited(boolean error, String error_msg)
	{
	}

	@Override
	public void onBuffering(int percent)
	{
		// Pure pass-through; the remaining forwarding callbacks follow the same pattern.
		for (StatusCallback listener : mPlaybackListeners)
		{
			listener.onBuffering(percent);
		}
	}

	@Override
	public void onClosed()
	{
	}

	@Override
	public void onEndOfMedia()
	{
		// Marks completion and records end_of_media before notifying listeners, then stops
		// playback.
		mMediaCompleted = true;
		Analytics.updateEndReason("end_of_media");
		MobiLog.getLog().getMediaStats().setEndReason(MediaStats.EndReason.END_OF_MEDIA);
		for (StatusCallback listener : mPlaybackListeners)
		{
			listener.onEndOfMedia();
		}
		stopPlayback();
	}

	@Override
	public void onError(String description, long errorCode)
	{
		MobiLog.getLog().d(TAG, "onError() : description = {} : errorCode = {}", description, errorCode);

		// mark as terminated so playback is not started again
		mTerminated = true;
		mIsMediaError = true;

		// update user error message
		if (mPlaybackInstance != null)
		{
			mPlaybackInstance.setUserErrorMessage("Media playback error");
		}
		stopPlayback();

		ErrorAlert.Builder builder = createErrorBuilder(description, errorCode);

		for (StatusCallback listener : mPlaybackListeners)
		{
			// Each listener gets the raw description and code first, then the built alert.
			listener.onError(description, errorCode);
			listener.onError(builder);
		}
	}

	/**
	 * Create an ErrorAlert.Builder from a MediaManager error. Also logs the error to Analytics.
	 * @param description The error message from MediaManager
	 * @param errorCode The error code from MediaManager
	 * @return An ErrorAlert.Builder
	 */
	protected ErrorAlert.Builder createErrorBuilder(String description, long errorCode)
	{
		// Only the low 32 bits of the code are switched on. Code 412 maps to the maximum-streams
		// strings and 2000 to the auth strings. 400, 401 and 403 have no break: they set
		// "error_streaming" and fall through to the generic title and message, so 403 yields
		// category "error_streaming" with media_error_message formatted with 403. Any other code
		// keeps "error_media" with the generic strings.
		String category = "error_media";
		String title;
		String message;
		Resources res = mContext.getResources();

		switch ((int) errorCode)
		{
			case 412:
			{
				category = "error_streaming";
				title = res.getString(R.string.stream_manager_maximum_stream_error_title);
				message = res.getString(R.string.stream_manager_maximum_stream_error);
				break;
			}
			case 2000:
			{
				category = "error_auth";
				title = res.getString(R.string.maitai_error_title);
				message = res.getString(R.string.maitai_error_message);
				break;
			}
			case 401:
			case 403:
			case 400:
			{
				category = "error_streaming";
			}
			default:
			{
				title = res.getString(R.string.media_error_title);
				message = res.getString(R.string.media_error_message, errorCode);
			}
		}

		// Analytics logging happens here, and the returned builder carries noAnalytics().
		Analytics.logMediaError(category, description, Long.toString(errorCode), title, message);
		return new ErrorAlert.Builder(ErrorType.MEDIA_ERROR).title(title).message(message).noAnalytics();
	}

	/**
	 * Fills the media information associated with this media.
	 * @param mediaLog media log providing the player, decoder and URL information
	 */
	public void fillMediaInfo(MediaLog mediaLog)
	{
		// The quality label is "SD" only when the aspect ratio equals "4x3" ignoring case ("4X3"
		// gives SD), and "HD" for anything else, including null. mPlayableParams and mediaLog must
		// both be non-null.
		Analytics.fillMediaInfo(ClosedCaptionManager.getInstance().getClosedCaptionState().toString(),
				"English", mPlayableParams.getSkuID(), mediaLog.getMediaPlayer(), mediaLog.getMediaDecoder(),
				"4x3".equalsIgnoreCase(mPlayableParams.getMediaAspectRatio()) ? "SD" : "HD",
				mediaLog.getUrl(), mPlayableParams.getMediaAspectRatio(),
				"MOBIDRM", "2.2");


		MobiLog.getLog().getMediaPlayerInfo().update(mediaLog);
		MobiLog.getLog().getMediaInfo().update(mPlayableParams, mediaLog);
	}

	@Override
	public void onMediaDuration(int duration)
	{
		MobiLog.getLog().d(TAG, "onMediaDuration() : duration = {}", duration);
		for (StatusCallback listener : mPlaybackListeners)
		{
			listener.onMediaDuration(duration);
		}
	}

	@Override
	public void onPaused()
	{
		MobiLog.getLog().d(TAG, "onPaused()");
		for (StatusCallback listener : mPlaybackListeners)
		{
			listener.onPaused();
		}
	}

	@Override
	public void onPlaying()
	{
		MobiLog.getLog().d(TAG, "onPlaying()");

		// Created lazily on the first onPlaying; if TV-out or HDMI is already active, playback is
		// blocked, yet listeners below still receive onPlaying.
		initializeHdmiListener(mContext);

		if (mHdmiListener.tvOut() || mHdmiListener.isHdmiConnected())
		{
			blockExternalDisplay();
		}

		// Update closed caption languages from the playback instance
		if (mPlaybackInstance != null)
		{
			ClosedCaptionManager.getInstance().setClosedCaptionLanguages(mPlaybackInstance.getClosedCaptionLanguages());
		}

		for (StatusCallback listener : mPlaybackListeners)
		{
			listener.onPlaying();
		}
	}

	private void initializeHdmiListener(Context context)
	{
		// The null check keeps one registration per session; onStopped unregisters it and sets it
		// to null so the next play registers again.
		if (mHdmiListener == null)
		{
			mHdmiListener = new PlaybackHDMIListener(context);
			mHdmiListener.register(context);
			mHdmiListener.initHDMICallBack(new HDMIListener.OnHdmiCablePlugStatusChanged()
			{
				@Override
				public void onHDMIConnected(boolean connected)
				{
					// Only a connect event blocks playback; a disconnect does nothing.
					if (connected)
					{
						blockExternalDisplay();
					}
				}
			});
		}
	}

	private void blockExternalDisplay()
	{
		// Terminating first stops playback and prevents any restart before the alert is queued.
		terminate();
		new ErrorAlert.Builder(ErrorType.MEDIA_ERROR)
				.title(R.string.content_error_title)
				.message(R.string.hdmi_out_error)
				.noAnalytics()
				.queue();
	}

	@Override
	public void onPreempted()
	{
		MobiLog.getLog().d(TAG, "onPreempted()");
	}

	@Override
	public void onResumable()
	{
		MobiLog.getLog().d(TAG, "onResumable()");
	}

	@Override
	public void onStarted()
	{
		MobiLog.getLog().d(TAG, "onStarted()");
		// Default end reason for a running session until a stop, end or error overwrites it.
		MobiLog.getLog().getMediaStats().setEndReason(MediaStats.EndReason.PLAYBACK_NOT_ENDED);
		MobiLog.getLog().handleEvent(new VideoStartEvent());
	}

	@Override
	public void onStatus(String description)
	{
		MobiLog.getLog().d(TAG, "onStatus() : description = {}", description);
	}

	@Override
	public void onStopped()
	{
		MobiLog.getLog().d(TAG, "onStopped()");

		// Order matters: end reasons and the end event are written, logVideoStopped reads the
		// still-set instance's MediaLog, then the instance is cleared, so the following
		// stopPlayback only cancels the engagement task and detaches the params listener without
		// stopping the instance again.
		Analytics.updateEndReason("user");
		MobiLog.getLog().getMediaStats().setEndReason(MediaStats.EndReason.USER, "STOP");
		MobiLog.getLog().handleEvent(new VideoEndEvent());
		logVideoStopped();

		// The playback instance is stopped and will no longer deliver
		// callbacks. Therefore, set it to null so startPlayback can
		// re-initialize.
		mPlaybackInstance = null;
		stopPlayback();

		for (StatusCallback listener : mPlaybackListeners)
		{
			listener.onStopped();
		}

		if (mHdmiListener != null)
		{
			mHdmiListener.unregister();
			mHdmiListener = null;
		}
	}

	@Override
	public void onUrlChanged(String url, float time)
	{
		MobiLog.getLog().d(TAG, "onUrlChanged() : url = {} : timeInSeconds = {}", url, time);
	}

	@Override
	public void onVideoSize(int videoWidth, int videoHeight)
	{
		MobiLog.getLog().d(TAG, "onVideoSize() : width = {} : height = {}", videoWidth, videoHeight);
	}

	@Override
	public void onMediaStats(com.symerex.client.media.stats.MediaStats stats)
	{
		for (StatusCallback listener : mPlaybackListeners)
		{
			listener.onMediaStats(stats);
		}
	}

	@Override
	public void onMediaMetadata(String metadata)
	{
		MobiLog.getLog().d(TAG, "onMediaMetadata() : jsonString = {}", metadata);
	}

	@Override
	public void onID3(byte[] payload)
	{
	}

	@Override
	public void onProgress(int percent)
	{
		MobiLog.getLog().d(TAG, "onProgress() : percent = {}", percent);
	}

	@Override
	public void onProgress(int start, int end)
	{
	}

	@Override
	public void onADBegin(int duration)
	{
		// Also cleared by stopPlayback when an instance exists.
		mIsAdPlaying = true;
		for (StatusCallback listener : mPlaybackListeners)
		{
			listener.onADBegin(duration);
		}
	}

	@Override
	public void onADEnd()
	{
		mIsAdPlaying = false;
		for (StatusCallback listener : mPlaybackListeners)
		{
			listener.onADEnd();
		}
	}

	@Override
	public void playbackInitiated(boolean isVevo, boolean initiated)
	{
		assert mPlaybackInstance != null;
		// Media info is filled whether or not playback was initiated; start analytics only when it
		// was.
		fillMediaInfo(mPlaybackInstance.getMediaLog());

		if (initiated)
		{
			// start analytics for video quality
			Analytics.resetMediaStatsInfo();

			// start analytics
			Analytics.updateMediaStartTimestamp();
			Analytics.updateMediaStartPosition(String.valueOf(mPlayableParams.getSeekPosition()));

			// Clamped at zero: live params report -1, so Analytics receives "-1" while MobiLog
			// stores "0".
			MobiLog.getLog().getMediaStats().VideoStartPosition = String.valueOf(Math.max(0, mPlayableParams.getSeekPosition()));
			MobiLog.getLog().getMediaStats().updateMediaStartedTimestamp();
		}
	}

	/**
	 * create Background logging task
	 */
	private void initVideoEngagementLogging()
	{
		// The provider reads live values on each call; getMediaLog gives null whenever no instance
		// exists.
		mVideoEngagementTask = new VideoEngagementTask(new VideoEngagementTask.MediaStatsProvider()
		{
			@Override
			public long getMediaTime()
			{
				return BasePlayer.this.getMediaTime();
			}

			@Override
			public MediaLog getMediaLog()
			{
				return mPlaybackInstance != null ? mPlaybackInstance.getMediaLog() : null;
			}
		});
	}

	public boolean isPlaying()
	{
		return mPlaybackInstance != null && mPlaybackInstance.isPlaying();
	}

	public boolean isAdPlaying()
	{
		return mIsAdPlaying;
	}

	public long getMediaTime()
	{
		// Without an instance, for example after onStopped, this returns the position passed to
		// the last start.
		return mPlaybackInstance != null ? mPlaybackInstance.getMediaTime() : mSeekPosition;
	}

	public void updateCCSettings()
	{
		if (mPlaybackInstance != null)
		{
			mPlaybackInstance.showClosedCaption(ClosedCaptionManager.getInstance().getClosedCaptionSettings());
		}
	}

	/**
	 * The first entry with this field name and exactly one value decides; parseBoolean is true
	 * only for "true" in any case. Entries with zero or several values are skipped, and with no
	 * match the result is false.
	 */
	protected boolean needsMaiTai(List<ExtendedMetaData> extendedMetaData)
	{
		boolean result = false;
		for(ExtendedMetaData metaData : extendedMetaData)
		{
			if(MAI_TAI_REQD_KEY.equals(metaData.fieldName) && metaData.fieldValue.size() == 1)
			{
				result = Boolean.parseBoolean(metaData.fieldValue.get(0));
				break;
			}
		}
		return result;
	}

	/**
	 * On Wi-Fi, HD unless enforcement is on and the offer is not purchased; any other network gets
	 * SD.
	 */
	private void updateMediaPolicy()
	{
		boolean isMhdPurchased = VendingManager.getInstance().isMhdOfferPurchased();
		if (NetworkType.WIFI.getValue().equals(NetworkManager.getNetworkType()))
		{
			if (mContext.getResources().getBoolean(R.bool.is_mhd_enforcement))
			{
				if (isMhdPurchased)
				{
					setMediaPolicy("media_policy_hd");
				}
				else
				{
					setMediaPolicy("media_policy_sd");
				}
			}
			else
			{
				setMediaPolicy("media_policy_hd");
			}
		}
		else
		{
			setMediaPolicy("media_policy_sd");
		}
	}

	/**
	 * Looks up the policy table for the key in client config and hands it to MediaManager.
	 */
	private void setMediaPolicy(String mediaPolicyKey)
	{
		String[][] mediaPolicy = ClientConfigManager.getInstance().getMediaPolicy(mediaPolicyKey);
		MediaManager.getInstance().setMediaPolicy(mediaPolicy);
	}

	/**
	 * LIVE and VOD read different config keys; any other type returns "". The JSON is indexed
	 * first by the current network type and then by aspect ratio, and any JSONException, such as
	 * invalid JSON or a missing network or ratio entry, also yields "".
	 */
	public String getSwitchGroup(MediaConstants.MEDIA_TYPE type, String aspectRatio)
	{
		String result = "";
		String jsonString = null;

		switch (type)
		{
			case LIVE:
				jsonString = ClientConfigManager.getInstance().getString("tv_dash_switchgroup");
				break;
			case VOD:
				jsonString = ClientConfigManager.getInstance().getString("vod_dash_switchgroup");
				break;
			default:
				break;
		}

		if (jsonString != null)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(jsonString);
				String networkType = NetworkManager.getNetworkType();
				result = jsonObject.getJSONObject(networkType).getString(aspectRatio);
			}
			catch (JSONException ignored)
			{
			}
		}
		return result;
	}

	public boolean isMediaCompleted()
	{
		return mMediaCompleted;
	}

	/**
	 * Enables or disables logging of playback to the Recents module.
	 * @param enable false to override logging to Recents, true otherwise
     */
	public void setRecentsLogging(boolean enable)
	{
		mLogToRecents = enable;
	}
}
