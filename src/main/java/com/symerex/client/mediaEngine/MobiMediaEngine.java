/*
 * Drives playback and DRM licensing for an Android app through one front end. The constructor
 * registers player classes by reflection, and init builds an AndroidMediaPlayerManager plus, when
 * DrmOptions are given, a MobiUsageStatics instance. After that, play, stop, pause, resume and
 * close steer a single Media.Playback. All engine state lives in static fields, so every
 * MobiMediaEngine instance shares one player, one callback wrapper and one status. Player
 * notifications pass through MediaCallbackWrapper, which forwards them to the app's MediaCallback,
 * moves m_engineStatus and drives an optional MobiPlaylistHandler for ad and item tracking. init
 * must run before play, protected playback also needs the DRM init result to be a success, and
 * close or resetDrm bring the engine back to UNINIT once the wrapper's onClosed runs.
 */
package com.symerex.client.mediaEngine;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.media.AndroidMediaPlayerManager;
import com.symerex.client.sys.media.MobiMKPlayer;
import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * MobiMediaEngine is the java front end to the media player manager and the DRM usage statistics
 */
public class MobiMediaEngine {

    /**
     * Sentinel SKU: play strips a "/SKU_UNDEFINED" path segment from URLs, the keyed play resets
     * the manager's SKU to it before every call, and a key equal to it (ignoring case) skips all
     * DRM checks.
     */
    private static final String SKU_UNDEFINED = "SKU_UNDEFINED";
    private static final String TAG = "MobiMediaEngine";

    /**
     * Created by init and set to null by close; play uses it to create the first Playback, so init
     * has to run before the first play.
     */
    private static AndroidMediaPlayerManager m_manager = null; //engine itself
    private static MediaEngineVideoView m_videoView = null;
    /**
     * The single playback shared by all calls: created on the first play, reused by later plays
     * (stop, then start with the new URL), and cleared only by close.
     */
    private static Media.Playback m_playback = null;
    private static Context m_context = null;
    /**
     * Bound to the main looper and handed to the manager at init.
     */
    private static Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Current notification wrapper, replaced by init and by setParam ENGINE_CALLBACK and given to
     * every playback; the DRM callbacks read this field when they fire, so they follow a
     * replacement too.
     */
    private static MediaCallbackWrapper m_callback = null;
    /**
     * Non-null only while DrmOptions were supplied; the DRM methods test it but then call
     * MobiUsageStatics.getInstance(), so it acts as a presence flag.
     */
    protected static MobiUsageStatics m_mdadrm = null;
    private static MobiPlaylistHandler m_mobiPlaylist = null;
    /**
     * Key pair stored by the six-argument playlist call and reused by playlist(url, options) for
     * each item; null means items play without DRM checks.
     */
    private static String m_playlistSkuID = null;
    private static String m_playlistToken = null;
    /**
     * onStopped and onUrlChanged send onADEnd when this is set; stop and close clear it without
     * sending anything.
     */
    private static boolean m_isplayingAD = false;
    private static Config m_config = null;
    private static DrmOptions m_drmOpt = null;
    /**
     * Written by the wrapper's notifications and by close (CLOSING), read by init, close, getParam
     * and the DRM init callback; init only proceeds from UNINIT.
     */
    private static MEDIA_ENGINE_STATUS m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_UNINIT; // Media engine status
    /**
     * Taken from the DRM init callback's result, or set false at once when there are no
     * DrmOptions; the keyed play refuses protected content while it is false.
     */
    private static boolean m_drmSuccess = false; //success - true; failed - false;
    /**
     * Survives close, so a value set through setParam before init is applied to each new manager.
     */
    private static boolean m_offAudioFocusReq = false;
    
    /*
     *  When set, MobiUsageStatics is re-instantiated after the engine
     *  has been closed.
     */
    private static boolean m_resetDrm = false;
    
    /*
     *  MEDIA_ENGINE_VERSION = Media Engine Version
     *  PACKAGE_NAME = Application package name
     */
    public static String MEDIA_ENGINE_VERSION = Version.MEDIA_ENGINE_VERSION;
    /**
     * Stays "UNKNOWN" until init reads the package name from the Context.
     */
    public static String PACKAGE_NAME = "UNKNOWN";

    static {
        // Runs once when the class loads, before any instance exists.
        System.out.println(" MobiMediaEngien Version: " + Version.MEDIA_ENGINE_VERSION);
    }

    /*===============================================================================================*/
    /* Show debug message */
    private void debugMsg(String msg ) {
        // Config.DEBUG is a static switch that setParam MOBIMEDIAENGINE_PARAM_DEBUG_LOG can flip
        // at run time.
        if (Config.DEBUG) {
            Log.i(TAG, msg);
        }
    }

    /*===============================================================================================*/
    /* ENUM MobiMediaEngine Params  */
    public class MobiMediaEnginePID {
        /**
         * Parameter IDs for getParam and setParam: ENGINE_STATUS and VIDEO_SUBTITLE_LANG are
         * handled only by getParam, VIDEO_VIEW, VIDEO_POSITION and AUDIO_VOLUME by both, and the
         * rest only by setParam.
         */
        public static final int MOBIMEDIAENGINE_PARAM_VIDEO_VIEW          = 0;
        public static final int MOBIMEDIAENGINE_PARAM_VIDEO_POSITION      = 1;
        public static final int MOBIMEDIAENGINE_PARAM_AUDIO_VOLUME        = 2;
        public static final int MOBIMEDIAENGINE_PARAM_ENGINE_CALLBACK     = 3;
        public static final int MOBIMEDIAENGINE_PARAM_VIDEO_CLOSEDCAPTION = 4;
        public static final int MOBIMEDIAENGINE_PARAM_DEBUG_LOG           = 5;
        public static final int MOBIMEDIAENGINE_PARAM_VIDEO_DISPLAYSIZE   = 6;
        public static final int MOBIMEDIAENGINE_PARAM_VIDEO_SUBTITLE_LANG = 7;
        public static final int MOBIMEDIAENGINE_PARAM_VIDEO_CLEARAREA     = 8;
        public static final int MOBIMEDIAENGINE_PARAM_ENGINE_STATUS  = 9;
        public static final int MOBIMEDIAENGINE_PARAM_REQUEST_AUDIOFOCUS_OFF = 20;
    }

    /* MobiMediaEngine Options structure */
    public class Options extends Media.MediaOptions {
        /**
         * Options is an inner, non-static class, so code outside the engine has to build it from
         * an engine instance; play creates a default one itself when given null.
         */
        public Options() {
            super();
        }
        public Options( String extra, String user, String cookie, String refer,
                        int startmediatime, int endmediatime, int lowestbitrate, byte[] extradata,
                        int startclipid, int endclipid, int extsizelocation, boolean retryifahead,
                        String[][] customheaders, long creationToken ) {
            super(extra, user, cookie, refer, startmediatime, endmediatime,
                    lowestbitrate, extradata, startclipid, endclipid, extsizelocation,
                    retryifahead, customheaders, creationToken );
        }
    }

    /* MobiMediaEngine DRM Options structure */
    public static class DrmOptions { 
        /**
         * Plain holder for DRM setup values. The four constructors differ only in which trailing
         * arguments they accept; omitted ones default to a null app version and false for both
         * hardware flags, and all of them funnel into _init without validation.
         */
        private String mProfileId = null;
        private String mAppId = null;
        private String mKeyStore = null;
        private String mLicenseStore = null;
        private String mDefaultLM = null;
        private String mRMServer = null;
        private String mType = null;
        private String mToken = null;
        private String mAppVersion = null;
        private boolean mHardwarDRM = false;
        private boolean mTZDecryptor = false;

        public DrmOptions ( String profile_id, String app_id, 
                String keystore, String licensestore, String defaultlm, String server,
                String type, String token ) {
            _init(profile_id, app_id, keystore, licensestore, defaultlm, server, type, token, null, false, false);
        }
        public DrmOptions ( String profile_id, String app_id, 
                String keystore, String licensestore, String defaultlm, String server,
                String type, String token, String app_version) {
            _init(profile_id, app_id, keystore, licensestore, defaultlm, server, type, token, app_version, false, false);
        }
        public DrmOptions ( String profile_id, String app_id, 
                String keystore, String licensestore, String defaultlm, String server,
                String type, String token, String app_version, boolean useHardwareDrm) {
            _init(profile_id, app_id, keystore, licensestore, defaultlm, server, type, token, app_version, useHardwareDrm, false);
        }
        public DrmOptions ( String profile_id, String app_id, 
                String keystore, String licensestore, String defaultlm, String server,
                String type, String token, String app_version, boolean useHardwareDrm,
                boolean useTZDecryptor) {
            _init(profile_id, app_id, keystore, licensestore, defaultlm, server, type, token, app_version, useHardwareDrm, useTZDecryptor);
        }

        public String getProfileId(){
            return mProfileId;
        }
        public String getAppId() {
            return mAppId;
        }
        public String getKeyStore(){
            return mKeyStore;
        }
        public String getLicenseStore(){
            return mLicenseStore;
        }
        public String getDefaultLM() {
            return mDefaultLM;
        }
        public String getRMServer() {
            return mRMServer;
        }
        public String getType(){
            return mType;
        }
        public String getToken() {
            return mToken;
        }
        public String getAppVersion() {
            return mAppVersion;
        }
        
        public boolean isHardwareDRM() {
            return mHardwarDRM;
        }
        
        public boolean useTZDecryptor() {
            return mTZDecryptor;
        }

        private void _init(String profile_id, String app_id,
                String keystore, String licensestore, String defaultlm, String server,
                String type, String token, String app_version, boolean useHardwareDrm, boolean useTZDecryptor) {
            mProfileId = profile_id;
            mAppId = app_id;
            mKeyStore = keystore;
            mLicenseStore = licensestore;
            mDefaultLM = defaultlm;
            mRMServer = server;
            mType = type;
            mToken = token;
            mAppVersion = app_version;
            mHardwarDRM = useHardwareDrm;
            mTZDecryptor = useTZDecryptor;
        }

    }

    /* Engine Callback */
    public static class MediaCallback {
        /**
         * Every method is a no-op, so an app subclasses this and overrides only the events it
         * needs; the wrapper substitutes a plain instance when given null, so forwarding needs no
         * null checks.
         */
        public void onInited(boolean success, String reason) {}
        public void onDrmReseted(boolean success, String reason) {}
        public void onStarted() {}
        public void onVideoSize(int width, int height) {}
        public void onStopped() {}
        public void onPaused() {}
        /**
         * errno is -1 for plain player errors, the protocol code otherwise; the keyed play also
         * reports DRM failures here.
         */
        public void onError(String desc, long errno) {}
        public void onEndOfMedia() {}
        public void onBuffering(int bufferpct) {}
        public void onPlaying() {}
        public void onClosed() {}
        public void onStatus(String desc) {}

        public void onPreempted() {}
        public void onResumable() {}
        /**
         * duration comes from the playlist handler's getADDuration for that URL; the matching
         * onADEnd is sent on the next URL change or stop notification.
         */
        public void onADBegin(int duration) {}
        public void onADEnd() {}
        public void onManifestDownload() {}
        public void onUrlChanged(String url, float position) {}
        public void onMediaDuration(int seconds) {}
        public void onMediaStats(String media_stats) {}
        public void onMediaMetadata(String media_metadata) {}
        public void onProgress(int drmprogress) {}
        public void onProgress(int day, int badge) {}
        public void onID3Tag(String key, byte[] value) {}
    }

    /* Callbacks for SKU cleanup and hint results */
    public static interface Callback {
        void onCleanupSku( boolean succeed, String message );
        void onHintSku( boolean succeed, String message );
    }

    /**
     * Passed unchanged to MobiPlaylistHandler.startPlaylist; the engine itself never branches on
     * it.
     */
    public enum PlaylistType {
        CLIPLINEAR,
        VOD,
    }

    /* For playlist handler interface */
    public interface MobiPlaylistHandler {
        /* Start Parser playlist format */
        public void startPlaylist(String url, PlaylistType type, Options options);
        /* Update play status */
        public void updatePlaylist(String stats);
        /* event for item start play */
        public void onItemStart(String url);
        /* event for ad item start play */
        public void onPlayingAD(String url);
        /* get item type, normal or ad */
        public String getItemType(String url);
        /* get duration for ad item */
        public int getADDuration(String url);
        
    }

    /* Translates player notifications into MediaCallback calls and tracks the engine status */
    private class MediaCallbackWrapper implements Media.Notification {
        /**
         * Never null, because the constructor falls back to an empty MediaCallback.
         */
        private MediaCallback cb = null;

        MediaCallbackWrapper( MediaCallback cb ) {
            if (cb != null) {
                this.cb = cb;
            } else {
                this.cb = new MediaCallback();
            }
        }

        /**
         * Reached from the DRM init callback, or directly from init when there are no DrmOptions;
         * either way the engine leaves UNINIT for IDLE here, even when succeed is false.
         */
        public void onInited(boolean succeed, String message) {
            debugMsg("[MobiMediaEngine] onInited called");
            m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_IDLE;
            cb.onInited(succeed, message);
        }
        
        public void onDrmReseted(boolean success, String reason) {
            debugMsg("[MobiMediaEngine] onDrmReseted called");
            cb.onDrmReseted(success, reason);
        }

        public void onStarted(Media.Playback player) {
            debugMsg("[MobiMediaEngine] onStarted called");
            cb.onStarted();
        }
        
        public void onSizeAvailable(Media.Playback player, int width, int height) {
            cb.onVideoSize(width, height);
        }

        /**
         * An ad still in progress is closed first, so the app sees onADEnd before onStopped.
         */
        public void onStopped(Media.Playback player) {
            debugMsg("[MobiMediaEngine] onStopped called");
            m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_IDLE;
            if (m_isplayingAD) {
                cb.onADEnd();
                m_isplayingAD = false;
            }
            cb.onStopped();
        }
        
        public void onPaused(Media.Playback player) {
            m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_PAUSING;
            cb.onPaused();
        }
        
        public void onError(Media.Playback player, String desc) {
            debugMsg("[MobiMediaEngine] onError called");
            // Plain errors carry no code, so -1 is sent as errno.
            cb.onError(desc, -1);
        }
        
        public void onProtocolError(Media.Playback player, String desc, int errno) {
            debugMsg("[MobiMediaEngine] onProtocolError (ver 1) called");
            cb.onError(desc, errno);
        }
        
        /**
         * The keyed play uses this long form to report hint failures as an unsigned 32-bit value.
         */
        public void onProtocolError(Media.Playback player, String desc, long errno) {
            debugMsg("[MobiMediaEngine] onProtocolError (ver 2) called");
            cb.onError(desc, errno);
        }
        
        public void onProtocolError(Media.Playback player, String reason, String url) {
            // Only logged; this variant never reaches the app's callback.
            debugMsg("[MobiMediaEngine] onProtocolError (ver 3) called");
        }
        
        public void onEndOfMedia(Media.Playback player) {
            debugMsg("[MobiMediaEngine] onEndOfMedia called");
            m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_IDLE;
            cb.onEndOfMedia();
        }
        
        public void onBuffering(Media.Playback player, int bufferpct) {
            // Each buffering report sets BUFFERING; only a later onPlaying, onPaused, onStopped,
            // onEndOfMedia, onInited or onClosed changes it again.
            m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_BUFFERING;
            cb.onBuffering(bufferpct);
        }
        
        public void onPlaying(Media.Playback player) {
            debugMsg("[MobiMediaEngine] onPlaying called");
            m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_PLAYING;
            cb.onPlaying();
        }
        
        public void onClosed(Media.Playback player) {
            debugMsg("[MobiMediaEngine] onClosed called m_engineStatus =" + m_engineStatus);
            synchronized(this) {
                // Status returns to UNINIT before the app's onClosed runs, so an init issued from
                // inside that callback is accepted.
                m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_UNINIT;
                debugMsg("[MobiMediaEngine] onClosed called and m_engineStatus =" + m_engineStatus);
            }
            // The usage-statistics instance is released on every close sequence, before the app
            // hears about it.
            MobiUsageStatics.ReleaseInstance();
            cb.onClosed();
            
            /*
             * Reset MobiUsageStatics Instance
             */
            if (m_resetDrm) {
                if (m_drmOpt != null){
                    m_mdadrm = new MobiUsageStatics(m_context, m_drmOpt, new AndroidUsageStatistics.MDACallback() {
                        @Override
                        public void onMDACallback(int type, boolean succeed, String reason) {
                            if (type == 1) {
                                // Type 1 is the same result type that init treats as the DRM init
                                // outcome.
                                m_callback.onDrmReseted(succeed, reason);
                            }
                        }
                    });

                    AndroidMediaPlayerManager.setMDA(MobiUsageStatics.getInstance());
                } else {
                    // Without DrmOptions there is nothing to rebuild, so the player loses its DRM
                    // hook and the app gets a failed reset at once.
                    AndroidMediaPlayerManager.setMDA(null);
                    m_callback.onDrmReseted(false, null);
                }
                // Cleared so that later ordinary closes do not rebuild DRM.
                m_resetDrm = false;
            }
        }
        
        public void onStatus(Media.Playback player, String desc) {
            cb.onStatus(desc);
        }

        public void onPreempted(Media.Playback player) {
            debugMsg("[MobiMediaEngine] onPreempted called");
            cb.onPreempted();
        }

        public void onResumable(Media.Playback playback) {
            debugMsg("[MobiMediaEngine] onResumable called");
            cb.onResumable();
        }

        public void onUrlChanged(Media.Playback playback, String url, float position) {
            debugMsg("[MobiMediaEngine] onUrlChanged called");
            debugMsg("@@@@@ Changing url: " + url);
            // Any ad that was playing ends as soon as the URL changes, before the new item is
            // classified.
            if (m_isplayingAD) {
                cb.onADEnd();
                m_isplayingAD = false;
            }
            if (m_mobiPlaylist != null) {
                // The handler classifies each URL; getItemType must not return null, since
                // equalsIgnoreCase is called on the result. Both "AD" and "ad" start an ad, and
                // onADBegin gets getADDuration(url).
                if (m_mobiPlaylist.getItemType(url).equalsIgnoreCase("ad")) {
                    m_mobiPlaylist.onPlayingAD(url);
                    m_isplayingAD = true;
                    cb.onADBegin(m_mobiPlaylist.getADDuration(url));
                }
                // Called for every item, ad or not, after the ad bookkeeping.
                m_mobiPlaylist.onItemStart(url);
            }
            cb.onUrlChanged(url, position);
        }

        public void onMediaDuration(Media.Playback playback, int duration) {
            cb.onMediaDuration(duration);
        }

        /* Update the stats and create callback */
        public void onMediaStats(Media.Playback playback, String stats) {
            // The app gets the stats first; then the playlist handler, if set, receives the same
            // string.
            cb.onMediaStats(stats);
            if (m_mobiPlaylist != null)
                m_mobiPlaylist.updatePlaylist(stats);

        }

        public void onMediaMetadata(Media.Playback playback, String xml) {
            cb.onMediaMetadata(xml);
        } 

        /* For ADM progress callback */
        public void onProgress(Media.Playback playback, int progress) {
            cb.onProgress(progress);
        }

        public void onProgress(Media.Playback playback, int day, int badge) {
            cb.onProgress(day, badge);
        }

        public void onManifestDownload() {
            cb.onManifestDownload();
        }

        /* Id3Tag */
        public void onID3Tag(Media.Playback playback, String key, byte[] value) {
            cb.onID3Tag(key, value);
        }

    }

    //=======================
    // Constructor / Register
    //-----------------------

    /* Create engine and register player */
    public MobiMediaEngine( Class<? extends Media>... mediaPlayers ) {
        // With no arguments MobiMKPlayer is the only class registered; for example, new
        // MobiMediaEngine(A.class, B.class) registers A then B and not MobiMKPlayer.
        if (mediaPlayers.length == 0) {
            RegisterMediaPlayerClass(MobiMKPlayer.class);
        } else {
            for (int i = 0; i < mediaPlayers.length; i++) {
                RegisterMediaPlayerClass(mediaPlayers[i]);
            }
        }
    }

    /* Register player */
    private static void RegisterMediaPlayerClass(Class<? extends Media> mediaPlayer) {
        // Calls a public no-argument method named register with a null receiver, so it has to be
        // static. The listed reflection failures are printed and swallowed, so a class without
        // such a method is skipped and construction continues.
        try {
            Method m = mediaPlayer.getMethod("register");
            m.invoke(null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    //=======================
    // Media Control API
    //-----------------------

    /* 
     * Init the engine, must be called before play / stop / pause/ resume
     * returns -1 if the engine is already inited
     */
    public synchronized int init( Context context, MediaEngineVideoView videoView, MediaCallback callback, DrmOptions initOpt) {
        // Returns 0 after setting up and -1 when the status is not UNINIT. The status only becomes
        // IDLE once onInited fires, so with DrmOptions it stays UNINIT until the DRM callback
        // arrives.
        int status = 0;
        debugMsg("[MobiMediaEngine] init called m_engineStatus =" + m_engineStatus);
        if( MEDIA_ENGINE_STATUS.ENGINE_UNINIT == m_engineStatus ) {
            m_context = context;
            m_videoView = videoView;
            m_callback = new MediaCallbackWrapper(callback);
            m_drmOpt = initOpt;
            // The config file is copied out of the APK before Config.updateConfig is called.
            AndroidUtil._copyFromAPK("vomobiVOME2.cfg", m_context);
            Config.updateConfig();
            PACKAGE_NAME = m_context.getPackageName();
            // Built with the main-looper handler and the video view; the stored audio-focus flag
            // is applied right after, so a setParam made before init still takes effect.
            m_manager = new AndroidMediaPlayerManager(m_context, m_handler, m_videoView);
            m_manager.setAudioFocusReq(m_offAudioFocusReq);
            debugMsg("[MobiMediaEngine] m_manager new called : " + m_manager);
            if (m_drmOpt !=null){
                // The DRM init outcome arrives later through this callback as type 1; until then
                // the status stays UNINIT and m_drmSuccess stays false.
                m_mdadrm = new MobiUsageStatics(context, m_drmOpt, new AndroidUsageStatistics.MDACallback() {
                    @Override
                    public void onMDACallback(int type, boolean succeed, String reason) {
                        if (type == 1) {
                            // ignore the DRM init result once the engine is closing
                            synchronized(MobiMediaEngine.this) {
                                if (MEDIA_ENGINE_STATUS.ENGINE_CLOSING != m_engineStatus) {
                                    debugMsg("[MobiMediaEngine] m_manager: " + m_manager);
                                    m_callback.onInited(succeed, reason);
                                    m_drmSuccess = succeed;
                                }
                            }
                        }
                    }
                });
                AndroidMediaPlayerManager.setMDA(MobiUsageStatics.getInstance());
            }else{
                // Without DrmOptions the manager gets no DRM hook and the app is told at once that
                // init failed, which still moves the status to IDLE so URLs can be played without
                // DRM.
                AndroidMediaPlayerManager.setMDA(null);
                m_callback.onInited(false, null);
                m_drmSuccess = false;
            }
        } else {
            debugMsg("[MobiMediaEngine] Player already inited");
            status = -1;
        }
        return status;
    }
            
    //=======================

    /* Play url */
    public synchronized void play( String url, Options options ) {
        // Reuses an existing playback by rebinding view and callback, stopping, then starting the
        // new URL. Otherwise it asks the manager for a new one bound to the URL and starts it,
        // which needs a prior init because m_manager is used.
        debugMsg("[MobiMediaEngine] play (ver 1) called");
        debugMsg("[MobiMediaEngine] Engine State:" + m_engineStatus);
        debugMsg("[MobiMediaEngine] m_manager: " + m_manager);
        if (options == null)
            options = new Options();
        String new_url = url.replace("/"+SKU_UNDEFINED, "");
        if (m_playback != null) {
            if (m_videoView == null) {
                System.out.println("ERROR: m_videoView is NULL. The engine is not inited? ");
            }
            if (m_videoView != null) {
                m_videoView.setPlayer(m_playback);
            }
            // Re-set on each play so a wrapper replaced through setParam also receives this item's
            // events.
            m_playback.setCallback(m_callback);
            m_playback.stop();
            m_playback.start(new_url, options);
        } else {
            m_playback = m_manager.player(new_url, m_callback, options );
            if (m_videoView != null) {
                m_videoView.setPlayer(m_playback);
            }
            m_playback.start();
        }
    }

    /* Play Protected Url */
    public synchronized void play( String url, Options media_options, String key_value, String key_value1 ) {
        // Runs the DRM checks before play. The SKU is first reset to the sentinel so an earlier
        // key is not reused, and the checks only run when a real key is given and DRM was set up.
        debugMsg("[MobiMediaEngine] play (ver 2) called");
        m_manager.setSKU(SKU_UNDEFINED);
        if( null != key_value && null != m_mdadrm && !key_value.equalsIgnoreCase(SKU_UNDEFINED)) {
            if(m_drmSuccess) {
                /* DRM checks that involve the usage statistics library */
                MobiUsageStatics.getInstance().setSku(key_value);
                //MobiUsage setting parameter before hint
                if(url.startsWith("file"))
                    MobiUsageStatics.getInstance().setLocalLicenseFolder(url.replaceAll("file://", ""));

                // A non-zero checkSku result triggers hint with the key pair; zero skips hint.
                if(0 != (MobiUsageStatics.getInstance().checkSku(key_value))){
                    long result = MobiUsageStatics.getInstance().hint(null, key_value, key_value1);
                    if (0 != result) {
                        // The result is shown as 32-bit hex and passed as an unsigned 32-bit
                        // errno; for example, -1 becomes "ffffffff" and 4294967295.
                        m_callback.onProtocolError(m_playback, " DRM FAILED: error = " + Integer.toHexString((int)result), (long)result & 0xFFFFFFFFL);
                        return;
                    }
                }
                // The manager gets the real SKU only after all checks pass; any failure returns
                // before play, leaving the current playback untouched.
                m_manager.setSKU(key_value);
            } else {
                // This fixed error code covers the case where DRM was set up but its init reported
                // failure.
                m_callback.onProtocolError(m_playback, "DRM init failed, can't play DRM content. ", -2080374781);
                return;
            }
        }
        play( url, media_options);
        return;
    }

    /* Stop */
    public synchronized void stop() {
        debugMsg("[MobiMediaEngine] stop called");
        if (m_playback != null) 
            m_playback.stop();
        // Clears the ad flag without sending onADEnd.
        m_isplayingAD =false;
    }

    /* Pause */
    public synchronized void pause() {
        if (m_playback != null)
            m_playback.pause();
    }

    /* Resume, for resume the pause status */
    public synchronized void resume() {
        if (m_playback != null)
            m_playback.resume();
    }

    /* Close the engine, this will change engine to un-init status */
    public synchronized void close() {
        debugMsg("[MobiMediaEngine] closed called");
        // Does nothing when already UNINIT or CLOSING. Otherwise it marks CLOSING, clears
        // playlist, ad and DRM references, and releases audio focus before dropping the manager. A
        // playback is closed and the status stays CLOSING here; without one, the wrapper's
        // onClosed runs at once, setting UNINIT and handling a pending DRM reset.
        switch (m_engineStatus) {
            case ENGINE_UNINIT:
            case ENGINE_CLOSING: {
                break;
            }
            default : {
                m_engineStatus = MEDIA_ENGINE_STATUS.ENGINE_CLOSING;
                if (m_playback != null) {
                    m_mobiPlaylist = null;
                    m_playlistSkuID = null;
                    m_playlistToken = null;
                    m_isplayingAD=false;
                    m_mdadrm = null;
                    if (m_manager != null) {
                        m_manager.releaseAudioFocus();
                        m_manager = null;
                    }
                    m_playback.close();
                    m_playback = null;
                } else {
                    m_playback = null;
                    m_mobiPlaylist = null;
                    m_playlistSkuID = null;
                    m_playlistToken = null;
                    m_isplayingAD=false;
                    m_mdadrm = null;
                    if (m_manager != null) {
                        m_manager.releaseAudioFocus();
                        m_manager = null;
                    }
                    // Passing null works because onClosed ignores its player argument.
                    m_callback.onClosed(null);
                }
                break;
            }
        }

    }
    
    /* play playlist */
    public synchronized boolean playlist( String uri, String key_value, String key_value1, Options media_options, PlaylistType playlisttype, MobiPlaylistHandler handler ) {
        // Stores the key pair and handler for later items, then hands the URI to the handler;
        // nothing plays here. Returns false and changes no state when uri or handler is null.
        boolean rc = false;
        if (uri != null && handler != null) {
            m_playlistSkuID = key_value;
            m_playlistToken = key_value1;
            m_mobiPlaylist = handler;
            m_mobiPlaylist.startPlaylist(uri, playlisttype, media_options);
            rc = true;
        }
        return rc;
    }

    /* play next url of playlist */
    public synchronized void playlist( String url, Options options ) {
        // Picks the route from the key stored by the six-argument form: a stored key goes through
        // the keyed play's DRM checks, and null plays the URL directly.
        if (m_playlistSkuID != null) {
            play(url, options, m_playlistSkuID, m_playlistToken); //play protected url
        } else {
            play(url, options); //play clear url
        }
    }

    /* play playlist url */
    public synchronized void playlist( String uri, Options media_options, String key_value, String key_value1 ) {
        // Unlike the six-argument form, this stores neither the keys nor a handler.
        play( uri, media_options, key_value, key_value1 );
    }
    
    /* queue url */
    public synchronized boolean queuelist( String uri ) {
        // Returns false when no playback exists.
        if (m_playback != null)
            return m_playback.queuelist(uri);
        else
            return false;
    }

    /* whether the player is playing */
    public synchronized boolean isPlaying()
    {
        if (m_playback != null)
            return m_playback.isPlaying();
        else
            return false;
    }

    /* Get parameters from engine */
    public synchronized Object getParam( Object... params )
    {
        // params[0] must be an Integer ID, or the cast throws. Engine status is answered even
        // without a playback; other IDs give null then, as do unknown IDs.
        int param = (Integer) params[0];
        Object rc = null;
        if (param == MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_ENGINE_STATUS) {
            rc = m_engineStatus;
        } else {
            if( m_playback != null )
            {
                switch(param)
                {
                    case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_VIEW:
                        rc = m_playback.getVideoView();
                        break;
                    case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_POSITION:
                        // When the player reports a segment name and offset, the result is the
                        // segment name's numeric prefix times 1000 plus pos[1], the prefix being
                        // used only when params[1] is true. For example, {"120.mp4","500"} gives
                        // 120500, {"45/init","500"} gives 45500, and any parse failure counts as
                        // 0, giving 500.
                        String[] pos = m_playback.getfmp4position();
                        if ( pos == null ){
                            rc = m_playback.getMediaTime();
                        }else{
                            long position = Long.parseLong(pos[1]);
                            long duration = 0;
                            // segment start is parsed from the segment name and added in milliseconds
                            if( pos[0].length() > 0 && params.length > 1 && (Boolean)params[1] == true ) {
                                try {
                                    if (pos[0].contains("mp4")){
                                        duration = Long.parseLong(pos[0].substring(0, pos[0].indexOf(".mp4")));
                                    }else if (pos[0].contains("init")){
                                        duration = Long.parseLong(pos[0].substring(0, pos[0].indexOf("/init")));
                                    }
                                } catch (Exception e) {
                                    duration = 0;
                                }
                            }
                            rc = duration * 1000L + position;
                        }
                        break;
                    case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_AUDIO_VOLUME:
                        rc = m_playback.getVolume();
                        break;
                    case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_SUBTITLE_LANG:
                        rc = m_playback.getSubtitleLanguage();
                    default:
                        break;
                }
            }
        }
        return rc;
    }

    /**
     * Each value is cast to the type its ID expects (view, Integer, MediaCallback, Boolean or
     * Rect), so a wrong type throws ClassCastException; unknown IDs are ignored. Player settings
     * are dropped when no playback exists, while the view, callback, debug flag and audio-focus
     * flag are stored for later.
     */
    public synchronized void setParam( int param, Object value )
    {
        switch(param)
        {
            case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_VIEW:
                m_videoView = (MediaEngineVideoView)value;
                if( m_playback != null )
                {
                    // The view is told about the player and the player is given the view, so the
                    // two stay linked both ways.
                    m_videoView.setPlayer(m_playback);
                    m_playback.setVideoView(m_videoView);
                }
                break;
            case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_POSITION:
                if( m_playback != null )
                    m_playback.setMediaTime((Integer)value);
                break;
            case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_AUDIO_VOLUME:
                if( m_playback != null )
                    m_playback.setVolume((Integer)value);
                break;
            case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_ENGINE_CALLBACK:
                MediaCallback callback = (MediaCallback)value;
                 // Because the DRM callbacks built in init and onClosed read m_callback when they
                 // fire, they also report to the new app callback.
                 m_callback =  new MediaCallbackWrapper(callback);
                if( m_playback != null )
                    m_playback.setCallback(m_callback);
                break;
            case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_CLOSEDCAPTION:
            {
                System.out.println("MOBIMEDIAENGINE_PARAM_VIDEO_CLOSEDCAPTION called");
                if( m_playback != null )
                    m_playback.setClosedCaption(value);
            }
            break;
            case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_DEBUG_LOG:
            {
                Config.DEBUG = (Boolean)value;
            }
            break;
            case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_DISPLAYSIZE:
            {
                Rect rect = (Rect)value;
                if( m_playback != null )
                { 
                    m_playback.setDisplaySize(rect.width(), rect.height());
                }
            }
            break;
            case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_VIDEO_CLEARAREA:
            {
                int clear = (Integer)value;
                if( m_playback != null )
                {
                    // Only 1 clears the area; any other integer passes false.
                    m_playback.setVideoAreaClear( clear == 1 ? true : false );
                }
            }
            break;
            case MobiMediaEnginePID.MOBIMEDIAENGINE_PARAM_REQUEST_AUDIOFOCUS_OFF:
            {
                // 1 sets the flag and any other integer clears it; a running manager gets it now,
                // and a later one gets it at init.
                m_offAudioFocusReq = (((Integer)value) == 1);
                if (m_manager != null) {
                    m_manager.setAudioFocusReq(m_offAudioFocusReq);
                }
            }
            break;
        }
    }

    //====================
    // DRM / SKU functions
    //--------------------

    /* ADM check sku function */
    public synchronized long checkSku( String key_value ) {
        // These DRM calls return -1 (getSkuConstraint returns null, cleanupsku does nothing) when
        // init had no DrmOptions or close has cleared the reference.
        if (m_mdadrm != null)
            return MobiUsageStatics.getInstance().checkSku(key_value);
        else
            return -1;
    }

    /* ADM hint sku function */
    public synchronized long hintSku( String key_value, String key_value1 ) {
        if (m_mdadrm != null)
            return MobiUsageStatics.getInstance().hint(null, key_value, key_value1);
        else
            return -1;
    }

    /* ADM delete sku function */
    public synchronized long deleteLicense( String key_value, String key_value1 ) {
        if (m_mdadrm != null)
            return MobiUsageStatics.getInstance().delete(key_value, key_value1);
        else
            return -1;
    }

    /* ADM cleanup sku function, forcedel forces the deletion */
    public synchronized void cleanupsku(AndroidUsageStatistics.MDACallback callback, boolean forcedel){
        if (m_mdadrm != null)
            MobiUsageStatics.getInstance().cleanup(callback, forcedel);
    }

    /* Reset the DRM and close the engine */
    public synchronized void resetDrm(){
        if (m_mdadrm != null)
            MobiUsageStatics.getInstance().resetDrm();        
        // Set before close so that, with no playback, the onClosed that close runs at once sees it
        // and rebuilds DRM. With a playback, the rebuild waits until the wrapper's onClosed is
        // called. If the engine is already UNINIT, close does nothing and the flag stays set for
        // the next onClosed.
        m_resetDrm = true;
        close();
    }

    /* Get SKU Info for constraint */
    public synchronized String getSkuConstraint(String skuID, String constraint){
        if (m_mdadrm != null) {
            return MobiUsageStatics.getInstance().getInfo(skuID, constraint);
        }
        return null;
    }

    //=======================
    // Enum || Global Vars
    //-----------------------

    /* the engine status */
    public enum MEDIA_ENGINE_STATUS
    {
        ENGINE_UNINIT,      /* not inited */
        ENGINE_IDLE,        /* stop */
        ENGINE_BUFFERING,   /* buffering */
        ENGINE_PLAYING,     /* playing */
        ENGINE_PAUSING,     /* pausing */
        /**
         * Set only by close and held until the wrapper's onClosed; while it is set, init returns
         * -1 and the DRM init result is dropped.
         */
        ENGINE_CLOSING,
    }

    /*
     * Get the engine and the MEDIA_ENGINE_VERSION version
     */
    public String getVersion()
    {
        // Returns the public static field, which starts as Version.MEDIA_ENGINE_VERSION.
        return MEDIA_ENGINE_VERSION;
    }

    /**
     * The engine calls setPlayer whenever it creates or reuses a playback or a new view is set,
     * and the manager receives the view as its screen hooks at init.
     */
    public interface MediaEngineVideoView extends AndroidMediaPlayerManager.AndroidMediaScreenHooks {
        void setPlayer(Media.Playback playback);
    }

}
