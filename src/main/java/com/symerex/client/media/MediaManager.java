package com.symerex.client.media;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.symerex.client.media.StreamManager.StreamManagerData;
import com.symerex.client.media.StreamManager.StreamManagerDelegate;
import com.symerex.client.media.StreamManager.StreamSession;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.media.exceptions.MediaInitParamsException;
import com.symerex.client.media.exceptions.PlayableParamsException;
import com.symerex.client.media.log.MediaLog;
import com.symerex.client.mediaEngine.MobiMediaEngine;
import com.symerex.client.mediaEngine.MobiVideoView;
import com.symerex.client.rest.data.StreamManagerPostData;
import com.symerex.client.util.AppUtil;
import com.symerex.client.util.NetworkUtil;
import com.symerex.client.util.ServerClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class in the Media SDK.  This is used to play content.  It allows you to
 * initialize the SDK, close the SDK, and play content (and get a PlaybackInstance object
 * that represents the current item you're playing).
 */
public class MediaManager implements StreamManagerDelegate
{
    /**
     * Gets the version of the Media Engine.
     * 
     * @return the version as a string of the Media Engine.
     */
    public static String getMediaEngineVersion()
    {
        // Builds a separate engine instance only to read its version, so this works before init()
        // and never touches the singleton's engine.
        return new MobiMediaEngine().getVersion();
    }


    private final Logger mLogger = LoggerFactory.getLogger(MediaManager.class);
    private static MediaManager mInstance = null;
    private int mPlayCount = 0;

    private Context mContext;
    private MediaInitParams mInitParams;
    private URLManager mUrlManager;
    private MobiMediaEngine mMediaEngine;
    private MobiMediaEngine.Options mMediaOptions;
    private MobiMediaEngine.DrmOptions mDRMOptions;

    /**
     * Lifecycle is IDLE -> INITIALIZING -> INITIALIZED -> CLOSING -> IDLE. Every read and write of
     * mInitState in init() and close() runs as a task posted to mHandler, so transitions happen
     * one at a time on the main thread.
     */
    private static enum InitState { IDLE, INITIALIZING, INITIALIZED, CLOSING }
    private InitState mInitState = InitState.IDLE;
    /**
     * Bound to the main looper, so every posted task runs on the main thread in posting order,
     * whichever thread called init(), close() or play().
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Gets the singleton instance of the MediaManager.
     * <p>
     * MediaManager is used to perform media (e.g., video) playback on the Android platform.
     * 
     * @return the instance of the MediaManager object.
     */
    public static MediaManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new MediaManager();
        }
        return mInstance;
    }

    private MediaManager()
    {
    }


    /**
     * Initializes the MediaManager.  If MediaManager is already initialized, a call to this
     * method will close it and create a new initialization using the new parameters.
     * 
     * @param params the parameters required for initialization.
     * @param callback a callback that will receive the result of MediaManager initialization.
     * @throws MediaInitParamsException if an invalid parameter is contained in MediaInitParams.
     */
    public void init(final MediaInitParams params, final IMediaCallback callback)
            throws MediaInitParamsException
    {
        // Validation runs on the caller's thread, so bad params throw before anything is queued
        // and the state is left unchanged.
        if (params == null)
        {
            throw new MediaInitParamsException("MediaInitParams is null");
        }

        if (params.getContext() == null)
        {
            throw new MediaInitParamsException("context is null");
        }
        else if (params.getSID() == null)
        {
            throw new MediaInitParamsException("SID is null");
        }
        else if (params.getDeviceType() == null)
        {
            throw new MediaInitParamsException("device type is null");
        }
        else if (params.getAppVersion() == null)
        {
            throw new MediaInitParamsException("app version is null");
        }
        else if (params.getSupportedMediaTypes() == null)
        {
            throw new MediaInitParamsException("supported media types is null");
        }
        else if (params.getCoreAPI() == null)
        {
            throw new MediaInitParamsException("core API is null");
        }
        else if (params.getProfileID() == null)
        {
            throw new MediaInitParamsException("profile ID is null");
        }
        else if (params.getAppID() == null)
        {
            throw new MediaInitParamsException("app ID is null");
        }
        else if (params.isDrmEnabled())
        {
            if (params.getLMServer() == null)
            {
                throw new MediaInitParamsException("LM server is null");
            }
            else if (params.getRMServer() == null)
            {
                throw new MediaInitParamsException("RM server is null");
            }
            else if (params.getToken() == null)
            {
                throw new MediaInitParamsException("token is null");
            }
        }

        // Outside the else-if chain, so the delegate is required whether or not DRM is enabled.
        if (params.getDelegate() == null)
        {
            throw new MediaInitParamsException("media delegate is null");
        }

        // Post in queue
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // Re-posting this same runnable defers the request while another transition is in
                // flight. The retry keeps cycling through the queue until the engine's callback
                // moves the state on.
                switch (mInitState)
                {
                case IDLE:
                    mInitState = InitState.INITIALIZING;
                    performInit(params, callback);
                    break;
                case INITIALIZING:
                    mHandler.post(this); // retry later
                    break;
                case INITIALIZED:
                    // close() posts its own task, and this retry is posted after it, so the close
                    // runs first. Once onClosed returns the state to IDLE, the retry initializes
                    // again with the new params.
                    close(null);
                    mHandler.post(this); // close first, then retry
                    break;
                case CLOSING:
                    mHandler.post(this); // retry later
                    break;
                default:
                    throw new AssertionError(
                        "MediaManager.init(): Got init in unknown state " + mInitState);
                }
            }
        });
    }

    private void performInit(final MediaInitParams params, final IMediaCallback callback)
    {
        mInitParams = params;
        // When no policy is given, a default is used: a single name/value row, in the same
        // two-column shape callers pass.
        if (mInitParams.getPolicy() == null)
        {
            String[][] defaultVideoTrackPolicy = new String[1][2];
            defaultVideoTrackPolicy[0][0] = "VOME_LIB_Set24BitColor";
            defaultVideoTrackPolicy[0][1] = "{\"Enable\": true }";
            mInitParams.setPolicy(defaultVideoTrackPolicy);
        }
        // Reset on every init. play() increments the count before building the URL, so the first
        // play after init uses 1.
        mPlayCount = 0;

        mContext = mInitParams.getContext();

        // Create/Initialize URLManager
        mUrlManager = URLManager.getInstance();
        mUrlManager.initialize(mInitParams);

        mMediaEngine = new MobiMediaEngine();
        // Options start with zero or empty fields plus the policy. setMediaPolicy() replaces this
        // whole object.
        mMediaOptions = mMediaEngine.new Options(null, null, null, null, 0, 0, 0, null, 0, 0, 0,
                                                 false, params.getPolicy(), 0L);

        if (mInitParams.isDrmEnabled())
        {
            // getDir creates these app-private directories if they do not exist yet.
            String defaultKeyPath =
                    mContext.getDir("KeyFolder", Context.MODE_PRIVATE).getAbsolutePath();
            String defaultLSPath =
                    mContext.getDir("LicenseFolder", Context.MODE_PRIVATE).getAbsolutePath();

            mDRMOptions = new MobiMediaEngine.DrmOptions(mInitParams.getProfileID(),
                                                      mInitParams.getAppID(), defaultKeyPath,
                                                      defaultLSPath, mInitParams.getRMServer(),
                                                      mInitParams.getLMServer(),
                                                      mInitParams.getDeviceType(),
                                                      mInitParams.getToken());
        }

        // Init android application environment
        int errCode = mMediaEngine.init(mContext, null, new MobiMediaEngine.MediaCallback() {
            @Override
            public void onInited(final boolean registered, final String message)
            {
                // Hops back onto the main-thread handler, so this state change is serialized with
                // the init() and close() tasks, whichever thread the engine calls back on.
                mHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Only INITIALIZING is valid here. Any other state means the engine
                        // reported init more than once, or after a close, so it fails hard.
                        switch (mInitState)
                        {
                        case IDLE:
                            throw new AssertionError(
                                "MediaManager.init(): got onInit() while in IDLE state");
                        case INITIALIZING:
                            // The state is set before the caller's callback runs. A callback that
                            // calls play(), close() or isInitialized() then sees INITIALIZED.
                            mInitState = InitState.INITIALIZED;
                            if (callback != null)
                                callback.onInited(registered, message);
                            break;
                        case INITIALIZED:
                            throw new AssertionError(
                                "MediaManager.init(): got onInit() while in INITIALIZED state");
                        case CLOSING:
                            throw new AssertionError(
                                "MediaManager.init(): got onInit() while in CLOSING state");
                        default:
                            throw new AssertionError(
                                "MediaManager.init(): got onInit() in unknown state " + mInitState);
                        }
                    }
                });
            }
        }, mDRMOptions);

        // The logging flag is applied only when the engine's init returned 0.
        if (errCode == 0)
        {
            mMediaEngine.setParam(5, Boolean.valueOf(mInitParams.isLogEnabled()));
        }
    }


    /**
     * Closes MediaManager.
     *
     * @param onClosedRunnable a runnable that will be run when MediaManager is closed.
     */
    public void close(final Runnable onClosedRunnable)
    {
        // Post in queue
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // IDLE runs the callback at once, inside this task. A close that arrives during
                // INITIALIZING waits until init has finished, then closes.
                switch (mInitState)
                {
                case IDLE:
                    // IDLE --> IDLE (do nothing)
                    if (onClosedRunnable != null)
                        onClosedRunnable.run();
                    break;
                case INITIALIZING:
                    mHandler.post(this); // retry later
                    break;
                case INITIALIZED:
                    mInitState = InitState.CLOSING;
                    performClose(onClosedRunnable);
                    break;
                case CLOSING:
                    mHandler.post(this); // reschedule
                    break;
                default:
                    throw new AssertionError(
                        "MediaManager.close(): got close in unknown state " + mInitState);
                }
            }
        });
    }

    private void performClose(final Runnable onClosedCallback)
    {
        // Runs when the engine reports it has closed. Like the init callback, it moves back onto
        // the main-thread handler before touching the state.
        MobiMediaEngine.MediaCallback onClosedMediaCallback = new MobiMediaEngine.MediaCallback() {
            @Override
            public void onClosed()
            {
                mHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Only CLOSING is valid. Any other state means onClosed arrived without a
                        // close in progress.
                        switch (mInitState)
                        {
                        case IDLE:
                            throw new AssertionError(
                                "MediaManager.close(): got onClosed() while in IDLE state");
                        case INITIALIZING:
                            throw new AssertionError(
                                "MediaManager.close(): got onClosed() while in " +
                                        "INITIALIZING state");
                        case INITIALIZED:
                            throw new AssertionError(
                                "MediaManager.close(): got onClosed() while in " +
                                        "INITIALIZED state");
                        case CLOSING:
                            // The state returns to IDLE before the callback runs, so the callback
                            // can call init() again straight away.
                            mInitState = InitState.IDLE;
                            if (onClosedCallback != null)
                                onClosedCallback.run();
                            break;
                        default:
                            throw new AssertionError(
                                "MediaManager.close(): got onClosed() in unkown state " + mInitState);
                        }
                    }
                });
            }
        };

        // Register the close callback, then close the engine
        mMediaEngine.setParam(3, onClosedMediaCallback);
        // Called only after the close callback is registered under parameter 3, so even an
        // immediate onClosed reaches it. The same parameter holds the state machine's callback
        // that play() sets, and registering here replaces it.
        mMediaEngine.close();
    }


    /**
     * Sets a policy on MediaManager to be used for the next call of MediaManager.play().
     *
     * @param policy the policy to set on this MediaManager.
     */
    public void setMediaPolicy(String[][] policy)
    {
        // A null policy is ignored and the current options stay in place.
        if (null == policy)
        {
            return;
        }

        // This has no effect before the first init. Rebuilding resets every other option field to
        // the defaults performInit() uses, including a start time of 0.
        if (mMediaEngine != null)
        {
            // Set policy.
            mMediaOptions = mMediaEngine.new Options(null, null, null, null, 0, 0, 0, null, 0, 0, 0,
                                                     false, policy, 0L);
        }
    }


    /**
     * Gets whether or not MediaManager is initialized and ready for playback.
     *
     * @return true if MediaManager is initialized, false otherwise.
     */
    public boolean isInitialized()
    {
        // Both INITIALIZING and CLOSING report false.
        return mInitState == InitState.INITIALIZED;
    }


    private MediaLog createMediaLog(String url, MediaConstants.MEDIA_TYPE type)
    {
        MediaLog mediaLog = new MediaLog();
        // Records the count as it stands at the call. play() calls this after incrementing, so the
        // log matches the count used in that play's URL.
        mediaLog.setPlayCount(mPlayCount);
        mediaLog.setUrl(url);
        mediaLog.setMediaType(type);

        NetworkUtil.SymeRexNetworkInfo info = NetworkUtil.getNetworkInfo(mInitParams.getContext());
        mediaLog.setNetworkStart(info.subTypeName);

        return mediaLog;
    }


    private StreamManagerData createStreamManagerData(PlayableParams params, String url)
    {
        String deviceId = params.getSkuID();
        String packageId = params.getMediaID();
        String nativeDeviceId = AppUtil.getDeviceId(mInitParams.getContext());
        String deviceName = Build.MODEL;
        String firmwareVersion = Build.FINGERPRINT;
        // The protocol is HLS if ".hls" appears anywhere in the URL, otherwise FMP4.
        MediaConstants.MEDIA_TRANSPORT streamProtocol = url.contains(".hls")
                ? MediaConstants.MEDIA_TRANSPORT.HLS
                : MediaConstants.MEDIA_TRANSPORT.FMP4;
        // Live streams report the current server time in milliseconds. Other types report the
        // requested seek position.
        String mediaTimeStart = Long.toString(
                params.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE ? ServerClock.getInstance()
                        .getCurrentServerTimeMillis() : params.getSeekPosition());
        // Live streams have no fixed length, so the literal "None" is sent instead of a number.
        String streamDuration = params.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE ? "None" : Long
                .toString(params.getDuration());
        String streamUrl = url;
        String streamSessionId = "";

        String networkType = NetworkUtil.getNetworkInfo(mInitParams.getContext()).networkType
                .toString();
        StreamManagerPostData streamManagerPostData = new StreamManagerPostData(deviceId,
                packageId, nativeDeviceId, deviceName, firmwareVersion, streamProtocol.toString(),
                mediaTimeStart, streamDuration, streamUrl, streamSessionId, networkType);

        return new StreamManagerData(mInitParams.getProfileID(), mInitParams.getDelegate(),
                streamManagerPostData);
    }


    /**
     * Plays any VEVO content.
     *
     * @param activity the Android Activity that will contain the view.
     * @param params the parameters for the VOD content to play.
     * @param webView the Android WebView that will host the playback.
     * @param callback the IMediaCallback that will respond to events occurred on the PlaybackInstance.
     * @return an object representing the currently playing playback.
     * @throws PlayableParamsException if PlayableParams is invalid or not set.
     */
    public PlaybackInstance play(
            final Activity activity, PlayableParams params, WebView webView, IMediaCallback callback)
                throws PlayableParamsException
    {
        if (null == webView)
        {
            throw new PlayableParamsException("webView is null");
        }
        // Only VOD items whose media class is VEVO are accepted here. Everything else throws.
        if (params.getMediaType() == MediaConstants.MEDIA_TYPE.VOD
                && MediaConstants.MEDIA_CLASS.VEVO.toString().equals(params.getMediaClass()))
        {
            String url = mInitParams.getVevoPlayerUrl();
            mLogger.info("play() VEVO, Playback URL = {}", url);
            if (url.isEmpty())
            {
                throw new PlayableParamsException("vevo player url is not set");
            }

            MediaLog mediaLog = createMediaLog(url, params.getMediaType());
            VevoPlayerStateMachine vevoStateMachine = new VevoPlayerStateMachine(
                    mContext, callback, webView, mInitParams);

            // The WebView is prepared and the callback attached before the URL load is queued. The
            // load itself runs later on the main thread.
            vevoStateMachine.initializeWebView();
            vevoStateMachine.setCallback(callback, mediaLog, params, url, null);
            play(url, params, webView);
            return new VevoPlaybackInstance(mContext, webView, vevoStateMachine, mediaLog);
        }
        else
        {
            throw new PlayableParamsException("Not vevo content");
        }
    }


    /**
     * Plays content
     *
     * @param activity the Android Activity that will contain the view.
     * @param params the parameters for the content to play.
     * @param viewGroup the Android ViewGroup that will host the playback.
     * @param callback the IMediaCallback that will respond to events occurred on the PlaybackInstance.
     * @return an object representing the currently playing playback.
     * @throws PlayableParamsException if PlayableParams is invalid or not set.
     */
    public PlaybackInstance play(
            final Activity activity, final PlayableParams params, final ViewGroup viewGroup,
            final IMediaCallback callback)
            throws PlayableParamsException
    {
        return play(activity, params, viewGroup, callback, null);
    }


    /**
     * Plays content
     *
     * @param activity the Android Activity that will contain the view.
     * @param params the parameters for the content to play.
     * @param viewGroup the Android ViewGroup that will host the playback.
     * @param callback the IMediaCallback that will respond to events occurred on the PlaybackInstance.
     * @param streamSession the StreamSession that this PlaybackInstance is a part of.
     * @return an object representing the currently playing playback.
     * @throws PlayableParamsException if PlayableParams is invalid or not set.
     */
    public PlaybackInstance play(
            final Activity activity, final PlayableParams params, final ViewGroup viewGroup,
            final IMediaCallback callback, StreamSession streamSession) throws PlayableParamsException
    {
        // The media class is not validated here. Only type, media ID and SKU ID are required.
        if (params == null)
        {
            throw new PlayableParamsException("PlayableParams is null");
        }
        else if (params.getMediaType() == null)
        {
            throw new PlayableParamsException("media type is null");
        }
        else if (params.getMediaID() == null)
        {
            throw new PlayableParamsException("media id is null");
        }
        else if (params.getSkuID() == null)
        {
            throw new PlayableParamsException("SKU ID is null");
        }

        // Log PlaybackInstance create
        mLogger.info("PlaybackInstance play(), Media Type = {} :  MediaID = {} : SkuID = {}",
                new Object[]{params.getMediaType(), params.getMediaID(), params.getSkuID()});

        // The count is incremented before the variant check, so a play rejected below still uses
        // up a number.
        mPlayCount++;

        String variant = "NA";
        if (mInitParams.getDelegate() != null && params.getMediaType() != null)
        {
            // Query variant
            variant = mInitParams.getDelegate().getVariant(params.getMediaType(), params.getMediaAspectRatio());
        }

        // Log variant
        mLogger.info("play(), Variant = {}", variant);

        // A null variant from the delegate means no stream can be built.
        if (variant == null)
        {
            throw new PlayableParamsException("No variant available for this stream.");
        }

        String url;
        // Only LIVE and VOD produce a URL. Any other type throws after the count has already been
        // incremented.
        switch (params.getMediaType())
        {
            case LIVE:
                url = mUrlManager.createLiveURL(params.getMediaID(), variant, params.getSkuID(),
                                                mPlayCount);
                break;
            case VOD:
                url = mUrlManager.createVodURL(params.getMediaID(), variant, params.getSkuID(),
                                               mPlayCount);
                break;
            default:
                throw new PlayableParamsException(
                        "Unsupported media type:" + params.getMediaType());
        }
        mLogger.info("play(), Playback URL = {}", url);

        final MediaStateMachine mediaStateMachine =
                new MediaStateMachine(mContext, mMediaEngine, callback);

        MediaLog mediaLog = createMediaLog(url, params.getMediaType());

        MobiVideoView videoView = new MobiVideoView(mContext);
        // -1 is MATCH_PARENT, so the video view fills the group in both directions.
        viewGroup.addView(videoView, new ViewGroup.LayoutParams(-1, -1));

        // Setup the renderer and the media callback
        mMediaEngine.setParam(0, videoView);
        // This replaces whatever was registered under the same parameter, including the callback
        // from performClose().
        mMediaEngine.setParam(3, mediaStateMachine.getMediaCallback());

        mLogger.info("play(), ProfileId = {} : ", mInitParams.getProfileID());

        // The delegate is non-null here because init() rejects a missing delegate.
        if(mInitParams.isStreamManagerEnabled()){
            mediaStateMachine.setCallback(callback, mediaLog, params, url, streamSession,
                    createStreamManagerData(params, url), mInitParams.getDelegate().getRestConnector());
        }
        else{
            mediaStateMachine.setCallback(callback, mediaLog, params, url, streamSession);
        }

        // This method never starts the engine itself. Playback begins only when the stream manager
        // calls back through onStreamManagersAuthorizedPlayback() with this object as delegate.
        mediaStateMachine.sendActionToStreamManager("play", MediaManager.this);

        return new MediaPlaybackInstance(mMediaEngine, mediaStateMachine, params, mediaLog);
    }


    private void play(final String url, final PlayableParams params)
    {
        play(url, params, null);
    }

    private void play(final String url, final PlayableParams params, final WebView webView)
    {
        mLogger.info("play(), url = {}", url);

        // The engine and the WebView are driven from the main-thread handler, after any init or
        // close tasks already queued.
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // VEVO content goes to the WebView whichever play() path queued it. Without a
                // WebView, nothing happens.
                if (MediaConstants.MEDIA_CLASS.VEVO.toString().equals(params.getMediaClass()))
                {
                    if (webView != null)
                    {
                        webView.loadUrl(url); // call vevo WebView method to start playback of VEVO
                                              // content
                    }
                }
                else
                {
                    if (mMediaEngine != null)
                    {
                        // Seek
                        long seekPos = params.getSeekPosition();
                        // The seek position is in seconds and the engine start time in
                        // milliseconds: 30 s becomes 30000. Zero or negative starts from the
                        // beginning.
                        if (seekPos > 0)
                        {
                            mMediaOptions.startTime = seekPos * 1000;
                        }
                        else
                        {
                            mMediaOptions.startTime = 0;
                        }

                        mLogger.info(
                            "[MediaManager] requesting play from Media Engine with MediaOptions.startTime = " +
                                    mMediaOptions.startTime);

                        // Notify valid url
                        if (params.getPlaybackStatusListener() != null)
                        {
                            // The listener hears about the attempt before the asynchronous play
                            // call. The second argument is true when the engine exists and false
                            // when it does not.
                            params.getPlaybackStatusListener().playbackInitiated(false, true);
                        }

                        // Play (asynchronous call)
                        mMediaEngine.play(url, mMediaOptions);
                    }
                    else
                    {
                        if (params.getPlaybackStatusListener() != null)
                        {
                            params.getPlaybackStatusListener().playbackInitiated(false, false);
                        }
                    }
                }
            }
        });
    }


    /**
     * Called once the stream manager authorizes the URL, and this is what actually starts
     * playback.
     */
    @Override
    public void onStreamManagersAuthorizedPlayback(String url, PlayableParams playableParams)
    {
        mLogger.info("onStreamManagersAuthorizedPlayback(), url = {}", url);

        play(url, playableParams);
    }

}
