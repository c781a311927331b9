/*
 * Registers this class with the playback manager for the http, file and playlist schemes and keeps
 * a single active MediaPlayer, stopping and closing the previous one before building the next.
 * MediaPlayer drives a native player from its own worker thread. Public control calls only edit a
 * desired-state bitmask under the instance lock and queue a snapshot of it. The thread pops each
 * snapshot, compares it with the current state, and then issues the native open, run, pause, stop,
 * seek or destroy calls and reports through the Notification callbacks. The low six bits of each
 * mask hold state flags and the bits above hold a seek time in milliseconds. Construction applies
 * default native options, then the app's media policy, and only then starts the thread.
 */
package com.symerex.client.sys.media.mrvl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.mediaEngine.MobiSubtitleOpt;
import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.mediaEngine.utils.NetworkHandler;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All fields here are static, so each construction replaces the manager, handler and usage
 * statistics instance used by every MediaPlayer, and mPlayback always holds the latest player
 * returned by player().
 */
public class MobiMKPlayerRalritix implements Media {
	private static final String TAG = "MobiMKPlayerRalritix";
	private static AndroidMediaPlayerManager mManager = null;
	private static Playback mPlayback = null;
	private static AndroidUsageStatistics mMDAInstance = null;

	private static Handler mHandler = null;

	/**
	 * These values are written into the JSON option strings in setDefaultMediaKitOptions; the
	 * MP_BUFFER_SIZE ones can be overridden per player by positive MediaOptions fields in
	 * setMediaPolicy.
	 */
	private static final int CONFIG_MINBUFFER = 6000;
	private static final int CONFIG_INITMINBUFFER = 0;
	private static final int CONFIG_VODTHSBUFFER = 36000;
	private static final int CONFIG_LIVETHSBUFFER = 12000;
	private static final int CONFIG_USEPIPELINE = 10;
	private static final int CONFIG_BA_LOWER = 110;
	private static final int CONFIG_BA_UPPER = 120;
	private static final int SOCKET_TIMEOUT = 10000;
	private static final int CONFIG_MP_BUFFER_SIZE_START_MS = 2000;
	private static final int CONFIG_MP_BUFFER_SIZE_UNDERRUN_MS = 1000;
	private static final int CONFIG_MP_BUFFER_SIZE_HIGH_MS = 5000;
	private static final int CONFIG_MP_BUFFER_SIZE_LOW_MS = 4000;

	/**
	 * Extension lists passed to registerPlayback: local files accept two more extensions than
	 * http, and playlist registers the single wildcard entry.
	 */
	private static final String[] SUPPORTED_MEDIA_FILE_TYPES = { ".fmp4", ".mpm", ".m2g" };
	private static final String[] SUPPORTED_LOCAL_MEDIA_FILE_TYPES = { ".fmp4", ".mpm", ".m2g", ".3gp", ".mp4" };
	private static final String[] SUPPORTED_ALL_MEDIA_FILE_TYPES = { "*" };

	public static void debugMsg(String s) {
		boolean debug = Config.DEBUG;
	}

	public static void register() {
		System.out.println("RALRITIX REGISTER");
		AndroidMediaPlayerManager.registerPlayback("http", SUPPORTED_MEDIA_FILE_TYPES, MobiMKPlayerRalritix.class);
		AndroidMediaPlayerManager.registerPlayback("file", SUPPORTED_LOCAL_MEDIA_FILE_TYPES, MobiMKPlayerRalritix.class);
		AndroidMediaPlayerManager.registerPlayback("playlist", SUPPORTED_ALL_MEDIA_FILE_TYPES, MobiMKPlayerRalritix.class);
	}
	/**
	 * Stores the manager's MDA, handler and manager in the shared static fields that the
	 * MediaPlayer constructor and setVideoView read later.
	 */
	public MobiMKPlayerRalritix(AndroidMediaPlayerManager mediaPlayerManager) {
		mManager = mediaPlayerManager;
		mMDAInstance = mManager.getMDA();
		mHandler = mediaPlayerManager.getHandler();
	}
	public Playback getCurrentPlayback() {
		return mPlayback;
	}
	/**
	 * Stop and close on the old player only queue requests for its worker thread and do not wait,
	 * so the old native player may still be shutting down when the new one is created.
	 */
	public Playback player(String url, Notification notification,
			MediaOptions options) {
		if (mPlayback != null) {
			mPlayback.stop();
			mPlayback.close();
		}
		mPlayback = new MediaPlayer(url, notification, options, mManager.getActivity());
		return mPlayback;
	}
	
	public static class MediaPlayer implements SurfaceHolder.Callback,
	AndroidMediaPlayerManager.AndroidPlayback,Runnable {
		private static final String TAG = "MobiMKPlayerRalritix" + "$MediaPlayer";
		private Context mCtx = null;
		private SurfaceView mSurfaceView = null;
		private SurfaceHolder mSurfaceHolder = null;
		/**
		 * Supplies the surface-readiness check that gates open and run in HandleMessage, and is
		 * the container the SurfaceView is added to and removed from.
		 */
		public MobiMediaEngine.MediaEngineVideoView mVideoView = null;
		/**
		 * Flag values all fit below 64, so they stay inside the 0x3F bits that SetTime preserves
		 * and QueryTime shifts away.
		 */
		private static final int STATE_OPEN = 1;
		private static final int STATE_RUN = 2;
		private static final int STATE_ERROR = 4;
		private static final int STATE_CLOSE = 8;
		private static final int STATE_PRMPT = 16;
		/**
		 * Snapshots of mDesiredState, appended by SignalMediaThread and popped one per
		 * HandleMessage call, both under mWaitLock.
		 */
		private LinkedList<Long> mDestStateQueue = new LinkedList<Long>();
		/**
		 * mCurrentState is written only by the worker thread, under the instance lock;
		 * mDesiredState is written by the public control methods under the same lock.
		 */
		private long mCurrentState = 0, mDesiredState = 0;
		private Object mWaitLock = new Object();
		/**
		 * Count of queued snapshots not yet handled; run() waits only while it is zero, so a
		 * signal sent before the thread reaches wait is not lost.
		 */
		private int mWaitLockRequests = 0;
		/**
		 * Static counter shared by all players, used only to number thread names, e.g. the second
		 * player's thread is "MobiMKPlayerThread-2".
		 */
		private static int mThreadCount = 0;
		private Thread mThread;

		private String mUrl;
		private Notification mCallbacks;
		private nativeplayer mNativePlayer;

		private int mSurfaceWidth, mSurfaceHeight;

		/**
		 * Order matters: mUrl must be set before setDefaultMediaKitOptions reads it, and
		 * m_currentNetIfc before setMediaPolicy uses it; url must be non-null.
		 */
		public MediaPlayer(String url, Notification notification,
				MediaOptions options, Context ctx) {
			mCtx = ctx;
			mCallbacks = notification;
			mUrl = (url.indexOf("/")==0)?"file://"+url:url;
			mNativePlayer = new nativeplayer(this, ctx);

			// finding the right path for native methods
			String libPath = "/data/data/" + mCtx.getPackageName() + "/lib/";
			String filesPath = "/data/data/" + mCtx.getPackageName()
					+ "/files/";

			// nativecreate is called only when a usage statistics instance was obtained from the
			// manager; the option calls below run either way.
			if (mMDAInstance != null){
				mNativePlayer.nativecreate(libPath, filesPath,
						mMDAInstance.getAppID(),
						mMDAInstance.getDefaultlm(),
						mMDAInstance.getProfileID(),
						mMDAInstance.getMDAHandle());
			}
			//to differentiate if it's used for wifi or cell data
			m_currentNetIfc = NetworkHandler.getActiveInterface(ctx);
			System.out.println("TESTTEST currentNetIfc = " + m_currentNetIfc);
			// Defaults are applied first so that the policy options sent next override the same
			// keys.
			setDefaultMediaKitOptions();
			setMediaPolicy(options);

			// Start
			mThread = new Thread(this, "MobiMKPlayerThread" + "-" + (++mThreadCount));
			mThread.start();
			// mDesiredState is still zero here, so the first message compares zero with zero and
			// changes nothing.
			SignalMediaThread();

		}

		/**
		 * CLOSE outranks every other flag in HandleMessage, so whatever else the snapshot asks
		 * for, the worker destroys the native player and ends.
		 */
		public void close() {
			synchronized(this){
				mDesiredState = SetState(mDesiredState, STATE_CLOSE);
			}
			SignalMediaThread();
		}

		public int getDuration() {
			int duration = 0;
			if (mNativePlayer != null)
				duration = (int) mNativePlayer.nativegetDuration();
			return duration;
		}

		/**
		 * The native position is narrowed to int before being returned as a long, so values beyond
		 * the int range wrap.
		 */
		public long getMediaTime() {
			int posn = 0;
			if (mNativePlayer != null)
				posn = (int) mNativePlayer.nativegetPos();
			debugMsg("ralritix player getMediaTime "+posn);
			return posn;
		}

		public Object getVideoView() {
			return mSurfaceView;
		}

		public int getVolume() {
			return 0;
		}

		/**
		 * Returns {Url, Item-Time, Tot-Time} from the native position JSON, defaulting to "",
		 * "-1", "-1". A failing lookup keeps the values read before it, e.g.
		 * {"Item-Time":"5","Tot-Time":"60"} without Url gives {"", "5", "60"}.
		 */
		public String[] getfmp4position()
		{
			// need 3 value 
			String currentplay="";
			String posn = "-1";
			String posn2 = "-1";
			String fmp4pos = null;
			
			if (mNativePlayer != null){
				fmp4pos = mNativePlayer.nativeMKGetInfo("MK_Player_GetPosition");		
			}
			
			if (fmp4pos !=null && !fmp4pos.equals("")) {
				debugMsg("ralritix player get fmp4pos= "+fmp4pos);
				try {

					JSONTokener tokener = new JSONTokener(fmp4pos);
					JSONObject jo = (JSONObject) tokener.nextValue();
					posn = jo.getString("Item-Time");
					posn2 = jo.getString("Tot-Time");
					currentplay = jo.getString("Url");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			String[] outparm = new String[3];
			outparm[0] = currentplay;
			outparm[1] = posn;
			outparm[2] = posn2;
			return outparm;
		}
		public String[] getSubtitleLanguage() {
			return null;
		}

		/**
		 * True only after the worker has called nativerun and recorded RUN; a resume() that has
		 * not been handled yet still reads false.
		 */
		public boolean isPlaying() {
			return IsStateSet(mCurrentState, STATE_RUN);
		}

		/**
		 * Clears RUN but keeps OPEN, which sends the worker to its pause branch rather than a full
		 * stop.
		 */
		public void pause() {
			synchronized(this){
				mDesiredState = ClearState(mDesiredState, STATE_RUN);
			}
			SignalMediaThread();
		}

		public boolean playlist(String url, MediaOptions options) {
			return false;
		}

		/**
		 * True only when the native queue call returns zero; false when no native player exists.
		 */
		public boolean queuelist(String s) {
			debugMsg(" ralritix player queuelist = "+s);
			if(mNativePlayer != null){
				long queue_result = mNativePlayer.nativeQueuePlaylist(s);
				return queue_result == 0;
			}
			else
			{
				return false;
			}
		}
		
		/**
		 * The caption state is updated at once on the calling thread, before the worker actually
		 * runs the player.
		 */
		public void resume() {
			synchronized(this){
				mDesiredState = SetState(mDesiredState, STATE_RUN);
			}
			SignalMediaThread();
			mNativePlayer.updateCurrentCCState(true);
		}

		public Notification getCallback()
		{
			return mCallbacks;
		}

		public void setCallback(Notification notification) 
		{
			mCallbacks = notification;
			System.out.println(" MediaCallback: ON MEDIA DURATION 3: " +mCallbacks);
		}

		/**
		 * Stores the time in the upper bits and also sets RUN, so a seek on a paused open player
		 * resumes it. The worker seeks only if the time bits differ from the last seek recorded in
		 * mCurrentState.
		 */
		public void setMediaTime(long time) {
			synchronized(this){
			mDesiredState = SetTime(mDesiredState, time);
			mDesiredState = SetState(mDesiredState, STATE_RUN);
			}
			SignalMediaThread();
		}

		/**
		 * Creation of the SurfaceView is posted to the manager's handler, so mSurfaceView and
		 * getVideoView stay unchanged until that runnable runs; passing the same view again does
		 * nothing.
		 */
		public void setVideoView(Object view) {
			MobiMediaEngine.MediaEngineVideoView videoView = (MobiMediaEngine.MediaEngineVideoView) view;
			new StringBuilder().append("setVideoView: ").append(videoView);
			if (videoView != mVideoView) {
				mVideoView = videoView;
				mHandler.post(new Runnable() {
					public void run() {
						mSurfaceView = new SurfaceView(mManager.getActivity());
						mSurfaceView.getHolder().addCallback(MediaPlayer.this);
						if (mVideoView != null) {
							mVideoView.addVideo(mSurfaceView);
						}
					}
				});
			}
		}
		public void setVideoAreaClear(boolean videoAreaClear) {
		}
		/**
		 * Has no effect until surfaceCreated has stored a holder, or after surfaceDestroyed has
		 * cleared it.
		 */
		public void setDisplaySize(int width, int height) {
			if (mSurfaceHolder != null) {
				mSurfaceHolder.setFixedSize(width, height);
			}
		}
		public void setVolume(int i) {
			return;
		}

		/**
		 * Sets OPEN and RUN together; the worker can open and run in one pass, as the comment in
		 * HandleMessage explains.
		 */
		public void start() {
			synchronized(this){
				// Set the url since we could have set a media option
				// which changes the url
				mUrl = mManager.getCurrentUrl();
				mDesiredState = SetState(mDesiredState, STATE_RUN
						| STATE_OPEN);
			}
			SignalMediaThread();
		}

		public boolean start(String url, MediaOptions options) {
			return false;
		}

		/**
		 * Clearing both flags leads the worker to nativestop through the OPEN branch, or through
		 * the RUN branch when the surface is not ready.
		 */
		public void stop() {
			synchronized(this){
			mDesiredState = ClearState(mDesiredState, STATE_RUN
					| STATE_OPEN);
			}
			SignalMediaThread();
		}

		/**
		 * The parameter is a copy, so callers must assign the returned mask.
		 */
		private long SetState(long mask, int state) {
			return mask |= state;
		}

		private long ClearState(long mask, int state) {
			return mask &= ~state;
		}

		/**
		 * Drops the six flag bits, e.g. 64003 gives 1000 ms.
		 */
		private long QueryTime(long mask) {
			return (mask >> 6);
		}

		/**
		 * Replaces the time bits and keeps the flags, e.g. ms 1000 on mask 3 gives 64000 | 3 =
		 * 64003; times above 2^57 ms lose their top bits.
		 */
		private long SetTime(long mask, long ms) {
			return (((ms << 6) & ~0x3FL) | (mask & 0x3FL));
		}

		/**
		 * For a combined argument such as RUN | OPEN, every bit must be set, not just one.
		 */
		private boolean IsStateSet(long mask, int state) {
			return ((mask & state) == state);
		}

		/**
		 * Locks the whole surface rectangle and posts it back unchanged, pushing one frame to the
		 * surface; a null lock returns without posting.
		 */
		private void LockCanvas() {
			Canvas canvas = new Canvas();
			Canvas lockedCanvas;
			try {
				Rect rect = new Rect(0, 0, mSurfaceWidth, mSurfaceHeight);
				lockedCanvas = mSurfaceHolder.lockCanvas(rect);
				if (lockedCanvas == null) {
					return;
				}
			} catch (Exception e) {
				mSurfaceHolder.unlockCanvasAndPost(canvas);
				return;
			} catch (Throwable e) {
				mSurfaceHolder.unlockCanvasAndPost(canvas);
				throw e;
			}
			mSurfaceHolder.unlockCanvasAndPost(lockedCanvas);
		}

		/**
		 * The size is kept for LockCanvas, and the scaling rect is sent as x, y, width and height,
		 * e.g. Rect(10,20,650,500) becomes 10, 20, 640, 480.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			debugMsg("MOBIMKPLAYER: surfaceChanged" + holder + " " + format
					+ " x " + format + " " + h);
			mSurfaceWidth = w;
			mSurfaceHeight = h;
			Rect r = VideoControl.GetScalingRectForView(mCtx, mSurfaceView);
			mNativePlayer.nativeSetScreenCoordinates(r.left, r.top, r.right - r.left,
					r.bottom - r.top);
			LockCanvas();
		}

		/**
		 * RGBA_8888 and media-overlay z-order are set before the first canvas post.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceHolder = holder;
			mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
			if (mSurfaceView != null) {
				mSurfaceView.setZOrderMediaOverlay(true);
			}
			LockCanvas();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			mSurfaceHolder = null;
		}

		/**
		 * Only the first character is checked, e.g. "[{...}]" or "{...}" counts as JSON and is
		 * opened with mode 1, anything else with mode 0.
		 */
		private boolean IsJsonString(String url)
		{
			if(url == null || (!url.startsWith("[") && !url.startsWith("{") ))
				return false;

			return true;
		}

		/**
		 * Each wakeup drains the pending count and handles that many snapshots. The loop ends when
		 * HandleMessage reports finished or when any exception escapes, after which further
		 * signals are never handled.
		 */
		public void run() {
			boolean finished = false;
			while (!finished) {
				try {
					synchronized (mWaitLock) {
						if (mWaitLockRequests == 0) {
							mWaitLock.wait();
						}
					}
					int requests = 0;
					synchronized (mWaitLock) {
						requests = mWaitLockRequests;
						mWaitLockRequests = 0;
					}
					for (int i = 0; i < requests && !finished; ++i) {
						finished = HandleMessage();
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}

		/**
		 * Handles one queued snapshot. It returns true once the player is closed or in error,
		 * which stops run(). The current state is copied once, so every branch below decides from
		 * the state as it was before this pass.
		 */
		private boolean HandleMessage() {
			boolean finished = false;
			long state;
			long desiredState;
			boolean seek;
			synchronized(mWaitLock){
				desiredState = mDestStateQueue.pop();
			}
			synchronized(this){
				state = mCurrentState;
			}

			new StringBuilder().append("HandleMessage -- Current: ")
					.append(Long.toHexString(state)).append(", Desired: ")
					.append(Long.toHexString(desiredState));
			// Once CLOSE is recorded, any later message only ends the thread.
			if (IsStateSet(state, STATE_CLOSE)) {
				finished = true;
			} else {
				// Bits that differ, e.g. current OPEN|RUN (3) against desired OPEN (1) gives 2, so
				// only the RUN branch acts and pauses.
				long delta = desiredState ^ state;
				seek = (0 != QueryTime(delta));
				if (IsStateSet(delta, STATE_CLOSE)) {
					mNativePlayer.nativedestroy();

					SurfaceView v = (SurfaceView) mVideoView.getVideo();
					if (v != null)
						v.getHolder().removeCallback(this);
					// The video is removed from its container only when the manager reports that
					// it released the surface view, and the removal is posted to the handler.
					if (mManager.releaseSurfaceView()) {
						mHandler.post(new Runnable() {
							public void run() {
								mVideoView.removeVideo(mSurfaceView);
							}
						});
					}
					synchronized(this){
					mCurrentState = SetState(mCurrentState, STATE_CLOSE);
					}
					mCallbacks.onClosed(MediaPlayer.this);
					finished = true;
				} else if (IsStateSet(state, STATE_ERROR)) {
					finished = true;
				} else {
					if (IsStateSet(delta, STATE_OPEN)) {
						// When the surface is not ready, OPEN stays different from the desired
						// state and is retried on the next queued request.
						if (mVideoView.isSurfaceViewReady()) {
							if (!IsStateSet(state, STATE_OPEN)) {
								long mes = System.currentTimeMillis();
								new StringBuilder().append("[TIME] me open ").append(mes);

								long error = 0;
								if (IsJsonString(mUrl)) {
									error = mNativePlayer.nativeopen(mUrl, 1);
								} else {
									error = mNativePlayer.nativeopen(mUrl, 0);
								}
								// OPEN stays unset on failure and the error is reported as its low
								// 32 bits, e.g. -1 becomes 4294967295.
								if (error != 0) {
									mCallbacks
											.onProtocolError(mPlayback, "OPEN FAILED: "+ Long.toHexString(error)
													,error & 0xFFFFFFFFL);
								} else {
									synchronized(this){
									mCurrentState = SetState(mCurrentState,STATE_OPEN);
									}
								}
							} else {
								// OPEN differs and is already set, so the desired state dropped
								// it: stop and clear both flags.
								mNativePlayer.nativestop();
								synchronized(this){
								mCurrentState = ClearState(mCurrentState, STATE_RUN);
								mCurrentState = ClearState(mCurrentState, STATE_OPEN);
								}
								mCallbacks.onStopped(mPlayback);
								mNativePlayer.updateCurrentCCState(false);
								mNativePlayer.clearClosedCaptionsonPause();
							}
						}
					}
					// If OPEN was state already we drop through to RUN
					if (IsStateSet(delta, STATE_RUN)) {
						// The delta and the local state were both taken before the open step. A
						// request that newly sets both OPEN and RUN therefore opens and, if that
						// succeeds, runs in the same pass.
						if (IsStateSet(desiredState, STATE_RUN)) {
							long mes_run = System.currentTimeMillis();
							new StringBuilder().append("[TIME] me play ").append(mes_run);
							// Running is skipped while PRMPT is set, the player is not open, or the
							// surface is not ready.
							// RUN then stays different and is retried on the next request.
							if (!IsStateSet(state, STATE_PRMPT)
									&& IsStateSet(mCurrentState, STATE_OPEN)
									&& mVideoView.isSurfaceViewReady()) {
								mNativePlayer.nativerun();
								synchronized(this){
								mCurrentState = SetState(mCurrentState,STATE_RUN);
								}
								mCallbacks.onStarted(mPlayback);
								mNativePlayer.updateCurrentCCState(true);
								mNativePlayer.prepare4CC();
							}
						}else if (IsStateSet(desiredState, STATE_OPEN)) {
								// RUN was dropped while OPEN is still wanted: pause and keep the
								// player open.
								mNativePlayer.nativepause();
								synchronized(this){
								mCurrentState = ClearState(mCurrentState, STATE_RUN);
								}
								mCallbacks.onPaused(mPlayback);
								mNativePlayer.updateCurrentCCState(false);
								mNativePlayer.clearClosedCaptionsonPause();
							}
							else if (IsStateSet(mCurrentState, STATE_OPEN)) {
								// Neither flag is wanted. After a stop in the OPEN branch,
								// mCurrentState no longer has OPEN, so the player is not stopped
								// twice.
								mNativePlayer.nativestop();
								synchronized(this){
								mCurrentState = ClearState(mCurrentState, STATE_RUN);
								mCurrentState = ClearState(mCurrentState, STATE_OPEN);
								}
								mCallbacks.onStopped(mPlayback);
								mNativePlayer.updateCurrentCCState(false);
								mNativePlayer.clearClosedCaptionsonPause();
							}
					}
					// Seeking comes after the state changes, so a seek requested with start or
					// resume is applied to the opened player in the same pass.
					if (seek) {
						long ms = QueryTime(desiredState);
						mNativePlayer.nativeseek(ms);
						synchronized(this){
						// Recording the time means a later request carrying the same time bits
						// does not seek again.
						mCurrentState = SetTime(mCurrentState,QueryTime(desiredState));
						}
						//close captions should be disabled during seek
						mNativePlayer.updateCurrentCCState(false);
						//clear CC display for smooth transition
						mNativePlayer.clearClosedCaptionsonPause();
						//removing CC 
						mNativePlayer.removeClosedCaptionsOnSeek();
					}
				}

			}
			return finished;
		}

		/**
		 * Each call queues exactly one snapshot and one count, keeping both in step. mDesiredState
		 * is read after the caller's instance lock was released.
		 */
		private void SignalMediaThread() {
			synchronized (mWaitLock) {
				mDestStateQueue.add(Long.valueOf(mDesiredState));
				++mWaitLockRequests;
				mWaitLock.notifyAll();
			}

		}
		
		//--------CC related--------------
		private static MobiSubtitleOpt m_ccOpt= new MobiSubtitleOpt();
		/**
		 * A MobiSubtitleOpt replaces the static options shared by all players. A Boolean only sets
		 * the show flag and marks defaults in use. Any other type leaves the options as they are;
		 * the method always returns true.
		 */
		public boolean setClosedCaption( Object ccInfo ) {
			 if ( ccInfo instanceof MobiSubtitleOpt ) 
				 m_ccOpt = (MobiSubtitleOpt )ccInfo;
			else if (ccInfo instanceof Boolean) {
				boolean bEnableCC = ((Boolean)ccInfo).booleanValue();
				 m_ccOpt.mShowSubtitle = bEnableCC;
				 m_ccOpt.mUseDefault = true; 
			} 
			 debugMsg("setClosedCaption is passed with  :"+m_ccOpt.mShowSubtitle);
			 if(!m_ccOpt.mShowSubtitle)
			 {
	             debugMsg("CC is set to  :"+m_ccOpt.mShowSubtitle);
			 }
			 else
			 {
	             debugMsg("CC is set to  :"+m_ccOpt.mShowSubtitle);
			 }
			 // Captions on screen are cleared before display is turned off, then the native toggle
			 // is set to the requested flag.
			 if(!m_ccOpt.mShowSubtitle)
			 {
				 mNativePlayer.clearClosedCaptionsonPause(); 
			 }
			 //Ensure Subtitiles set to what was requested
			 mNativePlayer.toggleClosedCaptions(m_ccOpt.mShowSubtitle);
			 return true;
		}

		public void onNetworkInterfaceChanged(String s) {
		}
		public void onTvOutStateChanged(boolean b) {
		}

		/**
		 * Static, so each new player's constructor replaces the interface used by every player's
		 * policy lookup.
		 */
		private static String m_currentNetIfc = "";
			
		/**
		 * Picks the network-specific policy once, then walks every entry.
		 * CSI_Policy_SetFormatConstraints entries send the converted JSON, and names starting with
		 * MK_Player_ are passed through as name and value. Positive buffer sizes finally override
		 * the defaults; m_options must be non-null.
		 */
		private void setMediaPolicy(MediaOptions m_options) {
			String mkPolicy = null;
			debugMsg(" set media policy ");
			// set format Constraints first
			String policy = getCurrentNetMediaPolicyJ(m_options);
			if (m_options.policy != null)
			{ 
				for (int i = 0; i < m_options.policy.length; i++) {

					if (m_options.policy[i][0]
							.equalsIgnoreCase("CSI_Policy_SetFormatConstraints")) {
						mkPolicy = interpretAppMediaPolicy(policy);
						long mk_result = mNativePlayer
								.nativeMKSetOptions(mkPolicy);
						debugMsg(" media policy send to MK lib is "+ mkPolicy);
						debugMsg(" mediaKit set media policy result = "+ mk_result);
					} else if (m_options.policy[i][0].startsWith("MK_Player_")) {
						long mk_result = mNativePlayer.nativeMKSetOption(
								m_options.policy[i][0], m_options.policy[i][1]);
						debugMsg(" media policy send to MK lib is "+ m_options.policy[i][0] + " with "+ m_options.policy[i][1]);
						debugMsg(" mediaKit set media policy result = "+ mk_result);
					}

				}
			}
			if( m_options.mp_buffer_size_start_ms > 0 ) {
				mNativePlayer.nativeMKSetOption( "MP_BUFFER_SIZE_START_MS", String.valueOf(m_options.mp_buffer_size_start_ms) );
			}
			if( m_options.mp_buffer_size_underrun_ms > 0 ) {
				mNativePlayer.nativeMKSetOption( "MP_BUFFER_SIZE_UNDERRUN_MS", String.valueOf(m_options.mp_buffer_size_underrun_ms) );
			}
			if( m_options.mp_buffer_size_high_ms > 0 ) {
				mNativePlayer.nativeMKSetOption( "MP_BUFFER_SIZE_HIGH_MS", String.valueOf(m_options.mp_buffer_size_high_ms) );
			}
			if( m_options.mp_buffer_size_low_ms > 0 ) {
				mNativePlayer.nativeMKSetOption( "MP_BUFFER_SIZE_LOW_MS", String.valueOf(m_options.mp_buffer_size_low_ms) );
			}
		}
			
		/**
		 * Builds one JSON object holding two format-switch settings and a constraints object, e.g.
		 * {"MaxBR":500000,"Video_AllowBFrames":false} yields both switches enabled with BitRate
		 * "<=" 500000 and Video/B-Frames "==" false. An unparsable input, including "", returns
		 * "".
		 */
		private String interpretAppMediaPolicy(String appMediaPolicyJson) { 
			String retStr = "";
			try
			{
				JSONObject appPolicy = new JSONObject(appMediaPolicyJson);
				JSONObject mediaPolicy = new JSONObject();
				JSONObject constraints = new JSONObject();
					
				JSONObject vidoeFmtSwitch = new JSONObject();
				try
				{
					// A missing or non-boolean value leaves the switch enabled.
					boolean videoSwitch = appPolicy.getBoolean("Video_AllowFormatSwitch");
					vidoeFmtSwitch.put("Enable", videoSwitch);
				}catch(JSONException e)
				{
					//default value is on
					vidoeFmtSwitch.put("Enable", true);
				}
				mediaPolicy.put("MK_Player_Video_SetAllowFmtSwitch",vidoeFmtSwitch);
				debugMsg(" vidoeFmtSwitch done ");
						
				JSONObject audioFmtSwitch = new JSONObject();
				try
				{
					boolean audioSwitch = appPolicy.getBoolean("Audio_AllowFormatSwitch");
					audioFmtSwitch.put("Enable", audioSwitch);
				}catch(JSONException e)
				{
					//default value is on
					audioFmtSwitch.put("Enable", true);
				}
				mediaPolicy.put("MK_Player_Audio_SetAllowFmtSwitch",audioFmtSwitch);
				debugMsg(" audioFmtSwitch done ");
							
				JSONObject maxBitRate = new JSONObject();
				try
				{
					// A MaxBR of zero adds no bitrate constraint.
					int bitRate = appPolicy.getInt("MaxBR");
					if(bitRate != 0)
					{
						maxBitRate.put("<=",bitRate);
						constraints.put("BitRate", maxBitRate);
						debugMsg(" BIT RATE set to: " + bitRate);
					}
				}catch(JSONException e)
				{
					debugMsg(" MAX BitRate: no constraint ");
				}
				debugMsg(" BIT RATE done ");
						
				JSONObject videoWid = new JSONObject();
				try
				{
					int vidWid = appPolicy.getInt("Video_MaxWidth");
					videoWid.put("<=", vidWid);
					constraints.put("Video/Width", videoWid);
				}catch(JSONException e)
				{
					debugMsg(" VIDEO WID: no constraint ");
				}
				debugMsg(" VIDEO WID done ");
						
				JSONObject videoHeight = new JSONObject();
				try
				{
					int vidHeight = appPolicy.getInt("Video_MaxHeight");
					videoHeight.put("<=", vidHeight);
					constraints.put("Video/Height", videoHeight);
				}catch(JSONException e)
				{
					debugMsg("VIDEO HEIGHT: no constraint ");
				}
				debugMsg(" VIDEO HEIGHT done ");
						
				//video b-frame is set to false	does not need to set 
				JSONObject videoBFrames = new JSONObject();
				try
				{
					// Only false adds a constraint; true or a missing key leaves B-frames
					// unconstrained.
					boolean allowBFrames = appPolicy.getBoolean("Video_AllowBFrames");
					//If the App indicates that video b-frames shall be not allowed then the Android App will honor that.
					if(allowBFrames == false)
					{
						videoBFrames.put("==",allowBFrames);
						constraints.put("Video/B-Frames",videoBFrames);
					}
				}catch(JSONException e)
				{
					debugMsg(" VIDEO BFrames: no constraint");
				}
				debugMsg(" VIDEO BFrames done ");
						
				JSONObject audioMaxSR = new JSONObject();
				try
				{
					int maxSR = appPolicy.getInt("Audio_MaxSampleRate");
					audioMaxSR.put("<=", maxSR);
					constraints.put("Audio/SampleRate", audioMaxSR);
				}catch(JSONException e)
				{
					debugMsg(" AUDIO MAX SR: no constraint ");
				}
				debugMsg(" AUDIO MAX SR done ");
						
				JSONObject audioMaxCH = new JSONObject();
				try
				{
					int maxChannel = appPolicy.getInt("Audio_MaxChannels");
					audioMaxCH.put("<=", maxChannel);
					constraints.put("Audio/Channels", audioMaxCH);
				}catch(JSONException e)
				{
					debugMsg(" AUDIO MAX CHANNELs: no constraint ");
				}
				debugMsg(" AUDIO MAX CHANNELs done ");
					
				// Allowed names go under "[]" and disallowed under "]["; Variant is added only
				// when at least one list was read.
				JSONObject variant = new JSONObject();
				try
				{
					JSONArray allowArray = appPolicy.getJSONArray("AllowedVariantNames");
					variant.put("[]",allowArray);
					debugMsg(" AllowedVariantNames done ="+allowArray);
				}catch(JSONException e)
				{
					debugMsg(" AllowedVariantNames: no constraint ");
				}
				debugMsg(" AllowedVariantNames done ");
					
				try
				{
					JSONArray disallowArray = appPolicy.getJSONArray("DisallowedVariantNames");
					variant.put("][",disallowArray);
				}catch(JSONException e)
				{
					debugMsg(" DisallowedVariantNames: no constraint ");
				}
				debugMsg(" DisallowedVariantNames done ");
				if(variant.length()>0){
					constraints.put("Variant",variant);
				}
				// The constraints object is always sent, even when empty.
				mediaPolicy.put("MK_Player_Media_SetSwitchConstraints",constraints);
				debugMsg(" INTERPRET JSON STRING ="+mediaPolicy.toString());
				retStr = mediaPolicy.toString();
			}catch (JSONException e) 
			{
				retStr = "";
				e.printStackTrace();
			}
			return retStr;
		}

		/**
		 * The value of a CSI_Policy_SetFormatConstraints entry is a JSON object keyed by interface
		 * name plus "DEFAULT". The entry whose key equals m_currentNetIfc wins, and otherwise
		 * DEFAULT is used. The result is "" when policy is null or nothing matched.
		 */
		private String getCurrentNetMediaPolicyJ(MediaOptions m_options) {
			String curmediaPolicy = "";
			String defaultPolicy = "";
			
			System.out.println("TESTTEST getCurrentNetMediaPolicyJ"
					+ " m_options =  " + m_options);
			if (m_options.policy == null)
				return "";
			for (int i = 0; i < m_options.policy.length; i++) {
				System.out.println("TESTTEST Media Policy :"
						+ m_options.policy[i][0] + ":" + m_options.policy[i][1]);
				boolean isPolicyType = m_options.policy[i][0]
						.equalsIgnoreCase("CSI_Policy_SetFormatConstraints");
				try {
					if (isPolicyType) {
						JSONObject jsonMediaPolicy = new JSONObject(
								m_options.policy[i][1]);
						try {
							defaultPolicy = jsonMediaPolicy.getString("DEFAULT");
						} catch (Exception e) {
							System.out
									.println("TESTTEST WARNING: there is no default"
											+ " media policy from application ");
						}

						try {
							curmediaPolicy = jsonMediaPolicy
									.getString(m_currentNetIfc);
							System.out
									.println(" m_currentNetIfc = "
											+ m_currentNetIfc);
						} catch (Exception e) {
							System.out
									.println("TESTTEST WARNING: there is no media policy for"
											+ " current networktype, default will be applied");
						}
						if (curmediaPolicy == "")
							curmediaPolicy = defaultPolicy;
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("TESTTEST jsaon exception"
							+ e.getMessage());

				}
			}
			return curmediaPolicy;
		}

		/**
		 * Return codes are only logged, so a rejected option does not stop construction.
		 */
		private void setDefaultMediaKitOptions() {
			// set default media kit options

			// set buffer options
			long ret = 0;
			String full_url = mUrl;
			String mktemp = "";
			mktemp = "{\"Min\":" + CONFIG_INITMINBUFFER + ",\"Ths\":";
			// A URL containing "live" or "recording" gets {"Min":0,"Ths":12000}; any other gets
			// {"Min":0,"Ths":36000}.
			if (full_url.contains("live") || full_url.contains("recording")) {
				mktemp += CONFIG_LIVETHSBUFFER + "}";

			} else
				mktemp += CONFIG_VODTHSBUFFER + "}";
			ret = mNativePlayer.nativeMKSetOption(
					"MK_Player_Media_SetBufferLimits", mktemp);

			// set Use pipelining
			mktemp = "{\"Enable\": true ,";
			mktemp += "\"Value\":" + CONFIG_USEPIPELINE + "}";
			ret = mNativePlayer.nativeMKSetOption(
					"MK_Player_HTTP_SetUsePipelining", mktemp);
			debugMsg("MK_Player_HTTP_GetUsePipelining set percent="
					+ CONFIG_USEPIPELINE + " and returned:" + ret);

			// set BA limits
			mktemp = "{\"Lower\":" + CONFIG_BA_LOWER + ", \"Upper\":"
					+ CONFIG_BA_UPPER + "}";
			ret = mNativePlayer.nativeMKSetOption(
					"MK_Player_HTTP_SetBALimits", mktemp);
			debugMsg("MK_Player_HTTP_SetBALimits set lower = "
					+ CONFIG_BA_LOWER + " and upper = " + CONFIG_BA_UPPER
					+ " returned:" + ret);

			// set timeout to 10 seconds
			mktemp = "{\"Timeout\":" + SOCKET_TIMEOUT + "}";
			ret = mNativePlayer.nativeMKSetOption("MK_Player_Net_SetTimeout",
					mktemp);
			debugMsg("MK_Player_Net_SetTimeout set timeout = "
					+ SOCKET_TIMEOUT + " returned=:" + ret);

			//last set other buffer size related options
			ret = mNativePlayer.nativeMKSetOption("MP_BUFFER_SIZE_START_MS", String.valueOf(CONFIG_MP_BUFFER_SIZE_START_MS));
			ret = mNativePlayer.nativeMKSetOption("MP_BUFFER_SIZE_UNDERRUN_MS", String.valueOf(CONFIG_MP_BUFFER_SIZE_UNDERRUN_MS));
			ret = mNativePlayer.nativeMKSetOption("MP_BUFFER_SIZE_HIGH_MS", String.valueOf(CONFIG_MP_BUFFER_SIZE_HIGH_MS));
			ret = mNativePlayer.nativeMKSetOption("MP_BUFFER_SIZE_LOW_MS", String.valueOf(CONFIG_MP_BUFFER_SIZE_LOW_MS));

		}
		
	}
}
