/*
 * Wraps a native streaming source (osmpSourceMobi) and a native playback engine (voOnStreamSDK)
 * behind the Media and Playback interfaces, and registers itself with AndroidMediaPlayerManager
 * for http, file and playlist URLs. Each MediaPlayer turns public calls such as play, pause, stop,
 * setMediaTime and close into a desired-state word that packs flag bits and a seek time, queues a
 * snapshot of it and wakes a private media thread. That thread compares each snapshot with the
 * applied state and drives the source and engine until they match, while native callbacks arrive
 * through the two onEvent methods and become Notification calls, buffering reports and stream
 * restarts. A policy JSON chosen per network type decides decoders in the constructor and is
 * turned into switch constraints for the source, which are sent again when the options or the
 * network change. URLs containing .ini are first downloaded, filtered and rewritten into a
 * streaming URL before play() runs.
 */
package com.symerex.client.sys.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symerex.client.mediaEngine.MobiSubtitleOpt;
import com.symerex.client.mediaEngine.utils.AndroidUtil;
import com.symerex.client.mediaEngine.utils.Config;
import com.symerex.client.mediaEngine.utils.HttpTask;
import com.symerex.client.mediaEngine.utils.NetworkHandler;
import com.symerex.client.sys.Media;
import com.symerex.client.sys.usagestatics.AndroidUsageStatistics;
import com.telvinex.OSMPEngine.voOnStreamSDK;
import com.telvinex.OSMPSubTitle.voSubTitleFormatSetting;
import com.telvinex.OSMPUtils.voOSSubtitleLanguage;
import com.telvinex.symerex.osmpSourceMobi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Factory side of the player: the manager, handler and m_mda fields are static, so every
 * MediaPlayer reads whatever the most recently constructed MobiMKPlayer stored in them.
 */
public class MobiMKPlayer implements Media
{

    private Context m_activity = null;
    private AndroidMediaPlayerManager.AndroidMediaScreenHooks m_screenHooks = null;
    /**
     * Static and also rewritten by each MediaPlayer constructor and set to null by a player's
     * close handling, so all players see the latest value.
     */
    private static AndroidUsageStatistics m_mda = null;
    /**
     * Receives the runnables posted for closed captions and for removing the video view; being
     * static it is shared by all players.
     */
    private static Handler m_handler = null;
    private static AndroidMediaPlayerManager m_manager = null;
    /**
     * Shared by all MediaPlayer instances: every constructor sets it to true. Each player's close
     * handling ends only its own event-polling loop.
     */
    private static boolean m_bEventRun = false;

    /**
     * Tag handed to HttpTask as the second request element and compared, ignoring case, with the
     * cookie in Response to recognise the manifest download.
     */
    private static String MANIFEST_REQ = "manifest_req";

    /**
     * The http list includes .ini, the manifest type that start() downloads and rewrites before
     * any playback begins.
     */
    private static final String[] SUPPORTED_MEDIA_FILE_TYPES = new String[] {
            // http content
            ".fmp4", ".mpm", ".m2g", ".ini" };

    /**
     * Local files accept the http types plus .3gp and .mp4.
     */
    private static final String[] SUPPORTED_LOCAL_MEDIA_FILE_TYPES = new String[] { //
            // local file content
            ".fmp4", ".mpm", ".m2g", ".3gp", ".mp4", ".ini" };

    /**
     * A single wildcard entry, registered for the playlist scheme in register().
     */
    private static final String[] SUPPORTED_ALL_MEDIA_FILE_TYPES = new String[] { //
            // all
            "*" };

    /**
     * The manager must already provide its activity, screen hooks, handler and statistics agent,
     * because they are read here; only the statistics agent is read again for each player.
     */
    public MobiMKPlayer(AndroidMediaPlayerManager manager)
    {

        m_activity = manager.getActivity();
        m_screenHooks = manager.getScreenHooks();
        // Overwrites the static handler and manager, so players created earlier by another
        // MobiMKPlayer also start using these.
        m_handler = manager.getHandler();
        m_manager = manager;
        m_mda = m_manager.getMDA();
    }

    // register all of my playback wrappers
    static public void register()
    {
        debugMsg(" Register MobiMKPlayer Playback types ");
        // Three registrations pair a scheme with an extension list and this class: http with the
        // manifest-capable list, file with the wider local list and playlist with the wildcard.
        AndroidMediaPlayerManager.registerPlayback("http", SUPPORTED_MEDIA_FILE_TYPES, MobiMKPlayer.class);
        AndroidMediaPlayerManager.registerPlayback("file", SUPPORTED_LOCAL_MEDIA_FILE_TYPES, MobiMKPlayer.class);
        AndroidMediaPlayerManager.registerPlayback("playlist", SUPPORTED_ALL_MEDIA_FILE_TYPES, MobiMKPlayer.class);
    };

    public Playback getCurrentPlayback()
    {
        return null;
    }

    // called by media player manager whenever it wants a new player
    public Playback player(String url, Notification callback, MediaOptions opt)
    {
        // Every call builds a new MediaPlayer, which registers a network receiver, initialises
        // both native objects and starts a polling thread and a media thread; close() is what ends
        // those threads and unregisters the receiver.
        return (new MediaPlayer(url, callback, opt, m_activity, m_screenHooks, this.m_manager.getPlaybackWrapper()));
    };

    public static void debugMsg(String msg)
    {
        if (Config.DEBUG)
        {
        }
    }

    /**
     * One playback session. Public calls from any thread edit m_desiredState under this object's
     * lock and then signal; run() feeds each queued snapshot to handleMessage on the media thread,
     * which applies the change to the source and engine, while native callbacks stop the objects
     * themselves and edit m_currentState directly.
     */
    public static class MediaPlayer implements SurfaceHolder.Callback, HttpTask.HttpResponse,
            AndroidMediaPlayerManager.AndroidPlayback, voOnStreamSDK.onEventListener,
            osmpSourceMobi.OnEventListener, Runnable

    {

        /**
         * The media thread that executes run(); it is started at the end of the constructor and
         * ends after close is handled or an exception escapes handleMessage.
         */
        private Thread m_vomeThread = null;
        /**
         * Per-player exit flag for the polling loop in playbackEvent(); volatile because the media
         * thread clears it while the poller thread reads it.
         */
        private volatile boolean m_eventRun = true;
        /**
         * Static counter used only to give media threads distinct names, for example MediaPlayer-1
         * and then MediaPlayer-2.
         */
        private static int m_threadCount = 0;
        private osmpSourceMobi m_source = null;
        private voOnStreamSDK m_vomeEngine = null;
        private Notification m_notifications = null;
        private Context m_activity = null;
        private AndroidMediaPlayerManager.AndroidMediaScreenHooks m_scrnHooks = null;
        private MediaOptions m_options = null;
        /**
         * Number of signals run() has not yet taken; each increment is made together with one
         * snapshot added to m_destStateQueue, so run() pops exactly as many snapshots as it
         * counted.
         */
        private int m_waitLockRqst = 0;
        /**
         * Monitor guarding m_waitLockRqst and m_destStateQueue, the snapshot queue kept in signal
         * order; handleMessage acts on each snapshot rather than on the live field, so quick
         * successive calls are replayed one at a time.
         */
        private Object m_waitLock = new Object();

        // long queue that keeps ordered flags for waitloop
        LinkedList<Long> m_destStateQueue = new LinkedList<Long>();

        /**
         * Static and created only when null, so a later player reuses the receiver an earlier
         * player built; as an inner-class instance it reports to the MediaPlayer that created it.
         * close() unregisters it and sets it back to null.
         */
        private static PlaybackNetworkListener m_ntlistner = null;
        /**
         * Network type string from NetworkHandler; it selects the per-network entry in the policy
         * JSON and is sent to the source as the CurrentNetworkType query parameter.
         */
        private String m_currentNetIfc = "";

        // upper bits hold a seek time, the low 6 bits hold state flags such as open, run and close
        private long m_currentState = _SetTime(0L, -1);
        /**
         * m_currentState is what the media thread and callbacks have applied, m_desiredState what
         * public calls ask for. Both start as _SetTime(0L, -1), which is -64: no flags and a time
         * of -1, the value that means no seek is pending.
         */
        private long m_desiredState = _SetTime(0L, -1);
        /**
         * Set by setVideoView or surfaceCreated and cleared by surfaceDestroyed and close;
         * handleMessage will not open content while it is false.
         */
        private boolean m_surfaceReady = false;
        private int m_desiredVolume = 100;
        private Vector<String> m_desiredPlaylstAdd = null;
        private int m_playbackTime = -1;
        private int m_volume = 100;
        /**
         * Playback URL; start() replaces it with the manager's URL and consURLfrmManifest rewrites
         * it. Substring tests on it for live, recording, vod and .ini choose buffer limits, the
         * start-time seek, restarts and the manifest path.
         */
        private String m_url = null;
        private Playback m_playbackwrapper = null;
        /**
         * Last position text read from the source; getfmp4position parses it into URL and times.
         */
        private String m_fmp4Position = "";
        /**
         * Policy JSON text for the current network from getCurrentNetMediaPolicyJ; when it is
         * empty the use* helpers fall back to their defaults.
         */
        private String m_curNetMediapolicyJ = "";
        /**
         * Time in milliseconds of the last reported buffering update, or 0 when the next update
         * should be reported at once.
         */
        private long m_lastBufferEvt = 0;
        private long m_lastTimeRqst = 0;

        /**
         * m_playingEventSent blocks repeated onPlaying calls and m_playingEventNeeded asks the
         * next fragment start to send one; pause() and buffering updates clear the first, resume()
         * and buffering updates set the second.
         */
        private boolean m_playingEventSent = false;
        private boolean m_playingEventNeeded = false;

        /**
         * Set when the engine reports a video size of 0 by 0, cleared by any other size.
         */
        private boolean m_audioOnly = false;
        /**
         * Decoder and decryption choices are fixed in the constructor from the policy of the
         * network active at that time; later network or option changes do not recompute them.
         */
        private boolean m_useVideoHWDecoder = false;
        private boolean m_useAudioHWDecoder = false;
        private boolean m_useBuffLimitsReset = true;
        private boolean m_useExtDecrypto = false;
        private boolean m_audioUseDolby = false;
        /**
         * Bit set given to the osmpSourceMobi constructor: 1 for external decryption, 2 for
         * mediacodec audio and 4 for mediacodec video, matching the *_FLAG constants; both
         * hardware decoders without external decryption give 6.
         */
        private int m_engineFlag = 0;

        // support external subtitle and CC
        private MobiSubtitleOpt m_ccOpt = new MobiSubtitleOpt();
        /**
         * Format interface fetched from the engine with GetParam(10497); while the engine returns
         * null, setClosedCaption schedules another attempt.
         */
        private voSubTitleFormatSetting m_ccSettingIntfc = null;
        /**
         * Static restart counter; restartStream increments it and only close() resets it, so the
         * limit of 10 in onEvent counts restarts from every player until some player closes.
         */
        private static int m_retry = 0;

        /**
         * Live drift tracking, static like m_retry: m_initLiveTimestamp is the wall-clock
         * milliseconds when a live open succeeded, m_initMKTimeStamp the first fragment stamp (-1
         * until one is seen) and m_currentMKTimeStamp the latest; stop() and close() reset all
         * three.
         */
        private static long m_initLiveTimestamp = 0;
        private static long m_initMKTimeStamp = -1;
        private static long m_currentMKTimeStamp = 0;
        /**
         * 120000 ms; the buffering handler restarts a live stream when wall time and media time
         * drift further apart than this.
         */
        private static long MAX_LIVE_DELAY = (120 * 1000);

        /**
         * Turns connectivity broadcasts into onNetworkInterfaceChanged calls on the player that
         * created it.
         */
        private class PlaybackNetworkListener extends BroadcastReceiver
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The filter also includes the phone-state action, but only connectivity
                // broadcasts pass this test and reach the handling below.
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
                {
                    NetworkInfo extraInfo = (NetworkInfo) intent.getExtras().getParcelable(
                            ConnectivityManager.EXTRA_NETWORK_INFO);

                    NetworkInfo.State extraNetworkState = extraInfo.getState();
                    String typeName = extraInfo.getTypeName();
                    int type = extraInfo.getType();
                    debugMsg("NetworkListener getTypeName= " + typeName + ":" + extraNetworkState + ":" + type + ":"
                            + extraInfo.isAvailable());

                    // Only mobile, wifi and wimax connection types continue; any other type
                    // returns here without touching the player.
                    if (type != ConnectivityManager.TYPE_MOBILE && type != ConnectivityManager.TYPE_WIFI
                            && type != ConnectivityManager.TYPE_WIMAX)
                    {
                        // ignores other type of network change
                        debugMsg("### ignores the network type change: " + type);
                        return;
                    }

                    // Maps the type name and subtype to the string that serves both as the policy
                    // key and as the query value sent to the source.
                    String ntype = NetworkHandler.mapNetworkType(typeName, extraInfo.getSubtype());

                    // A change is reported only for an available interface in a settled connected
                    // or disconnected state; connecting or suspended states are ignored.
                    if (extraInfo != null
                            && (extraNetworkState == NetworkInfo.State.CONNECTED || extraNetworkState == NetworkInfo.State.DISCONNECTED)
                            && ("mobile".equalsIgnoreCase(typeName) || "wifi".equalsIgnoreCase(typeName)
                                    || "wimax".equalsIgnoreCase(typeName))
                            && extraInfo.isAvailable())
                    {
                        onNetworkInterfaceChanged(ntype);
                    }
                }
            }
        }

        // constructor of player called by the creator
        public MediaPlayer(String url, Notification notifications, MediaOptions options, Context activity,
                AndroidMediaPlayerManager.AndroidMediaScreenHooks scrnHooks, Playback wrapper)
        {
            debugMsg("[MMKP-mobile] Player Created");
            m_notifications = notifications;
            m_activity = activity;
            m_scrnHooks = scrnHooks;
            m_url = (0 == url.indexOf("/")) ? "file://" + url : url;
            m_options = options;
            m_playbackwrapper = wrapper;

            // Reused while non-null, so only the first player since the last close creates the
            // receiver.
            if (m_ntlistner == null)
            {
                m_ntlistner = new PlaybackNetworkListener();
            }

            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("android.intent.action.PHONE_STATE");

            // Registered on the application context so that close() can unregister it through the
            // same context.
            m_activity.getApplicationContext().registerReceiver(m_ntlistner, filter);
            // The interface active now selects the policy text, and the decoder and buffer choices
            // below are all read from that text.
            m_currentNetIfc = NetworkHandler.getActiveInterface(m_activity);

            debugMsg(" current OPT is " + m_options);
            m_curNetMediapolicyJ = getCurrentNetMediaPolicyJ(m_currentNetIfc);

            // decide if we use TrustZone decoder and media codec HW decoder
            m_mda = m_manager.getMDA();
            // m_mda is refreshed from the manager first because useExtDecrypto reads it.
            m_useExtDecrypto = useExtDecrypto();
            m_useVideoHWDecoder = useVideoHWDecoder(m_curNetMediapolicyJ);
            m_useBuffLimitsReset = useBuffLimitsReset(m_curNetMediapolicyJ);
            m_useAudioHWDecoder = useAudioHWDecoder(m_curNetMediapolicyJ);
            m_audioUseDolby = useAudioDolby(m_curNetMediapolicyJ);

            debugMsg(" current app side media policy is  " + m_curNetMediapolicyJ);

            m_vomeEngine = new voOnStreamSDK();
            // Raised before playbackEvent() starts its loop, because that loop ends as soon as it
            // reads this flag as false.
            m_bEventRun = true;
            m_vomeEngine.setEventListener(this);
            m_vomeEngine.Init(m_activity, AndroidUtil.getLibPath(m_activity), null, 0, 0, 0);

            // hand the decoder license file to the engine
            byte[] data;
            try
            {

                // Returns null when the asset cannot be read, in which case no license is handed
                // to the engine and construction continues; any exception from these SetParam
                // calls is only logged.
                data = getVOlicenseBytes(m_activity, "voVidDec.dat");
                if (data != null)
                {
                    int xx = m_vomeEngine.SetParam(43, data);
                    debugMsg(" set license result xx = " + xx);
                }

                // Two extra engine parameters are set only when the policy enables
                // Audio_AllowDolby as read by useAudioDolby.
                if (m_audioUseDolby)
                {
                    // --------enable dolby digital audio ----------//
                    m_vomeEngine.SetParam(8, 1);
                    // --------enable dolby fixed mode ----------//
                    m_vomeEngine.SetParam(39, 1);
                }

            }
            catch (Exception e1)
            {
                debugMsg("Engine SetParam GOT EXCEPTION !!!! " + e1.getMessage());
            }

            debugMsg("Audio HW decoding is currently set to " + m_useAudioHWDecoder);

            // Hardware audio decoding needs both API 16 or later and the policy flag; otherwise
            // software decoding is selected explicitly. surfaceCreated repeats the same choice.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                    && m_useAudioHWDecoder == true)
            {
                //==============enable mediacodec audio decoder for device with API level >= 16================//
                // set audio decoder to be 0 for software and 1 for H/W mediacodec
                int xx = m_vomeEngine.SetParam(72, 1);
                debugMsg("set Audio  decoding using  mediaCodec HW decoder");
                m_engineFlag |= 2;

            }
            else
            {
                int xx = m_vomeEngine.SetParam(72, 0);
                debugMsg("set Audio  decoding using  Software decoder");
            }

            // API 16 or later with the flag selects mediacodec and sets bit 4; API 14 or 15 with
            // the flag reaches the native path in the else branch; without the flag no video
            // decoder parameter is written and the engine keeps its default.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                    && m_useVideoHWDecoder == true)
            {

                // ==============set decoder type for  Vome  ================ //
                // ===== set 5 for native HW, 6 for mediacodec hw decoder ==== //
                //set 6 for mediacodec if API level >= 16
                m_vomeEngine.SetParam(22, 6);
                debugMsg("set mediaCodec decoder");
                m_engineFlag |= 4;

            }
            else
            {
                //else set 5 and will use native HW decoder
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
                        && m_useVideoHWDecoder == true)
                {
                    m_vomeEngine.SetParam(22, 5);
                    debugMsg("set native HW decoder");
                }
            }

            if (m_useExtDecrypto == true)
            {
                m_engineFlag |= 1;
            }

            // create source mobi with MDA agent handle if available
            if (m_mda != null)
            {
                debugMsg(" create MK_PLAYER with mda agent handle = " + m_mda.getMDAHandle() + " m_engineFlag= "
                        + m_engineFlag);
                // With m_mda the source receives its two handles and the device id queried from
                // it; without m_mda zeros and null are passed instead, still with the same engine
                // flags.
                m_source = new osmpSourceMobi(m_activity, m_activity.getPackageName(), m_mda.getMDAHandle(),
                        m_mda.getMDDHandle(), m_mda.getDRMInfo("MDA_GetDeviceId", "DeviceId"), m_engineFlag);

            }
            else
            {
                m_source = new osmpSourceMobi(m_activity, m_activity.getPackageName(), 0, 0, null, m_engineFlag);
            }

            // From here on, source events are delivered to onEvent(IVomeEvt).
            m_source.setEventListener(this);

            String mediaKitVersion = m_source.nativeMKGetInfo(m_source.getContext(), "MK_Player_GetVersion");
            debugMsg(" MK VERSION " + mediaKitVersion);

            // Sends the starting network type as a query parameter; onNetworkInterfaceChanged
            // sends the same option again whenever the type changes.
            m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_HTTP_SetQueryParam",
                    "{ \"Key\" : \"CurrentNetworkType\", \"Val\":\"" + m_currentNetIfc + "\"}");
            // Polling starts only after m_source exists, options and policy reach the source
            // before the media thread runs, and the final signal hands that thread a first
            // snapshot which, carrying no flags, changes nothing.
            playbackEvent();
            setDefaultMediaKitOptions();
            setMediaPolicy();
            // Each player gets its own media thread, named with the static counter.
            m_vomeThread = new Thread(this, "MediaPlayer-" + (++m_threadCount));
            m_vomeThread.start();
            _SignalMediaThread();

            return;
        }

        public void setMediaTime(long position)
        {
            debugMsg("[MMKP-mobile] setMediaTime(" + position + ") Called");

            // A negative position is dropped with only a log; a valid one is packed into the time
            // bits, e.g. 5000 becomes 5000 shifted left by 6 with the flags kept, and
            // handleMessage seeks when those bits differ from the applied ones, including a seek
            // to 0.
            if (position < 0)
            {
                debugMsg("******setMediaTime Called negative ******* time = " + position);
            }
            else
            {
                synchronized (this)
                {
                    m_desiredState = this._SetTime(m_desiredState, position);
                }
                _SignalMediaThread();
            }
        }

        // media interface API override
        public void play()
        {
            synchronized (this)
            {
                // The nested lock on the same object is reentrant and adds nothing. When the
                // manager's options differ from the stored ones, the policy text is reselected and
                // resent before the open is requested.
                synchronized (this)
                {
                    // if new option, reconfigure
                    MediaOptions opt = m_manager.getStreamOpt();
                    if (!opt.equals(m_options))
                    {
                        m_options = opt;
                        m_curNetMediapolicyJ = getCurrentNetMediaPolicyJ(m_currentNetIfc);
                        setMediaPolicy();
                    }
                    // Asks for open and run together; the media thread opens first and runs in the
                    // same pass if the open worked and a surface is ready.
                    m_desiredState = this._SetState(m_desiredState, STFLG_OPEN + STFLG_RUN);
                }

                this._SignalMediaThread();
            }
        }

        public void start()
        {
            synchronized (this)
            {
                debugMsg("[MMKP-mobile] start() called");

                // a manifest url is downloaded and filtered first,
                // the resulting streaming url is played afterwards
                synchronized (this)
                {
                    // The URL always comes from the manager, so start() plays the manager's
                    // current URL rather than the one given to the constructor.
                    m_url = m_manager.getCurrentUrl();
                    // Any URL containing .ini is treated as a manifest: it is downloaded with
                    // MANIFEST_REQ as the tag, and Response continues with filtering, URL
                    // rewriting and then play().
                    if (m_url.contains(".ini"))
                    {
                        m_notifications.onManifestDownload();
                        new HttpTask(this, null).execute(new String[] { m_url, MANIFEST_REQ });
                    }
                    else
                        play();
                }
            }
        }

        public boolean start(String url, MediaOptions opt)
        {
            debugMsg(" CAN'T RUN THIS GOT BE WRONG ");
            return true;
        }

        public void stop()
        {
            // stops the current playback
            debugMsg("[MMKP-mobile] stop() called");
            synchronized (this)
            {
                // onStopped is sent at request time, and only if open or run had been asked for,
                // so a second stop() in a row sends nothing.
                if (_isStateSet(m_desiredState, STFLG_RUN) || _isStateSet(m_desiredState, STFLG_OPEN))
                {
                    m_notifications.onStopped(m_playbackwrapper);
                }
                // Clearing both flags makes the media thread stop the engine and source. The byte
                // counter and the static live drift stamps restart for the next play.
                m_desiredState = this._ClearState(m_desiredState, STFLG_OPEN + STFLG_RUN);
                mCummBytesReceived = 0;
                m_initLiveTimestamp = 0;
                m_initMKTimeStamp = -1;
                m_currentMKTimeStamp = 0;
            }
            this._SignalMediaThread();

            return;
        }

        public void pause()
        {
            // pauses the current playback
            debugMsg("[MMKP-mobile] pause() called");
            synchronized (this)
            {
                m_desiredState = this._ClearState(m_desiredState, STFLG_RUN);
                // Clearing the sent flag lets the first fragment start after resume() report
                // onPlaying again.
                m_playingEventSent = false;
            }
            this._SignalMediaThread();
            // onPaused is sent before the media thread has actually paused the engine.
            m_notifications.onPaused(m_playbackwrapper);

            return;
        }

        public void resume()
        {
            // resumes from a pause
            debugMsg("[MMKP-mobile] resume() called");
            synchronized (this)
            {
                // Only the run flag is set, so a player that was never opened stays idle:
                // handleMessage resumes only when an open has been applied.
                m_desiredState = this._SetState(m_desiredState, STFLG_RUN);
                // Makes the next fragment start send onPlaying once playback continues.
                m_playingEventNeeded = true;
            }

            this._SignalMediaThread();

            return;
        }

        public boolean playlist(String url, MediaOptions opt)
        {
            debugMsg("[MMKP-mobile] playlist(...) called");
            return true;
        }

        // queueing a next url is not supported by this player
        public boolean queuelist(String url)
        {
            return false;
        }

        public int getDuration()
        {
            return 0;
        }

        public long getMediaTime()
        {
            debugMsg("[MMKP-mobile] getMediaTime() called");
            long time = -1;
            if (m_vomeEngine != null)
            {
                time = m_vomeEngine.GetPos();
            }

            // With no seek pending the desired time is -1, which is non-zero, so an engine
            // position of 0 is reported as -1; a 0 is returned only while a seek to 0 is pending.
            if ((0 != _QueryTime(m_desiredState)) && (0 == time))
            {
                time = -1;

            }

            debugMsg(" get media time = " + time);
            return time;
        }

        public int getVolume()
        {
            debugMsg("[MMKP-mobile] getVolume() called");
            int vom = 0;
            if (m_vomeEngine != null)
            {
                // Reads engine parameter 1, the one setVolume writes; without an engine the result
                // is 0.
                vom = (Integer) m_vomeEngine.GetParam(1);
            }
            debugMsg(" get volume = " + vom);
            return vom;
        }

        public void setVolume(int volume)
        {
            // set the volume
            debugMsg("[MMKP-mobile] setVolume(" + volume + ") called");
            if (m_vomeEngine != null)
            {
                m_vomeEngine.SetParam(1, volume);
            }
            return;
        }

        // set or clear closed caption for current playback
        public boolean setClosedCaption(Object opt)
        {
            // set the flag to show subtitle
            debugMsg("[MMKP-mobile] setClosedCaption(...) called");
            // A null option returns false and changes nothing. A MobiSubtitleOpt is copied, so
            // later edits by the caller are not seen; a Boolean only toggles display and switches
            // to default styling; any other object keeps the stored options but still applies
            // them.
            if (opt != null)
            {
                if (opt instanceof MobiSubtitleOpt)
                {
                    m_ccOpt = new MobiSubtitleOpt((MobiSubtitleOpt) opt);
                }
                else if (opt instanceof Boolean)
                {
                    boolean show = ((Boolean) opt).booleanValue();
                    m_ccOpt.mShowSubtitle = show;
                    m_ccOpt.mUseDefault = true;
                }

                /*
                 * apply the subtitle setting on the UI thread as long as
                 * the player is not closed.
                 */
                if ((m_handler != null) && (m_vomeEngine != null) && !_isStateSet(m_currentState, STFLG_CLOSE))
                {
                    // The closed check happens only here at post time. The method returns true
                    // once the runnable is posted and false when there is no handler or engine or
                    // the player has already closed.
                    m_handler.post(new Runnable()
                    {
                        public void run()
                        {
                            debugMsg("[MMKP-mobile] close caption thread run(...) called");
                            // The show flag goes to the engine first, so hiding takes effect even
                            // though the rest of the styling is skipped.
                            int ret = m_vomeEngine.SetParam(42, m_ccOpt.mShowSubtitle ? 1 : 0);
                            if (ret == 0)
                            {
                                debugMsg("CC: is set to  :" + m_ccOpt.mShowSubtitle);
                            }
                            else
                            {
                                debugMsg("CC: failed to set CC result = " + ret);
                            }

                            // When captions are hidden the view is redrawn and nothing else is
                            // applied; the screen hooks object is cast to View, so it must be one.
                            if (m_ccOpt.mShowSubtitle == false)
                            {
                                ((android.view.View) m_scrnHooks).invalidate();
                                debugMsg("returned becaused showtitle is false");
                                return;
                            }

                            // A negative index keeps the language the engine already uses.
                            if (m_ccOpt.mSetLanguageIndex >= 0)
                            {
                                m_vomeEngine.SelectSubtitleLanguage(m_ccOpt.mSetLanguageIndex);
                                debugMsg(" set current language index = " + m_ccOpt.mSetLanguageIndex);
                            }

                            m_ccSettingIntfc = (voSubTitleFormatSetting) m_vomeEngine.GetParam(10497);

                            debugMsg("TTT m_ccSettingIntfc = " + m_ccSettingIntfc);
                            if (m_ccSettingIntfc == null)
                            {
                                debugMsg("FONT SETTINGS NULL RETURNED AND TRY AGAIN IN 2 SECONDS");
                                // When the engine has no format interface yet, the whole
                                // setClosedCaption call repeats after 2000 ms; this repeats every
                                // two seconds until the interface appears or the player has
                                // closed, since each repeat passes the closed check again before
                                // posting.
                                new Timer().schedule(new TimerTask()
                                {
                                    public void run()
                                    {
                                        // retry applying the subtitle settings
                                        setClosedCaption(m_ccOpt);
                                    }
                                }, 2000);

                                return;
                            }
                            else
                            {
                                debugMsg("FONT SETTING VALID ");
                            }

                            // Each pass starts from reset defaults; with mUseDefault, as after
                            // setClosedCaption(Boolean.TRUE), styling stops right after the reset.
                            m_ccSettingIntfc.reset();

                            if (m_ccOpt.mUseDefault)
                            {
                                debugMsg("use default and reset and return ");
                                return;
                            }

                            // Colours are always applied, while opacities, edge type, font size
                            // scale and font style treat -1 as leave unset, and a null font name
                            // is skipped.
                            m_ccSettingIntfc.setBackgroundColor(m_ccOpt.mBackgroundColor);

                            debugMsg("set mBackgroundColor " + m_ccOpt.mBackgroundColor);

                            if (m_ccOpt.mBackgroundOpacity != -1)
                            {
                                m_ccSettingIntfc.setBackgroundOpacity(m_ccOpt.mBackgroundOpacity);
                                debugMsg("set mBackgroundOpacity " + m_ccOpt.mBackgroundOpacity);
                            }

                            m_ccSettingIntfc.setEdgeColor(m_ccOpt.mEdgeColor);
                            debugMsg("set mEdgeColor " + m_ccOpt.mEdgeColor);

                            if (m_ccOpt.mEdgeOpacity != -1)
                            {
                                m_ccSettingIntfc.setEdgeOpacity(m_ccOpt.mEdgeOpacity);
                                debugMsg("set mEdgeOpacity " + m_ccOpt.mEdgeOpacity);
                            }

                            if (m_ccOpt.mEdgeType != -1)
                            {
                                m_ccSettingIntfc.setEdgeType(m_ccOpt.mEdgeType);
                                debugMsg("set mEdgeType " + m_ccOpt.mEdgeType);
                            }

                            m_ccSettingIntfc.setFontColor(m_ccOpt.mFontColor);
                            debugMsg("set mFontColor " + m_ccOpt.mFontColor);

                            if (m_ccOpt.mFontName != null)
                            {
                                m_ccSettingIntfc.setFontName(m_ccOpt.mFontName);
                                debugMsg("set mFontName " + m_ccOpt.mFontName);
                            }
                            if (m_ccOpt.mFontOpacity != -1)
                            {
                                m_ccSettingIntfc.setFontOpacity(m_ccOpt.mFontOpacity);
                                debugMsg("set mFontOpacity " + m_ccOpt.mFontOpacity);
                            }
                            if (m_ccOpt.mFontSizeScale != -1)
                            {
                                m_ccSettingIntfc.setFontSizeScale(m_ccOpt.mFontSizeScale);
                                debugMsg("set mFontSizeScale " + m_ccOpt.mFontSizeScale);
                            }

                            if (m_ccOpt.mFontStyle != -1)
                            {
                                m_ccSettingIntfc.setFontStyle(m_ccOpt.mFontStyle);
                                debugMsg("set mFontStyle " + m_ccOpt.mFontStyle);
                            }

                            m_ccSettingIntfc.setWindowColor(m_ccOpt.mWindowColor);
                            debugMsg("set mWindowColor " + m_ccOpt.mWindowColor);
                            if (m_ccOpt.mWindowOpacity != -1)
                            {
                                m_ccSettingIntfc.setWindowOpacity(m_ccOpt.mWindowOpacity);
                                debugMsg("set mWindowOpacity " + m_ccOpt.mWindowOpacity);
                            }

                            m_ccSettingIntfc.setFontUnderline(m_ccOpt.mFontUnderline);

                            // A typeface takes the place of the separate italic and bold settings;
                            // those two are applied only when no typeface is given.
                            if (m_ccOpt.mTypeface != null)
                            {
                                m_ccSettingIntfc.setTypeface(m_ccOpt.mTypeface);
                            }
                            else
                            {
                                m_ccSettingIntfc.setFontItalic(m_ccOpt.mFontItalic);
                                m_ccSettingIntfc.setFontBold(m_ccOpt.mFontBold);
                            }

                            ((android.view.View) m_scrnHooks).invalidate();
                        }
                    });
                    return true;

                }

            }
            return false;
        }

        public void setDisplaySize(int width, int height)
        {
            // sets the video display size
            debugMsg("[MMKP-mobile] setDisplaySize(" + width + ", " + height + ") called");
            // A zero width or height leaves the engine's display size unchanged.
            if (m_vomeEngine != null && width != 0 && height != 0)
            {
                m_vomeEngine.SetDisplaySize(width, height);
            }
        }

        public void close()
        {
            // closes the player and frees resources
            debugMsg("[MMKP-mobile] close() called");
            // The static receiver is unregistered and cleared, so the next player creates and
            // registers a fresh one.
            if (null != m_ntlistner)
            {
                m_activity.getApplicationContext().unregisterReceiver(m_ntlistner);
                m_ntlistner = null;
            }

            // Removing the surface callback stops surfaceCreated and surfaceDestroyed from
            // reaching a closing player.
            SurfaceView sv = (SurfaceView) m_scrnHooks.getVideo();
            if (sv != null)
            {
                sv.getHolder().removeCallback(this);
            }
            m_surfaceReady = false;
            m_engineFlag = 0;

            // The video view is removed on the handler thread only when the manager reports that
            // it released the surface view.
            if (m_manager.releaseSurfaceView() == true)
            {
                m_handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        debugMsg(" CLOSE CALLED AND REMOVING VIDEO");
                        m_scrnHooks.removeVideo(null);
                    }
                });
            }

            synchronized (this)
            {
                // Close is a flag like open and run; the media thread later stops and releases the
                // native objects and then ends.
                m_desiredState = this._SetState(m_desiredState, STFLG_CLOSE);
            }

            _SignalMediaThread();
            // The static retry counter and live drift stamps are reset so the next session starts
            // clean.
            m_retry = 0;
            m_initLiveTimestamp = 0;
            m_initMKTimeStamp = -1;
            m_currentMKTimeStamp = 0;

            return;
        }

        public void setVideoView(Object videoview)
        {
            if (null == videoview)
            {
                return;
            }

            // Once a surface is in use further views are ignored; surfaceDestroyed clears the flag
            // so a new view can be accepted.
            if (m_surfaceReady == true)
            {
                debugMsg("surfaceview was already set ");
                return;
            }

            // called after the screenhooks have created the video view
            m_scrnHooks = (AndroidMediaPlayerManager.AndroidMediaScreenHooks) videoview;

            // If the surface already exists the engine gets it now; otherwise surfaceCreated does
            // the same work when the surface appears.
            if (m_scrnHooks.isSurfaceViewReady())
            {
                m_surfaceReady = true;
                debugMsg(" SET SURFACEVIEW = " + videoview);
                SurfaceView sv = (SurfaceView) m_scrnHooks.getVideo();
                m_vomeEngine.SetView(sv);
                m_vomeEngine.SetParam(51, sv);
                setDisplaySize(m_manager.getDisplayWidth(), m_manager.getDisplayHeight());

            }
            else
            {
                debugMsg(" DIDN'T SET VIEW SINCE SURFACEVIEW IS NOT CREATED YET");
            }

            SurfaceView v = (SurfaceView) m_scrnHooks.getVideo();
            SurfaceHolder h;

            // install callback for surface creation
            if (null != v)
            {
                h = v.getHolder();
                // The holder type is set explicitly only below API 11.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                {
                    h.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
                }
                // Removing before adding keeps this player registered once on the holder even if
                // setVideoView runs again.
                h.removeCallback(this);
                h.addCallback(this);
            }
        }

        public Object getVideoView()
        {
            return null;
        }

        /**
         * Reports the applied run flag, so it becomes true only after the media thread resumed the
         * engine, not when play() returns.
         */
        public synchronized boolean isPlaying()
        {
            // is current playback playing
            debugMsg("[MMKP-mobile] isPlaying() called");
            return _isStateSet(m_currentState, STFLG_RUN);
        }

        // fmp4 position ["url", "current", total time]
        public String[] getfmp4position()
        {
            // Returned unchanged when there is no position text: an empty URL and -1 for both
            // times.
            String[] pos =
            { "", "-1", "-1" };

            if (m_source != null)
            {
                m_fmp4Position = m_source.nativeMKGetInfo(m_source.getContext(), "MK_Player_GetPosition");
            }

            if (m_fmp4Position == null)
            {
                return pos;
            }
            if (m_fmp4Position.equals(""))
            {
                return pos;
            }

            synchronized (this)
            {
                try
                {
                    // Keys are read in the order Item-Time, Tot-Time, Url, so on a missing key
                    // earlier fields keep their parsed values; text holding only Item-Time 12
                    // gives an empty URL, 12 and -1.
                    JSONObject jobj = (JSONObject) new JSONTokener(m_fmp4Position).nextValue();

                    pos[1] = jobj.getString("Item-Time");
                    pos[2] = jobj.getString("Tot-Time");
                    pos[0] = jobj.getString("Url");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            return pos;
        }

        private int _querySecureClock()
        {
            Date now = new Date();
            // Current wall-clock time in whole seconds, cast to int; 5999 ms would give 5.
            return (int) (now.getTime() / 1000);
        }

        private void _SignalMediaThread()
        {
            // One snapshot and one count are added together under m_waitLock so run() and
            // handleMessage stay in step; m_desiredState is read without holding this, so callers
            // update it before signalling.
            synchronized (m_waitLock)
            {
                // flag for the media thread that we have something to do and
                // notify it
                m_destStateQueue.add(m_desiredState);
                m_waitLockRqst++;
                m_waitLock.notifyAll(); // wake the media thread up
            }
        }

        private long _SetState(long desiredState, int setMask)
        {
            // ORs flags in without touching the time bits; a state with flags 0x00 plus STFLG_OPEN
            // + STFLG_RUN gives flags 0x03.
            long stateModifier = setMask;
            return (stateModifier | desiredState);
        }

        private long _ClearState(long desiredState, int clearMask)
        {
            // The inverted int mask widens to long with sign extension, so the upper time bits
            // stay set in the mask and survive; clearing STFLG_RUN from flags 0x03 leaves 0x01.
            long stateModifier = ~clearMask;
            return (stateModifier & desiredState);
        }

        private long _QueryTime(long currentState)
        {
            // Arithmetic shift, so the no-seek time -1 comes back as -1; a state of 5000 shifted
            // by 6 with flags 0x03 gives 5000.
            return (currentState >> 6);
        }

        private long _SetTime(long state, long time)
        {
            // Keeps the low 6 flag bits and replaces the rest with the time, which therefore must
            // fit in 58 signed bits.
            return ((time << 6) | (0x3F & state));
        }

        private boolean _isStateSet(long currentState, int setFlags)
        {

            // True only when every bit of setFlags is set; a state with only STFLG_OPEN checked
            // against STFLG_OPEN + STFLG_RUN gives false.
            return ((setFlags & currentState) == setFlags);
        }

        private boolean isJsonString(String s)
        {
            // Only the first character is checked: a URL beginning with [ or { is opened as a JSON
            // playlist, anything else, null included, is not.
            if ((s != null) && (s.startsWith("[") || s.startsWith("{")))
            {
                return true;
            }
            return false;

        }

        public boolean handleMessage()
        {
            // Each call pops one snapshot, so it must be called only as often as signals were
            // counted; popping an empty queue throws NoSuchElementException.
            boolean bQuit = false;
            boolean isSetTime = false;
            long stateMask = 0;
            long desiredState = 0;
            long currentState = 0;

            // this is taken before m_waitLock here, the same order play() and start() use when
            // they signal while holding this.
            synchronized (this)
            {
                // update state flags, with current state and stateMask
                synchronized (m_waitLock)
                {
                    desiredState = m_destStateQueue.pop().longValue();
                }
                currentState = m_currentState;
            }

            // XOR marks every bit that differs: desired flags 0x03 and current flags 0x00 with
            // both times -1 give a mask of 0x03 and zero time bits, so open and run are handled
            // without a seek; a pending seek to 5000 leaves non-zero time bits.
            stateMask = desiredState ^ currentState;
            isSetTime = (0 != _QueryTime(stateMask)) ? true : false;
            debugMsg(" desiredState + current state and stateMask and seekto:" + (0x3F & desiredState) + ":"
                    + (0x3F & currentState) + ":" + stateMask + ":" + _QueryTime(desiredState) + " url=" + m_url);

            // Once closed, every later snapshot ends the thread without touching the native
            // objects.
            if (_isStateSet(currentState, STFLG_CLOSE))
            {
                // already closed, leave the media thread
                bQuit = true;
            }
            else if (_isStateSet(stateMask, STFLG_CLOSE))
            {
                // closing the player
                debugMsg("[MMKP-mobile] handling close");
                // Only an opened player is stopped before both objects are uninitialised.
                if (_isStateSet(currentState, STFLG_OPEN))
                {
                    m_vomeEngine.Stop();
                    m_source.stop();
                }
                // Ends this player's polling loop before the native objects are released.
                m_eventRun = false;
                m_vomeEngine.Uninit();
                m_source.unInit();

                // must do this since we read current state for the posted message
                synchronized (this)
                {
                    debugMsg("[MMKP-mobile] close handled");
                    // The close flag is set before listeners hear of it, so setClosedCaption and
                    // surfaceDestroyed, which read m_currentState, stop touching the engine.
                    m_currentState = _SetState(m_currentState, STFLG_CLOSE);
                }

                // with external decryption the closed event is delayed by a second
                if (m_useExtDecrypto == false)
                {
                    m_notifications.onClosed(m_playbackwrapper); // I'm a deferred close
                }
                else
                {
                    new Timer().schedule(new TimerTask()
                    {
                        public void run()
                        {
                            m_notifications.onClosed(m_playbackwrapper); // I'm a deferred close
                        }
                    }, 1000);
                }
                // m_mda is the outer static field, so this clears it for every player until the
                // next constructor reads it again from the manager.
                m_mda = null;
                bQuit = true;
            }
            else
            {
                // Opening needs a ready surface; without one nothing happens until surfaceCreated
                // signals again with the same desired state.
                if (_isStateSet(stateMask, STFLG_OPEN) && m_surfaceReady == true)
                {
                    debugMsg("[MMKP-mobile] open handled");
                    // Skipped when the open is already applied, so a repeated open request does
                    // not reopen.
                    if (!_isStateSet(currentState, STFLG_OPEN))
                    {
                        // live and recording streams use a smaller buffer threshold
                        if (m_url.contains("live") || m_url.contains("recording"))
                        {
                            // Min 3000 with Ths 12000 for URLs containing live or recording, Ths
                            // 40000 otherwise; the buffering handler raises Min to 6000 after the
                            // first full buffer.
                            m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Media_SetBufferLimits",
                                    "{\"Min\":3000,\"Ths\":12000}");

                        }
                        else
                        {
                            m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Media_SetBufferLimits",
                                    "{\"Min\":3000,\"Ths\":40000}");
                        }

                        // open new content
                        int isJson = 0;
                        if (isJsonString(m_url))
                        {
                            isJson = 1;
                        }

                        debugMsg(" source open url called url =" + m_url);
                        // A non-zero result leaves m_currentState without the open flag, so any
                        // later snapshot that still asks for open tries again.
                        long res = m_source.openUrl(m_url, isJson);
                        if (0 == res)
                        {
                            // The start time is applied only for non-JSON URLs containing vod with
                            // a positive start time, and before the engine opens.
                            if (m_options != null && m_options.startTime > 0 && m_url.contains("vod") && isJson != 1)
                            {
                                m_source.setPos((int) m_options.startTime);
                            }

                            // don't call voOnStreamSDK open unless the surface is valid
                            if (m_surfaceReady)
                            {
                                // The engine reads from the source's buffer, so it is opened with
                                // that pointer only after the source opened the URL; the open flag
                                // is set whatever the engine's Open returns.
                                Integer handle = new Integer(m_source.getReadBufPtr());
                                res = m_vomeEngine.Open(handle, 2);
                                debugMsg(" Engine Open called and got :" + res + "  by " + this);
                                synchronized (this)
                                {
                                    m_currentState = _SetState(m_currentState, STFLG_OPEN);
                                }
                            }

                            // Wall time for the live drift check starts when a live open succeeds.
                            if (m_url.contains("live"))
                            {
                                m_initLiveTimestamp = System.currentTimeMillis();
                                debugMsg("live url: m_initLiveTimestamp= " + m_initLiveTimestamp);
                            }
                        }
                        else
                        {
                            // The result is shown unsigned: -1 becomes ffffffffffffffff in the
                            // text and 4294967295 as the numeric code.
                            m_notifications.onProtocolError(m_playbackwrapper, "MK ERROR:" + Long.toHexString(res),
                                    0xFFFFFFFFL & res);
                            debugMsg(" Source open called and result = " + res);
                        }
                    }
                }

                // handle transition to and from run state
                if (_isStateSet(stateMask, STFLG_RUN))
                {
                    if (_isStateSet(desiredState, STFLG_RUN))
                    {
                        debugMsg("[MMKP-mobile] run handled");
                        // m_currentState is read here instead of the local copy, so an open
                        // applied earlier in this same call lets the run go ahead.
                        if (!_isStateSet(currentState, STFLG_PRMPT) && m_surfaceReady && _isStateSet(m_currentState,
                                STFLG_OPEN))
                        {
                            SurfaceView sv = (SurfaceView) m_scrnHooks.getVideo();
                            _resumeOSMP(sv);
                            // Captions are reapplied each time playback starts or resumes.
                            setClosedCaption(m_ccOpt);
                            synchronized (this)
                            {
                                m_currentState = _SetState(m_currentState, STFLG_RUN);
                            }
                            m_notifications.onStarted(m_playbackwrapper);
                        }

                    }
                    else if (_isStateSet(desiredState, STFLG_OPEN))
                    {
                        // pause
                        debugMsg("[MMKP-mobile] pause handled");
                        // Pause: run is no longer wanted but open still is, so the source and
                        // engine are paused and only the run flag is cleared.
                        _suspendOSMP();
                        synchronized (this)
                        {
                            m_currentState = _ClearState(m_currentState, STFLG_RUN);
                        }
                    }
                    else
                    {
                        // stop
                        debugMsg("[MMKP-mobile] stop handled");
                        // Stop: neither flag is wanted while run was applied, so both objects stop
                        // and both flags are cleared.
                        m_vomeEngine.Stop();
                        m_source.stop();
                        debugMsg("m_vomeEngine.stop() source.stop() called by " + this);
                        synchronized (this)
                        {
                            m_currentState = _ClearState(m_currentState, STFLG_RUN);
                            m_currentState = _ClearState(m_currentState, STFLG_OPEN);
                        }
                    }
                }
                else if (_isStateSet(stateMask, STFLG_OPEN))
                {
                    // Reached when open changed but run did not, as with stop() after pause(); the
                    // paused player is stopped.
                    if (!_isStateSet(desiredState, STFLG_OPEN))
                    {
                        debugMsg("[MMKP-mobile] pause->stop handled");
                        // pause->stop transition
                        m_vomeEngine.Stop();
                        m_source.stop();
                        synchronized (this)
                        {
                            m_currentState = _ClearState(m_currentState, STFLG_RUN);
                            m_currentState = _ClearState(m_currentState, STFLG_OPEN);
                        }
                    }
                }

                // Any difference in time bits means a seek request.
                if (isSetTime)
                {
                    // seek
                    debugMsg(" ##### SEEK ########## time = " + _QueryTime(desiredState));

                    // The time is cast to int, so positions above Integer.MAX_VALUE wrap around.
                    int seekto = (int) _QueryTime(desiredState);

                    m_vomeEngine.GetParam(14);

                    // stop the engine before repositioning the source
                    m_vomeEngine.Stop();

                    debugMsg(" ##### SEEK ########## calling time = " + seekto);
                    m_source.setPos(seekto);
                    // The engine runs again right after the source is repositioned, so a seek made
                    // while paused also resumes playback.
                    m_vomeEngine.Run();
                    setClosedCaption(m_ccOpt); //re-set the closedcaption option everytime after setpos()

                    synchronized (this)
                    {
                        // Both times return to -1, clearing the seek, and both states end with run
                        // set to match the running engine.
                        m_currentState = _SetTime(m_currentState, -1);
                        m_desiredState = _SetTime(m_desiredState, -1);
                        m_currentState = _SetState(m_currentState, STFLG_RUN);
                        m_desiredState = _SetState(m_desiredState, STFLG_RUN);
                    }
                }

            }

            return bQuit;
        }

        /**
         * Polling stops once this player's close handling clears m_eventRun; an interrupt does not
         * end the loop.
         */
        private void playbackEvent()
        {
            // polls the source for events every 10 ms while the player is alive
            Thread t = new Thread(new Runnable()
            {
                public void run()
                {
                    // Either the static m_bEventRun or this player's m_eventRun going false ends
                    // the loop.
                    while (m_bEventRun && m_eventRun)
                    {
                        if (m_source != null)
                        {
                            // Each pass gives the source EVT_PARAM_T_Event with value 0 and then
                            // sleeps 10 ms, so roughly 100 passes a second.
                            m_source.setParam(osmpSourceMobi.EVT_PARAM_T_Event, 0);
                        }

                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
            t.start();
        }

        public void run()
        {
            boolean bQuit = false;
            int reqCount = 0;

            // runs until the close action has completed.
            while (!bQuit)
            {
                try
                {
                    synchronized (m_waitLock)
                    {
                        // only wait if no request is queued, to avoid missed pings.
                        if (0 == m_waitLockRqst)
                        {
                            m_waitLock.wait();
                        }
                    }

                    synchronized (m_waitLock)
                    {
                        // Taking and zeroing the count under one lock means signals that arrive
                        // while handling runs are counted for the next pass.
                        reqCount = m_waitLockRqst;
                        m_waitLockRqst = 0;
                    }

                    // handle every queued request in order
                    for (int i = 0; i < reqCount && bQuit == false; i++)
                    {
                        // Stops early once close is handled; any exception also sets bQuit, after
                        // which no further requests are applied.
                        bQuit = handleMessage();
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    bQuit = true;
                }

            }

        }

        public void onEvent(osmpSourceMobi.IVomeEvt evt)
        {
            // Called by the source rather than through the media thread, so the stop paths here
            // act on the native objects directly and then edit m_currentState under this.
            switch (evt.QueryEvt())
            {
            case EMK_EVENT_UNDEFINED:
                // An undefined event, should never happen
                debugMsg("Undefined Vome Evt Message");
                m_notifications.onStatus(m_playbackwrapper, "Undefined Vome Evt Message");
                break;

            case EMK_EVENT_ENGINE_ERROR:
                osmpSourceMobi.IVomeStatus s = ((osmpSourceMobi.VomeStatusEvt) evt).QueryStatus();
                debugMsg(" ENGINE ERROR " + s.IsError() + ":" + s.QueryCode());
                if (s.IsError())
                {
                    debugMsg("Vome/MediaKit Error Message code=" + Integer.toHexString(s.QueryCode()));
                    if (s.QueryType() == osmpSourceMobi.ErrorType.EMK_ERROR_MKLIB)
                    {
                        // Only MKLIB code 800000f9 on a live URL restarts the stream, at most
                        // while m_retry is below 10; any other MKLIB code becomes a protocol error
                        // with the code as unsigned, so an int of -1 gives 4294967295.
                        if (Integer.toHexString(s.QueryCode()).equalsIgnoreCase("800000f9") && m_retry < 10
                                && m_url.contains("live"))
                        {
                            restartStream();
                        }
                        else
                        {
                            m_notifications.onProtocolError(m_playbackwrapper, "MK ERROR:"
                                    + Integer.toHexString(s.QueryCode()), (s.QueryCode() & 0xFFFFFFFFL));

                        }

                    }
                    else
                    {
                        // Error types other than MKLIB are reported as a status, not as a protocol
                        // error.
                        m_notifications.onStatus(m_playbackwrapper, "VOME ERROR:"
                                + Integer.toHexString(s.QueryCode()));
                    }

                }

                // This stop runs for every engine error event, also when IsError is false and also
                // after restartStream queued its stop and play requests; clearing the applied
                // flags lets the queued play request open again.
                m_source.stop();
                m_vomeEngine.Stop();
                synchronized (this)
                {
                    m_currentState = _ClearState(m_currentState, STFLG_RUN);
                    m_currentState = _ClearState(m_currentState, STFLG_OPEN);
                }
                break;
            case EMK_EVENT_BUFFERING_UPDATE:
                osmpSourceMobi.VomeBufferingEvt buffering = (osmpSourceMobi.VomeBufferingEvt) evt;
                long timeNow = System.currentTimeMillis();
                long diff = 0;
                // diff stays 0 for the first update after a reset, and a diff of 0 is reported at
                // once.
                if (m_lastBufferEvt != 0)
                {
                    diff = timeNow - m_lastBufferEvt;
                }
                // Drift check: 200000 ms since the live open against fragment stamps that advanced
                // by 60 gives 60000 ms of media and a gap of 140000 above MAX_LIVE_DELAY, so the
                // stream restarts and this update is not reported; this path does not look at
                // m_retry.
                long timePassed = (timeNow - m_initLiveTimestamp);
                long mediaPlayed = (m_currentMKTimeStamp - m_initMKTimeStamp) * 1000;
                if (Math.abs(timePassed - mediaPlayed) > MAX_LIVE_DELAY && m_initMKTimeStamp != -1
                        && m_url.contains("live"))
                {
                    debugMsg("LIVE DELAYED TO MUCH: RESTART LIVE. delayed:" + Math.abs(timePassed - mediaPlayed));
                    restartStream();
                    break;
                }

                synchronized (this)
                {
                    // Every buffering update re-arms onPlaying for the next fragment start.
                    m_playingEventSent = false;
                    m_playingEventNeeded = true;
                }

                // rate limiting buffer updates to a sec
                if (m_lastBufferEvt == 0)
                {
                    m_lastBufferEvt = timeNow;
                }
                // Rate limit: updates at T, T+400 and T+1200 report 0, nothing and then 1200; the
                // reported value is the gap since the previous report.
                if ((diff >= 1000) || (diff == 0))
                {
                    m_lastBufferEvt = timeNow;
                    m_notifications.onBuffering(m_playbackwrapper, (int) diff);
                }

                if (buffering.QueryPercentage() == 100)
                {
                    debugMsg(" buffer reach 100 engine state is " + m_vomeEngine.GetParam(14));
                    // A full buffer resets the timer so the next buffering episode reports at
                    // once, and unless the policy sets BuffLimits_AllowReset to false, Min rises
                    // from 3000 to 6000 with the same Ths.
                    m_lastBufferEvt = 0; // reset timer for next buffering event
                    if (m_useBuffLimitsReset == true)
                    {
                        if (m_url.contains("live") || m_url.contains("recording"))
                        {
                            m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Media_SetBufferLimits",
                                    "{\"Min\":6000,\"Ths\":12000}");
                        }
                        else
                        {
                            m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Media_SetBufferLimits",
                                    "{\"Min\":6000,\"Ths\":40000}");
                        }
                    }
                }

                break;
            case EMK_EVENT_TRACK_EVENT:
                osmpSourceMobi.TrackNotifyEvt e = (osmpSourceMobi.TrackNotifyEvt) evt;
                int trackIndex = e.GetTrackIndex();
                int trackEvent = e.GetTrackEvent();
                String trackEventName = e.GetTrackEventName();
                debugMsg("EMK_EVENT_TRACK_EVENT " + trackEvent + ":" + trackEventName);

                // Only track 0's item start reports a URL change; the event name carries JSON with
                // a Url key, a null name reports an empty URL and a parse failure reports nothing.
                if (trackIndex == 0 && trackEvent == MK_kTrackEvent_ItemStart)
                {
                    if (trackEventName != null)
                    {
                        try
                        {
                            JSONObject obj = new JSONObject(trackEventName);
                            debugMsg(" URL CHANGE =" + obj.getString("Url"));
                            m_notifications.onUrlChanged(m_playbackwrapper, obj.getString("Url"), 0.0f);

                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }

                    }
                    else
                    {
                        m_notifications.onUrlChanged(m_playbackwrapper, "", 0.0f);
                    }
                }
                else if (trackEvent == MK_kTrackEvent_FragEnd)
                {
                    // send the media statistics and track the live fragment time stamps
                    if (trackEventName != null)
                    {
                        try
                        {
                            // Stats are sent first, so they go out even when the name parsing
                            // below fails.
                            m_notifications.onMediaStats(m_playbackwrapper, buildMediaStatsJson(trackEventName));
                            JSONObject obj = new JSONObject(trackEventName);
                            String Name = obj.getString("Name");
                            String number = obj.getString("Number");
                            // A name such as 1000.mp4 with Number 3 gives a stamp of 1000 + 3 * 6
                            // = 1018, and the first stamp seen becomes m_initMKTimeStamp; a name
                            // containing mp4 without .mp4 makes substring throw, which the catch
                            // absorbs.
                            if (Name.contains("mp4"))
                            {
                                long time = Long.parseLong(Name.substring(0, Name.indexOf(".mp4")));
                                m_currentMKTimeStamp = time + Long.parseLong(number) * 6;
                                if (m_initMKTimeStamp == -1)
                                {
                                    m_initMKTimeStamp = m_currentMKTimeStamp;
                                }
                            }
                        }
                        catch (Exception e2)
                        {
                            e2.printStackTrace();
                        }
                    }
                }
                else if (trackEvent == MK_kTrackEvent_ParentalControl)
                {
                    // inform mp for parental control
                    m_notifications.onMediaMetadata(m_playbackwrapper, trackEventName);
                    debugMsg(" parental control event = " + trackEventName);
                }
                else if (trackEvent == MK_kTrackEvent_FragStart)
                {
                    //send on playing event
                    if (m_playingEventNeeded && !m_playingEventSent)
                    {
                        // Sent only when re-armed by resume() or a buffering update and not yet
                        // sent; m_playingEventNeeded is cleared even when sendOnPlayingEvent
                        // declines to send.
                        sendOnPlayingEvent();
                        synchronized (this)
                        {
                            m_playingEventNeeded = false;
                        }
                    }
                }
                break;
            case EMK_EVENT_MKLIB_EVENT:
                debugMsg("MKLib event" + evt);
                break;
            case EMK_EVENT_ID3_TAG:
                // we have a TAG;
                osmpSourceMobi.ID3TagNotifyEvt e1 = (osmpSourceMobi.ID3TagNotifyEvt) evt;
                m_notifications.onID3Tag(m_playbackwrapper, e1.GetSchemeIdUri(), e1.GetID3Data());
                break;
            default:
                break;
            }
            return;
        }

        // contiously recalculate cummulative bytes received
        private long mCummBytesReceived = 0;

        private void calcBytesReceived(String responceStr)
        {
            try
            {
                // Adds Rate.Bytes from one fragment-end JSON to the running total, so Bytes 1000
                // adds 1000; stop() resets the total and text without that key adds nothing.
                JSONObject obj = new JSONObject(responceStr);
                JSONObject nameValuePairs = (JSONObject) obj.get("Rate");
                mCummBytesReceived += Long.parseLong(nameValuePairs.get("Bytes").toString());
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
        }

        // responceStr is json string
        private long getDownloadRate(String responceStr)
        {
            // Reads Rate.Mean as a whole number; the result is 0 when the key is missing or not an
            // integer, since a value like 512.5 fails parseLong.
            long rate = 0;
            try
            {
                JSONObject obj = new JSONObject(responceStr);
                JSONObject nameValuePairs = (JSONObject) obj.get("Rate");
                String rateStr = nameValuePairs.get("Mean").toString();
                rate = Long.parseLong(rateStr);
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }

            return rate;
        }

        // responceStr is json string
        private String getCurrVariant(String responceStr)
        {
            String currVariant = "";

            try
            {
                // Var.Cur as text, or empty when the key is absent.
                JSONObject obj = new JSONObject(responceStr);
                JSONObject nameValuePairs = (JSONObject) obj.get("Var");
                currVariant = nameValuePairs.get("Cur").toString();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }

            return currVariant;
        }

        // responceStr is json string
        private String getCurrVariantBitrate(String responceStr, String currVariantName)
        {
            String currVariantBitrate = "";

            try
            {
                JSONObject obj = new JSONObject(responceStr);
                JSONObject nameValuePairs = (JSONObject) obj.get("Var");
                JSONArray jArray = nameValuePairs.getJSONArray("Variants");

                JSONObject currObj = new JSONObject();
                // Scans Var.Variants for the entry whose Name matches currVariantName ignoring
                // case and returns its Rate; Cur v2 with variants v1 at 800000 and V2 at 1600000
                // gives 1600000, and no match gives an empty string.
                for (int i = 0; i < jArray.length(); i++)
                {
                    currObj = jArray.getJSONObject(i);
                    if (currVariantName.equalsIgnoreCase(currObj.getString("Name")))
                    {
                        currVariantBitrate = currObj.getString("Rate");
                        break;
                    }
                }

            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }

            return currVariantBitrate;
        }

        private String buildMediaStatsJson(String responceStr)
        {
            String jsonStr = null;
            // Bytes are counted before building, so the total includes this fragment; the result
            // mixes that running total, values parsed from this fragment and the engine's current
            // video and audio properties, or is null if building fails.
            calcBytesReceived(responceStr);

            try
            {
                JSONObject mediaStatsJSON = new JSONObject();
                mediaStatsJSON.put("bytesReceived", mCummBytesReceived);
                mediaStatsJSON.put("downloadRate", getDownloadRate(responceStr));
                mediaStatsJSON.put("videoWidth", m_vomeEngine.GetVideoWidth());
                mediaStatsJSON.put("videoHeight", m_vomeEngine.GetVideoHeight());
                mediaStatsJSON.put("audioBitrate", m_vomeEngine.GetAudioBitPerSample());
                mediaStatsJSON.put("audioChannels", m_vomeEngine.GetAudioChannels());
                mediaStatsJSON.put("audioSampleRate", m_vomeEngine.GetAudioSampleRate());
                String currVariant = getCurrVariant(responceStr);
                mediaStatsJSON.put("currVariant", currVariant);
                mediaStatsJSON.put("videoBitrate", getCurrVariantBitrate(responceStr, currVariant));

                jsonStr = mediaStatsJSON.toString();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }

            return jsonStr;

        }

        private static final int STFLG_OPEN = 0x01; // open mask for set and
                                                    // clear flags (flag & flag)
        private static final int STFLG_RUN = 0x02; // same as above but for
                                                   // running
        private static final int STFLG_CLOSE = 0x08; // same as above but for
                                                     // removing players

        private static final int STFLG_PRMPT = 0x10; // same as above but for
                                                     // getting media in the
                                                     // pipeline

        private static final int VIDEO_MEDIACODEC_FLAG = 4;

        /**
         * These values match the literals ORed into m_engineFlag in the constructor.
         */
        private static final int EXT_DECRYPTO_FLAG = 1;
        private static final int AUDIO_MEDIACODEC_FLAG = 2;

        /**
         * Track event codes compared with TrackNotifyEvt.GetTrackEvent() in onEvent.
         */
        private static final int MK_kTrackEvent_FragStart = 5;
        private static final int MK_kTrackEvent_FragEnd = 6;
        private static final int MK_kTrackEvent_ItemStart = 7;
        private static final int MK_kTrackEvent_ItemEnd = 8;
        private static final int MK_kTrackEvent_PlaylistStart = 9;
        private static final int MK_kTrackEvent_PlaylistEnd = 10;
        private static final int MK_kTrackEvent_ParentalControl = 11;

        private void _changeScreenSize(int width, int height)
        {
            // Only logs; listeners receive the size through onSizeAvailable in onEvent.
            debugMsg("############ CHANGE SIZE EVENT ######### " + width + ":" + height);
        }

        @Override
        public void onNetworkInterfaceChanged(String newIfc)
        {
            if (m_source != null)
            {
                debugMsg(" onNetworkInterfaceChanged  " + newIfc);
                // On a new interface the policy text is reselected, m_mda is told the network type
                // from AndroidUtil, the query parameter is resent and setMediaPolicy reapplies
                // every entry; moving to a type without its own entry falls back to DEFAULT.
                if (newIfc != m_currentNetIfc)
                {
                    m_currentNetIfc = newIfc;
                    m_curNetMediapolicyJ = getCurrentNetMediaPolicyJ(m_currentNetIfc);
                    if(m_mda != null)
                    {
                        m_mda.setInfo("SetNetworkType","{\"Network\": \"" +  AndroidUtil.getNetworkType(m_activity) + "\"}");
                    }
                    // report the new network type to MediaKit and reapply the media policy
                    m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_HTTP_SetQueryParam",
                            "{ \"Key\" : \"CurrentNetworkType\", \"Val\":\"" + m_currentNetIfc + "\"}");

                    setMediaPolicy();
                }

            }

            return;

        }

        @Override
        public void onTvOutStateChanged(boolean bTvOut)
        {
            return;

        }

        public int onEvent(int nID, int nParam1, int nParam2, Object obj)
        {

            // Engine callbacks; every case, and the default, returns 0.
            switch (nID)
            {
            case 22:
                // Duration, caption setup and onPlaying are all triggered by this event;
                // sendOnPlayingEvent still checks the engine state itself before sending.
                m_notifications.onMediaDuration(m_playbackwrapper, m_source.getDuration());
                m_ccSettingIntfc = (voSubTitleFormatSetting) m_vomeEngine.GetParam(10497);
                setClosedCaption(m_ccOpt);
                debugMsg("VOOSMP_CB_VideoRenderStart Duration Ready Event = ");
                sendOnPlayingEvent();
                break;

            case -2147483619:
                // license error
                debugMsg("OSMP+ license error ");
                m_source.stop();
                m_vomeEngine.Stop();
                // Both states end equal, so later snapshots show no difference and the media
                // thread does not reopen; snapshots already queued before this may still hold the
                // old request.
                synchronized (this)
                {
                    m_currentState = _ClearState(m_currentState, STFLG_RUN);
                    m_currentState = _ClearState(m_currentState, STFLG_OPEN);
                    m_desiredState = m_currentState; //MUST DO THIS SINCE usually the open is already done
                }

                m_notifications
                        .onProtocolError(
                                m_playbackwrapper,
                                "OSMP_LICENSE_ERROR: 0x8800001 the package name might not in license file",
                                142606337);

                break;
            case -2147483636:
                // engine error
                debugMsg(" VOME ENGINE ERROR !!!!!!!!!!! " + nParam1 + ":" + nParam2);
                // Reported as a status with nParam1 in hex, then handled like the license error
                // but without a protocol error.
                m_notifications.onStatus(m_playbackwrapper, "VOME ERROR:" + Integer.toHexString(nParam1));

                m_source.stop();
                m_vomeEngine.Stop();
                synchronized (this)
                {
                    m_currentState = _ClearState(m_currentState, STFLG_RUN);
                    m_currentState = _ClearState(m_currentState, STFLG_OPEN);
                    m_desiredState = m_currentState;
                }
                break;

            case 1:
                debugMsg(" VOME_EVENT_PLAY_COMPLETE ");
                // End of media: listeners hear first, then both objects stop and the states are
                // made equal as above.
                m_notifications.onEndOfMedia(m_playbackwrapper);
                m_source.stop();
                m_vomeEngine.Stop();
                synchronized (this)
                {
                    m_currentState = _ClearState(m_currentState, STFLG_RUN);
                    m_currentState = _ClearState(m_currentState, STFLG_OPEN);
                    m_desiredState = m_currentState;
                }

                break;

            case 15:
                debugMsg(" VOME VIDEO SIZE CHANGED ");
                _changeScreenSize(nParam1, nParam2);
                m_notifications.onSizeAvailable(m_playbackwrapper, nParam1, nParam2);
                // A 0 by 0 size marks audio-only content; any other size clears the mark.
                if ((nParam1 == 0) && (nParam2 == 0))
                {
                    m_audioOnly = true;
                }
                else
                {
                    m_audioOnly = false;
                }

                debugMsg("Video size event" + nParam1 + "x" + nParam2 + ": audioOnly " + m_audioOnly);
                break;

            default:
                break;
            }

            return 0;
        }

        private void setDefaultMediaKitOptions()
        {
            // SET HTTP PROXY IF AVAILABLE
            if (m_options.useProxy == 1)
            {
                // Reads m_options, so options must be non-null here; a proxy is configured only
                // when useProxy is 1, from the host and port in the options.
                m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_HTTP_SetProxy",
                        "{ \"Host\": \"" + m_options.proxyHost + "\", \"Port\" : " + m_options.proxyPort + "}");
            }

            // Each option returns a code that is only logged; a failing option does not stop the
            // ones after it.
            long ret = m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_HTTP_SetUsePipelining",
                    "{\"Enable\": true ,\"Value\":10}");
            debugMsg("MK_Player_HTTP_GetUsePipelining set percent=10 and returned:" + ret);

            ret = m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_HTTP_SetBALimits",
                    "{\"Lower\":110, \"Upper\":120}");
            debugMsg("MK_Player_HTTP_SetBALimits set lower = 110 and upper = 120 returned:" + ret);

            ret = m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Net_SetTimeout",
                    "{\"Timeout\":10000}");
            debugMsg("MK_Player_Net_SetTimeout set timeout = 10000 returned=:" + ret);

            // Decoder statistics are off only when mediacodec video is in use, which is the same
            // API 16 plus policy-flag test the constructor makes.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                    && m_useVideoHWDecoder == true)
            {
                // set decoder stat to false for Hardware Video decoder
                debugMsg("set SetUseDecStat to false for  HW Video Decoder (mediaCodec) ");
                ret = m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Video_SetUseDecStat",
                        "{\"Enable\": false } ");
                debugMsg("MK_Player_Video_SetUseDecStat set to false  and returned:" + ret);
            }
            else
            {
                // set decoder stat to true for Software Video decoder
                debugMsg("set SetUseDecStat to true for  Software Video Decoder");
                ret = m_source.nativeMKSetOption(m_source.getContext(), "MK_Player_Video_SetUseDecStat",
                        "{\"Enable\": true } ");
                debugMsg("MK_Player_Video_SetUseDecStat set to true  and returned:" + ret);
            }
        }

        private void setMediaPolicy()
        {

            debugMsg("#### set media policy ");
            long ret = 0;
            debugMsg("m_options.policy = " + m_options.policy);
            // Without a policy array nothing is sent. Each entry is a name and a value; five names
            // are matched ignoring case and translated, and any other name goes to the source
            // unchanged.
            if (m_options.policy != null)
            {
                for (int i = 0; i < m_options.policy.length; i++)
                {

                    // The entry's own value is not sent here; the network-specific text in
                    // m_curNetMediapolicyJ is converted by interpretAppMediaPolicy and sent as one
                    // multi-option string, even when the conversion returns an empty string.
                    if (m_options.policy[i][0].equalsIgnoreCase("CSI_Policy_SetFormatConstraints"))
                    {
                        String appPolicy = interpretAppMediaPolicy(m_curNetMediapolicyJ);
                        ret = m_source.nativeMKSetOptions(m_source.getContext(), appPolicy);
                        debugMsg(" media policy send to MK lib is " + appPolicy);
                        debugMsg(" mediaKit set media policy result = " + ret);

                    }
                    else if (m_options.policy[i][0].equalsIgnoreCase("CSI_MK_Player_Media_SetMaxBR"))
                    {
                        try
                        {
                            // A value with MaxBR 1500000 becomes the constraint Video/BitRate <=
                            // 1500000; a value without an integer MaxBR is logged and skipped.
                            int maxBR = (new JSONObject(m_options.policy[i][1])).getInt("MaxBR");
                            ret = m_source.nativeMKSetOption(
                                    m_source.getContext(),
                                    "MK_Player_Media_SetSwitchConstraints",
                                    "{ \"Video/BitRate\": { \"<=\" : " + maxBR + " }}");
                            m_notifications.onStatus(m_playbackwrapper, "SET Media Max BR TO:" + Integer.toString(maxBR));
                            debugMsg(" CSI_MK_Player_Media_SetMaxBR set MaxBR = " + maxBR + " returns = " + ret);

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                    else if (m_options.policy[i][0].equalsIgnoreCase("CSI_MK_Player_Media_Video_SetMaxHeight"))
                    {

                        try
                        {
                            // Same pattern with MaxHeight, so 720 gives Video/Height <= 720.
                            int maxHeight = (new JSONObject(m_options.policy[i][1])).getInt("MaxHeight");
                            ret = m_source.nativeMKSetOption(
                                    m_source.getContext(),
                                    "MK_Player_Media_SetSwitchConstraints",
                                    "{ \"Video/Height\": { \"<=\" : " + maxHeight + " }}");
                            m_notifications.onStatus(m_playbackwrapper, "SET Max Height TO:" + Integer.toString(maxHeight));

                            debugMsg(" CSI_MK_Player_Media_Video_SetMaxHeight set Video Max Height = " + maxHeight
                                    + " returns = " + ret);

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                    else if (m_options.policy[i][0].equalsIgnoreCase("CSI_MK_Player_Media_Video_SetMaxWidth"))
                    {
                        try
                        {
                            // Same pattern with MaxWidth, so 1280 gives Video/Width <= 1280.
                            int maxWidth = (new JSONObject(m_options.policy[i][1])).getInt("MaxWidth");
                            ret = m_source.nativeMKSetOption(
                                    m_source.getContext(),
                                    "MK_Player_Media_SetSwitchConstraints",
                                    "{ \"Video/Width\": { \"<=\" : " + maxWidth + " }}");
                            m_notifications.onStatus(m_playbackwrapper, "SET Max Width TO:" + Integer.toString(maxWidth));

                            debugMsg(" CSI_MK_Player_Media_Video_SetMaxWidth set Video Max Width = " + maxWidth
                                    + " returns = " + ret);

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                    else if (m_options.policy[i][0].equalsIgnoreCase("CSI_MK_Player_Media_Video_SetAllowBFrames"))
                    {
                        try
                        {
                            // Enable is read as text and inserted unquoted, so true or false
                            // yields a JSON boolean; false gives Video/B-Frames == false.
                            String allow = (new JSONObject(m_options.policy[i][1])).getString("Enable");
                            ret = m_source.nativeMKSetOption(
                                    m_source.getContext(),
                                    "MK_Player_Media_SetSwitchConstraints",
                                    "{ \"Video/B-Frames\": { \"==\" : " + allow + " }}");
                            m_notifications.onStatus(m_playbackwrapper, "SET Allow B-Frames TO:" + allow);
                            debugMsg(" CSI_MK_Player_Media_Video_SetAllowBFrames = " + allow + " returns = " + ret);

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                    // set any other mediakit specific option here
                    else
                    {
                        // general for all non private media policy options
                        ret = m_source.nativeMKSetOption(m_source.getContext(), m_options.policy[i][0],
                                m_options.policy[i][1]);
                    }

                }
            }

        }

        private String interpretAppMediaPolicy(String jsonStr)
        {
            try
            {

                // Text that is not a JSON object goes to the outer catch and yields an empty
                // string.
                JSONObject obj = new JSONObject(jsonStr);
                JSONObject mediaPolicyJ = new JSONObject();

                // Collects the constraints; it is added even when empty, so every successful
                // result carries MK_Player_Media_SetSwitchConstraints.
                JSONObject switchConstraints = new JSONObject();

                // allow Video_AllowFormatSwitch
                JSONObject vidoeFmtSwitch = new JSONObject();
                try
                {
                    // Format switching defaults to enabled when the key is missing or not a
                    // boolean, and the audio switch below does the same.
                    vidoeFmtSwitch.put("Enable", obj.getBoolean("Video_AllowFormatSwitch"));
                }
                catch (JSONException jsone)
                {
                    vidoeFmtSwitch.put("Enable", true);
                }

                mediaPolicyJ.put("MK_Player_Video_SetAllowFmtSwitch", vidoeFmtSwitch);
                debugMsg(" vidoeFmtSwitch done ");

                // Audio_AllowFormatSwitch
                JSONObject audioFmtSwitch = new JSONObject();
                try
                {
                    audioFmtSwitch.put("Enable", obj.getBoolean("Audio_AllowFormatSwitch"));
                }
                catch (JSONException jsone)
                {
                    audioFmtSwitch.put("Enable", true);
                }

                mediaPolicyJ.put("MK_Player_Audio_SetAllowFmtSwitch", audioFmtSwitch);
                debugMsg(" audioFmtSwitch done ");

                // set up constrains

                // set max bitrate;
                JSONObject maxBitrate = new JSONObject();
                try
                {
                    // A MaxBR of 0 means no bitrate limit; 2000000 adds BitRate <= 2000000.
                    int maxBR = obj.getInt("MaxBR");
                    if (maxBR != 0)
                    {
                        maxBitrate.put("<=", maxBR);
                        switchConstraints.put("BitRate", maxBitrate);
                        debugMsg(" BIT RATE set to: " + maxBR);
                    }
                }
                catch (JSONException jsone)
                {
                    debugMsg(" MAX BitRate: no constraint ");
                }

                debugMsg(" BIT RATE done ");

                // set up Video_MaxWidth
                JSONObject videoWidth = new JSONObject();

                try
                {
                    // Present keys add a <= constraint, so Video_MaxWidth 1280 gives Video/Width
                    // <= 1280; missing keys add nothing, and the height, sample rate and channel
                    // limits below follow the same rule.
                    videoWidth.put("<=", obj.getInt("Video_MaxWidth"));
                    switchConstraints.put("Video/Width", videoWidth);
                }
                catch (JSONException jsone)
                {
                    debugMsg(" VIDEO WID: no constraint ");
                }

                debugMsg(" VIDEO WID done ");

                // set up Video_MaxHeight
                JSONObject videoHeight = new JSONObject();

                try
                {
                    videoHeight.put("<=", obj.getInt("Video_MaxHeight"));
                    switchConstraints.put("Video/Height", videoHeight);
                }
                catch (JSONException jsone)
                {
                    debugMsg("VIDEO HEIGHT: no constraint ");
                }

                debugMsg(" VIDEO HEIGHT done ");

                // set up Video_AllowBFrames
                JSONObject videoBFrames = new JSONObject();

                try
                {
                    // Only false is written, as == false; true or a missing key leaves B-frames
                    // unconstrained.
                    boolean bframes = obj.getBoolean("Video_AllowBFrames");
                    if (bframes == false)
                    {
                        videoBFrames.put("==", bframes);
                        switchConstraints.put("Video/B-Frames", videoBFrames);
                    }
                }
                catch (JSONException jsone)
                {
                    debugMsg(" VIDEO BFrames: no constraint set ");
                }

                debugMsg(" VIDEO BFrames done ");

                // set up Audio_MaxSampleRate
                JSONObject audioSR = new JSONObject();

                try
                {
                    audioSR.put("<=", obj.getInt("Audio_MaxSampleRate"));
                    switchConstraints.put("Audio/SampleRate", audioSR);
                }
                catch (JSONException jsone)
                {
                    debugMsg(" AUDIO MAX SR: no constraint ");
                }

                debugMsg(" AUDIO MAX SR done ");

                // set up Audio_MaxChannels
                JSONObject audioChl = new JSONObject();

                try
                {
                    audioChl.put("<=", obj.getInt("Audio_MaxChannels"));
                    switchConstraints.put("Audio/Channels", audioChl);
                }
                catch (JSONException jsone)
                {
                    debugMsg(" AUDIO MAX CHANNELs: no constraint ");
                }

                debugMsg(" AUDIO MAX CHANNELs done ");

                // set up Audio_AllowedCodecs
                JSONObject audioCodec = new JSONObject();

                try
                {
                    // Allowed codecs go in as an array under []; a missing key adds nothing.
                    audioCodec.put("[]", obj.getJSONArray("Audio_AllowedCodecs"));
                    switchConstraints.put("Audio/Codec", audioCodec);
                }
                catch (JSONException jsone)
                {
                }

                debugMsg(" AUDIO CODEC done ");

                // set up AllowedVariantNames
                JSONObject variantNames = new JSONObject();

                // Allowed names use [] and disallowed names use ][ inside one Variant object.
                try
                {

                    JSONArray whiteArray = obj.getJSONArray("AllowedVariantNames");
                    variantNames.put("[]", whiteArray);

                    debugMsg(" AllowedVariantNames done =" + whiteArray);

                }
                catch (JSONException jsone)
                {
                    debugMsg(" AllowedVariantNames: no constraint ");
                }

                debugMsg(" AllowedVariantNames done ");

                // set up DisallowedVariantNames

                try
                {
                    variantNames.put("][", obj.getJSONArray("DisallowedVariantNames"));
                }
                catch (JSONException jsone)
                {
                    debugMsg(" DisallowedVariantNames: no constraint ");
                }

                debugMsg(" DisallowedVariantNames done ");

                // Variant is added only when at least one of the two lists was present.
                if (variantNames.length() > 0)
                {
                    switchConstraints.put("Variant", variantNames);
                }

                mediaPolicyJ.put("MK_Player_Media_SetSwitchConstraints", switchConstraints);
                debugMsg(" INTERPRET JSON STRING =" + mediaPolicyJ.toString());

                // Input with MaxBR 2000000 and Video_AllowBFrames false yields both Enable true
                // switches plus the constraints BitRate <= 2000000 and Video/B-Frames == false.
                return mediaPolicyJ.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return "";

        }

        private byte[] getVOlicenseBytes(Context context, String fName)
        {

            byte[] data = null;
            InputStream in;
            ByteArrayOutputStream outputStream;
            try
            {
                in = context.getAssets().open(fName);
                outputStream = new ByteArrayOutputStream();

                // Copies the asset in 4096-byte chunks until read returns -1; a missing or
                // unreadable asset leaves the result null.
                byte[] buffer = new byte[0x1000];
                int k = 0;

                while ((k = in.read(buffer)) != -1)
                {
                    outputStream.write(buffer, 0, k);
                }
                data = outputStream.toByteArray();

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return data;

        }

        private String getCurrentNetMediaPolicyJ(String m_currentNetIfc2)
        {
            // if there's no network type specific policy, return default
            // if there's no default, return empty

            String defaultpolicy = "";
            String currentCarrier = "";

            debugMsg("getCurrentNetMediaPolicyJ m_options =  " + m_options);
            // Looks for the CSI_Policy_SetFormatConstraints entry, whose value maps network types
            // to policy text and may hold a DEFAULT; with entries for DEFAULT and wifi, wifi gets
            // its own text and any other type gets DEFAULT, and with neither the result stays
            // empty.
            if (m_options.policy != null)
            {
                for (int i = 0; i < m_options.policy.length; i++)
                {
                    debugMsg("Media Policy :" + m_options.policy[i][0] + ":" + m_options.policy[i][1]);
                    if (m_options.policy[i][0].equalsIgnoreCase("CSI_Policy_SetFormatConstraints"))
                    {
                        try
                        {
                            // The cast requires the entry's value to be a String.
                            JSONObject obj = new JSONObject((String) m_options.policy[i][1]);

                            try
                            {
                                defaultpolicy = obj.getString("DEFAULT");
                            }
                            catch (Exception e)
                            {
                                debugMsg("WARNING: there is no default media policy from application ");
                            }

                            try
                            {
                                currentCarrier = obj.getString(m_currentNetIfc2);
                                debugMsg(" m_currentNetIfc = " + m_currentNetIfc2);
                            }
                            catch (Exception e)
                            {
                                debugMsg("WARNING: there is no media policy for current networktype, default will be applied");
                            }

                            // An empty per-network result is replaced by the default, which may
                            // itself be empty.
                            if ("".equals(currentCarrier))
                            {
                                currentCarrier = defaultpolicy;
                            }
                        }
                        catch (Exception je)
                        {
                            je.printStackTrace();
                            debugMsg(" jsaon exception" + je.getMessage());
                        }
                    }

                }
            }

            return currentCarrier;
        }

        private boolean useAudioHWDecoder(String mediaPolicy)
        {
            boolean useAudioHWDec = false;
            // A missing key, a non-boolean value or text that is not a JSON object all leave the
            // default false.
            try
            {
                JSONObject obj = new JSONObject(mediaPolicy);
                useAudioHWDec = obj.getBoolean("Audio_AllowHWDecoder");
                debugMsg(" Audio_AllowHWDecoder SET TO :  " + useAudioHWDec);
            }
            catch (JSONException jsone)
            {
                debugMsg(" Audio_AllowHWDecoder NOT SET: DEFAULT TO FALSE ");
            }

            return useAudioHWDec;
        }

        private boolean useVideoHWDecoder(String mediaPolicy)
        {
            boolean useVdoHWDec = false;
            // Same fallback as the audio helper: anything but a readable boolean gives false.
            try
            {
                JSONObject obj = new JSONObject(mediaPolicy);
                useVdoHWDec = obj.getBoolean("Video_AllowHWDecoder");
                debugMsg(" Video_AllowHWDecoder SET TO :  " + useVdoHWDec);
            }
            catch (JSONException jsone)
            {
                debugMsg(" Video_AllowHWDecoder NOT SET: DEFAULT TO FALSE ");
            }

            return useVdoHWDec;
        }

        private boolean useBuffLimitsReset(String mediaPolicyJ)
        {
            boolean useBuffLmtsReset = true;
            // Unlike the decoder helpers this one defaults to true, so buffer limits are raised
            // unless the policy says false.
            try
            {
                JSONObject obj = new JSONObject(mediaPolicyJ);
                useBuffLmtsReset = obj.getBoolean("BuffLimits_AllowReset");
                debugMsg(" BuffLimits_AllowReset SET TO :  " + useBuffLmtsReset);
            }
            catch (JSONException jsone)
            {
                debugMsg(" BuffLimits_AllowReset NOT SET: DEFAULT TO TRUE ");
            }

            return useBuffLmtsReset;
        }
        private boolean useAudioDolby(String mediaPolicyJ)
        {
            boolean useAudioDolby = false;
            // Anything but a readable Audio_AllowDolby boolean gives false.
            try
            {
                JSONObject obj = new JSONObject(mediaPolicyJ);
                useAudioDolby = obj.getBoolean("Audio_AllowDolby");
                debugMsg(" Audio_AllowDolby SET TO :  " + useAudioDolby);
            }
            catch (JSONException jsone)
            {
                debugMsg(" Audio_AllowDolby NOT SET: DEFAULT TO FALSE ");
            }

            return useAudioDolby;
        }

        private void _resumeOSMP(SurfaceView sv)
        {
            debugMsg("[MMKP-mobile] _resumeOSMP");
            //--------------  resume video track only for mediacodec----------------------------//.
            if (m_useVideoHWDecoder == true && (m_useExtDecrypto == false))
            {
                // Only mediacodec video without external decryption hands the surface back through
                // parameter 59 before running; _suspendOSMP releases it with parameter 58 in the
                // same case.
                m_vomeEngine.SetParam(59, sv);
            }
            // The source runs before the engine, and _suspendOSMP pauses them in the same order.
            m_source.run();
            m_vomeEngine.Run();
        }

        private void _suspendOSMP()
        {
            debugMsg("[MMKP-mobile] _suspendOSMP");
            //free video track only for mediacodec---------------------------//
            if (m_useVideoHWDecoder == true && (m_useExtDecrypto == false))
            {
                m_vomeEngine.SetParam(58, null);
            }
            m_source.pause();
            m_vomeEngine.Pause();
        }

        private boolean useExtDecrypto()
        {
            // False without m_mda; otherwise m_mda decides.
            return (m_mda != null ? m_mda.isTZDecryptoUsed() : false);
        }

        public void surfaceChanged(SurfaceHolder holder, int arg1, int arg2, int arg3)
        {
            debugMsg("MOBIMKPLAYER: surfaceChanged" + holder + " " + arg1 + " x " + arg2 + " " + arg3);
        }

        // call back interface function implement for SurfaceCallback
        public void surfaceCreated(SurfaceHolder holder)
        {
            debugMsg("MOBIMKPLAYER: SURFACE CREATED CALLING SETVIEW");

            // Marks the surface ready, attaches it to the engine, repeats the audio decoder choice
            // and display size, then signals.
            m_surfaceReady = true;
            SurfaceView v = (SurfaceView) m_scrnHooks.getVideo();
            assert (v.getHolder() == holder);
            m_vomeEngine.SetView(v);
            m_vomeEngine.SetParam(51, v);

            debugMsg("[MMKP-mobile] Audio HW decoding is currently set to " + m_useAudioHWDecoder);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                    && m_useAudioHWDecoder == true)
            {
                //==============enable mediacodec audio decoder for device with API level >= 16================//
                // set audio decoder to be 0 for software and 1 for H/W mediacodec
                int xx = m_vomeEngine.SetParam(72, 1);
                debugMsg("[MMKP-mobile] set Audio  decoding using  mediaCodec HW decoder");

            }
            else
            {
                int xx = m_vomeEngine.SetParam(72, 0);
                debugMsg("[MMKP-mobile] set Audio  decoding using  Software decoder");
            }

            setDisplaySize(m_manager.getDisplayWidth(), m_manager.getDisplayHeight());
            // The signal queues the current desired state, so an open that waited for the surface
            // is now applied by handleMessage.
            _SignalMediaThread();

            return;
        }

        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // Called right before the surface is destroyed
            debugMsg("[MMKP-mobile] surface Destroyed " + holder);
            // With the flag cleared, no open can start until a new surface is created.
            m_surfaceReady = false;

            if (m_vomeEngine != null)
            {
                // guarded with the close flag so SetView isn't called after Uninit()
                if (!_isStateSet(m_currentState, STFLG_CLOSE))
                {
                    m_vomeEngine.SetView(null);
                }
            }

            // The engine is stopped when run is not applied; a running engine is left running
            // without a view.
            if (!_isStateSet(m_currentState, STFLG_RUN))
            {
                m_vomeEngine.Stop();
            }
            return;
        }

        public Notification getCallback()
        {
            // gets the current callback interface
            return m_notifications;
        }

        public void setCallback(Notification notifications)
        {
            // Later events from any thread, the media thread included, go to the new callback.
            m_notifications = notifications;
        }

        // get subtitle language names
        public String[] getSubtitleLanguage()
        {
            String[] intlist = null;
            // Null when there is no engine or the engine lists no languages; otherwise the names
            // in the engine's order.
            if (m_vomeEngine != null)
            {
                List<voOSSubtitleLanguage> list = m_vomeEngine.GetSubtitleLanguageInfo();

                if (list.size() > 0)
                {
                    intlist = new String[list.size()];

                    for (int i = 0; i < list.size(); i++)
                    {
                        intlist[i] = list.get(i).LangName();
                        debugMsg("subtitle language[" + i + "]=" + intlist[i]);
                    }
                }
            }

            return intlist;
        }

        // new interface support to clear video window
        public void setVideoAreaClear(boolean enable)
        {
            if (m_vomeEngine != null)
            {
                m_vomeEngine.SetParam(82, enable ? 1 : 0);
            }

            return;
        }

        // The following methods are used to support manifest filtering.

        private void consURLfrmManifest(String sku, String var_data)
        {

            try
            {
                debugMsg("sku=" + sku + " var_data=" + var_data);

                String newUrl;

                // var_data must hold a Variants array with at least one entry; the first entry's
                // Identifier is always the one used.
                JSONObject jobj = new JSONObject(var_data);
                JSONArray jArray = jobj.getJSONArray("Variants");
                String varList = null;

                // Currently selects the first entry of the variant list.
                varList = jArray.getJSONObject(0).get("Identifier").toString();

                debugMsg("Var-List:" + varList);

                // Construct the new streaming URL using the variants list and sku.

                boolean liveurl = m_url.contains("live");
                String urlTokens[];
                // A URL split on / gives tokens such as scheme:, an empty token, host, then the
                // path parts, with the file name last.
                urlTokens = m_url.split("/");
                for (int i = 0; i < urlTokens.length; i++)
                {
                    debugMsg("Split: " + urlTokens[i] + "\n");
                }
                String url_type = "/vod/";
                String file_type = "/start";
                // urlTokens[8] is read before the live test, so every manifest URL needs at least
                // nine parts; fewer throw ArrayIndexOutOfBoundsException, which the JSONException
                // catch does not handle.
                String stream_and_device = urlTokens[7] + "/" + urlTokens[8];

                if (liveurl == true)
                {
                    url_type = "/live/";
                    file_type = "/live";
                    stream_and_device = urlTokens[7];
                }

                if ((sku != null) && (sku != "SKU_UNDEFINED"))
                    newUrl = urlTokens[0] + "//" + urlTokens[2] + url_type + varList + "/" + stream_and_device
                            + file_type + "/" + sku + ".fmp4";
                else
                    newUrl = urlTokens[0] + "//" + urlTokens[2] + url_type + varList + "/" + stream_and_device
                            + file_type + ".fmp4";

                debugMsg("Streaming URL: " + newUrl);
                m_url = newUrl;
                // The manager's URL is updated too, so a later start() plays the rewritten URL
                // directly unless it still contains .ini.
                m_manager.setCurrentUrl(m_url);
                play();

            }
            catch (JSONException je)
            {
                je.printStackTrace();
                // A JSON failure is reported as a protocol error with a fixed code.
                m_notifications.onProtocolError(m_playbackwrapper,
                        "ME_JSON_PARSE_ERROR: 0x8700003 JSON exception in parsing the variant list",
                        141557763);
            }
        }

        public void Response(int statusCode, String responseStr, String cookie)
        {
            // Requires HTTP 200, a body and the MANIFEST_REQ tag; anything else is reported as a
            // manifest download failure.
            if ((statusCode == HttpURLConnection.HTTP_OK) && (responseStr != null)
                    && cookie.equalsIgnoreCase(MANIFEST_REQ))
            {

                // Filter the manifest with the sku and construct the variant list.
                // Only one variant is used for playback.

                String sku;

                sku = m_manager.getSKU();
                debugMsg("######## sku = " + sku + " content =" + responseStr);

                // The source filters the manifest for the manager's sku and returns variant JSON;
                // null is reported as no variant available.
                String var_data = m_source.nativeMKManifestFilter(m_source.getContext(), responseStr, sku);
                if (var_data != null)
                {

                    debugMsg("GOT variant list = " + var_data);
                    consURLfrmManifest(sku, var_data);
                }
                else
                {
                    m_notifications
                            .onProtocolError(
                                    m_playbackwrapper,
                                    "ME_MANIFEST_ERROR: 0x8700004 No variant available with current media policy",
                                    141557764);
                }
            }
            else
            {
                m_notifications.onProtocolError(m_playbackwrapper,
                        "ME_MANIF_DWNLD_ERROR: 0x8700002 Failed to download the FMP4 manifest", 141557762);
            }

        }

        private void restartStream()
        {
            // Queues a stop snapshot and then a play snapshot, so the media thread tears down and
            // reopens in order; stop() also resets the live drift stamps and may send onStopped.
            stop();
            play();
            // The counter is static and only close() resets it.
            m_retry++;
            debugMsg(" called restartStream with retry = " + m_retry);
        }

        private void sendOnPlayingEvent()
        {
            debugMsg("[MMKP-mobile] sendOnPlayingEvent ");
            synchronized (this)
            {
                // send the event once per session
                try
                {
                    if (m_playingEventSent)
                    {
                        debugMsg(" onplaying was already sent");
                        return;
                    }

                    // onplaying is only sent while the engine is playing
                    if (!_isStateSet(m_desiredState, STFLG_CLOSE) && m_notifications != null && m_vomeEngine != null
                            && 2 == ((Integer) m_vomeEngine.GetParam(14)).intValue())
                    {
                        m_notifications.onPlaying(m_playbackwrapper);
                        debugMsg("onplaying was sent ");
                    }
                    else
                    {
                        debugMsg("engine is not running");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // The flag is set in every branch, so when the engine check fails no onPlaying
                // goes out until pause() or a buffering update clears it again.
                m_playingEventSent = true;
            }
        }
    }

}
