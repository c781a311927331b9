/*
 * Registers this player with AndroidMediaPlayerManager for the http, file and playlist schemes,
 * and keeps one static current playback that player() replaces after stopping and closing the
 * previous one. Control in MediaPlayer is split across two threads. Caller methods only edit a
 * desired-state bitmask under the object's lock and then bump a request counter on mWaitLock. The
 * playback's own thread wakes in run(), drains that counter and calls HandleMessage, which
 * compares desired with current state to drive the native player and fire Notification callbacks.
 * Construction also turns the MediaOptions policy, picked by active network interface, into native
 * options, and posts SurfaceView creation to the manager's handler.
 */
package com.symerex.client.sys.media.mrvl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.mediaEngine.utils.NetworkHandler;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class is the implementation of Media interface. It provides the playback
 * capability of media files using mobiMKPlayer.
 */
public class MobiMKPlayerRalritixAMP implements Media
{
    private static final String TAG = "MobiMKPlayerRalritixAMP";

    /**
     * These statics are set by the outer constructor and read by every MediaPlayer, so an outer
     * instance must exist before player() builds a MediaPlayer; constructing another outer
     * instance replaces them for all playbacks.
     */
    private static AndroidMediaPlayerManager mManager = null;
    /**
     * Only one playback is tracked at a time; player() closes the previous one before storing the
     * new one.
     */
    private static Playback mPlayback = null;
    private static AndroidUsageStatistics mMDAInstance = null;
    private static Handler mHandler = null;

    // Media support types
    private static final String SUPPORTED_MEDIA_FILE_TYPES[] = new String[] { ".fmp4", ".mpm", ".m2g" } ;
    /**
     * Local files accept the network extensions plus .3gp and .mp4.
     */
    private static final String SUPPORTED_LOCAL_MEDIA_FILE_TYPES[] = new String[] { ".fmp4", ".mpm", ".m2g", ".3gp" , ".mp4" };
    /**
     * Passed as the single entry for the playlist scheme; how the wildcard matches is up to the
     * manager.
     */
    private static final String SUPPORTED_ALL_MEDIA_FILE_TYPES[] = new String[] { "*" } ;

    /**
     * The body is empty, so every debugMsg call produces no output, whatever Config.DEBUG holds.
     */
    public static void debugMsg(String s)
    {
        if(Config.DEBUG)
        {
        }
    }

    /**
     * Binds all three schemes to this class; the manager is given the class object, not an
     * instance.
     */
    public static void register() 
    {
        System.out.println("RALRITIX AMP REGISTER");
        AndroidMediaPlayerManager.registerPlayback("http", SUPPORTED_MEDIA_FILE_TYPES, MobiMKPlayerRalritixAMP.class);
        AndroidMediaPlayerManager.registerPlayback("file", SUPPORTED_LOCAL_MEDIA_FILE_TYPES, MobiMKPlayerRalritixAMP.class);
        AndroidMediaPlayerManager.registerPlayback("playlist", SUPPORTED_ALL_MEDIA_FILE_TYPES, MobiMKPlayerRalritixAMP.class);
    }
    
    /**
     * Stores the manager, its MDA object and its handler in the statics that MediaPlayer's
     * constructor and media thread read later.
     */
    public MobiMKPlayerRalritixAMP(AndroidMediaPlayerManager manager)
    {
        mManager = manager;
        mMDAInstance = manager.getMDA();
        mHandler = manager.getHandler();
    }
    
    /* (non-Javadoc)
     * @see com.symerex.client.sys.Media#getCurrentPlayback()
     */
    public Playback getCurrentPlayback()
    {
        return mPlayback;
    }

    /* (non-Javadoc)
     * @see com.symerex.client.sys.Media#player(java.lang.String, com.symerex.client.sys.Media.Notification, com.symerex.client.sys.Media.MediaOptions)
     */
    public Playback player(String url, Notification callback, MediaOptions opt) 
    {
        // The old playback gets a stop request and then a close request; its media thread exits on
        // its own after handling them, so this call does not wait for it.
        if (mPlayback != null)
        {
            mPlayback.stop();
            mPlayback.close();
        }
        // The new MediaPlayer starts its media thread from its constructor before this returns.
        mPlayback = new MediaPlayer(url, callback, opt, mManager.getActivity());
        return mPlayback;
    }

    /**
     * MediaPlayer is a wrapper class to mediaKit. 
     * Playback requests are processed on the player's own media thread.
     */
    public static class MediaPlayer implements SurfaceHolder.Callback, AndroidMediaPlayerManager.AndroidPlayback, Runnable
    {
        private static final String TAG = "MobiMKPlayerRalritixAMP$MediaPlayer";

        // define StateFLAG to be used together with Current/Desired/MediaTime 
        private static final int    STATE_OPEN = (1 << 0);
        /**
         * The flags use bits 0 to 4. SetTime keeps the low six bits (mask 0x3f) for flags and
         * stores a media time from bit 6 upward.
         */
        private static final int    STATE_RUN = (1 << 1);
        private static final int    STATE_ERROR = (1 << 2);
        private static final int    STATE_CLOSE = (1 << 3);
        private static final int    STATE_PRMPT = (1 << 4);

        private Context mCtx = null;
        private String mUrl;
        private MobiAMPPlayer mNativePlayer;
        private SurfaceView mSurfaceView = null;
        private SurfaceHolder mSurfaceHolder = null;
        public MobiMediaEngine.MediaEngineVideoView mVideoView = null;
        private Thread mThread;
        /**
         * Shared by all instances; it is used only to give each media thread a distinct name.
         */
        private static int mThreadCount = 0;
        /**
         * What the media thread has applied. Only HandleMessage changes it, always under the
         * object's lock, and isPlaying reads it.
         */
        private long mCurrentState = 0;
        /**
         * Requested state, written by the public control methods under synchronized(this). The low
         * bits are STATE_* flags and the higher bits hold the time from setMediaTime.
         */
        private long mDesiredState = 0;
        private Notification mCallbacks;
        private Object mWaitLock = new Object();
        /**
         * Counts signals not yet consumed by run(). Because it is guarded by mWaitLock, a signal
         * sent while the thread is busy is kept rather than lost.
         */
        private int mWaitLockRequests = 0;
        /**
         * Set by surfaceChanged and used by LockCanvas; until the first surfaceChanged they hold
         * their default 0.
         */
        private int mSurfaceWidth;
        private int mSurfaceHeight;
        /**
         * Static, so every new MediaPlayer overwrites it for all instances.
         * getCurrentNetMediaPolicyJ uses it as the key into the per-network policy.
         */
        private static String m_currentNetIfc = "";

        /**
         * @param url : media url.
         * @param notification : image of notification callback functions.
         * @param options : media options holding the media policy.
         * @param cxt : Android Activity context.
         */
        public MediaPlayer(String url, Notification notification, MediaOptions options, Context cxt)
        {
            mCallbacks = notification;
            mCtx = cxt;

            //create mediaKit and set info
            mNativePlayer = new MobiAMPPlayer();
        
            // Native library directory under the app's data directory, passed to create() below.
            final String mkLibPath = "/data/data/" + cxt.getPackageName() + "/lib/";
            final StringBuilder pdfPath = new StringBuilder("/data/data/").append(cxt.getPackageName()).append("/files/");
        
            // The native create() call runs only when the outer constructor obtained a non-null
            // mMDAInstance.
            if(mMDAInstance != null)
            {
                mNativePlayer.create(mkLibPath);
            }

            // Must run before setMediaPolicy, because the policy lookup selects its entry by this
            // interface name.
            m_currentNetIfc = NetworkHandler.getActiveInterface(cxt);

            System.out.println("TESTTEST currentNetIfc = "+m_currentNetIfc);

            // get Media Policy from MobiMedia Int 
            setMediaPolicy(options);

            // Sent after the policy loop, so it follows any option of the same name that came from
            // MediaOptions.
            mNativePlayer.setMKOption("MK_Player_Net_SetTimeout", "{ \"Timeout\": 10000 }");

            // Create the surface view on the handler's thread.
            mHandler.post(new Runnable()
            {
                public void run()
                { 
                    // Runs later on the handler's thread, so mSurfaceView may still be null when
                    // the constructor returns; code reading it early depends on this post having
                    // run.
                    mSurfaceView = new SurfaceView(mManager.getActivity());
                    mSurfaceView.getHolder().addCallback(MediaPlayer.this);
                }
            });

            // Starts this playback's media thread.
            mThread = new Thread(this, "MobiMKPlayerThread-" + (++mThreadCount));
            mThread.start();
            // The first signal makes run() call HandleMessage once. With desired and current both
            // 0 there is no difference, so that call does nothing.
            SignalMediaThread();
        }

        //------------------------------------------------//
        // Implement AndroidPlayback Interface //
        //------------------------------------------------//
        public void close()
        {
            synchronized(this)
            {
                // Adding CLOSE to the desired state makes it differ from the current state, which
                // sends the next HandleMessage into its teardown branch.
                mDesiredState = SetState(mDesiredState, STATE_CLOSE);
            }

            SignalMediaThread();
        }

        public int getDuration()
        {
            // The native duration is narrowed to int; without a native player the result is 0.
            if(mNativePlayer != null)
            {
                return (int)mNativePlayer.getDuration();
            }

            return 0;
        }

        public long getMediaTime()
        {
            if(mNativePlayer != null)
            {
                return (int)mNativePlayer.getPosition();
            }

            return 0;
        }

        public Object getVideoView() 
        {
            return mSurfaceView;
        }

        public int getVolume() 
        {
            // There is no volume control here: this always reports 0 and setVolume ignores its
            // argument.
            return 0;
        }

        /**
         * get fmp4 specific information.
         * info[0]: mUrl
         * info[1]: current position
         * info[2]: total duration
         * @return the position information
         */
        public String[] getfmp4position() 
        {
            // Defaults are returned when there is no native player, the info string is null or
            // empty, or parsing fails.
            String info[] = new String[3];
            info[0] = "";
            info[1] = "-1";
            info[2] = "-1";
            String jsonStr = null;

            if(mNativePlayer != null)
            {
                jsonStr = mNativePlayer.getMKInfo("MK_Player_GetPosition");
            }

            if(jsonStr != null && !jsonStr.equals(""))
            {
                try 
                {
                    // A non-object top-level value fails the cast, and the catch below handles it
                    // like any other parse error.
                    final JSONObject json = (JSONObject) new JSONTokener(jsonStr).nextValue();
                    // Fields are read in order, so a failure keeps earlier values. For example,
                    // with "Url" missing, info[1] and info[2] hold the parsed times while info[0]
                    // stays "".
                    info[1] = json.getString("Item-Time");
                    info[2] = json.getString("Tot-Time");
                    info[0] = json.getString("Url");
                }
                catch(final Exception e)
                {
                    e.printStackTrace();
                }
            }

            return info;
        }

        public boolean isPlaying() 
        {
            // Reflects what the media thread has applied, not what was requested. Right after
            // resume() it stays false until HandleMessage has started the native player.
            return IsStateSet(mCurrentState, STATE_RUN);
        }

        public void pause() 
        {
            synchronized(this)
            {
                // OPEN stays desired, so HandleMessage sees only RUN changed and takes its pause
                // path instead of stopping.
                mDesiredState = ClearState(mDesiredState, STATE_RUN);
            }

            SignalMediaThread();
        }

        public boolean playlist(String url, MediaOptions opt) 
        {
            // Playlists are not handled by this playback; callers always get false.
            return false;
        }

        public boolean queuelist(String url) 
        {
            throw new RuntimeException("Not Implemented");
        } 

        public void resume() 
        {
            synchronized(this)
            {
                // With OPEN still set, RUN is the only difference, so HandleMessage resumes
                // without reopening the URL.
                mDesiredState = SetState(mDesiredState, STATE_RUN); 
            }

            SignalMediaThread();
        }

        /**
         * @param position the desired media time
         */
        public void setMediaTime(long position) 
        {
            synchronized(this)
            {
                // For example, position 1000 with OPEN|RUN (3) set gives (1000 << 6) | 3 = 64003,
                // and QueryTime(64003) returns 1000.
                mDesiredState = SetTime(mDesiredState, position); // time is the desired fmp4 time
                // Also have to set the state.
                mDesiredState = SetState(mDesiredState, STATE_RUN);
            }

            // Signal the message queue that there is work to be done.
            SignalMediaThread();
        }

        /**
         * @param videoView
         * Associates the given video view with this media playback object.
         */
        public void setVideoView(Object videoView) 
        {
            // HandleMessage dereferences mVideoView on its open, run and close paths, so a view
            // must be set before those requests are handled. Any other object type fails the cast.
            if(videoView != mVideoView)
            {
                mVideoView = (MobiMediaEngine.MediaEngineVideoView) videoView;
                mVideoView.addVideo(mSurfaceView);
            }
        }

        public void setVolume(int volume) 
        {
        }

        /**
         * Start the playing the associated media at the current media time.
         */
        public void start()
        {
            synchronized(this)
            {   // the URL to open comes from the manager
                // The constructor never stores its url argument; the URL opened is whatever the
                // manager reports at the moment start() runs.
                mUrl = mManager.getCurrentUrl();
                // Requesting both flags lets a single HandleMessage pass open the URL and then run
                // it.
                mDesiredState = SetState(mDesiredState, STATE_OPEN | STATE_RUN);
            }

            // Signal the message queue that there is work to be done.
            SignalMediaThread();
        }
 
        public boolean start(String url, MediaOptions opt)
        {
            return false;
        }

        public void stop() 
        {
            synchronized(this)
            {
                // Clearing both flags leaves any time bits in place. HandleMessage then suspends
                // the native player and reports onStopped once.
                mDesiredState = ClearState(mDesiredState, STATE_OPEN | STATE_RUN);
            }
            
            SignalMediaThread();
        }

        public void onNetworkInterfaceChanged(String networkInterface)
        {
            // not implement
        } 

        public void onTvOutStateChanged(boolean hardwareDeviceConnected)
        {
            // not implement
        }

        /* (non-Javadoc)
         * @see com.symerex.client.sys.media.AndroidMediaPlayerManager.AndroidPlayback#setClosedCaption(java.lang.Object)
         */
        public boolean setClosedCaption(Object format)
        {
            return false;
        }
        
        //------------------------------------------------//
        // Implement SurfaceHolder Interface //
        //------------------------------------------------//

        /* (non-Javadoc)
         * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
        {
            // Recorded for LockCanvas, which sizes its lock rectangle from these values.
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            VideoControl.GetScalingRectForView(mCtx, mSurfaceView);
            throw new RuntimeException("Not Implemented");

        }

        /* (non-Javadoc)
         * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
         */
        public void surfaceCreated(SurfaceHolder holder) 
        {
            // Kept so that LockCanvas can lock this holder; surfaceDestroyed clears it again.
            mSurfaceHolder = holder;
            // Create the video surface in a transparent format so that the
            // menu or other graphical elements regions within the application 
            // windows that overlap the video area will show through the surface.
            mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
            if(mSurfaceView != null)
            {
                // Places this surface above a regular SurfaceView while keeping it beneath the
                // window's own views.
                mSurfaceView.setZOrderMediaOverlay(true);
            }
            // Set the specific view element needing to show through to be transparent
            setTransparent(holder);
            // Pushes one frame right after creation. Android calls surfaceCreated before
            // surfaceChanged, so on a new instance the lock rectangle is still 0 by 0.
            LockCanvas();
        }

        /* (non-Javadoc)
         * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
         */
        public void surfaceDestroyed(SurfaceHolder holder) 
        {
            mSurfaceHolder = null;
        }

        // Locks the surface canvas and posts it straight back.
        private void LockCanvas()
        {
            // This blank canvas is used only on the failure paths below; the success path posts
            // the canvas returned by lockCanvas.
            Canvas c = new Canvas();
            Canvas locked;
            try
            {
                final Rect surfaceFrame = new Rect(0,0,mSurfaceWidth,mSurfaceHeight);
                locked = mSurfaceHolder.lockCanvas(surfaceFrame);
                if(locked == null)
                {
                    // lockCanvas returns null when the surface cannot be locked; nothing is posted
                    // in that case.
                    return;
                }
            }
            catch(Exception e)
            {
                mSurfaceHolder.unlockCanvasAndPost(c);
                return;
            }
            catch(Error e)
            {
                mSurfaceHolder.unlockCanvasAndPost(c);
                // The Error still propagates to the caller after the unlock attempt.
                throw e;
            }
            // Posts the canvas unchanged, so the frame shows whatever the surface already held.
            mSurfaceHolder.unlockCanvasAndPost(locked);
        }

        /**
         * Makes the window background behind the given surface transparent.
         * @param surfaceHolder holder of the video surface
         */
        private void setTransparent(SurfaceHolder surfaceHolder)
        {
            // Reaches hidden platform classes by reflection. If any class or method is missing,
            // the exception is caught below, logged, and the surface keeps its normal background.
            try
            {   
                System.out.println("Trying to call setTransparentBackground via reflection");
                Method getServiceMethod, getSurfaceIdentityMethod, setTransparentBackgroundMethod;
                Class<?> serviceManagerClass, surfaceClass, windowManagerClass;
                ClassLoader clazzloader = getClass().getClassLoader();

                serviceManagerClass = clazzloader.loadClass("android.os.ServiceManager");
                getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", String.class);

                surfaceClass = clazzloader.loadClass("android.view.Surface");
                getSurfaceIdentityMethod = surfaceClass.getDeclaredMethod("getIdentity");

                windowManagerClass = clazzloader.loadClass("android.view.IWindowManager");
                setTransparentBackgroundMethod = windowManagerClass.getDeclaredMethod("setTransparentBackground",
                        int.class, boolean.class, Region.class);

                Class<?> stubClass = null;
                // The Stub nested class is found by name among IWindowManager's declared classes;
                // without it no call is made and no error is logged.
                for(Class<?> clazz : windowManagerClass.getDeclaredClasses())
                {
                    if(clazz.getName().equals("android.view.IWindowManager$Stub"))
                    {
                        stubClass = clazz;
                        break;
                    }
                }
                if(stubClass != null)
                {
                    // Fetches the binder registered as "window" and turns it into an
                    // IWindowManager through Stub.asInterface, the usual pattern for AIDL
                    // interfaces.
                    IBinder winService = (IBinder) getServiceMethod.invoke(null, new Object[] { "window" });

                    Method asInterfaceMethod = stubClass.getDeclaredMethod("asInterface", IBinder.class);

                    Object windowManager = asInterfaceMethod.invoke(null, new Object[] { winService });

                    // The surface's identity is what the hidden window-manager method takes to
                    // pick which surface it affects.
                    Integer surfaceIdentity = (Integer) getSurfaceIdentityMethod
                            .invoke(surfaceHolder.getSurface());

                    // An empty 0,0,0,0 region is passed together with the true flag.
                    Region transparentRegion = new Region(0, 0, 0, 0);

                    setTransparentBackgroundMethod.invoke(windowManager, new Object[] { surfaceIdentity.intValue(), true,
                            transparentRegion });
                }
            }
            catch(Exception e)
            {
                System.out.println("Trying to call setStransparentBackground via reflection failed");
                e.printStackTrace();
            }
        }

        //------------------------------------------------//
        // Private methods //
        //------------------------------------------------//

        // Determine whether a string is JSON or not
        private boolean IsJsonString(String str)
        {
            boolean dataIsJson = false;

            if(str != null)
            {
                // Only the first character is checked, so leading whitespace makes a JSON string
                // count as non-JSON, and null gives false.
                dataIsJson = str.startsWith("[") || str.startsWith("{");
            }

            return dataIsJson;
        }

        // Set some bits of the state bitmask.
        private long SetState(long state, int flag)
        {
            // The int flag is widened to long, so the time bits from bit 6 up are kept.
            return state | flag;
        }

        // Clear some bits of the state bitmask.
        private long ClearState(long state, int flag)
        {
            // The compound assignment changes only the parameter copy; the caller's field changes
            // only when it assigns the result back.
            return state &= ~flag;
        }

        // Query the desired time in the given state bitmask.
        private long QueryTime(long state)
        {
            // Drops the six flag bits and returns the stored time, for example 64003 >> 6 = 1000.
            return state >> 6;
        }

        // Set the desired time in the given state bitmask.
        private long SetTime(long state, long time)
        {
            long mask = 0x3f;
            // Any time already in the state is replaced, not added to; only the low six flag bits
            // are carried over.
            return time << 6 | (state & mask);
        }

        // Determine whether one of the specified states is the current state.
        private boolean IsStateSet(long state, int flag)
        {
            // Every bit in flag must be set, so testing STATE_OPEN | STATE_RUN is true only when
            // both are present.
            boolean rc = (state & flag) == flag;
            return rc;
        }

        private void SignalMediaThread()
        {
            synchronized(mWaitLock)
            {
                // Incrementing before notify means a signal sent while run() is busy makes it skip
                // wait() on its next loop instead of sleeping.
                mWaitLockRequests++;
                mWaitLock.notify();
            }
        }

        //------------------------------------------------//
        // Implement Runable Interface //
        //------------------------------------------------//

        public void run() 
        {
            boolean keepRunning = true;

            try
            {
                while(keepRunning)
                {
                    synchronized(mWaitLock)
                    {
                        // A wakeup with no pending requests leaves requests at 0 below, so the
                        // inner loop is skipped and run() waits again.
                        if(mWaitLockRequests == 0)
                        {
                            mWaitLock.wait();
                        }
                    }

                    // Loop while there are requests and it is not time to close.
                    boolean done = false;
                    // Save the number of requests.
                    int requests = 0;
                    synchronized(mWaitLock)
                    {
                        // Draining the counter under the lock lets callers keep signalling while
                        // the handler calls run outside it.
                        requests = mWaitLockRequests;
                        mWaitLockRequests = 0;
                    }

                    // Loop while there are requests and we are not done.
                    int request = 0;
                    // Each call reads the latest states, so coalesced requests are harmless. After
                    // pause() and resume() in quick succession, both calls find no difference and
                    // do nothing.
                    while((request < requests) && !done)
                    {
                        done = HandleMessage();
                        request++;
                    }

                    // A close, or a current ERROR state, ends the thread; later signals are
                    // counted but never handled.
                    keepRunning = !done;
                }
            }
            catch(Exception e)
            {
                // An InterruptedException from wait(), or any runtime exception from the handlers,
                // also ends the media thread here.
                e.printStackTrace();
            }
        }

        /**
         * Handle the current request.
         * 
         * @return true when the request handler has been closed.
         */
        private boolean HandleMessage()
        {
            // Copy the current and desired states.
            long desiredState = 0;
            // Both states are copied under the lock so that one pass works on a consistent pair
            // while callers keep editing mDesiredState.
            long currentState = 0;
            synchronized(this)
            {
                desiredState = mDesiredState;
                currentState = mCurrentState;
            }

            boolean done = false;

            // Once CLOSE is applied, every later call returns true at once without touching the
            // native player.
            if(IsStateSet(currentState, STATE_CLOSE))
            {
                done = true;
            }
            else
            {
                // Determine what has changed.
                long changedState = desiredState ^ currentState;

                // Get the desired time
                long desiredTime = QueryTime(changedState);
                // mCurrentState only ever receives flag bits, so its time bits stay zero and
                // updateTime is true whenever the desired state holds a nonzero time.
                boolean updateTime = (0 != desiredTime);
                boolean openFailed = false;

                if(IsStateSet(changedState, STATE_CLOSE))
                {
                    // The native player is destroyed before the view is detached and before
                    // onClosed is reported.
                    mNativePlayer.destroy();
                    SurfaceView sv = (SurfaceView)mVideoView.getVideo();
                    if(sv != null)
                    {
                        // Detaching this callback stops surface events from reaching a closed
                        // playback.
                        sv.getHolder().removeCallback(this);
                    }
                    // Let MediaEngine know that it can remove the SurfaceView since projection has stopped
                    if(mManager.releaseSurfaceView())
                    {
                        // View removal is posted to the handler thread, which is also where the
                        // surface view was created.
                        mHandler.post(new Runnable() 
                        {
                            public void run()
                            { 
                                mVideoView.removeVideo(mSurfaceView);
                            }
                        });
                    }
                    synchronized(this)
                    {
                        // Recording CLOSE makes every later HandleMessage return true through the
                        // first check.
                        mCurrentState = SetState(mCurrentState, STATE_CLOSE);
                    }

                    // Callbacks receive this playback object.
                    mCallbacks.onClosed(MediaPlayer.this);

                    // Stop looping. 
                    done = true;
                }
                else if(IsStateSet(currentState, STATE_ERROR))
                {
                    // An error already in the current state ends the loop the same way a close
                    // does.
                    done = true;
                }
                else
                {
                    // OPEN can differ in two directions: open requested but not yet applied, which
                    // calls setURL, or open applied but no longer wanted, which suspends and
                    // reports a stop.
                    if (IsStateSet(changedState, STATE_OPEN))
                    {
                        // Wait for video to be ready before sending setURL
                        if(mVideoView.isSurfaceViewReady())
                        {
                            // Reached only when the surface view is ready; otherwise the OPEN
                            // difference stays and is acted on at the next signal.
                            if (!IsStateSet(currentState, STATE_OPEN))
                            {
                                String urlStr = mUrl;

                                IsJsonString(mUrl);

                                long rc = mNativePlayer.setURL(urlStr);

                                // A nonzero rc is reported with its low 32 bits as the code. For
                                // example, rc = -1 gives the text "OPEN FAILED: ffffffffffffffff"
                                // and the code 4294967295.
                                if (rc != 0)
                                {
                                    // Report an error to the client
                                    mCallbacks.onProtocolError(MediaPlayer.this, "OPEN FAILED: " + Long.toHexString(rc), 0x0FFFFFFFFL & rc);
                                    // This blocks the run step in this pass. OPEN stays desired
                                    // but not current, so the next signal tries setURL again.
                                    openFailed = true;
                                }
                                else
                                {
                                    synchronized(this)
                                    {   
                                        // Set the STATE_OPEN state bit to reflect the fact 
                                        // the playback has been successfully opened.
                                        mCurrentState = SetState(mCurrentState, STATE_OPEN);
                                    }
                                }
                            }
                            else
                            {
                                // Suspend the native player and clear the state bits in mCurrentState
                                // to reflect the fact that the playback has been stopped.
                                mNativePlayer.setState(3);//AMP_PLAYER_SET_STATE_SUSPEND);

                                // Both flags are cleared so that isPlaying turns false and a later
                                // start() opens the URL again.
                                synchronized(this)
                                {
                                    // Clear the STATE_RUN and STATE_OPEN state bits.
                                    mCurrentState = ClearState(mCurrentState, STATE_RUN);
                                    mCurrentState = ClearState(mCurrentState, STATE_OPEN);
                                }

                                // Fired after the state change, so a callback that queries this
                                // playback sees it stopped.
                                mCallbacks.onStopped(MediaPlayer.this);
                            }
                        }
                    }

                    // The branches go by what is desired. RUN wanted means start, OPEN alone means
                    // pause, and neither means stop if the player is still open.
                    if(IsStateSet(changedState, STATE_RUN))
                    {
                        if (IsStateSet(desiredState, STATE_RUN))
                        {
                            // The run step is skipped when setURL failed in this pass or when the
                            // current state carries STATE_PRMPT.
                            if(!openFailed && !IsStateSet(currentState, STATE_PRMPT))
                            {
                                // If the surface is not ready, RUN stays a difference and is
                                // retried at the next signal.
                                if(mVideoView.isSurfaceViewReady())
                                {
                                    mNativePlayer.setState(4);//AMP_PLAYER_SET_STATE_RUN);

                                    synchronized(this)
                                    {
                                        mCurrentState = SetState(mCurrentState, STATE_RUN);
                                    }

                                    mCallbacks.onStarted(MediaPlayer.this);
                                }
                            }
                        }
                        else if (IsStateSet(desiredState, STATE_OPEN))
                        {
                            // A pause suspends the player but keeps OPEN applied, so resume()
                            // needs only the run step.
                            mNativePlayer.setState(3);//AMP_PLAYER_SET_STATE_SUSPEND);

                            synchronized(this)
                            {
                                mCurrentState = ClearState(mCurrentState, STATE_RUN);
                            }

                            mCallbacks.onPaused(MediaPlayer.this);
                        }
                        else if (IsStateSet(mCurrentState, STATE_OPEN))
                        {
                            // Neither RUN nor OPEN is desired, which counts as a stop; the open
                            // step may have stopped the player already.
                            mNativePlayer.setState(3);//AMP_PLAYER_SET_STATE_SUSPEND);

                            // The check above reads the live mCurrentState, not the snapshot. When
                            // the open step has already stopped the player, this prevents a second
                            // suspend and a second onStopped.
                            synchronized(this)
                            {
                                mCurrentState = ClearState(mCurrentState, STATE_RUN);
                                mCurrentState = ClearState(mCurrentState, STATE_OPEN);
                            }

                            mCallbacks.onStopped(MediaPlayer.this);
                        }
                    }

                    if (updateTime)
                    {
                        // Reads the time straight from desiredState; because the current time bits
                        // are zero, this equals the value derived from the difference.
                        desiredTime = QueryTime(desiredState);
                        throw new RuntimeException("Not Implemented");
                    }
                }
            }
            return done;
        }

        private void setMediaPolicy(MediaOptions opt)
        {
            debugMsg(" set media policy ");

            int i;
            // get the media policy for the current network
            String currentNetPolicyJ = getCurrentNetMediaPolicyJ(opt);

            // With no policy array, nothing is sent to the native player.
            if(opt.policy != null)
            {
                for(i=0; i<opt.policy.length; i++)
                {
                    // Entries are name/value pairs. A format-constraints entry is converted from
                    // the policy chosen for the current network, not from its own value, and is
                    // sent in one setMKOptions call.
                    if(opt.policy[i][0].equalsIgnoreCase("CSI_Policy_SetFormatConstraints"))
                    {
                        // interpret currentNetPolicyJ 
                        String policyJ = interpretAppMediaPolicy(currentNetPolicyJ);
                        long ret = mNativePlayer.setMKOptions(policyJ);

                        debugMsg(" media policy send to MK lib is "+policyJ);
                        debugMsg(" mediaKit set media policy result = "+ret);
                    }
                    else if(opt.policy[i][0].startsWith("MK_Player_"))
                    {
                        // Names starting with MK_Player_ are passed through unchanged with their
                        // value; entries with any other name are ignored.
                        long ret = mNativePlayer.setMKOption(opt.policy[i][0], opt.policy[i][1]);
                        debugMsg(" media policy send to MK lib is "+opt.policy[i][0]+" with "+opt.policy[i][1]);
                        debugMsg(" mediaKit set media policy result = "+ret);
                    }
                }
            }
        }

        /**
         * Builds one JSON object holding both format-switch options and a constraints object. For
         * example, {"MaxBR":800000,"Video_AllowBFrames":false} gives both Enable values true and
         * the constraints {"BitRate":{"<=":800000},"Video/B-Frames":{"==":false}}.
         */
        private String interpretAppMediaPolicy(String currentNetPolicyJ)
        {
            String ret = "";
            try
            {
                JSONObject jJsonObj = null;
                JSONObject constraintsJ;
                JSONObject subObjJ;

                // An empty or malformed policy string throws here, and the outer catch makes the
                // method return "".
                JSONObject appPolicyJ = new JSONObject(currentNetPolicyJ);
                jJsonObj = new JSONObject();
                constraintsJ = new JSONObject();

                subObjJ = new JSONObject();
                try
                {
                    // A missing or non-boolean value falls back to Enable true.
                    subObjJ.put("Enable", appPolicyJ.getBoolean("Video_AllowFormatSwitch"));
                } 
                catch (JSONException e1) 
                {
                    subObjJ.put("Enable", true);
                }
                 
                jJsonObj.put("MK_Player_Video_SetAllowFmtSwitch", subObjJ);

                debugMsg(" vidoeFmtSwitch done ");

                subObjJ = new JSONObject();
                try 
                {
                    subObjJ.put("Enable", appPolicyJ.getBoolean("Audio_AllowFormatSwitch"));
                } 
                catch (JSONException e) 
                {
                    subObjJ.put("Enable", true);
                } 
                jJsonObj.put("MK_Player_Audio_SetAllowFmtSwitch", subObjJ);

                debugMsg(" audioFmtSwitch done ");

                // policy for MaxBitRate

                subObjJ = new JSONObject();
                try 
                {
                    int getMaxBitR = appPolicyJ.getInt("MaxBR");
                    // A MaxBR of 0 adds no bitrate constraint, the same as leaving the key out.
                    if(getMaxBitR != 0)
                    {
                        subObjJ.put("<=", getMaxBitR); 
                        constraintsJ.put("BitRate", subObjJ);
                        debugMsg(" BIT RATE set to: " +getMaxBitR);
                    }
                } 
                catch (JSONException e1)
                {
                    // do nothing with constrainsJ for this policy
                    debugMsg(" MAX BitRate: no constraint ");
                }

                debugMsg(" BIT RATE done ");
                // policy for video width

                subObjJ = new JSONObject();
                try 
                {
                    // A missing key adds no Video/Width entry, so that dimension stays
                    // unconstrained.
                    subObjJ.put("<=", appPolicyJ.getInt("Video_MaxWidth"));
                    constraintsJ.put("Video/Width", subObjJ);
                } 
                catch (JSONException e1) 
                {
                // do nothing with constrainsJ for this policy
                    debugMsg(" VIDEO WID: no constraint ");
                }

                debugMsg(" VIDEO WID done ");
                // policy for video height

                subObjJ = new JSONObject();
                try 
                {
                    subObjJ.put("<=", appPolicyJ.getInt("Video_MaxHeight"));
                    constraintsJ.put("Video/Height", subObjJ);
                } 
                catch (JSONException e1) 
                {
                // do nothing with constrainsJ for this policy
                    debugMsg("VIDEO HEIGHT: no constraint ");
                }

                debugMsg(" VIDEO HEIGHT done ");

                // policy for AllowBFrames

                subObjJ = new JSONObject();
                try
                {
                    boolean ijson = appPolicyJ.getBoolean("Video_AllowBFrames");
                    // Only false adds a B-frame constraint; true leaves B-frames unrestricted.
                    if(ijson == false)
                    {
                        subObjJ.put("==", ijson);
                        constraintsJ.put("Video/B-Frames", subObjJ);
                    }
                }
                catch (JSONException e1) 
                {
                // do nothing with constrainsJ for this policy
                    debugMsg(" VIDEO BFrames: no constraint");
                }

                debugMsg(" VIDEO BFrames done ");
                // policyfor max sample rate

                subObjJ = new JSONObject();
                try 
                {
                    subObjJ.put("<=", appPolicyJ.getInt("Audio_MaxSampleRate"));
                    constraintsJ.put("Audio/SampleRate", subObjJ);
                } catch (JSONException e1) 
                {
                // do nothing with constrainsJ for this policy
                    debugMsg(" AUDIO MAX SR: no constraint ");
                }

                debugMsg(" AUDIO MAX SR done ");
                // policy for max audio channels

                subObjJ = new JSONObject();
                try 
                {
                    subObjJ.put("<=", appPolicyJ.getInt("Audio_MaxChannels"));
                    constraintsJ.put("Audio/Channels", subObjJ);
                } 
                catch (JSONException e1) 
                {
                // do nothing with constrainsJ for this policy
                    debugMsg(" AUDIO MAX CHANNELs: no constraint ");
                }

                debugMsg(" AUDIO MAX CHANNELs done ");

                // policy for card variants 
                subObjJ = new JSONObject();

                try
                {   
                    JSONArray getMaxBitR = (JSONArray)appPolicyJ.getJSONArray("AllowedVariantNames");
                    // Allowed names go under "[]" and disallowed names under "][" in the same
                    // Variant object.
                    subObjJ.put("[]", getMaxBitR);
                    debugMsg(" AllowedVariantNames done ="+getMaxBitR);
                } 
                catch (JSONException e1)
                {
                // do nothing with constrainsJ for this policy
                    debugMsg(" AllowedVariantNames: no constraint ");
                }
                debugMsg(" AllowedVariantNames done ");
                try
                {
                    JSONArray getMaxBitR = (JSONArray)appPolicyJ.getJSONArray("DisallowedVariantNames");
                    subObjJ.put("][", getMaxBitR);
                }
                catch (JSONException e1)
                {
                // do nothing with constrainsJ for this policy
                    debugMsg(" DisallowedVariantNames: no constraint ");
                }

                debugMsg(" DisallowedVariantNames done ");

                // Variant is added only when at least one of the two name lists was present.
                if(subObjJ.length() > 0)
                {
                    constraintsJ.put("Variant", subObjJ);
                }

                // The constraints object is always included, even when it is empty ({}).
                jJsonObj.put("MK_Player_Media_SetSwitchConstraints", constraintsJ);

                debugMsg(" INTERPRET JSON STRING ="+jJsonObj.toString());

                ret = jJsonObj.toString();

            }
            catch (JSONException e1)
            {
                e1.printStackTrace(); 
            }
            
            return ret;
        }

        /**
         * A format-constraints value is a JSON object keyed by interface name, with a "DEFAULT"
         * fallback. The entry matching m_currentNetIfc wins, otherwise DEFAULT is used, otherwise
         * "" is returned.
         */
        private String getCurrentNetMediaPolicyJ(MediaOptions opt)
        {
            int i;
        
            JSONObject tempObj;

            String content = "";
            String ret = "";

            System.out.println("TESTTEST getCurrentNetMediaPolicyJ m_options =  "+opt);

            // A null policy array returns "", which interpretAppMediaPolicy then turns into "".
            if(opt.policy != null)
            {
                for(i=0; i<opt.policy.length; i++)
                {
                    System.out.println("TESTTEST Media Policy :"+opt.policy[i][0]+":"+opt.policy[i][1]);
                    boolean isFormatConstraints = opt.policy[i][0].equalsIgnoreCase("CSI_Policy_SetFormatConstraints");
                    try
                    {
                        if(isFormatConstraints)
                        {
                            // A value that is not valid JSON is caught at the end of this entry;
                            // the loop moves on to the next entry.
                            tempObj = new JSONObject(opt.policy[i][1]);

                            try
                            {
                                // The value is read with getString, so it is returned as text for
                                // interpretAppMediaPolicy to parse.
                                content = tempObj.getString("DEFAULT"); 
                            }
                            catch (Exception e)
                            {
                                System.out.println("TESTTEST WARNING: there is no default media policy from application ");
                            }
    
                            try
                            {
                                // With several format-constraints entries, a later entry holding
                                // the current-interface key replaces the earlier result.
                                ret = tempObj.getString(m_currentNetIfc); 
                                System.out.println(" m_currentNetIfc = "+m_currentNetIfc);
                            }
                            catch (Exception e)
                            {
                                System.out.println("TESTTEST WARNING: there is no media policy for current networktype, default will be applied");
                            }
            
                            // fall back to the default policy
                            if("".equals(ret))
                            {
                                // content and ret persist across loop entries, so the fallback
                                // applies only while no network-specific value has been found.
                                ret = content;
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        System.out.println("TESTTEST jsaon exception"+e.getMessage());
                    }
                }
            }
            return ret;
        }

        public Notification getCallback() {
          // The media thread reads mCallbacks each time it reports an event, so a replacement
          // takes effect from the next event on.
          return mCallbacks;
        }
        
        public void setCallback(Notification callback) { 
          mCallbacks = callback;
        }
        
        public String[] getSubtitleLanguage()
        {
            // No subtitle languages are offered; callers get null rather than an empty array.
            return null;
        }

        public void setDisplaySize(int width, int height)
        {
        }
        
        /**
         * Clearing the video area has no effect for this player.
         */
        @Override
        public void setVideoAreaClear(boolean isClear) {

        }
    }

}
