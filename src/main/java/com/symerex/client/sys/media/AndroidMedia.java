/*
 * Plays one media URL at a time through Android's MediaPlayer behind the Media and Callback
 * interfaces, and each player or createPlayer call closes the previous current playback before
 * making a new one. PlaybackImpl keeps two immutable PlayerState snapshots: desired, which is what
 * callers asked for, and actual, which is what has been applied to the MediaPlayer. API calls and
 * MediaPlayer or SurfaceHolder callbacks change desired under the playback's lock and then call
 * transition, which performs the next platform step and records it in actual. View work is posted
 * to the handler. A per-playback thread samples the position about once a second to report
 * onPlaying and stalls, and notifyAll after each state change wakes it.
 */
package com.symerex.client.sys.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.symerex.client.sys.device.AndroidDevice;
import com.symerex.client.sys.net.NetworkSettings;

import java.io.IOException;

import unnamed.Callback;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.Media.Notification;
import com.symerex.client.sys.Media.Playback;
import com.symerex.client.sys.Media.MediaOptions;
import com.symerex.client.mediaEngine.utils.AndroidUtil;
import unnamed.ScriptLock;

public class AndroidMedia
implements Callback, Media
{
	/**
	 * Receives record(tag, throwable) calls whenever the playback catches a failure in callbacks,
	 * close, surface handling or the player thread.
	 */
	final ScriptLock log;
	final Context context;
	private final AndroidMediaScreenHooks screenHooks;
	/**
	 * All view work goes through this handler: creating or attaching the surface view,
	 * setFixedSize on size changes, and view removal on close.
	 */
	final Handler handler;
	final AndroidDevice m_device;
	
	/**
	 * The device is cast to AndroidDevice because the playback registers for TV-out changes on it
	 * and queries isTvOutConnected when a stream is prepared.
	 */
	public AndroidMedia(AndroidMediaPlayerManager m_media)
	{				
		this.m_mediaManager = m_media;
		this.log = m_media.getLog();
		this.context = m_media.getActivity();
		this.screenHooks = m_media.getScreenHooks();
		this.handler = m_media.getHandler();
		this.m_device = (AndroidDevice) m_media.getDevice();
	}
	
	public static final int BUFFER_CHECK_INTERVAL = 1000;
	public static final int BUFFER_CHECK_INITIAL = 5;
	
	/**
	 * Closes the current playback and, if a phone-state listener is registered, turns its
	 * telephony notifications off with LISTEN_NONE.
	 */
	public synchronized void call(Object[] args)
	{
		if(current != null) {
			current.close(); 
			current = null;
		}
		
		TelephonyManager telephonyManager = 
				(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(phoneListener != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * While true, transition sets the data source but skips prepareAsync, skips start, and reports
	 * a status instead; checkResumable also refuses to resume.
	 */
	boolean callInProgress;
	private PhoneStateListener phoneListener;
	/**
	 * Set by player and createPlayer, and cleared by the playback's own close under this object's
	 * lock.
	 */
	public AndroidPlayback current;
	
	private final AndroidMediaPlayerManager m_mediaManager;
	
	
	/**
	 * Synchronized on AndroidMedia so that closing the old playback and installing the new one
	 * cannot interleave with player or call.
	 */
	public synchronized Playback createPlayer(String url, Notification callbacks,
			MediaOptions options, AndroidMediaScreenHooks screenHooks, Playback playbackwrapper)
	{
		if (current != null) current.close();
		current = new PlaybackImpl(url, callbacks, options, screenHooks, playbackwrapper);
		return current;
	}
	
	public Playback getCurrentPlayback()
	{
		return current;
	}
	
	public AndroidMediaScreenHooks getScreenHooks()
	{
		return this.screenHooks;
	}
	
	public interface AndroidMediaScreenHooks
	{
		void addVideo(View videoView);
		void removeVideo(View videoView);
		View getVideo();
	}
	
	/**
	 * Device-driven notifications; PlaybackImpl acts only on the TV-out one.
	 */
	public interface AndroidPlayback
	extends Playback
	{
		void onCallInProgressChanged(boolean callInProgress);
		void onNetworkInterfaceChanged(String networkInterface);
		void onTvOutStateChanged(boolean connected);
	}
	
	/**
	 * Same as createPlayer, but takes the screen hooks and wrapper from this object and its
	 * manager.
	 */
	public synchronized Playback player(String url, Notification callbacks, MediaOptions options)
	{
		if (current != null) current.close();
		current = new PlaybackImpl(url, callbacks, options, this.screenHooks, m_mediaManager.getPlaybackWrapper());
		return current;
	}
	
	/**
	 * Callers reach the MediaPlayer only by editing desired and calling transition while holding
	 * this object's lock. A transition can issue a single asynchronous step such as prepareAsync
	 * or seekTo, so the listener callbacks call transition again to continue toward desired.
	 */
	public final class PlaybackImpl
	implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnPreparedListener,
		OnSeekCompleteListener, OnVideoSizeChangedListener, SurfaceHolder.Callback, AndroidPlayback,
		Runnable
	{
		final AndroidMedia media;
		final MediaPlayer player;
		Notification callbacks;
		Playback m_playbackwrapper;
		AndroidMediaScreenHooks m_screenhook;
		SurfaceView videoView;
		private boolean sysTvOutState;
		private boolean appTvOutState;
		/**
		 * Both states are replaced, never mutated; always read and assign them while holding this
		 * object's lock.
		 */
		AndroidMedia.PlayerState desired;
		AndroidMedia.PlayerState actual;
		/**
		 * Once set by close, onError, onProtocolError, surface handling and the player thread all
		 * return early.
		 */
		private boolean closed;
		/**
		 * Set when the surface is lost during playback; getMediaTime then reports the saved
		 * desired position.
		 */
		private boolean interrupted;
		/**
		 * Stored level, 100 on creation; changeVolume maps it exponentially to the player's gain.
		 */
		int vol;

		/**
		 * Worked example for changeVolume: vol 100 gives exp(0.693...) - 1, about 1.0; vol 50
		 * gives about 0.414; vol 0 gives 0.
		 */
		private static final double VOLUME_FACTOR = 0.0069314718055995;
		
		private MediaOptions options;
		
		/**
		 * Pauses the stock music player and swaps in the app's TV-out setting, keeping the system
		 * value so close can restore it. It then wires listeners, applies network settings and
		 * starts the player thread. A failure after the MediaPlayer exists goes to
		 * callbacks.onError instead of being thrown.
		 */
		public PlaybackImpl(final String url, final Notification callbacks,
				MediaOptions options,AndroidMediaScreenHooks screenhook, Playback playbackwrapper)
		{
			this.media = AndroidMedia.this;
			vol = 100;
			m_playbackwrapper = null;
			m_screenhook = null;
			this.options = null;
			
			// Ask the music player to pause.
            final Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            context.sendBroadcast(i);		
            
            // Backup system setting, set the app version
            sysTvOutState = AndroidUtil.GetTVOut(context);
            // This reads the options parameter, not the field, which is still null here. options
            // must be non-null, and a null throws before the try below, so callbacks.onError is not
            // called for it.
            appTvOutState = options.tvout;
        	AndroidUtil.SetTVOut(appTvOutState, context);
            m_device.addTvOutCallback(this);
            
			m_playbackwrapper = playbackwrapper;
			m_screenhook = screenhook;
			this.options = options;
			this.callbacks = callbacks;
			player = new MediaPlayer();
			// actual starts empty; desired carries the URL with prepared=true, so the stream loads
			// as soon as a surface appears or the stream is known to be audio-only.
			actual = new PlayerState(AndroidMedia.this, null, null, 0, 0, false, false, false, 0);
			desired = new PlayerState(AndroidMedia.this, url, null, 0, 0, false, true, false, 0);			
			
			try {
				player.setOnVideoSizeChangedListener(this);
				player.setOnPreparedListener(this);
				player.setOnBufferingUpdateListener(this);
				player.setOnCompletionListener(this);
				player.setOnSeekCompleteListener(this);
				player.setOnErrorListener(this);
				
				Uri.parse(url).getHost();
				NetworkSettings.apply(context, 2000, options);
				
				// With no surface yet and audioOnly false, this first pass only resets the player
				// and leaves no data source set.
				transition();			
				
				// Create the surface view now on the UI thread, so that it is
				// ready when the player needs it.
				handler.post(new Runnable()
				{
					public void run()
					{
						SurfaceHolder holder;
						SurfaceView videoView = (SurfaceView)m_screenhook.getVideo();
						
						// A new view's surface arrives later through the holder callbacks
						// registered below, once the hooks put the view on screen.
						if(videoView==null)
						{
							videoView = new SurfaceView(context);
							holder = videoView.getHolder();
							holder.setFixedSize(1, 1);
						}
						else
						{
							holder = videoView.getHolder();
							int width = holder.getSurfaceFrame().width();
							int height = holder.getSurfaceFrame().height();
						
							// An existing view's surface may already be created, and adding a
							// callback does not replay surfaceCreated, so its holder and frame
							// size are applied here directly.
							synchronized (PlaybackImpl.this)
							{
								desired = desired.setSurface(holder);
								if (width > 0 && height > 0) {
									actual = actual.setSurfaceSize(width, height);
								}
								try {
									if (!closed) transition();
								} catch (Exception x) {
									media.log.record("surfacechange", x);
									onError(x.toString());
								}
							}
						}
						
						holder.addCallback(PlaybackImpl.this);
						holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
						PlaybackImpl.this.videoView = videoView;
						
						if(m_screenhook!=null)
							m_screenhook.addVideo(videoView);
					}
				});
				
				// The player thread blocks in wait() until the stream is both desired started and
				// actually prepared.
				new Thread(this).start();
			} catch (Exception e) {
				callbacks.onError(m_playbackwrapper, e.toString());
			}
		}
		
		final public String[] getfmp4position()
		{
			return null;
		}
		
		public Object getVideoView()
		{
			return null;
		}
		/**
		 * The argument is cast to screen hooks, not to a view; the current video view is moved
		 * from the old hooks to the new ones, and the same hooks leave everything unchanged.
		 */
		public final void setVideoView(Object videoView)
		{
		    AndroidMediaScreenHooks  hooks  = (AndroidMediaScreenHooks)videoView;
		    
		    if(m_screenhook != hooks)
		    {
		    	if(m_screenhook!=null)
		    		m_screenhook.removeVideo(this.videoView);
		    	
		    	m_screenhook = hooks;
		    	m_screenhook.addVideo(this.videoView);
		    }
		}
		public final int getVolume()
		{
			return vol;
		}
		public final synchronized void setVolume(int n)
		{
			if (!closed)
			{
				vol = n;
				changeVolume();
			}
		}
		
		/**
		 * Also reports the computed gain through onStatus, for example "setVolume 1.0" for vol
		 * 100.
		 */
		private void changeVolume()
		{
			if(player != null)
			{
	        	float v = (float)(Math.exp(vol * VOLUME_FACTOR) - 1.0);
	        	callbacks.onStatus(this.m_playbackwrapper, "setVolume "+v);
				player.setVolume(v, v);
			}
		}
		
		//
		// Core transition logic.  Brings the platform objects into the desired state.
		//
		
		private synchronized void transition()
		throws IOException
		{
			// Surface (actual) transitions
			if (this.actual.surface != this.desired.surface)
			{
				// End the player's current surface spec if necessary
				if (this.actual.url != null && !this.desired.audioOnly)
				{
					// Clearing actual.url forces the URL step below to reload the stream onto the
					// new surface; audio-only streams are not reset.
					this.player.reset();
					this.actual = this.actual.removeUrl();
				}
				
				// Set up the player's new surface if necessary
				SurfaceHolder nu = this.desired.surface;
				if (nu != null)
				{
					this.callbacks.onStatus(this.m_playbackwrapper, "setDisplay");
					this.player.setDisplay(nu);
					this.actual = this.actual.setSurface(nu);
					this.player.setScreenOnWhilePlaying(true);
				}				
			}
			
			// URL setup/teardown transition
			if (this.actual.url != this.desired.url)
			{
				// URLs are compared by reference, so the step runs whenever actual.url and
				// desired.url are different objects or one of them is null.
				this.actual = this.actual.removeUrl();
				this.player.reset();
				if (this.desired.prepared && (this.desired.surface != null || this.desired.audioOnly))
				{
					String nu = this.desired.url;
					this.callbacks.onStatus(this.m_playbackwrapper, nu);
					this.player .setDataSource(this.media.context, Uri.parse(nu));
					this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);

					// actual.url stays unset in this case, so a later transition retries the data
					// source and prepare.
					if (this.media.callInProgress)
						this.callbacks.onStatus(this.m_playbackwrapper, "call in progress - won't prepare");
					else
					{
						// Asynchronous: actual.prepared becomes true only in onPrepared, which
						// calls transition again.
						this.player.prepareAsync();
						this.actual = this.actual.setUrl(nu);
					}
				}
			}
			// Surface size transition
			else if (this.actual.prepared && this.actual.surface != null &&
					this.desired.surfaceWidth > 0 && this.desired.surfaceHeight > 0 &&
					(this.actual.surfaceWidth != this.desired.surfaceWidth ||
					this.actual.surfaceHeight != this.desired.surfaceHeight))
			{
				// Runs only when the URLs match and the stream is prepared; actual size is not
				// changed here but when surfaceChanged reports the new frame.
				AndroidMedia.this.handler.post(new Runnable()
				{
					public void run()
					{
						synchronized (PlaybackImpl.this)
						{
							if (actual.surface != null)
							{
								int w = desired.surfaceWidth;
								int h = desired.surfaceHeight;
								callbacks.onStatus(m_playbackwrapper, "setFixedSize " + w + "x" + h);
								actual.surface.setFixedSize(w, h);
							}
							videoView.invalidate();
						}
					}
				});
			}
			// Playback transition
			else if (this.actual.prepared && this.desired.started != this.actual.started)
			{
				// Starting with a pending position seeks first: desired 30000 ms and actual 0
				// gives seekTo(30000), then onSeekComplete reruns transition, the times now match,
				// and start follows.
				if (this.desired.started)
				{
					if (this.desired.mediaTime != this.actual.mediaTime)
					{
						final int nu = this.desired.mediaTime;
						this.callbacks.onStatus(this.m_playbackwrapper, "seekTo " + nu);
						this.player.seekTo(nu);
						this.actual = this.actual.setMediaTime(nu);
					}
					else if (this.media.callInProgress)
						this.callbacks.onStatus(this.m_playbackwrapper, "call in progress - won't start");
					else						
					{
						// Applies the stored volume right before starting.
						changeVolume();
						this.callbacks.onStatus(this.m_playbackwrapper, "starting");						
						
						this.player.start();
						this.actual = this.actual.setStarted(true);
					}
				}
				else if (this.player.getDuration() > 0)
				{
					// Recording the paused position in both states keeps their times equal, so a
					// later start resumes without a seek.
					this.callbacks.onStatus(this.m_playbackwrapper, "pausing");
					this.player.pause();
					int mediaTime = this.player.getCurrentPosition();
					this.actual = this.actual.setStarted(false);
					this.desired = this.desired.setMediaTime(mediaTime);
					this.actual = this.actual.setMediaTime(mediaTime);
				}
				else
				{
					// A duration of 0 or less cannot be paused, so the stream is stopped. Both
					// states clear prepared, started and position; desired keeps its URL so a
					// later start reloads it.
					this.callbacks.onStatus(this.m_playbackwrapper, "stopping");
					this.player.stop();
					this.actual = this.actual.removeUrl();
					this.desired = this.desired.removeUrl().setUrl(this.desired.url);
				}
			}
		}
		
		/**
		 * Called when the video surface goes away. When playback was wanted it drops
		 * desired.started, marks the playback interrupted and saves the current position, read
		 * only if the duration is positive. Returns true only in that case.
		 */
		final boolean checkPreempted()
		{
			boolean result = false;
			if (this.actual.url != null && this.actual.surface != null && this.desired.started)
			{
				this.desired = this.desired.setStarted(false);
				this.interrupted = result = true;
				if (this.actual.prepared)
				{
					if (this.player.getDuration() > 0)
						this.desired = this.desired.setMediaTime(this.player.getCurrentPosition());
				}
			}
			return result;
		}
		
		/**
		 * Returns true once per interruption, when a URL and surface are back and no call is in
		 * progress; the flag is cleared so onResumable fires only once.
		 */
		final boolean checkResumable()
		{
			boolean result = false;
			if (this.actual.url != null && this.actual.surface != null && this.interrupted &&
					!this.media.callInProgress)
			{
				result = true;
				this.interrupted = false;
			}
			return result;
		}
		
		//
		// Playback API
		//
		
		public final void close()
		{
			String wasUrl;
			boolean needStop;
			// Under the lock, both states lose their URL, and notifyAll lets the player thread see
			// closed and exit. Release and callbacks run after the lock is dropped.
			synchronized (this)
			{
				if (this.closed) return;
				this.closed = true;
				
				// onStopped is owed only if playback was wanted and the stream had been prepared.
				needStop = this.desired.started && this.actual.prepared;
				wasUrl = this.actual.url;
				this.desired = this.desired.setUrl(null);
				this.actual = this.actual.setUrl(null);
				notifyAll();
			}
			
			// Reset happens only when a URL was loaded; release runs even if reset throws, and
			// failures are logged, not thrown.
			try { try { if (wasUrl != null) this.player.reset(); }
			finally { this.player.release(); } }
			catch (Throwable t) { this.media.log.record("media.close", t); }
			
			// Restore to system settings
			AndroidUtil.SetTVOut(sysTvOutState, context);
			// Remove the surface view if the manager asks for it
			if(AndroidMediaPlayerManager.m_surface_destroy)
			{
				this.media.handler.post(new Runnable()
				{
					public void run()
					{
						m_screenhook.removeVideo(videoView);
					}
				});
			}
			
			// Clears current only if this playback is still the registered one, so closing an old
			// playback cannot remove a newer one.
			synchronized (this.media) { if (this.media.current == this) this.media.current = null; }
			
			try
			{
				// onClosed is always attempted after onStopped, even if onStopped throws.
				try { if (needStop) this.callbacks.onStopped(this.m_playbackwrapper); }
				finally { this.callbacks.onClosed(this.m_playbackwrapper); }
			}
			catch (Throwable t) { this.media.log.record("media.close", t); }
		}
		
		public final int getDuration()
		{
			synchronized (this)
			{
				// Returns -1 until onPrepared has run.
				return this.actual.prepared ? this.player.getDuration() : -1;
			}
		}
		
		public final synchronized boolean isPlaying()
		{
			boolean result = false;
			// Any exception from the player, for example after release, is reported as not
			// playing.
			try { result = this.player.isPlaying(); } catch (Exception x) {}
			return result;
		}

		public final long getMediaTime()
		{
			// While interrupted, the player has been reset, so the position saved by
			// checkPreempted is returned instead.
			return this.interrupted ? this.desired.mediaTime : this.player.getCurrentPosition();
		}
		
		public final void onCallInProgressChanged(boolean callInProgress) {
		}
		public final void onNetworkInterfaceChanged(String interfaceName) {
		}
		/**
		 * Fails the stream only if the app's options forbid TV-out, a cable is now active and
		 * playback has actually started.
		 */
		public final void onTvOutStateChanged(boolean active)
		{
			synchronized (this)
			{
				if(!options.tvout && active)
				{
					if(this.actual.started)
						onProtocolError("HDMI/TV-out cable plugged in", 0x87000001L);
				}
			}
		}
		
		//
		// Platform object event handlers
		//
		
		public final void onBufferingUpdate(MediaPlayer player, int percent)
		{
			// percent is passed through unchanged.
			this.callbacks.onProgress(this.m_playbackwrapper, percent);
		}
		
		public final void onCompletion(MediaPlayer player)
		{
			this.callbacks.onEndOfMedia(this.m_playbackwrapper);
		}
		
		/**
		 * Returning true marks the error as handled, so MediaPlayer does not also call
		 * onCompletion.
		 */
		public final boolean onError(MediaPlayer player, int what, int extra)
		{
			try
			{
				// 92 and 300 go out as protocol errors with extra as the code; any other value
				// becomes a text error such as "what=1, extra=-1004".
				switch (what)
				{
				// RTSP errors
				case 92:
				case 300:
					this.callbacks.onProtocolError(this.m_playbackwrapper, "rtsp error: ", extra);
					break;
				default:
					onError("what=" + what + ", extra=" + extra); break;
				}
			}
			catch (Throwable t) {}
			return true;
		}
		protected final void onError(String msg)
		{
			String url;
			synchronized (this)
			{
				// Errors after close are dropped.
				if (this.closed) return;
				url = this.actual.url;
				// removeUrl also clears started, so the player thread goes back to waiting after
				// notifyAll.
				this.actual = this.actual.removeUrl();
				this.desired = this.desired.removeUrl();
				notifyAll();
			}
			
			this.callbacks.onError(this.m_playbackwrapper, msg + "; url=" + url);
		}
		protected final void onProtocolError(String msg, long errorcode)
		{
			String url;
			synchronized (this)
			{
				if (this.closed) return;
				url = this.actual.url;
				this.actual = this.actual.removeUrl();
				this.desired = this.desired.removeUrl();
				notifyAll();
			}
			
			this.callbacks.onProtocolError(this.m_playbackwrapper, msg + "; url=" + url, errorcode);
		}
		
		/**
		 * Marks the stream prepared, settles the video size or the audio-only mode, and reruns
		 * transition so a desired start can go ahead.
		 */
		public final void onPrepared(MediaPlayer player)
		{
			this.callbacks.onStatus(this.m_playbackwrapper, "onPrepared");
			try
			{
				boolean fireEvent = false;
				int w = player.getVideoWidth();
				int h = player.getVideoHeight();
				
				synchronized (this)
				{
					// Bail if an external device is attached.
					if(!this.options.tvout && m_device.isTvOutConnected())
					{
						onProtocolError("HDMI/TV-out cable plugged in", 0x87000001L);
						return;
					}
					
					// Snapshot taken before prepared is set, so fireEvent can tell whether this
					// call is the one that made the stream prepared.
					PlayerState s = this.actual;
					this.actual = this.actual.setPrepared(true);
					
					// If there's no valid image size, assume it's an audio-only stream.
					if (w != 0 && h != 0)
					{
						// Nested call under the same lock; it sets the desired size and reports
						// onSizeAvailable.
						onVideoSizeChanged(player, w, h);
					}
					else
					{
						player.setScreenOnWhilePlaying(false);
						// audioOnly lets the URL step load without a surface and keeps surface
						// loss from preempting.
						this.desired = this.desired.setAudioOnly();
					}
					transition();
					// onStarted fires here only when start was requested before preparation
					// finished; start() fires it when the stream was already prepared.
					fireEvent = this.desired.started && !s.prepared && this.actual.prepared;
					notifyAll();
				}
				
				if (fireEvent) this.callbacks.onStarted(this.m_playbackwrapper);
			}
			catch (Exception x) { this.media.log.record("onPrepared", x); }
		}
		
		/**
		 * Continues a seek-then-start sequence begun in transition.
		 */
		public final void onSeekComplete(MediaPlayer player)
		{
			this.callbacks.onStatus(this.m_playbackwrapper, "onSeekComplete");
			try
			{
				synchronized (this)
				{
					transition();
				}
			}
			catch (Exception x)
			{
				this.media.log.record("onSeekComplete", x);
				onError(x.toString());
			}
		}
		
		public final void onVideoSizeChanged(MediaPlayer player, int w, int h)
		{
			this.callbacks.onStatus(this.m_playbackwrapper, "onVideoSizeChanged " + w + 'x' + h);
			try
			{
				synchronized (this)
				{
					if (w > 0 && h > 0)
					{
						// A repeated size returns early, skipping the transition and
						// onSizeAvailable.
						if (w == this.desired.surfaceWidth && h == this.desired.surfaceHeight) return;
						this.desired = this.desired.setSurfaceSize(w, h);
					}
					transition();
					notifyAll();
				}
				// A zero or negative size still reruns transition but turns keep-screen-on off
				// instead.
				if (w > 0 && h > 0)
				{
					this.callbacks.onSizeAvailable(this.m_playbackwrapper, w, h);
					player.setScreenOnWhilePlaying(true);
				}
				else player.setScreenOnWhilePlaying(false);
			}
			catch (Exception x) { this.media.log.record("onVideoSizeChanged", x); }
		}
		
		//
		// Surface callbacks
		//
		// surfaceCreated and surfaceDestroyed pass fixed parameter values
		// to the same handler as surfaceChanged.
		//
		
		final void handleSurfaceChange(SurfaceHolder surface, int w, int h)
		{
			try
			{
				boolean needStop = false;
				boolean needResume = false;
				// surfaceCreated passes 0x0, so the known size stays as it is; surfaceDestroyed
				// passes a null surface.
				synchronized (this)
				{
					if (this.closed) return;
					this.desired = this.desired.setSurface(surface);
					if (w > 0 && h > 0) this.actual = this.actual.setSurfaceSize(w, h);
					// Runs before transition so the position is saved before the surface step
					// resets the player.
					if (surface == null && !this.desired.audioOnly) needStop = checkPreempted();
					transition();
					needResume = checkResumable();
					notifyAll();
				}
				// Callbacks run outside the lock; preemption takes priority over resumption.
				if (needStop) this.callbacks.onPreempted(this.m_playbackwrapper);
				else if (needResume) this.callbacks.onResumable(this.m_playbackwrapper);
			}
			catch (Exception x)
			{
				this.media.log.record("surfacechange", x);
				onError(x.toString());
			}
		}
		
		/**
		 * All three holder callbacks swallow throwables because handleSurfaceChange has already
		 * logged them and reported onError.
		 */
		public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
		{
			try
			{
				handleSurfaceChange(holder, w, h);
			}
			catch (Throwable t) {}
		}
		
		public final void surfaceCreated(SurfaceHolder holder)
		{
			try
			{
				handleSurfaceChange(holder, 0, 0);
			}
			catch (Throwable t) {}
		}
		
		public final void surfaceDestroyed(SurfaceHolder holder)
		{
			try
			{
				handleSurfaceChange(null, 0, 0);
			}
			catch (Throwable t) {}
		}
		
		//
		// Player thread
		//
		
		public final void run()
		{
			// check is the next sample time, 0 meaning not yet armed; mediaTime is the last
			// position seen; first means the next movement should fire onPlaying.
			long check = 0;
			int mediaTime = 0;
			boolean first = false;
			long lastChange = 0L;
			for (;;) {
				boolean firePlayingEvent = false;
				long now;
				try {
					int i;
					synchronized (this) {
						if (this.closed) return;
						// Not playing or not prepared: wait for a notifyAll, then rearm from
						// scratch.
						if (!this.desired.started || !this.actual.prepared) {
							wait();
							check = 0L;
							continue;
						}
						now = SystemClock.uptimeMillis();
						// Woken too early, so wait out the remainder until check.
						if (now < check) {
							wait(check - now);
							continue;
						}
						int nowTime = this.player.getCurrentPosition();
						// Arming pass: the baseline position is 0, and the first real sample comes
						// 5 ms later, because continue skips the 1000 ms step below.
						if (check == 0L) {
							first = true;
							mediaTime = 0;
							lastChange = now;
							check = now + 5L;
							continue;
						}
						try {
							// Movement fires onPlaying on the first change after arming or after a
							// stall.
							if (nowTime != mediaTime) {
								if (first) {
									first = false;
									firePlayingEvent = true;
								}
								i = -1;
								mediaTime = nowTime;
								lastChange = now;
							} else {
								// No progress: report how long the position has stood still
								i = (int) (now - lastChange);
								// Example: a position unchanged since 2500 ms ago gives i 2500 and
								// onBuffering(2); a stall under one second reports 0.
								first = true;
							}
						} catch (Throwable e) {
							this.media.log.record("media.run", e);
							throw new IllegalMonitorStateException();
						}
					}
					
					// Callbacks run after the lock is released; i of -1 means the position
					// advanced.
					if (i > 0) callbacks.onBuffering(m_playbackwrapper, i / 1000);
					
					if (firePlayingEvent) {
						System.out.println("***onPlaying****");
						this.callbacks.onPlaying(this.m_playbackwrapper);
					}
				} catch (Throwable e) {
					this.media.log.record("media.run", e);
					return;
				}
				// Following samples are one second apart.
				check = now + 1000L;
			}
		}
		
		//
		// Unsupported playback operations
		//
		
		public final boolean start(String url, MediaOptions options) {return false;}
		public final boolean playlist(String list, MediaOptions options) {return false;}
		public final boolean queuelist(String url)	{return false;}
		public final boolean setClosedCaption(Object caption) {return false;}
		public final String[] getSubtitleLanguage() {return null;}
		public final void setVideoAreaClear(boolean clear) {}

		public final Notification getCallback()
		{
			return callbacks;
		}
		public final synchronized void setCallback(Notification callback)
		{
			callbacks = callback;
		}
		public final void setDisplaySize(int width, int height)
		{
			// Kept as the desired surface size; the next transition applies it to the surface.
			try
			{
				synchronized (this)
				{
					this.desired = this.desired.setSurfaceSize(width, height);
					transition();
				}
			}
			catch (Exception x)
			{
				onError(x.toString());
			}
		}

		
		/**
		 * While started, seeks the player directly without updating actual; otherwise stores the
		 * position, which the start step applies with a seek. The long is cast to int, so values
		 * above Integer.MAX_VALUE wrap.
		 */
		public final void setMediaTime(final long n)
		{
			synchronized (this)
			{
				if (this.actual.started)
				{
					this.player.seekTo((int) n);
				}
				else this.desired = this.desired.setMediaTime((int) n);
			}
		}
		
		/**
		 * Unlike start, this neither sets desired.prepared nor fires onStarted.
		 */
		public final void resume()
		{
			try
			{
				synchronized (this)
				{
					if (!this.desired.started)
					{
						this.desired = this.desired.setStarted(true);
						transition();
						notifyAll();
					}
				}
			}
			catch (Exception x)
			{
				onError(x.toString());
			}
		}
		
		/**
		 * Same state change as stop, but it reports onPaused; a call when not started does nothing
		 * and fires nothing.
		 */
		public final void pause() {
			try {
				synchronized (this) {
					if (!this.desired.started) return;
					this.desired = this.desired.setStarted(false);
					transition();
					notifyAll();
				}
				this.callbacks.onPaused(m_playbackwrapper);
			}
			catch (Exception x) {
				onError(x.toString());
			}
		}
		
		/**
		 * Setting prepared undoes the cleared flag left by a stop of a stream with no positive
		 * duration. onStarted is fired here only if the stream was already prepared, and otherwise
		 * onPrepared fires it.
		 */
		public final void start() {
			try {
				boolean completeStart = false;
				
				synchronized (this) {
					if (this.desired.started) return;
					this.desired = this.desired.setPrepared(true).setStarted(true);
					transition();
					completeStart = this.actual.prepared;
					notifyAll();
				}
				
				if(completeStart)
				{
					this.callbacks.onStarted(m_playbackwrapper);
				}
			}
			catch (Exception x) {
				onError(x.toString());
			}
		}
		
		/**
		 * transition pauses a stream with a positive duration, otherwise it stops and unloads it;
		 * either way onStopped follows.
		 */
		public final void stop() {
			try {
				synchronized (this) {
					if (!this.desired.started) return;
					this.desired = this.desired.setStarted(false);
					transition();
					notifyAll();
				}
				this.callbacks.onStopped(this.m_playbackwrapper);
			}
			catch (Exception x) {
				onError(x.toString());
			}
		}
		
		//
		// Utilities
		//
		public String toString() {
			return "AndroidMedia.Playback." + System.identityHashCode(this);
		}
	}
	
	/**
	 * Immutable snapshot of player configuration; each setter returns a modified copy.
	 */
	public static final class PlayerState
	{
		public PlayerState(AndroidMedia media, String url, SurfaceHolder surface, 
				int surfaceWidth, int surfaceHeight, boolean audioOnly, boolean prepared, boolean started, int mediaTime)
		{
			this.media = media;
			this.url = url;
			this.surface = surface;
			this.surfaceWidth = surfaceWidth;
			this.surfaceHeight = surfaceHeight;
			this.audioOnly = audioOnly;
			this.prepared = prepared;
			this.started = started;
			this.mediaTime = mediaTime;
		}

		/**
		 * Keeps surface and size but clears URL, audio-only, prepared, started and position.
		 */
		public final PlayerState removeUrl()
		{
			return new PlayerState(this.media, null, this.surface,
					this.surfaceWidth, this.surfaceHeight, false, false, false, 0);
		}
		
		/**
		 * Also zeroes the surface size, so the size step never runs for audio-only streams.
		 */
		public final PlayerState setAudioOnly()
		{
			return new PlayerState(this.media, this.url, this.surface, 0, 0, true,
				this.prepared, this.started, this.mediaTime);
		}
		
		public final PlayerState setMediaTime(int n)
		{
			return new PlayerState(this.media, this.url, this.surface,
					this.surfaceWidth, this.surfaceHeight, this.audioOnly,
					this.prepared, this.started, n);
		}

		public final PlayerState setPrepared(boolean prepared)
		{
			return new PlayerState(this.media, this.url, this.surface,
					this.surfaceWidth, this.surfaceHeight, this.audioOnly,
					prepared, this.started, this.mediaTime);
		}

		public final PlayerState setStarted(boolean started)
		{
			return new PlayerState(this.media, this.url, this.surface,
					this.surfaceWidth, this.surfaceHeight, this.audioOnly,
					this.prepared, started, this.mediaTime);
		}
		
		public final PlayerState setSurface(SurfaceHolder surface)
		{
			return new PlayerState(this.media, this.url, surface, this.surfaceWidth,
					this.surfaceHeight, this.audioOnly, this.prepared, this.started,
					this.mediaTime);
		}
		
		/**
		 * Clears audioOnly, as setUrl does, so a stream that reports a size is treated as video
		 * again.
		 */
		public final PlayerState setSurfaceSize(int w, int h)
		{
			return new PlayerState(this.media, this.url, this.surface, w, h, false,
					this.prepared, this.started, this.mediaTime);
		}
		
		public final PlayerState setUrl(String url)
		{
			return new PlayerState(this.media, url, this.surface, this.surfaceWidth,
					this.surfaceHeight, false, this.prepared, this.started, this.mediaTime);
		}
		
		final AndroidMedia media;
		public final String url;
		public final SurfaceHolder surface;
		public final int surfaceWidth;
		public final int surfaceHeight;
		public final boolean audioOnly;
		public final boolean prepared;
		public final boolean started;
		public final int mediaTime;
	}

	
}
