/*
 * Manages media playback on Android by handing each opened url to a player class chosen from a
 * static registry keyed by protocol and file extension. player() builds a PlaybackWrapper, which
 * picks a class through findPlayerType, creates it reflectively with this manager as its argument,
 * and forwards every Playback call to the resulting internal playback. Around those calls it adds
 * audio focus requests, a screen wake lock and TV-out switching. Most state is static (context,
 * handler, url, stream options, display size, registry, wake lock manager), so every manager
 * instance shares it, and each constructor overwrites the context and handler.
 */
package com.symerex.client.sys.media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;

import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.PlayerDevice;
import unnamed.ScriptLock;

public class AndroidMediaPlayerManager implements Media  {
	/**
	 * Static and shared; each constructor overwrites it and PlaybackWrapper.close sets it to null,
	 * so code inside this class that closes a player and keeps going saves and restores it around
	 * the close.
	 */
	private static Context            m_activity 			= null;   //Android context
	private static String 		      m_SKU		 			= null;
	private AndroidMediaScreenHooks   m_screenHooks 		= null;
	/**
	 * Url of the current stream, trimmed by the PlaybackWrapper constructor and replaced by
	 * createInternalPlayback.
	 */
	public static String              m_url            = "";
	/**
	 * Reset to false at the start of each createInternalPlayback and set true only when an
	 * existing internal player of a different class is closed; exposed through releaseSurfaceView.
	 */
	private static boolean 			  m_playerTypeChanged = false;
    /**
     * Maps keys of the form "scheme:extension" to the Media class to create; extensions include
     * the dot, e.g. "http:.mp4", because getFileExtension keeps it.
     */
    private final static Map<String, Class<? extends Media>> m_playbackDB = new HashMap<String, Class<? extends Media>>();
    private static int                m_displayWidth         = 0;
    private static int                m_displayHeight        = 0; 
    private static AndroidUsageStatistics   m_mdaDrm         = null;
    private static Handler 			  m_handler 			 = null;
    private static WakeLockManager    m_wakelockManager 	 = null;
    public  static String             m_model				 = Build.MODEL;
    private static AudioManager		  m_am					 = null;
    private static AudioManager.OnAudioFocusChangeListener m_af = null;
    /**
     * Options for the current stream; player() replaces them only when given non-null, while
     * start(url, param) and playlist fall back to DEFAULT on null.
     */
    private static MediaOptions       m_streamOpt            = MediaOptions.DEFAULT;
    /**
     * When true, pauseOtherMusic skips the audio focus request; close resets it to false.
     */
    private static boolean            m_offAudioFocusReq     = false;
    
    /**
     * Only stop uses this delay; pause and close pass 0 and release the lock at once.
     */
    private static final int BACKLIGHT_OFF_DELAYTIME = 30; //Turn off backlight 30 seconds after stopping the video

    // Given only by the Lua player (AndroidLuaJPlayer); its players (AndroidMedia, lib.vomeplayer)
    // read them back.
    private ScriptLock                m_log                  = null;
    private PlayerDevice              m_device               = null;
    /** True while the Lua player's view, which holds the video surface, is off the window. */
    public static boolean             m_surface_destroy      = false;
    
    /*
	*  Requests audio focus so other audio pauses, unless turned off
	* 
	*/
    private void pauseOtherMusic() {
		// Set through setAudioFocusReq; the method returns before touching the audio manager.
		if (m_offAudioFocusReq){
			System.out.println(" AUDIOFOCUS WONT PAUSE OTHERS ");
			return ;
		}
		System.out.println(" AUDIOFOCUS WILL PAUSE OTHERS ");

		// Skips the request once close has cleared the context, even though the audio manager
		// itself is still held.
		if (m_activity != null){
			m_am.requestAudioFocus(m_af,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
		}
	}
	
    /**
     * Called by start, resume, start(url, param) and setMediaTime so the screen stays lit while
     * playing.
     */
    private void setBackLightOn(){
    	debugMsg("Screen turned on");
    	acquireWakeLock();
    }
    
    /**
     * A time of 0 releases the wake lock now; a positive value schedules release after that many
     * seconds.
     */
    private void setBackLightOff(int time){
    	debugMsg("Screen turned off in seconds "+time);
    	releaseWakeLock(time);
    }
    
    public static void setMDA(AndroidUsageStatistics mda) {
    	m_mdaDrm = mda;
    }
    
    public AndroidUsageStatistics getMDA() {
    	return m_mdaDrm;
    }
    
    public AndroidMediaScreenHooks getScreenHooks() {
    	return this.m_screenHooks;
    }

    public ScriptLock getLog() {
    	return m_log;
    }
    
    public PlayerDevice getDevice() {
    	return m_device;
    }
    
    public Context getActivity() {
    	return m_activity;
    }
    
    public Handler getHandler() {
    	return m_handler;
    }
    
    public Playback getPlaybackWrapper() {
    	return this.m_playbackwrapper;
    }
    
    public String getCurrentUrl(){
    	return m_url;
    }
    
    public void setCurrentUrl(String value) {
    	m_url = value;
    }
    
    /**
     * True means the last createInternalPlayback replaced a player of another class, so the old
     * surface view belongs to a closed player.
     */
    public boolean releaseSurfaceView(){
    	return m_playerTypeChanged;
    }
    
    public int getDisplayWidth(){
    	return m_displayWidth;
    }
    
    public int getDisplayHeight(){
    	return m_displayHeight;
    }
    
    /**
     * Gives up the focus taken by pauseOtherMusic.
     */
    public void releaseAudioFocus(){
    	if (m_am != null && m_af != null)
    		m_am.abandonAudioFocus(m_af);
    }
    
    public MediaOptions getStreamOpt() {
    	return m_streamOpt;
    }
    
    public void setSKU(String userSKU) {
    	m_SKU = userSKU;
    }
    
    public String getSKU() {
    	return m_SKU;
    }
    
    public void setAudioFocusReq(boolean turnOff){
    	m_offAudioFocusReq = turnOff;
    }
    
    /**
     * The focus listener, audio manager and wake lock manager are created only by the first
     * constructor to find them null and are reused by later instances; the audio manager comes
     * from that first context.
     */
    public AndroidMediaPlayerManager(Context activity, Handler handler, AndroidMediaScreenHooks screenHooks) {
    	m_activity      = activity;
    	m_screenHooks   = screenHooks;
    	m_handler       = handler;
    	m_playbackwrapper = null;
    	// The listener ignores every focus change; it exists only as the handle passed to request
    	// and abandon.
    	if (m_af == null)
    		m_af = new AudioManager.OnAudioFocusChangeListener() {
    	    	@Override
    			public void onAudioFocusChange(int focusChange) { }
    		};
    	if (m_am == null) {
    		m_am = (AudioManager)m_activity.getSystemService(Context.AUDIO_SERVICE);
    	}
    	
    	if (m_wakelockManager == null) 
    		m_wakelockManager = new WakeLockManager(); 
    }
    
    /**
     * The Lua player's manager, which also carries the script log and the device.
     */
    public AndroidMediaPlayerManager(ScriptLock log, Context activity, Handler handler, AndroidMediaScreenHooks screenHooks, PlayerDevice device) {
    	// Runs the three-argument constructor first, so the shared setup is done before the log
    	// and device are stored.
    	this(activity, handler, screenHooks);
    	m_log = log;
    	m_device = device;
    }
    
    @Override
    public Playback player(final String urlstr, final Notification callbacks, MediaOptions param) 
    {	   	
    	// A null param keeps the previous options instead of resetting them to DEFAULT.
    	if (param != null)
    		m_streamOpt = param;
    	// Each call builds a new wrapper, which creates its internal player at once, and stores it
    	// as the wrapper returned by getPlaybackWrapper.
    	return m_playbackwrapper = new PlaybackWrapper(urlstr,callbacks,m_streamOpt,m_activity,m_screenHooks);
    }

    @Override
    public Playback getCurrentPlayback() {
    	// Returns null in every case; the live wrapper is reached through getPlaybackWrapper.
    	return null;
    }
    /**************************************************************************
     * When this function is called,
     * we store a player type (class) for that protocol/filetype combination.
     * For every call of the player function (used to open a file)
     * Using the protocol, file extension and a map structure we find the 
     * class corresponding to the appropriate player.
     *************************************************************************/
    public static void registerPlayback(String scheme, String[] encodings, Class<? extends Media> type) {
        // A null scheme is stored under "file", the same value getUrlProtocol gives urls without
        // "://". For example, registerPlayback(null, new String[]{" .mp4"}, X) stores "file:.mp4".
        if (scheme == null) {
            scheme = "file";
        }
        for (int i = 0; i < encodings.length; i++) {
            // Encodings are trimmed but not lowercased, since lookup compares keys ignoring case;
            // registering the same key again replaces the earlier class.
            m_playbackDB.put(scheme + ":" + encodings[i].trim(), type);
        }
    }
    /**************************************************************************
     * Debug output hook; currently prints nothing
     *************************************************************************/
    public static void debugMsg(String msg) {
        // The body is empty, so no message is printed even when the debug flag is set.
        if (Config.DEBUG) {
        }
    }
    /**************************************************************************
     * Reads a property through com.sprint.internal.SystemProperties,
     * returns null if it is unavailable
     *************************************************************************/
    public static String getSprintProperty(Context context, int key) {
		// Any failure, such as the class being absent, a missing constructor or method, or an
		// exception from the call, is swallowed, and a result that is not a String also gives
		// null.
		try {
			Class<?> klass = Class.forName("com.sprint.internal.SystemProperties"); 
			if (klass != null) {
				Constructor<?> ctor = klass.getConstructor(Context.class); 
				Object inst = ctor.newInstance(context); 
				Method meth = klass.getMethod("getString", int.class); 
				Object _ret = meth.invoke(inst, key); 
				if (_ret instanceof String)
					return (String) _ret;
			} 
		} catch (Throwable t) { 
		}

		return null;
	}
    
    /**
     * Forwards each Playback call to m_internalPlayback, returning -1, null or false when none
     * exists, and adds backlight and audio focus handling around start, resume, pause and stop.
     */
    private class PlaybackWrapper implements AndroidPlayback {
    	private Notification 	 m_callbacks    		= null;
        private Playback         m_internalPlayback     = null;
        private Class<? extends Media> m_playerClass = null ;
        /**
         * appTvOutState is the stream's TV-out option applied at construction; sysTvOutState is
         * the system state read beforehand, which close restores.
         */
        private boolean appTvOutState;
        private boolean sysTvOutState;

		@Override
		public void onNetworkInterfaceChanged(String currentNetwork) {
		}
		
		@Override
		public void onTvOutStateChanged(boolean tvOutState) {
			// Reports the error only when the options forbid TV-out, the cable is now connected
			// and the stream is playing.
			if(!m_streamOpt.tvout && tvOutState && this.isPlaying())
				m_callbacks.onProtocolError(this, "HDMI/TV-out cable plugged in", 2264924161L);
			
		}

        private PlaybackWrapper(String urlstr, Notification callbacks, MediaOptions param, Context context, AndroidMediaScreenHooks surfaceView)
        {
        	m_callbacks  = callbacks;
            m_internalPlayback = null;
            // urlstr must be non-null because it is trimmed here.
            m_url           = urlstr.trim();            
            // Gives createInternalPlayback a class to compare against before any player exists.
            m_playerClass = AndroidDefaultPlayer.class;	//Currently set to default player
                       
            
            // Uses m_streamOpt, which player() has already updated with this stream's options.
            createInternalPlayback(m_url);
            // The system TV-out state is read before SetTVOut changes it, so close can put it
            // back.
            sysTvOutState = AndroidUtil.GetTVOut(context);
            appTvOutState = m_streamOpt.tvout;
            AndroidUtil.SetTVOut(appTvOutState,context);
            if(!m_streamOpt.tvout && sysTvOutState)
				callbacks.onProtocolError(this, "HDMI/TV-out cable plugged in", 2264924161L);
        }

        public void createInternalPlayback(String url) {
            if (url == null)
            	return;
            

    		Class<? extends Media> playerType = findPlayerType(url);
    		debugMsg("############ PLAYER TYPE : "+playerType+":"+m_playerClass);
    		if (m_url == null) {
        		m_url = url;    		  
    		}
    		m_playerTypeChanged = false;
    		// Same class: no new player is built and the method returns early.
    		if (m_internalPlayback != null && m_playerClass.equals(playerType)) { //No need to create a new player since player is up and running
    			debugMsg(" USING THE SAME PLAYER call stop");
    			if (m_url != url)
    				m_internalPlayback.stop();
    			m_url = url;    			
    			return;
    		}
    		else if( m_internalPlayback != null )
    		{
    			// A different class: close clears the shared context, so it is saved first and
    			// restored afterwards for the new player.
    			m_playerTypeChanged = true;
    			Context activity = m_activity;
    			this.close();
    			m_activity = activity;
    			debugMsg(" TYPE is different: close current one and creating a new internal player ");
    		}
    		m_url = url;
    		
    		// A null type keeps the previous class instead of clearing it.
    		if (   playerType != null ) {
    			m_playerClass = playerType;
    			debugMsg("************ found supported player ******* "+m_playerClass);
    		}
                    
	    	try { //Creates player and opens stream with specified url
	    		// Each player class must declare a constructor taking AndroidMediaPlayerManager;
	    		// setAccessible allows a private one. On a reflective failure the trace is printed
	    		// and m_internalPlayback stays null, so the forwarding methods return their
	    		// defaults.
	    		Constructor<? extends Media> cons = m_playerClass.getDeclaredConstructor(AndroidMediaPlayerManager.class);
		    	cons.setAccessible(true);
		    	Media pref = cons.newInstance(AndroidMediaPlayerManager.this);
		    	m_playbackwrapper = this; //must update the reference before the internal player is created
	    		m_internalPlayback = pref.player(url, m_callbacks,m_streamOpt);
	    		if(m_screenHooks != null){
	    			m_screenHooks.addVideo(null); //Make sure the old surface view is removed
	    			// Hands the screen hooks to the new player so it can attach its own video
	    			// view.
	    			this.m_internalPlayback.setVideoView(m_screenHooks);
	    		}
	            
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
	    	debugMsg(" END OF CREATE INTERNAL PLAYBACK ");
        }
        
        

        @Override
		public void close() {

        	debugMsg(" CLOSE CALLED ");
        	AndroidUtil.SetTVOut(sysTvOutState,m_activity); 
        	setBackLightOff(0);
        	if (m_internalPlayback != null){
            	m_internalPlayback.close();            	
            }
            m_internalPlayback = null;
            m_mdaDrm = null;
            m_activity = null;
            m_offAudioFocusReq = false;
        }

        @Override
		public int getDuration() {
        	// Returns -1 when there is no internal player.
        	return (m_internalPlayback != null) ? m_internalPlayback.getDuration() : -1;
        }

        @Override
		public long getMediaTime() {
        	return (m_internalPlayback != null) ? m_internalPlayback.getMediaTime() : -1;
        }

        @Override
		public int getVolume() {
        	return (m_internalPlayback != null) ? m_internalPlayback.getVolume() : -1;
        }

        @Override
		public void pause() {
        	// Releases the wake lock immediately, unlike stop, which waits BACKLIGHT_OFF_DELAYTIME
        	// seconds.
        	setBackLightOff(0);
            if (m_internalPlayback != null)
            	m_internalPlayback.pause();
        }

        @Override
		public boolean playlist(String playlist, MediaOptions param) {
        	
        	// A null param resets the options to DEFAULT, unlike player().
        	if (param != null)
        		m_streamOpt = param;
        	else
        		m_streamOpt = MediaOptions.DEFAULT;
        	// Closing first empties m_internalPlayback, so createInternalPlayback always builds a
        	// fresh player here, even for the same class.
        	if (m_internalPlayback != null) {
        		Context activity = m_activity;
        		this.close();
        		m_activity = activity;
        	}
        	createInternalPlayback(playlist);
        	this.start();
        	return true;
        }

        @Override
		public void resume() {  
        	// Requests audio focus before resuming so other audio pauses first.
        	pauseOtherMusic();
        	setBackLightOn();
            if (m_internalPlayback != null)
            	m_internalPlayback.resume();
        }

        @Override
		public void setMediaTime(long time) {
            setBackLightOn();
            if (m_internalPlayback != null)
            	m_internalPlayback.setMediaTime(time);
        }

        @Override
		public void setVolume(int percent) {        	
            if (m_internalPlayback != null)
            	m_internalPlayback.setVolume(percent);
        }

        @Override
		public void start() {  
        	pauseOtherMusic();
            setBackLightOn();
            if (m_internalPlayback != null)
            	m_internalPlayback.start();
        }

        @Override
		public void stop() {
            setBackLightOff(BACKLIGHT_OFF_DELAYTIME);
            if (m_internalPlayback != null)
            	m_internalPlayback.stop();
        }
        /**************************************************************************
         * Switches to the given url and starts playback.
         *************************************************************************/
        @Override
        public boolean start(String url, MediaOptions param) {
        	// Unlike playlist, this does not close the current player first, so a url mapping to
        	// the same class reuses it.
        	debugMsg(" call start in media manager ");
        	setBackLightOn(); 
        	if (param != null)
        		m_streamOpt = param;
        	else
        		m_streamOpt = MediaOptions.DEFAULT;
        	createInternalPlayback(url);
        	this.start();
        	return true;        
        }
        
        @Override
        public boolean queuelist(String url) {
        	// With no player yet, a queued url is opened like a playlist with the current options.
        	if (m_internalPlayback == null)
        		return this.playlist(url, m_streamOpt);
        	return m_internalPlayback.queuelist(url);
        }

        @Override
		public void setVideoView(Object value) {
        	debugMsg(" ######### SET VIDEO VIEW IN MANAGER WITH INTERNAL="+m_internalPlayback);        	
        	// Replacing the manager's hooks means players created later also get this view; a
        	// value of another type throws ClassCastException.
        	m_screenHooks = (AndroidMediaScreenHooks)value;       	
        	if (m_internalPlayback != null)
        		m_internalPlayback.setVideoView(value);
        }

        @Override
		public Object getVideoView() {
        	// Returns null in every case, even when an internal player holds a view.
        	return null;
        } 
        
        @Override
        public String[] getfmp4position() {
        	return (m_internalPlayback != null) ? m_internalPlayback.getfmp4position() : null;
        }     
        
        @Override
        public String[] getSubtitleLanguage() {
        	return (m_internalPlayback != null) ? m_internalPlayback.getSubtitleLanguage() : null;
        }     
        
        @Override
        public boolean isPlaying() {        	
        	return (m_internalPlayback != null) ? m_internalPlayback.isPlaying() : false;
        }
        
        @Override
        public void setDisplaySize(int width, int height){
        	debugMsg(" in manager set display size = "+width+"x"+height);
        	m_displayWidth  = width;
        	m_displayHeight = height;
        	if (m_internalPlayback != null)
        		m_internalPlayback.setDisplaySize(m_displayWidth, m_displayHeight);
        }

    @Override
    public boolean setClosedCaption(Object caption) {
        return (m_internalPlayback != null) ?
                m_internalPlayback.setClosedCaption(caption):
                false;
    }
        // Looks up the registered player class for the url's protocol and file extension, falling back to the default player
        private Class<? extends Media> findPlayerType(String url){
        	// An exact key is looked for first. The "*" key is used only when no exact key
        	// matches.
        	Iterator itr = m_playbackDB.keySet().iterator();
        	String pro = getUrlProtocol(url);
        	String extension = getFileExtension(url);
        	debugMsg("findPlayerType pro and Ex are: "+pro+":"+extension);
        	while(itr.hasNext()){
        		String key = (String) itr.next();
        		debugMsg(" in DB: "+key);
        		if( key.equalsIgnoreCase(pro+":"+extension)){
        			debugMsg(" FOUND CLASS TYPE FOR: "+key);
        			return m_playbackDB.get(key);
        		}
        	}
        	itr = m_playbackDB.keySet().iterator();
        	while(itr.hasNext()){
        		String key = (String) itr.next();
        		if( key.equalsIgnoreCase(pro+":*")){
        			debugMsg(" FOUND CLASS TYPE FOR: "+key);
        			return m_playbackDB.get(key);
        		}
        	}
        	
        	return AndroidDefaultPlayer.class;
        }

        private String getUrlProtocol(String url) {
        	String scheme = null;
            int p;
            if(url.startsWith("[{") || url.startsWith("{"))
            	scheme = "playlist";
            else {
	            p = url.toLowerCase().indexOf("://");
	            scheme = p != -1 ? url.substring(0, p).toLowerCase() : "file";
            }
            return scheme;
        }
        
        private String getFileExtension(String url){
        	String extension;
        	if(url.indexOf("?") > 0)
        		url = url.substring(0,url.indexOf("?"));
        	int p = url.lastIndexOf(".");
        	if(p == -1)
        		extension = "";
        	else
        		extension = url.substring(p, url.length()).toLowerCase();
        	
        	return extension;
        }

		@Override
		public Notification getCallback() {
			// Returns the wrapper's own callbacks when no internal player exists.
			return (m_internalPlayback != null) ? m_internalPlayback.getCallback() : m_callbacks;
		}

		@Override
		public void setCallback(Notification callback) {
			m_callbacks = callback;
			if (m_internalPlayback != null)
				m_internalPlayback.setCallback(callback);
		}   
	
		@Override
		public void setVideoAreaClear(boolean clear) {
			if (m_internalPlayback != null)
				m_internalPlayback.setVideoAreaClear(clear);
			
		}
		
    }
    /**
     * Most recent wrapper; player() sets it, createInternalPlayback sets it again before creating
     * the internal player, and each constructor clears it.
     */
    private Playback m_playbackwrapper = null;
    
    /**
     * Delegates to the shared WakeLockManager, which the first constructor creates.
     */
    public void acquireWakeLock(){
    	m_wakelockManager.acquire();
    }
    
    public void releaseWakeLock(int time){
    	m_wakelockManager.release(time);
    }
    
	/**
	 * Screen container the wrapper uses to remove the previous video view and hand on to each
	 * internal player.
	 */
	public interface AndroidMediaScreenHooks extends AndroidMedia.AndroidMediaScreenHooks
    {
		public boolean isSurfaceViewReady();
		public void addVideo(View v);
    	public void removeVideo(View v);
    	public View getVideo();    	
    }
	
    /**
     * Adds network change and TV-out change notifications to Playback; PlaybackWrapper ignores the
     * first and may report a protocol error on the second.
     */
    public interface AndroidPlayback extends Playback
    {
    	public void onNetworkInterfaceChanged(String currentNetwork);
    	public void onTvOutStateChanged(boolean tvout);
    }
    
    /**
     * Holds one screen-bright wake lock; a delayed release runs on a background thread counting
     * seconds, and acquire during that countdown cancels it.
     */
    class WakeLockManager{
    	private PowerManager.WakeLock pmWakeLock;
    	private int releaseTime;
    	private boolean shouldRelease;
   
    	private void cancelRelease(){
    		shouldRelease = false;
    	}
    	
    	public void acquire(){

    		if(pmWakeLock == null){
    			// A lock is created only when none exists and needs a non-null context at that
    			// point; while a lock exists, acquire just cancels any pending delayed release.
    			PowerManager pm = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
    			pmWakeLock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Media Playback Power Lock");
    			if(!pmWakeLock.isHeld())
    				pmWakeLock.acquire();
    		}
    		else{
    			cancelRelease();
    		}
    		
    	}
    	
    	public void release(int delayInSeconds){
    		if(delayInSeconds == 0){
    			// Clearing the flag also stops any running countdown thread from releasing later.
    			shouldRelease = false;
    			if (pmWakeLock != null && pmWakeLock.isHeld()){
    				pmWakeLock.release();
    				pmWakeLock = null;
    			}
    		}
    		else{ 
    			// Example: stop passes 30, and the thread sleeps one second per pass, taking
    			// releaseTime from 30 to 0 before releasing. If acquire clears shouldRelease
    			// meanwhile, the loop ends with releaseTime above zero and the lock is kept. If a
    			// countdown is already running, only releaseTime is reset, so that thread restarts
    			// its count from the new value.
    			releaseTime = delayInSeconds;
    			// With no lock held there is nothing to schedule.
    			if(pmWakeLock != null){
    				if(!shouldRelease){
    					shouldRelease = true;
    					Thread t1 = new Thread(new Runnable(){
    						public void run(){
    							try{
    								while(releaseTime>0 && shouldRelease){
    									releaseTime--;
    									Thread.sleep(1000);
    								}
    								if(releaseTime<=0){
    									shouldRelease = false;
    									if (pmWakeLock != null && pmWakeLock.isHeld()){
    										pmWakeLock.release();
    										pmWakeLock = null;
    									}
    								}
    							}
    							catch(Exception ex){
    							}
    						}
    					});
    					t1.start();
    				}
    			}
    		}
    	}
    }
}
