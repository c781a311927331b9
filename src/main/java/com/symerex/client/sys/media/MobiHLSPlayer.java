/*
 * Provides HLS playback: MobiHLSPlayer registers itself for http and file URLs ending in .m3u8 and
 * hands the manager a new MobiHLSPlayerImp for each player request. Each MobiHLSPlayerImp wraps an
 * SDK player, configured in its constructor from the media policy for the active network
 * interface. start, stop, pause, resume and close edit a desired-state bitmask and queue a
 * snapshot of it. A dedicated thread drains the queue and in HandleMessage compares each snapshot
 * with the current-state mask, opening, starting, pausing, stopping or closing the SDK player to
 * match. Opening and starting wait for a ready surface, and SDK events flow back through onVOEvent
 * into Notification callbacks.
 */
package com.symerex.client.sys.media;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.symerex.client.mediaEngine.MobiSubtitleOpt;
import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.mediaEngine.utils.NetworkHandler;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MobiHLSPlayer implements Media {

  private Context m_activity = null;
  /**
   * These are static, so every MobiHLSPlayer constructor overwrites them and every
   * MobiHLSPlayerImp uses the values from the most recently constructed MobiHLSPlayer.
   */
  private static Handler m_handler = null;
  private AndroidMediaPlayerManager.AndroidMediaScreenHooks m_screenHooks = null;
  private static AndroidMediaPlayerManager m_manager = null;
  private static AndroidUsageStatistics m_mda = null;

  /**
   * Both the remote and the local registrations accept only the .m3u8 suffix.
   */
  private static final String SUPPORTED_MEDIA_FILE_TYPES[] = {".m3u8"};
  private static final String SUPPORTED_LOCAL_MEDIA_FILE_TYPES[] = {".m3u8"};

  /** Creates a new instance of MobiHLSPlayer */
  public MobiHLSPlayer(AndroidMediaPlayerManager irManager) {
    this.m_activity = irManager.getActivity();
    this.m_screenHooks = irManager.getScreenHooks();
    m_handler = irManager.getHandler();
    m_manager = irManager;
    m_mda = m_manager.getMDA();
  }

  public static void register() {

    debugMsg(" Register MobiHLSPlayer Playback types ");

    // The manager is given the http scheme, the remote suffix list and this class; the next call
    // does the same for local file URLs.
    AndroidMediaPlayerManager.registerPlayback("http", SUPPORTED_MEDIA_FILE_TYPES, MobiHLSPlayer.class);
    AndroidMediaPlayerManager.registerPlayback("file", SUPPORTED_LOCAL_MEDIA_FILE_TYPES, MobiHLSPlayer.class);
  }

  /**
   * The body is empty, so no debug text is ever emitted, but every argument is still evaluated.
   * SDK calls inside those string concatenations therefore still run.
   */
  public static void debugMsg(String irStr) {
  }

  // This function should only be called from the manager.
  public Playback player(String irUrl,
                                Notification irNotify,
                                MediaOptions  irOpts) {
    // A fresh playback is built on every call, using the activity and screen hooks captured when
    // this MobiHLSPlayer was constructed.
    AndroidMediaPlayerManager.AndroidPlayback ltPlayback = new MobiHLSPlayerImp(irUrl, irNotify, irOpts, this.m_activity, m_screenHooks);
    return ltPlayback;
  }

  public Playback getCurrentPlayback() {
    return null;
  }

  public static class MobiHLSPlayerImp implements SurfaceHolder.Callback
                                                  , AndroidMediaPlayerManager.AndroidPlayback, VOCommonPlayerListener, Runnable {

    private String                   m_url = null;
    private Notification             m_notifications = null;
    private Context                  m_activity = null;
    private VOCommonPlayer           m_sdkPlayer = null;
    private AndroidMediaPlayerManager.AndroidMediaScreenHooks  m_scrnHooks = null;
    private MediaOptions             m_options = null;
    
    /**
     * Gates both open and start in HandleMessage. It is set by setVideoView when the surface
     * already exists or by surfaceCreated, and cleared by surfaceDestroyed.
     */
    private boolean                  m_surfaceReady = false;

    // Thread for Media activities
    private int                      m_waitLockRqst = 0;
    /**
     * Guards m_waitLockRqst, the count of pending signals, and m_destStateQueue, so producers and
     * the player thread see both change together.
     */
    private Object m_waitLock        = new Object();
    
    /**
     * Holds one desired-state snapshot per _SignalMediaThread call; the player thread pops exactly
     * one per counted request, in arrival order.
     */
    LinkedList<Long>                 m_destStateQueue = new LinkedList<Long>();
    /**
     * Both are bitmasks of STFLG flags. m_desiredState is what callers asked for. m_currentState
     * changes only after an SDK action has been issued, either by the player thread, a handler
     * runnable or onVOEvent.
     */
    private long                     m_currentState = 0, m_desiredState = 0;
    private Thread                   m_PlayerThread = null;

    //default subtitle config, set play subtitle from the styling defined here.
    private MobiSubtitleOpt          m_ccOpt = new MobiSubtitleOpt();
    //disable HW decoder by default
    private boolean                  m_useVideoHWDecoder  = false;
    //current network interface
    private String                   m_currentNetIfc = "";
    //current network media policy in json format
    private String                   m_curNetMediapolicyJ = "";  
  
    /**
     * The flag values are single bits (0x01, 0x02, 0x08, 0x10), so _SetState, _ClearState and XOR
     * can combine and compare them independently.
     */
    private final static int STFLG_OPEN          = 0x0001;
    private final static int STFLG_RUN           = 0x0002;
    private final static int STFLG_CLOSE         = 0x0008;
    private final static int STFLG_PRMPT         = 0x0010;

    //countdown timer for sending the onPlaying    
    private Timer                    m_timer = new Timer();
    /**
     * Limits onPlaying from the render-start and buffer-end paths to one call. It is cleared by
     * stop, close and start-buffer events. A cancelled m_timer cannot schedule again, which is why
     * onVOEvent replaces it before reuse.
     */
    private boolean                  m_playingEventSent = false;
  
    public MobiHLSPlayerImp(String                            irUrl,
                     Notification                     irNotify,
                     MediaOptions                     irOpts,
                     Context                          irActivity,
                     AndroidMediaPlayerManager.AndroidMediaScreenHooks irScrnHooks) {

      debugMsg(" MobiHLSPlayer Constructor ");
      this.m_url = irUrl;
      if(m_url.indexOf("/") == 0){
        m_url = "file://" + m_url;
      }
      this.m_activity = irActivity;
      this.m_notifications = irNotify;
      this.m_options = irOpts;
      
      // The interface name selects the policy entry, and the policy decides m_useVideoHWDecoder.
      // HandleMessage reads that flag when choosing decoder types at open time.
      this.m_currentNetIfc = NetworkHandler.getActiveInterface(m_activity);
      
      debugMsg(" current OPT is " +m_options);
      this.m_curNetMediapolicyJ = getCurrentNetMediaPolicyJ(m_currentNetIfc);
      debugMsg(" current media policy is: " +m_curNetMediapolicyJ);
      this.m_useVideoHWDecoder = useHWDecoder(m_curNetMediapolicyJ);
      debugMsg(" current use HW Decoder is: " +m_useVideoHWDecoder);        
      
      m_sdkPlayer = new VOCommonPlayerImpl();
      VOOSMPInitParam param = new VOOSMPInitParam();
      param.setContext(m_activity);
      param.setLibraryPath(AndroidUtil.getLibPath(m_activity));
      debugMsg(" apk path is : " +AndroidUtil.getLibPath(m_activity));
      // init must run before the license, DRM, listener and buffering calls below, since all of
      // them act on the initialised engine.
      m_sdkPlayer.init(VOOSMPType.VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER, param);

      // set TelviNex license
      debugMsg(" license setting returned : "+m_sdkPlayer.setLicenseContent(getVOlicenseBytes(m_activity, "voVidDec.dat")));

      m_sdkPlayer.setDRMAdapter("libvoDRMCommonAES128.so", true);
      // Registering this instance routes SDK events into onVOEvent and onVOSyncEvent.
      m_sdkPlayer.setOnEventListener(this);
      m_sdkPlayer.setInitialBufferTime(2000);
      m_sdkPlayer.setAnewBufferingTime(5000);

      // Picture-timing SEI events arrive as VO_OSMP_CB_SEI_INFO in onVOEvent, which only logs
      // them.
      m_sdkPlayer.enableSEI(VOOSMPType.VO_OSMP_SEI_INFO_FLAG.VO_OSMP_SEI_INFO_PIC_TIMING);
      m_sdkPlayer.startSEINotification(5000);
      
      // The thread starts now but blocks in run() until the first _SignalMediaThread call.
      m_PlayerThread = new Thread(this, "HLSPlayerEngine");
      m_PlayerThread.start();
    }

    public void start() {
      debugMsg("******start Called*******");
      synchronized(this) {
        // m_manager is the static manager reference, so the URL comes from whichever manager last
        // built a MobiHLSPlayer.
        this.m_url = m_manager.getCurrentUrl();
        // Requests open and run together. If the player is closed (current 0x0, desired 0x3),
        // HandleMessage sees both bits differ, opens first and then starts.
        m_desiredState = _SetState(m_desiredState, STFLG_OPEN | STFLG_RUN);
      }
        _SignalMediaThread();
    } //start()

    public void stop() {
      debugMsg("******stop Called*******");
      // The timer is cancelled so a pending delayed onPlaying cannot fire after stopping.
      m_timer.cancel();
      m_playingEventSent = false;
      synchronized (this) {
        // onStopped fires only while open or run is still desired, so a second stop in a row does
        // not notify again.
        if(_isStateSet(m_desiredState, STFLG_RUN) || _isStateSet(m_desiredState, STFLG_OPEN) )
        {
          m_notifications.onStopped(null);
        }
        // Remove run bits
        m_desiredState = _ClearState(m_desiredState, STFLG_OPEN | STFLG_RUN);
      }

      // From running, the player thread stops and closes the SDK player on the handler. From
      // paused (current OPEN only), it takes the branch that calls stop alone.
      _SignalMediaThread();
    } //stop()

    public void close() {
      debugMsg("******close Called*******");
      m_playingEventSent = false;

      // Removing the surface callback first keeps a later surfaceCreated from queuing another
      // snapshot after close.
      SurfaceView surface = (SurfaceView)m_scrnHooks.getVideo();

      if (null != surface) {
        surface.getHolder().removeCallback(MobiHLSPlayerImp.this);
      }
      
      m_timer.cancel();

      // The video view is removed on the handler only when the manager reports it released the
      // surface view.
      if(m_manager.releaseSurfaceView()){

        m_handler.post(new Runnable() {
          @Override
          public void run() {
            debugMsg(" CLOSE CALLED AND REMOVING VIDEO");
            m_scrnHooks.removeVideo(null);
          }
        });
      }

      synchronized(this) {
        // The CLOSE bit makes HandleMessage tear down the SDK player and end the player thread.
        m_desiredState = _SetState(m_desiredState, STFLG_CLOSE);
      }
      _SignalMediaThread();
      
      
    } //close()

    public void pause() {
      debugMsg("******pause Called*******");
      synchronized(this) {
        // Only RUN is cleared and OPEN stays set, so HandleMessage pauses the engine instead of
        // stopping it.
        m_desiredState = _ClearState(m_desiredState, STFLG_RUN);
      }
      _SignalMediaThread();
      // onPaused is reported at once, before the player thread has issued the engine pause.
      this.m_notifications.onPaused(null);
    } //pause()

    public void resume() {
      debugMsg("******resume Called*******");
      synchronized(this) {
        m_desiredState = _SetState(m_desiredState, STFLG_RUN);
      }
      _SignalMediaThread();
      // onPlaying is reported at once, independent of the render-start and buffer-end paths that
      // set m_playingEventSent.
      this.m_notifications.onPlaying(null);
    } //resume()

    public void setVideoView(Object irView) {
      if (irView != null) {
        // The argument must be the manager's screen-hooks object; another type throws
        // ClassCastException here.
        m_scrnHooks = (AndroidMediaPlayerManager.AndroidMediaScreenHooks)irView;

        // With a ready surface the SDK view is attached now; otherwise surfaceCreated attaches it
        // later.
        if(m_scrnHooks.isSurfaceViewReady()){
          m_surfaceReady = true ;
          debugMsg( " SET SURFACEVIEW = " +irView);
          m_sdkPlayer.setView((SurfaceView)m_scrnHooks.getVideo());
          m_sdkPlayer.setViewSize(m_manager.getDisplayWidth(), m_manager.getDisplayHeight());
        }else{
          debugMsg( " DIDN'T SET VIEW SINCE SURFACEVIEW IS NOT CREATED YET");
        }

        SurfaceView surface = (SurfaceView)m_scrnHooks.getVideo();

        if (null != surface) {
          SurfaceHolder holder = surface.getHolder();
          // Removing before adding keeps this instance registered only once when setVideoView is
          // called repeatedly.
          holder.removeCallback(MobiHLSPlayerImp.this);
          holder.addCallback(MobiHLSPlayerImp.this);
        }
      }
    } //setVideoView()

    public Object getVideoView() {
      return null;
    } //getVideoView();

    // Return time in msecs.
    public long getMediaTime() {
      // The value is the SDK position, or -1 when no SDK player exists.
      return ((m_sdkPlayer != null) ? m_sdkPlayer.getPosition(): -1);
    } //getMediaTime()

    public void setMediaTime(long irMediaTime) {
      if (m_sdkPlayer != null) {
        m_sdkPlayer.setPosition(irMediaTime);
        // A seek while paused resumes through start(), which also requests OPEN|RUN again and
        // refreshes m_url.
        if(m_sdkPlayer.getPlayerStatus()==VOOSMPType.VO_OSMP_STATUS.VO_OSMP_STATUS_PAUSED)//resume playing if player is paused
          start();

      }
      // Captions are reapplied after every seek, whether or not a player exists; setClosedCaption
      // just returns false without one.
      setClosedCaption(m_ccOpt);

    } //setMediaTime()

    public boolean isPlaying() {
      // Reflects the state the player thread has applied, not the last request, so it stays false
      // until start has actually been issued.
      return _isStateSet(m_currentState, STFLG_RUN);
    }//isPlaying()

    public String[] getfmp4position() {
      return null;
    }

    public int getVolume() {
      return 0;
    } //getVolume()

    public void setVolume(int irVolume) {
    } //setVolume()

    public void setDisplaySize(int irWidth, int irHeight) {
      if (m_sdkPlayer != null) {

        m_sdkPlayer.setViewSize(irWidth, irHeight);
      }
    } //setDisplaySize()

    public int getDuration() {
      return 0;
    } //getDuration()

    public boolean setClosedCaption(Object irOpts) {
      // The result is false only when the handler or SDK player is missing; true means the
      // settings were posted, not that they were applied.
      boolean mbOK = true;
      // A MobiSubtitleOpt replaces the stored options. A Boolean only toggles display and switches
      // to default styling. Any other type keeps m_ccOpt unchanged but still reapplies it.
      if (irOpts instanceof MobiSubtitleOpt) {
        m_ccOpt= (MobiSubtitleOpt)irOpts;
      } else if (irOpts instanceof Boolean) {
        boolean isCCOn = ((Boolean)irOpts).booleanValue(); //only controls subtitle on or off from UI without sytle setting
        m_ccOpt.mShowSubtitle = isCCOn;
        m_ccOpt.mUseDefault = true;
      }

      // opts is the same object as m_ccOpt, not a copy, so a Boolean call that mutates it before
      // the runnable runs is seen by that runnable.
      final MobiSubtitleOpt opts =m_ccOpt;

      if (m_handler != null && m_sdkPlayer != null) {

        // The SDK subtitle calls run on the handler thread. m_scrnHooks must also be a View for
        // the invalidate casts to succeed.
        m_handler.post(new Runnable() {
          @Override
          public void run() {

              VOOSMPType.VO_OSMP_RETURN_CODE result = m_sdkPlayer.enableSubtitle(opts.mShowSubtitle);
              if (result==VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
                debugMsg("CC is set to  :"+opts.mShowSubtitle);
              }else{
                debugMsg("failed to set CC result = "+result);
              }

              // When subtitles are hidden, track selection and styling are skipped and only a
              // redraw is requested.
              if (!opts.mShowSubtitle) {                
                ((View)m_scrnHooks).invalidate();
                debugMsg("returned becaused showtitle is false");
                return;
              }

              // A negative index leaves the current subtitle track selection unchanged.
              if(opts.mSetLanguageIndex>=0){
                m_sdkPlayer.selectSubtitle(opts.mSetLanguageIndex);//this is a index input (subtitle track index)
                debugMsg(" set current language index = "+opts.mSetLanguageIndex);
              }

              // With mUseDefault set, a Boolean call keeps the SDK's preset styling; track
              // selection above has already been applied.
              if (opts.mUseDefault) {//add a default flag, in case use wants use preset value; if set to true, all other parameters will have no effect.
                debugMsg("use default and reset and return ");
                return;
              }
                // Background Color
                
                m_sdkPlayer.setSubtitleFontBackgroundColor(opts.mBackgroundColor);
                debugMsg("set mBackgroundColor " +opts.mBackgroundColor);

                // For opacities, edge type and font size scale, -1 means "not set" and the call is
                // skipped. Colors and underline are always sent.
                if(opts.mBackgroundOpacity!=-1){//flag= -1 indicate not set
                  m_sdkPlayer.setSubtitleFontBackgroundOpacity(opts.mBackgroundOpacity);
                  debugMsg("set mBackgroundOpacity "+ opts.mBackgroundOpacity);
                }
                // Edge Color
                  m_sdkPlayer.setSubtitleFontEdgeColor(opts.mEdgeColor);
                  debugMsg("set mEdgeColor "+ opts.mEdgeColor);
                if(opts.mEdgeOpacity!=-1){
                  m_sdkPlayer.setSubtitleFontEdgeOpacity(opts.mEdgeOpacity);
                  debugMsg("set mEdgeOpacity "+opts.mEdgeOpacity);
                }
                if(opts.mEdgeType!=-1){
                  m_sdkPlayer.setSubtitleFontEdgeType( opts.mEdgeType);
                  debugMsg("set mEdgeType "+ opts.mEdgeType);
                }
                

                // Font Settings
                m_sdkPlayer.setSubtitleFontColor(opts.mFontColor);
                debugMsg("set mFontColor "+ opts.mFontColor);

                if(opts.mFontName!=null){
                  m_sdkPlayer.setSubtitleFontName(opts.mFontName);
                  debugMsg("set mFontName "+opts.mFontName);
                }
                if(opts.mFontOpacity!=-1){
                  m_sdkPlayer.setSubtitleFontOpacity(opts.mFontOpacity);
                  debugMsg("set mFontOpacity "+opts.mFontOpacity);
                }
                if(opts.mFontSizeScale!=-1){
                  m_sdkPlayer.setSubtitleFontSizeScale(opts.mFontSizeScale);
                  debugMsg("set mFontSizeScale "+opts.mFontSizeScale);
                }
                if(opts.mFontStyle!=-1){//this will not be used for Android, but can set it for compatibility
                  debugMsg("set mFontStyle not implemented:"+opts.mFontStyle);
                }

                // Window Settings
                m_sdkPlayer.setSubtitleWindowBackgroundColor(opts.mWindowColor);
                debugMsg("set mWindowColor "+opts.mWindowColor);

                if(opts.mWindowOpacity!=-1){
                  m_sdkPlayer.setSubtitleWindowBackgroundOpacity(opts.mWindowOpacity);
                  debugMsg("set mWindowOpacity "+opts.mWindowOpacity);
                }
                m_sdkPlayer.setSubtitleFontUnderline(opts.mFontUnderline);
                // A typeface takes precedence, so italic and bold are applied only when mTypeface
                // is null.
                if(opts.mTypeface!=null){
                  m_sdkPlayer.setSubtitleTypeface(opts.mTypeface);
                }else{
                  m_sdkPlayer.setSubtitleFontItalic(opts.mFontItalic);
                  m_sdkPlayer.setSubtitleFontBold(opts.mFontBold);
                }

              ((View)m_scrnHooks).invalidate();
            }
         });

      } else {
        mbOK = false;
      }

      return (mbOK);
    } //setClosedCaption()

    public Notification getCallback() {
      return (m_notifications);
    } //getCallback()

    public void setCallback(Notification irCallback) {
      m_notifications = irCallback;
    } //setCallback()

    public boolean start(String irUrl, MediaOptions irOpts){
      debugMsg(" THIS API should NOT be called: THIS GOT BE WRONG " );
      return false;
    }

    public boolean playlist(String irUrl, MediaOptions irOpts){
      debugMsg(" playlist: not supported " );
      return false;
    }
    
    public boolean queuelist(String irUrl){
      debugMsg(" queuelist: not supported " );
      return false;
    } 

    public String[]   getSubtitleLanguage(){
        String[] m_language = null;

        if (m_sdkPlayer != null) {

          // The array has one slot per subtitle track, so slot i matches track index i queried
          // below. A slot stays null when that track is unavailable or has no "language" key.
          m_language = new String[m_sdkPlayer.getSubtitleCount()];

          for(int i=0; i< m_sdkPlayer.getSubtitleCount(); i++){

            if(m_sdkPlayer.isSubtitleAvailable(i)){
              VOCommonPlayerAssetSelection.VOOSMPAssetProperty assetPro =  m_sdkPlayer.getSubtitleProperty(i);

              for(int j=0; j< assetPro.getPropertyCount() ;j++) {
                if("language".equals(assetPro.getKey(j))){
                  m_language[i] = (String)assetPro.getValue(j);
                }
                debugMsg(" get subtitle language = "+ m_language[i]);
              } //for
            }
          } //for
        }

        return m_language;

    }
    /**
     * For each policy pair [name, JSON] named CSI_Policy_SetFormatConstraints (case-insensitive),
     * the value for key irNet is taken, falling back to "DEFAULT". For example, with irNet "wifi"
     * and {"DEFAULT":A,"wifi":B} the result is B, and without a "wifi" key it is A. With no policy
     * array or no matching entry, the result is the empty string.
     */
    private String getCurrentNetMediaPolicyJ (String irNet){    

      String mediaPolicyJ= "";
      String defaultPolicy= "";
      debugMsg("getCurrentNetMediaPolicyJ m_options =  " +m_options );
      if (m_options.policy != null ) {
        // Matching entries are processed in order, so a later entry can overwrite the result of an
        // earlier one.
        for (int i = 0; i < m_options.policy.length; i++) {
          debugMsg("Media Policy :" +m_options.policy[i][0] +":" + m_options.policy[i][1]);

            if (m_options.policy[i][0].equalsIgnoreCase("CSI_Policy_SetFormatConstraints")) {

            try {
              JSONObject jobj = new JSONObject(m_options.policy[i][1]);
              
              try{
                  defaultPolicy = jobj.getString("DEFAULT"); 
              } catch (Exception e){
                  //no default policy from application; take no policy settings
                  debugMsg("WARNING: there is no default media policy from application ");
              } 
              
              try{
                  mediaPolicyJ = jobj.getString(irNet);
                  debugMsg(" m_currentNetIfc = " + irNet);
              } catch (Exception e){
                  //no network type specific policy from application; apply default
                  debugMsg("WARNING: there is no media policy for current networktype, default will be applied");
              }

              // mediaPolicyJ still holds its initial literal only when no value for irNet was
              // read, and in that case the default is used.
              if (mediaPolicyJ ==""){
                  mediaPolicyJ = defaultPolicy; 
              }
              

            } catch (Exception e) {
              // A malformed policy string is logged and skipped, leaving the result as it was
              // before this entry.
              e.printStackTrace();
              debugMsg(" jsaon exception" + e.getMessage() );
            }

            }//if
          }
        } //if

      return mediaPolicyJ;
      }

    /**
     * Any JSONException, such as parsing the empty string returned when no policy exists, a
     * missing key or a non-boolean value, yields false, which selects the software video decoder
     * at open time.
     */
    private boolean useHWDecoder(String irPoclicyJ){
        
        boolean mbUseHDDecoder;
        try{
                JSONObject policyPayload = new JSONObject(irPoclicyJ); 
                mbUseHDDecoder = policyPayload.getBoolean("Video_AllowHWDecoder");
                debugMsg(" Video_AllowHWDecoder SET TO :  "+mbUseHDDecoder);
                
            } catch (JSONException e){
                mbUseHDDecoder = false;
                debugMsg(" Video_AllowHWDecoder NOT SET: DEFAULT TO FALSE ");
            }
        return mbUseHDDecoder;
    }

    public void onNetworkInterfaceChanged(String irInterface) {
        
    } //onNetworkInterfaceChanged()

    public void onTvOutStateChanged(boolean irTvOutOn) {
        
    } //onTvOutStateChanged()

    /**
     * The loop ends when HandleMessage reports a close or an already-closed state, or when any
     * exception escapes. After that, further signals are queued but never handled.
     */
    public void run(){
        debugMsg(" HLS player run() ");
        int liRequests;
        boolean mbDone = false;

        while( mbDone == false ) {
            try {
                synchronized (m_waitLock) {
                    // The counter is checked before waiting, so a signal sent while the previous
                    // batch was being handled is not lost. A wake-up with the counter at zero just
                    // leads to another wait.
                    if( m_waitLockRqst == 0 ){
                            m_waitLock.wait();
                        }
                    }


                // Need to consolidate multiple notifications into one.
                synchronized (m_waitLock) {
                    // The count is taken and reset under the lock. Each counted request then pops
                    // one snapshot, so each queued state is applied in order instead of being
                    // merged.
                    liRequests = m_waitLockRqst;
                    m_waitLockRqst = 0;
                    }

                for(int liIter = 0; liIter < liRequests && !mbDone; liIter++) {
                    mbDone = HandleMessage();
                    }

                }
            catch( Exception lePlayErr ) {
                lePlayErr.printStackTrace();
                mbDone = true;
                }
            }

        }
    
    private boolean HandleMessage() {
        boolean mbDone = false;
        long    liDSD  = 0;
        long    liCSD;
        // The snapshot and the current state are read together under the instance lock, with
        // m_waitLock taken inside it to guard the queue.
        synchronized (this) {
            synchronized (m_waitLock) {
                liDSD = m_destStateQueue.pop();
                }
            liCSD = m_currentState;
            }

            debugMsg("HandleMessage -- Current: "+Long.toHexString(liCSD)+", Desired: "+Long.toHexString(liDSD)+" url="+(m_url));

            // Once CLOSE is in the current state, every further snapshot just ends the thread.
            if( _isStateSet(liCSD, STFLG_CLOSE) ) {
                debugMsg("HandleMessage -- Already Closed");
                mbDone = true;
                }
            else {
                // XOR keeps only the bits that differ. For example, current OPEN|RUN (0x3) with
                // desired OPEN (0x1) gives 0x2, so only the run branch acts and, with OPEN still
                // desired, it pauses.
                long liDiff = liDSD ^ liCSD;
                if (_isStateSet(liDiff, STFLG_CLOSE)) {

                    debugMsg("HandleMessage -- Closing" );

                    // Teardown is posted to the handler, and onClosed is reported and the thread
                    // ends without waiting for that teardown to run.
                    m_handler.post(new Runnable() {
                      @Override
                      public void run() {
                        m_sdkPlayer.stop();
                        m_sdkPlayer.close();
                        m_sdkPlayer.destroy();
                        m_mda = null;
                          synchronized (this) {
                            m_currentState = _SetState(m_currentState, STFLG_CLOSE);
                          }
                      }
                    });

                    m_notifications.onClosed(null);
                    mbDone = true;
                }else{

                    if(_isStateSet(liDiff, STFLG_OPEN)){
                          // Without a ready surface nothing is opened or recorded. surfaceCreated
                          // later queues the current desired state again so the open is retried.
                          if(m_surfaceReady && (!_isStateSet(liCSD, STFLG_OPEN))) {
                           VOOSMPOpenParam param = new VOOSMPOpenParam();
                           
                           // API 16 or higher with the hardware policy uses MediaCodec video, API
                           // 14–15 with that policy uses IOMX video, and all other cases use
                           // software video. Audio is always decoded in software.
                           if (Build.VERSION.SDK_INT >= 16 && m_useVideoHWDecoder) {
                                //MediaCode supported and HW decoder use policy 
                                param.setDecoderType(VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue()|VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_MEDIACODEC.getValue());
                                debugMsg("set mediaCodec decoder");
                            } else if (Build.VERSION.SDK_INT >= 14 && m_useVideoHWDecoder) {
                                //Native IOMX codec supported and HW decoder use policy
                                param.setDecoderType(VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue()|VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_IOMX.getValue());
                                debugMsg("set native HW decoder");
                            } else {
                                //Video S/W decoder is used as default path.
                                param.setDecoderType(VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue()|VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue());
                                debugMsg("set S W decoder");
                            }
                           
                            
                           // The open uses the synchronous flag and lets the SDK auto-detect the
                           // source format.
                           m_sdkPlayer.open(m_url, VOOSMPType.VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_SYNC, VOOSMPType.VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT, param);
                           debugMsg(" sdkplayer open called " );
                           synchronized (this) {
                            m_currentState = _SetState(m_currentState, STFLG_OPEN);
                          }   
                          }
                    }

                    if(_isStateSet(liDiff, STFLG_RUN)){
                        if(_isStateSet(liDSD, STFLG_RUN) ){

                            // Start requires PRMPT clear in the current state and a ready surface.
                            // If either fails, RUN stays clear in the current state and a later
                            // snapshot can retry.
                            if(!_isStateSet(liCSD, STFLG_PRMPT)){
                                if(m_surfaceReady){
                                    m_sdkPlayer.start();
                                    // Captions are reapplied after every start so the stored
                                    // styling reaches the engine again.
                                    setClosedCaption(m_ccOpt);//make sure the styling is applied again with player recreated
                                    debugMsg(" m_sdkPlayer.start called by " +this);

                                synchronized (this) {
                                    m_currentState = _SetState(m_currentState, STFLG_RUN);
                                }
                            }
                            }
                        }else{
                            // OPEN still desired means pause. Otherwise stop was requested from
                            // running, so the engine is stopped and closed on the handler and both
                            // bits are cleared.
                            if (_isStateSet(liDSD, STFLG_OPEN)){
                                m_sdkPlayer.pause();
                                debugMsg(" vo player Pause() called by" +this );
                                synchronized (this) {
                                m_currentState = _ClearState(m_currentState, STFLG_RUN);
                
                                 }
                            }else{

                                m_handler.post(new Runnable() {
                                  @Override
                                  public void run() {
                                    m_sdkPlayer.stop();
                                    m_sdkPlayer.close();
                                  }
                                });
                                debugMsg("HLS player stop() and close() called by " +this );
                                synchronized (this) {
                                  m_currentState = _ClearState(m_currentState, STFLG_RUN);
                                  m_currentState = _ClearState(m_currentState, STFLG_OPEN);
                                }
                            }
                        }
                    }else{ //Running state doesn't change but the open state requested to be changed to close
                        // RUN did not differ, for example when a paused player (current 0x1)
                        // receives stop (desired 0x0, diff 0x1), so only stop is issued and both
                        // bits are cleared.
                        if(_isStateSet(liCSD, STFLG_OPEN)){

                            if(!_isStateSet(liDSD, STFLG_OPEN)){
                                m_sdkPlayer.stop();
                                debugMsg("HLS player stop() called from pause state by " +this );
                                synchronized (this) {
                m_currentState = _ClearState(m_currentState, STFLG_RUN);
                m_currentState = _ClearState(m_currentState, STFLG_OPEN);
                }
                            }
                        }
                    }

                }
            }

        return mbDone;
    }

    /**
     * Each call queues the desired state as it is at that moment. Rapid pause then resume
     * therefore produces two snapshots that the thread applies one after the other.
     */
    private void _SignalMediaThread() {
        synchronized( m_waitLock ) {
            m_destStateQueue.add(m_desiredState);
            m_waitLockRqst++;
            m_waitLock.notifyAll();
            }
        }

    private long _SetState(long irState, int irFlag) {
        return (irState | (long)irFlag);
        } //_SetState()

    private long _ClearState(long irState, int irFlag) {
        return (irState & (~((long)irFlag)));
    } //_ClearState()

    /**
     * Every bit of irFlag must be set, so _isStateSet(0x1, OPEN|RUN) is false while
     * _isStateSet(0x3, OPEN|RUN) is true.
     */
    private boolean _isStateSet(long irState, int irFlag) {
        return ((irState & (long)irFlag) == irFlag);
    } //_isStateSet()
    
    /**
     * The asset is read fully in 4096-byte chunks. A read failure returns null, which is what
     * setLicenseContent then receives.
     */
    private byte[] getVOlicenseBytes(Context context, String licenseFileName) {
        try {
            InputStream is = context.getAssets().open(licenseFileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = is.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            byte[] fileContent = bos.toByteArray();
            return fileContent;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID arg0, int arg1, int arg2, Object arg3) {

        debugMsg("VO_OSMP_RETURN_CODE onVOEvent  "+arg0 +" x "+ arg1 + " x "+arg2);

        // Every event, handled or not, returns VO_OSMP_ERR_NONE to the SDK.
        switch(arg0){

        case VO_OSMP_CB_VIDEO_ASPECT_RATIO:
            if (m_sdkPlayer != null){
                // arg1 carries the aspect-ratio code, which is converted to the enum with valueOf.
                m_sdkPlayer.setVideoAspectRatio( VOOSMPType.VO_OSMP_ASPECT_RATIO.valueOf(arg1));
            }
            break;
        case VO_OSMP_SRC_CB_PROGRAM_CHANGED:
            // The audio property of track 0 is queried and the result is discarded.
            m_sdkPlayer.getAudioProperty(0);
            break;
        case VO_OSMP_SRC_CB_PROGRAM_RESET:
            m_sdkPlayer.getAudioProperty(0);
            break;
        case VO_OSMP_CB_PLAY_COMPLETE:
            // send onEndOfMedia and clear the run and open bits of the current state
            m_notifications.onEndOfMedia(null);
            // Clearing OPEN and RUN here, while the desired state still holds them, means the next
            // start (desired 0x3 against current 0x0) reopens and restarts the stream.
            m_sdkPlayer.stop();
            synchronized (this) {
              m_currentState = _ClearState(m_currentState, STFLG_RUN);
              m_currentState = _ClearState(m_currentState, STFLG_OPEN);
            }
            break;
        case  VO_OSMP_SRC_CB_SEEK_COMPLETE:
            // Reported after every completed seek, regardless of m_playingEventSent.
            m_notifications.onPlaying(null);
            break;

        case VO_OSMP_CB_VIDEO_RENDER_START:
            // send onPlayingEvent when first frame rendered
            if( m_playingEventSent == false ){
                m_notifications.onPlaying(null);
                m_playingEventSent = true;//keep here to make sure onPlaying event is sent only once
                debugMsg("onplaying was sent from vo envents" );
            }
            m_notifications.onMediaDuration(null,(int) m_sdkPlayer.getDuration());//this is for suppporting seek
            setClosedCaption(m_ccOpt);
            break;
            
        case VO_OSMP_CB_VIDEO_SIZE_CHANGED:
            // arg1 and arg2 are passed on as the new width and height.
            m_notifications.onSizeAvailable(null, arg1, arg2);
            debugMsg(" video size changed " + arg1+"x"+arg2);
            break;
            
        case VO_OSMP_CB_VIDEO_STOP_BUFFER:
        case VO_OSMP_CB_AUDIO_STOP_BUFFER:
            debugMsg(" buffer reach 100 engine state is " +m_sdkPlayer.getPlayerStatus());
            // When buffering ends with the engine already playing, onPlaying is sent now.
            if(  m_sdkPlayer.getPlayerStatus()== VOOSMPType.VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING)
                sendOnPlayingEvent();
            
            // If nothing has been sent yet, the status is checked again on the timer thread after
            // 100 ms. The old timer is replaced because a cancelled Timer throws when asked to
            // schedule.
            if(!m_playingEventSent){
                m_timer.cancel();
                m_timer=new Timer();
                m_timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendOnPlayingEvent();
                    }
                }, 100);
            }
            break;
        case VO_OSMP_CB_VIDEO_START_BUFFER:
        case VO_OSMP_CB_AUDIO_START_BUFFER:
            // Clearing the flag lets the next buffer end or first frame report onPlaying again.
            // onBuffering is always given 0.
            m_playingEventSent = false;
            m_notifications.onBuffering(null, 0);
            break;

        case VO_OSMP_CB_SEI_INFO:
            if( arg1 == VOOSMPType.VO_OSMP_SEI_INFO_FLAG.VO_OSMP_SEI_INFO_PIC_TIMING.getValue() && arg3 != null ){
                debugMsg("OnEvent VO_OSMP_CB_SEI_INFO VO_OSMP_SEI_INFO_PIC_TIMING");
            }                         
            break;
            
        case VO_OSMP_SRC_CB_PD_BUFFERING_PERCENT:
            debugMsg(" HLS buffering " + arg1);

            break;
        default:
            break;
        }

        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID arg0, int arg1, int arg2, Object arg3) {
        debugMsg(" VO_OSMP_RETURN_CODE onVOSyncEvent " +arg0 +":" +arg1 +":"+arg2+":"+arg3 );
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        debugMsg("HLSPLAYER: surfaceChanged" +holder +" "+format +" x "+ width + " "+ height);
        if (m_sdkPlayer != null ){
        // The SDK is told the surface change has finished so it can continue rendering.
        m_sdkPlayer.setSurfaceChangeFinished();
       }
        
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        debugMsg( " SURFACE CREATED " );
        m_surfaceReady = true ;
        // The view is attached and sized from the manager's display dimensions before the player
        // thread is signalled, so a pending open finds the view in place.
        m_sdkPlayer.setView((SurfaceView)m_scrnHooks.getVideo());
        debugMsg(" m_sdkPlayer.setView =  "+ m_scrnHooks.getVideo());        
        m_sdkPlayer.setViewSize(m_manager.getDisplayWidth(), m_manager.getDisplayHeight());
        debugMsg(" m_sdkPlayer.setViewSize =  "+m_manager.getDisplayWidth()+"x"+m_manager.getDisplayHeight());

        // Call to initiate playback.
        _SignalMediaThread();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        debugMsg("****** surface xx Destroyed *******"+holder);
        // While this is false, HandleMessage skips both open and start.
        m_surfaceReady = false;
    }
    
    @Override
    public void setVideoAreaClear(boolean irClear){
      // irClear is passed to the SDK as 1 or 0 under parameter id 82.
      m_sdkPlayer.setParameter(82, irClear?1:0);
    }

    /**
     * May run on the onVOEvent caller's thread or on the timer thread.
     */
    private void sendOnPlayingEvent(){

    if( m_playingEventSent ==true ){
        debugMsg( " onplaying was already sent" );
        return;
    }

    m_sdkPlayer.getPlayerStatus();
    debugMsg(" checking engine status = " + m_sdkPlayer.getPlayerStatus().getValue() +" m_playingEventSent=" + m_playingEventSent) ;

        if( VOOSMPType.VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING == m_sdkPlayer.getPlayerStatus()){
            m_notifications.onPlaying(null);
            debugMsg("onplaying was sent from timer" );
        }else{
            debugMsg(" engine is not running");
        }
        // The flag is set even when the engine is not playing, so neither the timer nor a later
        // buffer end retries until a start-buffer event clears it.
        m_playingEventSent = true;//keep here to make sure onPlaying event is sent only once
    }

    }

}
