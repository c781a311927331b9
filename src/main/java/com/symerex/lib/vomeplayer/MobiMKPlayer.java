/*
 * Wraps a native streaming engine behind the Media playback interface. MobiMKPlayer is the
 * factory: its constructor refreshes the engine's .cfg files in app storage from the APK assets
 * and sets proxy system properties. It also stores the handler, manager, device and DRM bridge in
 * static fields that each MediaPlayer it creates reads. Each MediaPlayer keeps a desired and a
 * current state word. Public calls and surface or engine callbacks mostly change the desired side
 * and signal a dedicated worker thread, whose handleMessage compares the two words and drives the
 * engine (open, run, pause, seek, stop, release) until they match. Surface and view work is posted
 * to the main looper.
 */
package com.symerex.lib.vomeplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symerex.client.android.NetworkHandler;
import com.symerex.client.luaj.android.UiBridge;
import com.symerex.client.sys.device.AndroidDevice;
import com.symerex.client.sys.media.AndroidMedia.AndroidMediaScreenHooks;
import com.symerex.client.sys.media.AndroidMedia.AndroidPlayback;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.net.NetworkSettings;
import com.telvinex.vome.vome2player;
import com.telvinex.vome.vome2player.ErrorType;
import com.telvinex.vome.vome2player.IVomeEvt;
import com.telvinex.vome.vome2player.IVomeStatus;
import com.telvinex.vome.vome2player.OnEventListener;
import com.telvinex.vome.vome2player.TrackNotifyEvt;
import com.telvinex.vome.vome2player.VideoSizeChangeEvt;
import com.telvinex.vome.vome2player.VomeBufferingEvt;
import com.telvinex.vome.vome2player.VomeMsg;
import com.telvinex.vome.vome2player.VomeStatusEvt;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;
import org.json.JSONTokener;

import unnamed.ByteArrayData;
import com.symerex.client.sys.Media.MediaOptions;
import com.symerex.client.sys.Media.Notification;
import com.symerex.client.sys.Media.Playback;
import unnamed.PlayerDevice;
import unnamed.ResourceHelper;

/**
 * Factory for MediaPlayer instances; the static fields filled by its constructor and setMobiDrm
 * are shared by every player, so a later factory overwrites them for players that already exist.
 */
public class MobiMKPlayer implements Media
{
	/**
	 * Compile-time switch for debugMsg; while false, callers still build the text but nothing is
	 * printed.
	 */
	public static final boolean DEBUG_LOG = false;

	/**
	 * Main-looper handler, recreated by each factory constructor; players post surface and view
	 * work through it because those calls must run on the UI thread.
	 */
	static Handler  			m_handler 	= null;
	static AndroidMediaPlayerManager m_manager = null;
	/**
	 * DRM bridge set through setMobiDrm; a player's init pass reads its device id and key path, so
	 * it has to be set before the first player handles its INIT request.
	 */
	static UiBridge 			m_drm 		= null;
	/**
	 * Device from the manager; players cast it to AndroidDevice to register themselves and to
	 * query HDMI and TV-out connections.
	 */
	static PlayerDevice 		m_device 	= null;
	private AndroidMediaScreenHooks m_screenHooks = null;
	private Context m_activity   = null;

	/**
	 * A constructor for the player factory. It sets variables to its default states.
	 * 
	 * @param manager
	 *            the media player manager providing the activity, screen hooks and device
	 */
	public MobiMKPlayer (AndroidMediaPlayerManager manager)
	{
		// The order matters: _removeOldCfgs deletes every .cfg file in the files directory, so it
		// has to run before the copies below or it would remove them.
		m_activity   = manager.getActivity ();
		m_screenHooks = manager.getScreenHooks ();
		m_handler    = new Handler(Looper.getMainLooper());
		m_device     = manager.getDevice();
		m_manager    = manager;

		_removeOldCfgs (manager.getActivity ());

		// Each asset is copied on its own, so a missing one only logs and the rest are still
		// copied.
		_copyFromAPK ("mkvome2.cfg", m_activity);
		_copyFromAPK ("vomobiCodec.cfg", m_activity);
		_copyFromAPK ("vomobiMP.cfg", m_activity);
		_copyFromAPK ("vomobiVOME2.cfg", m_activity);
		System.out.println("MobiMKPlayer m contrcuctor");
		String proxy = AndroidUtil.getSprintProperty(m_activity,414);
		if (proxy != null && !"0.0.0.0".equals(proxy))
		{
			System.setProperty ("PgdlProxyHost", proxy);
		}
		// The port is handled the same way, with "0" skipped.
		proxy = AndroidUtil.getSprintProperty(m_activity,415);
		if (proxy != null && !"0".equals(proxy))
		{
			System.setProperty ("PgdlProxyPort", proxy);
		}
	}

	/**
	 * Streams one asset into the app files directory in 4 KB chunks, replacing any file of that
	 * name; any exception is reduced to a log line so construction continues.
	 */
	private void _copyFromAPK (String file, Context activity)
	{
		try
		{
			String dst = activity.getFilesDir () + "/";
			InputStream in              = activity.getAssets ().open (file);
			FileOutputStream fileOutput = new FileOutputStream (new File(dst + file));
			byte[] buf = new byte [4*1024];
			int    len;

			while((len = in.read(buf)) !=-1)
			{
				fileOutput.write(buf,0,len);
			}
			fileOutput.flush();
			fileOutput.close();
		}
		catch (Exception e)
		{
			System.out.println ("MobiMKPlayer: Error copying file from apk: " + file);
		}
	}


	/**
	 * Deletes every file ending in .cfg directly inside the files directory, so the copies that
	 * follow start fresh.
	 */
	private void _removeOldCfgs (Context context)
	{
		File path = new File (context.getFilesDir ().toString ());
		if (path.isDirectory ())
		{
			File list[] = path.listFiles (new FileFilter ()
			{
				public boolean accept (File pathname)
				{
					return pathname.getName ().endsWith (".cfg");
				}
			});

			for (File file : list)
			{
				file.delete ();
			}
		}
	}

	static public void debugMsg(String murli)
	{
		if(DEBUG_LOG)
		{
			System.out.println(murli);
		}
	}


	/**
	 * Each call builds a new MediaPlayer; the manager's playback wrapper, not the player itself,
	 * is what every notification callback receives.
	 */
	@Override
	public Playback player (String url, Notification notifications, MediaOptions options)
	{
		System.out.println (" CREATING VOME INTERNAL PLAYBACK");
		return new MediaPlayer (url, notifications, options,m_activity,m_screenHooks,m_manager.getPlaybackWrapper());
	}

	/**
	 * Always returns null; the factory keeps no reference to the players it creates.
	 */
	public Playback getCurrentPlayback ()
	{
		return null;
	}


	public static void setMobiDrm (UiBridge mDrm)
	{
		m_drm = mDrm;
	}

	/**
	 * A class encapsulating a media player using the VomePlayer library
	 * 
	 * It will use the vomeplayer interface when it is built and assigned to the
	 * playback at content presentation time. It will process its own IO and cause
	 * callbacks when appropriate.
	 */
	public static class MediaPlayer implements OnEventListener, SurfaceHolder.Callback, AndroidPlayback, Runnable
	{
		/**
		 * State flags live in the low byte of m_desiredState and m_currentState, and bits 8 and up
		 * hold the seek time (see _SetTime and _QueryTime), so no flag may go above 0x80.
		 */
		private static final int STFLG_INIT = 0x00000001;
		private static final int STFLG_PLAY = 0x00000002;
		private static final int STFLG_ERROR = 0x00000004;
		private static final int STFLG_CLOSE = 0x00000008;
		/**
		 * Set when the surface is destroyed during playback; while it is set the engine is not
		 * run, and surfaceCreated clears it and reports the player resumable.
		 */
		private static final int STFLG_PRMPT = 0x00000010;
		private static final int STFLG_STOP = 0x00000020;

		/**
		 * Minimum gap in ms between getMediaTime calls that wake the worker to refresh the
		 * position.
		 */
		private static final int RQST_TIMEMAX = 500;

		/**
		 * Buffer limits are sent as Min and Ths. INITMINBUFFER is used at open, and Min is raised
		 * to MINBUFFER after buffering first reaches 100%. URLs containing "live" use the LIVE
		 * threshold and all others the VOD one.
		 */
		private static final int PLYSETTING_INITMINBUFFER = 3000;
		private static final int PLYSETTING_MINBUFFER = 6000;
		private static final int PLYSETTING_VODTHSBUFFER = 40000;
		private static final int PLYSETTING_LIVETHSBUFFER = 12000;

		private static final int PLYSETTING_USEPIPELINE = 10; /* Use Pipe-line / pipe-line-max */
		private static final int PLYSETTING_BA_LOWER = 110;   /* Bandwidth adaption lower limit */
		private static final int PLYSETTING_BA_UPPER = 120;   /* Bandwidth adaption upper limit */
		/**
		 * Passed as Timeout to MK_Player_Net_SetTimeout.
		 */
		private static final int SOCKET_TIMEOUT = 10000;

		/**
		 * Track event codes checked in onEvent: ItemStart on track 0 reports a URL change, and
		 * FragEnd reports media stats.
		 */
		private static final int MK_kTrackEvent_FragStart = 5;
		private static final int MK_kTrackEvent_FragEnd = 6;
		private static final int MK_kTrackEvent_ItemStart = 7;
		private static final int MK_kTrackEvent_ItemEnd = 8;
		private static final int MK_kTrackEvent_PlaylistStart = 9;
		private static final int MK_kTrackEvent_PlaylistEnd = 10;

		/**
		 * The desired interface is changed by onNetworkInterfaceChanged, and the current one is
		 * what was last sent to the engine; the worker sends MK_Player_Net_SetActiveIFs whenever
		 * they differ.
		 */
		private String m_desiredNetIfc = "";
		private String m_currentNetIfc = "";

		private Thread 			 m_vomeThread    = null; /* thread context */
		private vome2player      m_vomePlayer 	 = null; /* Player implementation */
		private Context 		 m_activity 	 = null; /* Android activity */
		private Notification m_notifications = null;
		/**
		 * Monitor the worker waits on; it guards m_waitLockRqst and is separate from the player's
		 * own monitor, which guards the state fields.
		 */
		private Object 			 m_waitLock 	 = null;
		private MediaOptions  m_options 		 = null;
		private SurfaceHolder 	 m_surfaceHolder = null;
		/**
		 * Surface the engine should draw to; handleMessage calls setDisplay whenever it differs
		 * from m_surfaceHolder, the one already applied.
		 */
		private SurfaceHolder 	 m_desiredSurface= null;
		private SurfaceView 	 m_videoView 	 = null;
		/**
		 * URLs added by queuelist, handed to the engine and dropped on the next handled message.
		 */
		private Vector           m_desiredPlaylstAdd = null;
		private AndroidMediaScreenHooks m_scrnHooks = null;
		/**
		 * Last position read from the engine; -1 until the worker first reads it.
		 */
		private int              m_playbackTime  = -1;
		/**
		 * -1 means not yet known; the worker keeps asking the engine until it returns something
		 * else.
		 */
		private int              m_duration      = -1;
		private String           m_url           = null;
		private int m_waitLockRqst  = 0; /* num requests for thread waiting */
		private int m_currentState  = 0; /* Actual state of the player */
		private int m_desiredState  = 0; /* Wanted state of the player */
		private int m_volume        = 100;
		private int m_desiredVolume = 100;
		private long m_lastBufferEvt = 0;
		private long m_lastTimeRqst = 0;
		private Playback m_playbackwrapper = null;
		/**
		 * Shared by all players, only to number the worker thread names.
		 */
		private static int threadCount = 0;
		/**
		 * Raw JSON from MK_Player_GetPosition, parsed later by getfmp4position.
		 */
		private String m_fmp4Position = "";
		/**
		 * The system TV-out setting saved at construction is restored on pause, stop and close;
		 * appTvOutState, from the options, is applied on start and resume.
		 */
		private boolean sysTvOutState;
		private boolean appTvOutState;

		/**
		 * Read once from the policy list at construction and passed with every setDisplay.
		 */
		private boolean m_use24BitColor;

		/**
		 * A constructor for a media player. It sets variables to its default states.
		 *
		 * @param url
		 *            the URL to fetch.
		 * @param notifications
		 *            an instance to callback state changes
		 * @param options
		 *            options to config the playback.
		 * @param activity
		 *            the activity context.
		 */
		public MediaPlayer (String url, final Notification notifications, final MediaOptions options,
		    final Context activity,AndroidMediaScreenHooks scrnhooks,final Playback playbackwrapper)
		{
			// Created before the worker starts, because run() synchronizes on it at once.
			m_waitLock       = new Object ();
			m_notifications  = notifications;
			m_activity       = activity;
			m_scrnHooks      = scrnhooks;
			m_url            = ((url.indexOf("/") == 0) ? ("file://"+url) : url);
			m_options        = options;
			m_playbackwrapper = playbackwrapper;
			m_surfaceHolder = null;
			MobiMKPlayer.debugMsg("******NEW VOME Player Called*******");

			// Broadcasts a pause command to the music service action before this player starts.
			Intent intent = new Intent ("com.android.music.musicservicecommand");
			intent.putExtra ("command", "pause");
			activity.sendBroadcast (intent);
			m_use24BitColor = use24BitColor (m_options.policy);
			NetworkSettings.apply (activity, 2000, options);

			// Saves the system TV-out state before it is overridden with the option value.
			sysTvOutState = AndroidUtil.GetTVOut (activity);
			appTvOutState = m_options.tvout;
			AndroidUtil.SetTVOut (appTvOutState,activity);

			((AndroidDevice)MobiMKPlayer.m_device).setPlayback (this);
			// Registers this player with NetworkHandler and takes its current network type as the
			// first desired interface.
			NetworkHandler.setPlayback (this);
			m_desiredNetIfc = NetworkHandler.getNetworkType ();
			/*
			   Creating and attaching surface can/should only be accomplished on the
			   UI thread. Use it rather than the media thread.
			 */
			MobiMKPlayer.m_handler.post (new Runnable()
			{
				@Override
				public void run ()
				{
					// When the hooks supply no view, a new SurfaceView is made and the desired
					// surface stays null until surfaceCreated fires; a supplied view's holder is
					// used right away.
					SurfaceHolder     surface  = null;
					SurfaceView       video    = (SurfaceView)((AndroidMediaScreenHooks)m_scrnHooks).getVideo ();

					if (video == null)
					{
						video = new SurfaceView (activity);
						surface = video.getHolder();
					}
					else
					{
						surface = video.getHolder();
						synchronized (MediaPlayer.this)
						{
							m_desiredSurface = surface;
						}
					}

					// Registering this player as the callback routes surfaceCreated,
					// surfaceChanged and surfaceDestroyed here, which drive m_desiredSurface and
					// the preempt flag.
					surface.addCallback (MediaPlayer.this);
					surface.setType(SurfaceHolder.SURFACE_TYPE_GPU);
					m_videoView = video;
					if (null != m_scrnHooks && null != video)
						m_scrnHooks.addVideo (video);
				}
			});

			/* flag the vome engine needs initialized */
			m_desiredState = _SetState (m_desiredState, STFLG_INIT);

			// The worker starts only after INIT is flagged, so its first pass opens the engine.
			m_vomeThread = new Thread (this, "MediaPlayer-" + ++threadCount);
			m_vomeThread.start ();
			/* send a message to the MediaThread to handle its work later */
			_SignalMediaThread ();

			System.out.println(" END OF VOME player constructor");
		}


		/**
		 * Gets the duration of the stream
		 */
		public int getDuration ()
		{
			// Returns the cached value; while it is still -1 the worker is woken so that its next
			// pass asks the engine again.
			int retVal;
			synchronized (this)
			{
				retVal = m_duration;
			}

			if (m_duration == -1)
				_SignalMediaThread ();
			return (retVal);
		}

		@Override
		public void onCallInProgressChanged (boolean inProgress)
		{
		}

		@Override
		public void onNetworkInterfaceChanged (String name)
		{
			// Only records the name; the worker compares it with m_currentNetIfc and passes any
			// change to the engine.
			synchronized (this)
			{
				m_desiredNetIfc = name;
			}
		}

		@Override
		public void onTvOutStateChanged (boolean state)
		{
			synchronized (this)
			{
				// When the options forbid TV-out and a cable is attached, the desired PLAY flag is
				// cleared so the worker pauses; the error is reported only if the engine was
				// actually playing.
				if (!m_options.tvout && state)
				{
					m_desiredState = _ClearState (m_desiredState, STFLG_PLAY);
					if (_isStateSet (m_currentState, STFLG_PLAY))
					{
						m_notifications.onProtocolError (m_playbackwrapper,
						                         "HDMI/TV-out cable plugged in",
						                         2264924161L);
					}
				}
			}

			// Signals in every case so the worker applies any change.
			_SignalMediaThread ();
		}

		/**
		 * Gets the current position after a resume call is made.
		 */
		public long getMediaTime ()
		{
			// Throttles worker wakeups: the first call counts as RQST_TIMEMAX elapsed and signals,
			// and later calls signal only when 500 ms or more have passed since the last signal.
			// For example, calls at 0, 200 and 600 ms signal at 0 and 600. The value returned is
			// the last one the worker stored.
			long diffTime, timeNow;
			timeNow = System.currentTimeMillis();
			MobiMKPlayer.debugMsg("******Media Time Requested******");

			if (m_lastTimeRqst != 0)
			{
				diffTime = ((timeNow - m_lastTimeRqst));
				MobiMKPlayer.debugMsg("Media Time: Last Call:" + diffTime);
			}
			else
			{
				diffTime = RQST_TIMEMAX;
				m_lastTimeRqst = System.currentTimeMillis();
			}

			if (diffTime >= RQST_TIMEMAX)
			{
				m_lastTimeRqst = timeNow;
				_SignalMediaThread ();
			}

			synchronized (this)
			{
				return m_playbackTime;
			}
		}

		/**
		 * Returns video view if not using the screen hooks
		 * 
		 * @return instance of view
		 */
		public Object getVideoView ()
		{
			return (null);
		}

		/**
		 * Gets the current volume
		 */
		public int getVolume ()
		{
			synchronized (this)
			{
				return m_volume;
			}
		}

		/**
		 * Is the current state playing
		 */
		public synchronized boolean isPlaying ()
		{
			// Reflects the engine, not the request: true only after the worker has run the engine
			// successfully.
			return _isStateSet (m_currentState, STFLG_PLAY);
		}

		@Override
		public void onEvent (IVomeEvt evt)
		{
			// Dispatches engine events by message id; each case casts the event to the subclass
			// that message carries.
			VomeMsg evtId = evt.QueryEvt();
			switch (evtId)
			{
				case EMK_EVENT_UNDEFINED:
				{
					MobiMKPlayer.debugMsg ("Undefined Vome Evt Message");
					m_notifications.onStatus(m_playbackwrapper,
					                        "Undefined Vome Evt Message");
					break;
				}

				case EMK_EVENT_ENGINE_ERROR:
				{
					VomeStatusEvt errEvt = (VomeStatusEvt) evt;
					IVomeStatus evtStatus = errEvt.QueryStatus();

					if (evtStatus.IsError ())
					{
						MobiMKPlayer.debugMsg ("Vome/MediaKit Error Message code="
						                + Integer.toHexString (evtStatus.QueryCode ()));

						// Only MKLIB-type errors are fatal: they release the wake lock, report the
						// code as an unsigned 32-bit value and set ERROR, so the next handled pass
						// requests close. Other errors become status text.
						if (evtStatus.QueryType () == ErrorType.EMK_ERROR_MKLIB)
						{
							_setBackLightOff (30);
							m_notifications.onProtocolError (m_playbackwrapper, "MK ERROR:"
							                        + Integer.toHexString (evtStatus.QueryCode ()),
							                        (evtStatus.QueryCode () & 0xFFFFFFFFL));
							m_currentState = _SetState (m_currentState, STFLG_ERROR);
						}
						else
						{
							m_notifications.onStatus(m_playbackwrapper, "VOME ERROR:"
							                        + Integer.toHexString (evtStatus.QueryCode ()));
						}
					}
					break;
				}

				case EMK_EVENT_PLAY_COMPLETE:
				{
					MobiMKPlayer.debugMsg ("End of stream data event");
					m_notifications.onEndOfMedia(m_playbackwrapper);
					break;
				}

				case EMK_EVENT_BUFFERING_UPDATE:
				{
					// Buffering time is reported at most once per second: the first event starts
					// the clock, and a later event reports the elapsed ms once that reaches 1000.
					// For example, events at 0, 400 and 1200 ms report 1200 at the third. At 100%
					// the clock resets and Min is raised to PLYSETTING_MINBUFFER.
					int bufferPercent, bufferingTime;
					long currentTime, timeSpentBuffering;
					VomeBufferingEvt vomeBufferingEvt = (VomeBufferingEvt) evt;
					bufferPercent = vomeBufferingEvt.QueryPercentage();
					currentTime = System.currentTimeMillis ();

					timeSpentBuffering = (currentTime - m_lastBufferEvt);

					MobiMKPlayer.debugMsg ("Buffering event " + bufferPercent);

					if (m_lastBufferEvt == 0)
					{
						m_lastBufferEvt = currentTime;
						timeSpentBuffering = 0;
					}

					if (timeSpentBuffering >= 1000)
					{
						bufferingTime   = (int)timeSpentBuffering;
						m_lastBufferEvt = currentTime;
						m_notifications.onBuffering(m_playbackwrapper, bufferingTime);
					}

					if (bufferPercent == 100)
					{
						m_lastBufferEvt = 0;
						m_notifications.onStatus(m_playbackwrapper, "BUFFERING COMPLETE");

						if(m_url.contains("live"))
							m_vomePlayer.nativeMKSetOption ("MK_Player_Media_SetBufferLimits",
								"{\"Min\":" + PLYSETTING_MINBUFFER + ",\"Ths\":" +
								PLYSETTING_LIVETHSBUFFER + "}");
						else
							m_vomePlayer.nativeMKSetOption ("MK_Player_Media_SetBufferLimits",
								"{\"Min\":" + PLYSETTING_MINBUFFER + ",\"Ths\":" +
								PLYSETTING_VODTHSBUFFER + "}");
					}

					break;
				}

				case EMK_EVENT_SET_VIDEOSIZE:
				{
					VideoSizeChangeEvt videoSizeChangeEvt = (VideoSizeChangeEvt) evt;
					int videoWidth = videoSizeChangeEvt.GetWidth();
					int videoHeight = videoSizeChangeEvt.GetHeight();

					// Resizes the surface through the UI thread before telling the listener the
					// new size.
					_changeScreenSize(videoWidth,videoHeight);

					m_notifications.onSizeAvailable(m_playbackwrapper, videoWidth,
					                                        videoHeight);

					MobiMKPlayer.debugMsg ("Video size event" + videoWidth + "x" + videoHeight);
					break;
				}

				case EMK_EVENT_TRACK_EVENT:
				{
					MobiMKPlayer.debugMsg("EMK_EVENT_TRACK_EVENT");

					TrackNotifyEvt trackNotifyEvt = (TrackNotifyEvt) evt;
					int trackIndex        = trackNotifyEvt.GetTrackIndex();
					int trackEvent        = trackNotifyEvt.GetTrackEvent();
					String trackEventName = trackNotifyEvt.GetTrackEventName();

					// ItemStart on track 0 carries JSON whose "Url" is reported as the new URL; a
					// parse failure only prints the stack trace.
					if (trackIndex == 0 && trackEvent == MK_kTrackEvent_ItemStart)
					{
						if (trackEventName != null)
						{
							try
							{
								JSONObject jObject = new JSONObject(trackEventName);
								MobiMKPlayer.debugMsg(" URL CHANGE =" + jObject.getString("Url"));
								m_notifications.onUrlChanged(m_playbackwrapper, jObject.getString("Url"), 0.0F);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							/* no event details: report an empty URL */
							m_notifications.onUrlChanged (m_playbackwrapper, "", 0.0F);
						}
					}
					else if (trackEvent==MK_kTrackEvent_FragEnd)
					{
						// FragEnd on any track passes the event text through unchanged as media
						// stats.
						if (trackEventName != null)
						{
							try
							{
								m_notifications.onMediaStats (m_playbackwrapper, trackEventName);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					break;
				}

				case EMK_EVENT_MKLIB_EVENT:
				{
					MobiMKPlayer.debugMsg("MKLib event" + evt);
					break;
				}
			}
		}

		/**
		 * Pauses playback.
		 */
		public void pause ()
		{
			// Restores the system TV-out state and clears desired PLAY; onPaused fires right away,
			// before the worker has paused the engine.
			MobiMKPlayer.debugMsg ("******pause Called*******");
			AndroidUtil.SetTVOut (sysTvOutState,m_activity);
			synchronized (this)
			{
				/* flag it needs paused */
				m_desiredState = _ClearState (m_desiredState, STFLG_PLAY);
			}

			// Releases the wake lock with no delay.
			_setBackLightOff (0);
			/* send a message to the MediaThread to handle its work later */
			_SignalMediaThread ();
			m_notifications.onPaused(m_playbackwrapper);
		}

		public boolean playlist (String url, MediaOptions options)
		{
			// Ignores its arguments and always returns true.
			MobiMKPlayer.debugMsg ("******playlist Called*******");
			return (true);
		}

		public boolean queuelist (String url)
		{
			// Creates the queue on first use; the engine only receives the URLs on the next
			// handled pass.
			synchronized (this)
			{
				if (m_desiredPlaylstAdd == null)
				{
					m_desiredPlaylstAdd = new Vector();
				}

				m_desiredPlaylstAdd.add(url);
			}

			return(true);
		}

		/**
		 * Resumes playback.
		 */
		public void resume ()
		{
			MobiMKPlayer.debugMsg ("******resume Called*******");
			// Applies the app TV-out setting, requests PLAY and takes the wake lock; the engine
			// itself is run by the worker.
			AndroidUtil.SetTVOut (appTvOutState,m_activity);
			synchronized (this)
			{
				/* flag it needs played */
				m_desiredState = _SetState (m_desiredState, STFLG_PLAY);
			}

			_setBackLightOn ();

			/* send a message to the MediaThread to handle its work later */
			_SignalMediaThread ();
		}

		public void run ()
		{
			// Worker loop: it sleeps while no requests are counted, then takes the count and
			// resets it under the lock, so requests signalled during handling wait for the next
			// round. handleMessage runs once per counted request; a true result or any exception
			// ends the thread.
			boolean      stop  = false;
			/**
			 * Handle any work on this schedule: QUEUE -> HANDLE WORK -> WAIT -> HANDLE WORK
			 */
			while (stop == false)
			{
				try
				{
					synchronized (m_waitLock)
					{
						// Checking the count before waiting means a signal sent while the previous
						// batch ran is not lost.
						if (m_waitLockRqst == 0)
							m_waitLock.wait ();
					}

					int rqsts = 0;

					synchronized (m_waitLock)
					{
						rqsts = m_waitLockRqst;
						m_waitLockRqst = 0;
					}

					/* handle the pending requests outside the lock */
					for (int x = 0 ; x < rqsts && !stop ; x++)
					{
						stop = this.handleMessage ();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace ();
					break;
				}
			}
		}

		public void close ()
		{
			// Requests CLOSE; the worker stops and releases the engine later, while onClosed and
			// the TV-out restore happen now on the caller's thread.
			MobiMKPlayer.debugMsg ("******Close Called*******");
			/* flag it needs closed */
			synchronized (this)
			{
				m_desiredState = _SetState (m_desiredState, STFLG_CLOSE);
			}

			_SignalMediaThread ();
			m_notifications.onClosed (m_playbackwrapper);
			AndroidUtil.SetTVOut (sysTvOutState,m_activity);
		}

		/**
		 * One worker pass: it copies both state words and the wanted volume, surface and interface
		 * under the lock, then works outside it. Cases are handled in priority order: already
		 * closed, close, stop, then the normal path. Returns true only when the thread should end.
		 */
		public boolean handleMessage ()
		{
			boolean stop = false;
			int desiredState, currentState;
			int currentVolume, desiredVolume;
			SurfaceHolder  surfaceHolder, desiredSurface;
			String desiredNet;

			synchronized (this)
			{
				desiredState   = m_desiredState;
				currentState   = m_currentState;
				currentVolume  = m_volume;
				desiredVolume  = m_desiredVolume;
				surfaceHolder  = m_surfaceHolder;
				desiredSurface = m_desiredSurface;
				desiredNet     = m_desiredNetIfc;
			}

			// XOR leaves the bits that differ, i.e. pending changes: desired INIT|PLAY (0x03)
			// against current INIT (0x01) gives 0x02, a pending play. Shifted right 8 bits, the
			// mask is nonzero only when the seek times differ.
			int stateMask = desiredState ^ currentState;
			boolean changedState   = (_QueryTime (stateMask) != 0) ? true : false;
			boolean changedVolume  = (currentVolume != desiredVolume) ? true : false;
			boolean changedSurface = (surfaceHolder != desiredSurface) ? true : false;
			MobiMKPlayer.debugMsg(" desiredState + current state and stateMask"
			                + desiredState + ":" + currentState + ":" + stateMask);

			// Once current holds CLOSE, every later pass just ends the thread.
			if (_isStateSet (currentState, STFLG_CLOSE))
			{
				MobiMKPlayer.debugMsg("Closed already");
				stop = true;
			}
			else if (_isStateSet (stateMask, STFLG_CLOSE))
			{
				MobiMKPlayer.debugMsg("Close Handled");
				// The engine is stopped only if it was opened and not already stopped, and it is
				// then released in either case.
				if (_isStateSet(currentState, STFLG_INIT) && !_isStateSet(currentState, STFLG_STOP))
				{
					m_vomePlayer.stop ();
				}

				m_vomePlayer.release ();
				// The view is removed on the UI thread unless the manager's flag says the surface
				// was destroyed.
				if(!AndroidMediaPlayerManager.m_surface_destroy)
				{
					m_handler.post (new Runnable()
					{
						@Override
						public void run ()
						{
							m_scrnHooks.removeVideo (m_videoView);
						}
					});
				}
				synchronized (this)
				{
					stop = true;
					m_currentState = _SetState (m_currentState, STFLG_CLOSE);
				}
			}
			else if(_isStateSet (stateMask, STFLG_STOP))
			{
				MobiMKPlayer.debugMsg ("Stop Handled");
				// Stops an opened engine and marks STOP; the engine object is kept for release on
				// close or reopen on a later play.
				if (_isStateSet(currentState, STFLG_INIT))
				{
					m_vomePlayer.stop ();
				}

				synchronized (this)
				{
					m_currentState = _SetState (m_currentState, STFLG_STOP);
					MobiMKPlayer.debugMsg (" AFTER STOP m_currentState =" + m_currentState);
					stop           = false;
				}
			}
			else
			{
				MobiMKPlayer.debugMsg (" state mask is not stop ");
				// After a fatal error the player requests its own close instead of going on.
				if (_isStateSet (currentState, STFLG_ERROR))
				{
					MobiMKPlayer.debugMsg (" error state, request to close ");
					m_desiredState = _SetState(m_desiredState, STFLG_CLOSE);
					stop           = false;
				}
				else
				{
					/* create a new player if needed */
					if (_isStateSet (stateMask, STFLG_INIT))
					{
						// INIT differs only until an open succeeds, so a failed open is tried
						// again on every later pass.
						MobiMKPlayer.debugMsg("INIT A NEW PLAYER");
						// With TV-out forbidden and HDMI or TV-out attached, the open is refused:
						// the error is reported, current is marked CLOSE and the thread ends.
						if (!m_options.tvout && (m_device.isHdmiConnected() || m_device.isTvOutConnected()))
						{
							m_notifications.onProtocolError (m_playbackwrapper,
							                         "HDMI/TV-out cable plugged in",
							                         2264924161L);
							m_currentState = _SetState (currentState, STFLG_CLOSE);
							return true;
						}
						/* create the VOME player */
						ResourceHelper helper = new ResourceHelper ();
						/* release any player left from an earlier open */
						if (m_vomePlayer != null)
						{
							m_vomePlayer.release ();
						}
						// The listener is registered before create and open, so events from them
						// reach onEvent.
						m_vomePlayer = new vome2player ();
						m_vomePlayer.setEventListener(this);
						m_vomePlayer.create (m_vomePlayer, m_activity);

						// The DRM device id is encoded by ResourceHelper and sent as {"DID":
						// "..."}; a null id skips the option.
						String did = m_drm.getDeviceId();
						if (did != null)
						{
							MobiMKPlayer.debugMsg ("Setting deviceId");
							did = "{\"DID\" : " + "\"" + helper.encode(new ByteArrayData(did.getBytes())) + "\"}";
							long retVal = m_vomePlayer.nativeMKSetOption ("MK_Player_MobiDRM_SetDeviceIDs", did);
							MobiMKPlayer.debugMsg ("Setting deviceId returned:" + retVal);
						}

						/* tell drm where we can get our private key file */
						String privateKeyLocation = m_drm.getPrivateKeyPath();
						// A nonzero return from the key-path option is reported as a protocol
						// error, but the open continues.
						if (privateKeyLocation != null)
						{
							privateKeyLocation = "{\"Path\" : " + "\"" + privateKeyLocation + "\"}";
							long privKeyFile = 0;
							privKeyFile = m_vomePlayer.nativeMKSetOption ("MK_Player_MobiDRM_SetKeyF",
							                privateKeyLocation);
							if(privKeyFile != 0)
							{
								m_notifications.onProtocolError(m_playbackwrapper, "PRIVATE KEY ERROR", (privKeyFile & 0xFFFFFFFFL));
							}
							MobiMKPlayer.debugMsg ("Set Private KeyFile location returned:" + privKeyFile);
						}

						/* if we have a license key, pass it to drm */
						if (null != m_options.license)
						{
							/* Use the local clock if no time is provided */
							long time = ((m_options.servertime == 0) ? _querySecureClock () : m_options.servertime);
							MobiMKPlayer.debugMsg ("Licese Key Set");
							// License bytes are encoded and sent with Now, which is the option's
							// server time or, when that is 0, the device clock in seconds; a
							// nonzero return is reported, but the open continues.
							String key = "{\"License\": " + "\"" + helper.encode(new ByteArrayData(m_options.license)) + "\", \"Now\":" + time + " }";
							long licenseKeyString = 0;
							licenseKeyString = m_vomePlayer.nativeMKSetOption ("MK_Player_MobiDRM_SetLicense", key);
							if(licenseKeyString != 0)
							{
								m_notifications.onProtocolError(m_playbackwrapper, "LICENSE ERROR", (licenseKeyString & 0xFFFFFFFFL));
							}
							MobiMKPlayer.debugMsg("Licese Key String set returned:" +licenseKeyString);
						}

						// The proxy option is sent only when useProxy is exactly 1.
						if(m_options.useProxy == 1)
						{
							m_vomePlayer.nativeMKSetOption ("MK_Player_HTTP_SetProxy",
							                "{ \"Host\": \"" + m_options.proxyHost + "\", \"Port\" : " + m_options.proxyPort + "}");
						}

						// Starts with the smaller initial Min; onEvent raises it after the first
						// full buffer.
						if(m_url.contains("live"))
							m_vomePlayer.nativeMKSetOption ("MK_Player_Media_SetBufferLimits",
							                "{\"Min\":" + PLYSETTING_INITMINBUFFER + ",\"Ths\":" +
							                PLYSETTING_LIVETHSBUFFER + "}");
						else
							m_vomePlayer.nativeMKSetOption ("MK_Player_Media_SetBufferLimits",
							                "{\"Min\":" + PLYSETTING_INITMINBUFFER + ",\"Ths\":" +
							                PLYSETTING_VODTHSBUFFER + "}");

						/* Set up MediaKit Player */
						MobiMKPlayer.debugMsg ("MK_Player_HTTP_GetUsePipelining set percent=" +
						                PLYSETTING_USEPIPELINE + " and returned:" +
						                m_vomePlayer.nativeMKSetOption ("MK_Player_HTTP_SetUsePipelining",
						                "{\"Enable\": true ,\"Value\":" + PLYSETTING_USEPIPELINE + "}"));
						MobiMKPlayer.debugMsg ("MK_Player_HTTP_SetBALimits set lower = " + PLYSETTING_BA_LOWER +
						                " and upper = " + PLYSETTING_BA_UPPER +
						                " returned:" + m_vomePlayer.nativeMKSetOption ("MK_Player_HTTP_SetBALimits",
						                "{\"Lower\":" + PLYSETTING_BA_LOWER + ", \"Upper\":" + PLYSETTING_BA_UPPER + "}"));

						MobiMKPlayer.debugMsg ("MK_Player_Net_SetTimeout set timeout = " + SOCKET_TIMEOUT +
						                " returned=:" +
						                m_vomePlayer.nativeMKSetOption ("MK_Player_Net_SetTimeout",
						                "{\"Timeout\":" + SOCKET_TIMEOUT + "}"));

						MobiMKPlayer.debugMsg ("m_options.policy = " + m_options.policy);

						// Policy entries are name and value pairs. Two names are handled here as
						// library options: CPU spin takes Enable as text, and the audio sink takes
						// AudioSinkBuffTime as an int and echoes it as status. Every other entry
						// goes straight to nativeMKSetOption, and a bad JSON value only skips its
						// entry.
						if (m_options.policy != null)
						{
							for (int mPo = 0; mPo < m_options.policy.length; mPo++)
							{
								MobiMKPlayer.debugMsg ( "Media Policy :" + m_options.policy[mPo][0] + ":" + m_options.policy[mPo][1]);
								if (m_options.policy[mPo][0].equalsIgnoreCase ("VOME_LIB_SetCPUSpin"))
								{
									try
									{
										String type = (new JSONObject (m_options.policy[mPo][1])).getString ("Enable");

										m_vomePlayer.nativeVomeLibSetOptions ("VOME_LIB_SetCPUSpin",(type != null) ? type : "false");
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
								else if (m_options.policy[mPo][0].equalsIgnoreCase ("VOME_LIB_SetAudioSinkBuffTime"))
								{
									try
									{
										int type = (new JSONObject (m_options.policy[mPo][1])).getInt ("AudioSinkBuffTime");

										m_vomePlayer.nativeVomeLibSetOptions ("VOME_LIB_SetAudioSinkBuffTime",Integer.toString(type));
										m_notifications.onStatus(m_playbackwrapper, "SET AUDIO BUF TIME TO:" + Integer.toString(type));
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
								else
								{
									m_vomePlayer.nativeMKSetOption (m_options.policy[mPo][0], m_options.policy[mPo][1]);
								}
							}
						}

						// Sends the interface before open; the same check runs again further down,
						// so changes made after init are applied too.
						if (!desiredNet.equals (m_currentNetIfc))
						{
							String activeIfs = ("{\"" + m_desiredNetIfc + "\": \"0.0.0.0\"}");
							m_vomePlayer.nativeMKSetOption ("MK_Player_Net_SetActiveIFs", activeIfs);

							synchronized (this)
							{
								m_currentNetIfc = m_desiredNetIfc;
							}
						}

						// A URL starting with "[" is opened with flag 1, any other with 0.
						long url_flag = (isJsonString (m_url)) ? 1 : 0;

						/* open the media url */
						if (!_HandleStatus (m_vomePlayer.open (m_url, url_flag)))
						{
							/* flag the vome engine IS initialized */
							synchronized (this)
							{
								// Current INIT is set only when open reports no error.
								m_currentState = _SetState (m_currentState, STFLG_INIT);
							}
						}
					}
					else
					{
						MobiMKPlayer.debugMsg(" PLAYER ALREADY INITED ");
					}

					// Play and pause are handled only while not stopped; a stopped player is
					// reopened by the branch below.
					if (_isStateSet (stateMask, STFLG_PLAY) && !_isStateSet (m_currentState, STFLG_STOP))
					{
						/* run the player, there should be a surface by now */
						if (_isStateSet (desiredState, STFLG_PLAY))
						{
							// Run waits until a surface is wanted and the player isn't preempted;
							// until then PLAY stays pending and a later signal tries again.
							if(!_isStateSet (currentState, STFLG_PRMPT) && desiredSurface != null)
							{
								/* attempt to play */
								if (!_HandleStatus(m_vomePlayer.run ()))
								{
									// The cable is checked again after run: with one attached and
									// TV-out forbidden, close is requested and reported, and PLAY
									// is not marked.
									if (!m_options.tvout && (m_device.isHdmiConnected() || m_device.isTvOutConnected()))
									{
										synchronized (this)
										{
											m_desiredState = _SetState (m_desiredState, STFLG_CLOSE);
										}

										m_notifications.onProtocolError (		m_playbackwrapper,
										                "HDMI/TV-out cable plugged in",
										                2264924161L);
										return false;
									}
									else
									{
										/* flag the vome engine is playing */
										synchronized (this)
										{
											m_currentState = _SetState (m_currentState, STFLG_PLAY);
										}

										m_notifications.onPlaying(m_playbackwrapper);
									}
								}
							}
						}
						else
						{
							/* attempt to pause */
							if(!_HandleStatus(m_vomePlayer.pause ()))
							{
								// After a successful pause the position is saved and PLAY is
								// cleared.
								synchronized (this)
								{
									/* flag the vome engine is paused */
									m_playbackTime = m_vomePlayer.getCurrentPosition();
									m_currentState = _ClearState (m_currentState, STFLG_PLAY);
								}
							}
						}
					}
					else if (_isStateSet (stateMask, STFLG_PLAY) && _isStateSet (m_currentState, STFLG_STOP))
					{
						// A play request after stop clears INIT and STOP so the next pass opens
						// the engine again instead of running the stopped engine.
						synchronized (this)
						{
							m_desiredState = _ClearState (m_desiredState, STFLG_STOP);
							m_currentState = _ClearState (m_currentState, STFLG_INIT | STFLG_STOP | STFLG_PLAY);
						}
						_SignalMediaThread ();
					}

					// changedState is true only when the seek time bits differ; on success the
					// time is copied into the current word, so the seek is not repeated.
					if (changedState)
					{
						/* seek to the seek time */
						if (!_HandleStatus (m_vomePlayer.seek (_QueryTime (desiredState))))
						{
							/* flag the vome engine IS seeked */
							synchronized (this)
							{
								m_currentState = _SetTime (m_currentState,
								                        _QueryTime (desiredState));
							}
						}
					}

					if (changedVolume)
					{
						// Maps 0..100 to an exponential gain: the constant is ln 2 / 100, so 100
						// gives e^(ln 2) - 1 = 1.0, 50 gives about 0.41 and 0 gives 0.
						int pct  = desiredVolume;
						float fp = (float)(Math.exp(pct*0.0069314718055995)-1);
						m_vomePlayer.setVolume (fp, fp);
						synchronized (this)
						{
							m_volume = desiredVolume;
						}
					}

					if (changedSurface)
					{
						// Gives the engine the new surface, which is null after surfaceDestroyed.
						m_vomePlayer.setDisplay (desiredSurface,m_use24BitColor);
						synchronized (this)
						{
							m_surfaceHolder = desiredSurface;
						}
					}

					if (!desiredNet.equals (m_currentNetIfc))
					{
						desiredNet = ("{\"" + m_desiredNetIfc + "\": \"0.0.0.0\"}");
						m_vomePlayer.nativeMKSetOption ("MK_Player_Net_SetActiveIFs", desiredNet);

						synchronized (this)
						{
							m_currentNetIfc = m_desiredNetIfc;
						}
					}
					// Queued URLs are sent in order and the queue is dropped under the lock, so a
					// URL added by queuelist meanwhile either lands in this batch or starts a new
					// one.
					synchronized (this)
					{
						if (m_desiredPlaylstAdd != null)
						{
							for (int x = 0; x < m_desiredPlaylstAdd.size(); x++)
							{
								m_vomePlayer.nativeQueuePlaylist((String)m_desiredPlaylstAdd.get(x));
							}
						}
						m_desiredPlaylstAdd = null;
					}

					synchronized (this)
					{
						// Duration is requested until the engine returns something other than -1,
						// and the listener is told only when it is positive.
						if (-1 == m_duration)
						{
							m_duration = m_vomePlayer.getDuration ();

							if (m_duration > 0)
							{
								m_notifications.onMediaDuration(m_playbackwrapper, m_duration);
							}
						}
						// The position JSON and the playback time are refreshed on every pass that
						// reaches here.
						m_fmp4Position = m_vomePlayer.nativeMKGetInfo("MK_Player_GetPosition");

						m_playbackTime = m_vomePlayer.getCurrentPosition();
						MobiMKPlayer.debugMsg ("Current Playback Time:" + m_playbackTime);
					}
				}
			}

			return (stop);
		}

		public void setMediaTime (long msecs)
		{
			MobiMKPlayer.debugMsg ("******setMediaTime Called*******");
			synchronized (this)
			{
				// The time must fit in the bits above the flag byte, below 2^23 as a positive
				// value, for _QueryTime to return it unchanged.
				m_desiredState = _SetTime (m_desiredState, (int) msecs);
			}

			_SignalMediaThread ();
		}

		public void setVideoView (Object videoView)
		{
			// Takes screen hooks, not a view: it moves the existing video view from the old hooks
			// to the new ones, and passing the same hooks does nothing.
			AndroidMediaScreenHooks screenHooks = (AndroidMediaScreenHooks) videoView;

			if (m_scrnHooks != screenHooks)
			{
				if (m_scrnHooks != null)
					m_scrnHooks.removeVideo (m_videoView);
				m_scrnHooks = screenHooks;
				if (null != m_videoView)
					m_scrnHooks.addVideo (m_videoView);
			}
		}

		public void setVolume (int volume)
		{
			synchronized (this)
			{
				// Only records the value; the worker applies it through the gain curve in
				// handleMessage.
				m_desiredVolume = volume;
			}

			_SignalMediaThread ();
		}

		public void start ()
		{
			// Makes the same request as resume while holding the player lock; the inner lock on
			// the same monitor is re-entrant.
			synchronized (this)
			{
				MobiMKPlayer.debugMsg ("******start Called*******");
				AndroidUtil.SetTVOut(appTvOutState,m_activity);
				synchronized (this)
				{
					/* flag it needs played */
					m_desiredState = _SetState (m_desiredState, STFLG_PLAY);
				}
				_setBackLightOn ();

				/* send a message to the MediaThread to handle its work later */
				_SignalMediaThread ();
			}
		}

		public boolean start (String url, MediaOptions options)
		{
			// This URL form always returns false and starts nothing.
			return (false);
		}

		public void stop ()
		{
			// Requests STOP, releases the wake lock with a 30 delay and reports onStopped at once;
			// the worker stops the engine later.
			MobiMKPlayer.debugMsg ("******stop Called*******");
			AndroidUtil.SetTVOut (sysTvOutState,m_activity);
			synchronized (this)
			{
				/* flag it needs stopped */
				m_desiredState = _SetState (m_desiredState, STFLG_STOP);
				MobiMKPlayer.debugMsg ("******stop Called******* " + m_desiredState);
			}
			_setBackLightOff (30);

			/* send a message to the MediaThread to handle its work later */
			_SignalMediaThread ();
			m_notifications.onStopped(m_playbackwrapper);
		}

		public synchronized void surfaceChanged (SurfaceHolder surfaceHolder, int format, int w,
		    int h)
		{
			// The resize is posted to the UI thread.
			_changeScreenSize (w, h);
		}

		/**
		 * The new surface becomes the desired one; a player preempted during playback has that
		 * flag cleared and is reported resumable, but PLAY is not requested again here.
		 */
		public void surfaceCreated (SurfaceHolder surfaceHolder)
		{
			boolean resume = false;
			synchronized (this)
			{
				m_desiredSurface = surfaceHolder;

				if(_isStateSet (m_currentState, STFLG_PRMPT))
				{
					m_currentState = _ClearState (m_currentState, STFLG_PRMPT);
					resume         = true;
				}
			}

			_SignalMediaThread ();

			if(resume)
			{
				MobiMKPlayer.debugMsg ("Player resumable");
				m_notifications.onResumable(m_playbackwrapper);
			}
		}

		public void surfaceDestroyed (SurfaceHolder surfaceHolder)
		{
			// Drops the surface and the PLAY request so that the worker pauses and detaches; a
			// playing player is also marked preempted and reported.
			boolean preempt = false;

			synchronized (this)
			{
				m_desiredSurface = null;
				m_desiredState = _ClearState (m_desiredState, STFLG_PLAY);

				if (_isStateSet (m_currentState, STFLG_PLAY))
				{
					m_currentState = _SetState (m_currentState, STFLG_PRMPT);
					preempt        = true;
				}
			}

			_SignalMediaThread ();

			if (preempt)
			{
				MobiMKPlayer.debugMsg ("Player preempted");
				m_notifications.onPreempted(m_playbackwrapper);
			}
		}


		public Notification getCallback ()
		{
			return m_notifications;
		}

		public void setCallback (Notification callback)
		{
			m_notifications = callback;
		}

		public boolean setClosedCaption (Object caption)
		{
			return false;
		}

		public String[] getSubtitleLanguage ()
		{
			return null;
		}

		public void setVideoAreaClear (boolean clear)
		{
		}

		public void setDisplaySize (int width, int height)
		{
			// Sized on the UI thread, once the video view exists.
			if (m_videoView != null)
			{
				_changeScreenSize (width, height);
			}
		}

		public String[] getfmp4position()
		{

			// Returns [Url, Item-Time, Tot-Time]; entries stay null when no position has been read
			// or when parsing stops at a missing key.
			String[] positions = new String[3];

			if (m_fmp4Position!= null && !m_fmp4Position.equals(""))
			{
				synchronized (this)
				{
					try
					{
						JSONObject jObject = (JSONObject) new JSONTokener(m_fmp4Position).nextValue();
						positions[1] = jObject.getString("Item-Time");
						positions[2] = jObject.getString("Tot-Time");
						positions[0] = jObject.getString("Url");
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			return (positions);
		}

		/**
		 * Bit helpers for the state words; _isStateSet needs every bit of the mask, so a combined
		 * mask matches only when all its flags are present.
		 */
		private int _ClearState (int state, int mask)
		{
			return (state & ~mask);
		}

		/**
		 * Returns true when the engine reported an error, and a null status counts as success;
		 * MKLIB errors also mark ERROR and release the wake lock, as in onEvent.
		 */
		private boolean _HandleStatus (IVomeStatus status)
		{
			boolean error = false;

			if (null == status)
			{
				MobiMKPlayer.debugMsg ("Vome/MediaKit Error: Status object null 1");
			}
			else
			{
				if (status.IsError())
				{
					MobiMKPlayer.debugMsg ( "Vome/MediaKit Error Message code =" +
					                Integer.toHexString (status.QueryCode()));
					if (status.QueryType() == ErrorType.EMK_ERROR_MKLIB)
					{
						_setBackLightOff (30);
						m_notifications.onProtocolError (m_playbackwrapper, "MK ERROR:"
						                        + Integer.toHexString (status.QueryCode()),
						                        (status.QueryCode() & 0xFFFFFFFFL));
						m_currentState = _SetState (m_currentState, STFLG_ERROR);
					}
					else
					{
						m_notifications.onStatus(m_playbackwrapper,"VOME ERROR:"
						                        + Integer.toHexString (status.QueryCode ()));
					}

					error = true;
				}
			}

			return (error);
		}

		private boolean _isStateSet (int state, int mask)
		{
			return ((state & mask) == mask);
		}

		private int _QueryTime (int state)
		{
			// Seek time from a state word with the flags dropped, e.g. 0x05DC03 >> 8 = 1500.
			return (state >> 8);
		}

		private int _SetState (int state, int mask)
		{
			return (state | mask);
		}

		/**
		 * Packs a seek time into a state word: the time goes above bit 8 and all flag bits in
		 * the low byte are kept. For example, state 0x03 with time 1500
		 * gives 0x03 | (1500 << 8) = 0x05DC03.
		 */
		private int _SetTime (int state, int time)
		{
			return (state & 0xFF) | ((time << 8));
		}

		/**
		 * Wake up processing thread and handle a request to process
		 */
		private void _SignalMediaThread ()
		{
			// Each signal adds one request, so n calls cause n handleMessage passes; notify wakes
			// the single worker.
			synchronized (m_waitLock)
			{
				/* increase the number of request processed on the next thread loop */
				m_waitLockRqst++;

				/* notify the worker thread of the request */
				m_waitLock.notify ();
			}
		}

		private void _changeScreenSize (int w, int h)
		{
			// The values are copied into finals for the posted runnable, which resizes whichever
			// holder is current when the UI thread runs it.
			final int width, height;

			width = w;
			height = h;

			m_handler.post (new Runnable()
			{
				@Override
				public void run ()
				{
					synchronized (MediaPlayer.this)
					{
						if (null != m_surfaceHolder)
						{
							m_surfaceHolder.setFixedSize (width, height);
						}
					}
					m_videoView.invalidate ();
				}
			});
		}

		private int _querySecureClock ()
		{
			// Seconds since the epoch from the device clock.
			return ((int)(System.currentTimeMillis () / 1000));
		}

		private void _setBackLightOff (int screenOffDelay)
		{
			MobiMKPlayer.debugMsg ("Screen turned off in seconds " + screenOffDelay);
			// Passes the delay through to the manager's wake lock release.
			m_manager.releaseWakeLock (screenOffDelay);
		}

		private void _setBackLightOn ()
		{
			MobiMKPlayer.debugMsg ("Screen turned on");
			m_manager.acquireWakeLock ();
		}

		private boolean isJsonString (String url)
		{
			if (url == null)
			{
				return (false);
			}

			return (url.startsWith ("["));
		}

		/**
		 * parsing json string and check whether VOME_LIB_Set24BitColor enable or not
		 */
		private boolean use24BitColor (String[][] policy)
		{
			// Uses the first VOME_LIB_Set24BitColor entry (matched case-insensitively) that
			// parses; a bad value falls through to later entries, and the default is false.
			if (policy == null)
			{
				return false;
			}

			for (int i = 0; i < policy.length; i++)
			{
				if (policy[i][0].equalsIgnoreCase ("VOME_LIB_Set24BitColor"))
				{
					MobiMKPlayer.debugMsg ("24BitColor, " + policy[i][0] + ":" + policy[i][1]);
					try
					{
						JSONObject jObject = new JSONObject (policy[i][1]);
						String isEnable = jObject.getString ("Enable");
						return Boolean.parseBoolean (isEnable);
					}
					catch (Exception e)
					{
						e.printStackTrace ();
					}
				}
			}

			return false;
		}
	}
}
