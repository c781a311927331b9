package com.ralritix.tv.mediadevices;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

/**
 * Video view that plays the video of a source acquired through the mediadevices service.
 */
public class MrvlTvView extends A3CEVideoView {
	private static final boolean DEBUG = true;
	private static final String LOG_TAG = "MrvlTvView";

    /**
     * The key maps are loaded once, when the class initialises, and every instance shares them.
     */
    private static final SparseArray<ActionEvent.VirtualKey> KEY_ACTION_MAP = Settings.loadKeyActionMap();

    private static final SparseArray<ActionEvent.VirtualKey> ALT_KEY_ACTION_MAP = Settings.loadAltKeyActionMap();
    private static final SparseArray<ActionEvent.VirtualKey> CHAR_ACTION_MAP = Settings.loadCharActionMap();
    private static final SparseArray<ActionEvent.VirtualKey> NUM_LOCK_KEY_ACTION_MAP = Settings.loadNumLockKeyActionMap();

    /**
     * Receives video and source events.
     */
    public interface SourceStateListener {

        /** @param what see android.media.MediaPlayer.OnErrorListener */
        void onVideoError(int what, int extra);

        /** Called once the video has been prepared */
        void onVideoPrepared();

        void onStateChanged(State state);

        void onSourceChanged(Uri uri);

        void onSourceUnavailable(Uri sessionId);
    }

    /**
     * Receives controller state changes.
     */
    public interface ControllerStateListener {
        void onControllerStateChanged(StateBundle bundle);
    }

    /**
     * Receives ATV scan events.
     */
    public interface ATVStateListener {
        void onScanEvent(StateBundle result);
    }

    /**
     * Listener for SCM state.
     */
    public interface SCMStateListener {
    }

    private SourceStateListener mSourceStateListener;
    private ControllerStateListener mControllerStateListener;
    private ATVStateListener mATVStateListener;
    private SCMStateListener mSCMStateListener;

    /**
     * Set the SourceStateListener for the mediadevices.
     *
     * @param listener the SourceStateListener
     */
    public void setSourceStateListener(SourceStateListener listener) {
        mSourceStateListener = listener;
    }

    /**
     * Set the ControllerStateListener for the mediadevices.
     *
     * @param listener the ControllerStateListener
     */
    public void setControllerStateListener(ControllerStateListener listener) {
        mControllerStateListener = listener;
    }

    /**
     * Set the ATVStateListener for the mediadevices.
     *
     * @param listener the ATVStateListener
     */
    public void setATVStateListener(ATVStateListener listener) {
        mATVStateListener = listener;
    }

    /**
     * Set the SCMStateListener for the mediadevices.
     *
     * @param listener the SCMStateListener
     */
    public void setSCMStateListener(SCMStateListener listener) {
        mSCMStateListener = listener;
    }

    /** The states the connection with mediadevices can be in */
    private enum ServiceState {
        DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
    };

    /** Enumeration of actions that the subscriber can request to perform on the connection */
    private enum ServiceStateRequest {
        NONE, CONNECT, DISCONNECT
    };

    /** Enumeration of connection status to pass to a SourceStateListener */
    public enum State {
        ACQUISITION_FAILED, ACQUISITION_FAILED_NO_PAIRED_DEVICES, CONNECTED,
        DISCONNECTED, DISCONNECTED_PREEMPTED, DISCONNECTED_UNPAIRED
    }

    private enum PlayerState {
        STOPPED, STARTING, STARTED
    }

    private IControlClient mService;
    private IControlListener mClientListener;
    private ServiceConnection mConnection;
    private Uri mCurrentVideoUri;
    private Uri mRequestedVideoUri;
    private Uri mCurrentSource;
    private Uri mRequestedSource;
    /**
     * Service connection state. A request made while a transition is in progress is kept in
     * mServiceStateRequest and applied when the transition ends.
     */
    private ServiceState mServiceState = ServiceState.DISCONNECTED;
    private ServiceStateRequest mServiceStateRequest = ServiceStateRequest.NONE;
    /**
     * STARTING lasts from super.start() until onPrepared. Any URI that arrives meanwhile waits in
     * mRequestedVideoUri.
     */
    private PlayerState mPlayerState = PlayerState.STOPPED;

    /**
     * Constructor for XML views
     */
    public MrvlTvView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set to STARTED before the pending URI is checked, so startVideoInternal stops
                // this video and switches instead of queuing the URI again.
                mPlayerState = PlayerState.STARTED;

                if (mSourceStateListener != null)
                    mSourceStateListener.onVideoPrepared();

                // mRequestedVideoUri is set while STARTING or while the view is GONE. The switch
                // is posted so it runs after this prepare callback has returned.
                if (mRequestedVideoUri != null) {
                    final Uri uri = mRequestedVideoUri;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            startVideoInternal(uri);
                        }
                    });
                }
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(LOG_TAG, "MediaPlayer error: what="+what+", extra="+extra+", visibility="+getVisibility());
                if (getVisibility() != View.VISIBLE) {
                    // Not visible: stop without reporting the error
                    stopVideo();
                } else {
                    if (mSourceStateListener != null)
                        mSourceStateListener.onVideoError(what, extra);
                    stopVideo();
                }
                // Returning true prevents onCompletion from being called.
                return true;
            }
        });
        setOnVideoStartedListener(new MediaPlayer.OnVideoStartedListener() {
            @Override
            public void onVideoStarted() {
            }
        });
        setOnA3CEMediaInfoListener(new MediaPlayer.OnA3CEMediaInfoListener() {
            @Override
            public void onReceivedA3CEMediaInfo(MediaPlayer mp, int what, int extra) {
            }
        });

        mSourceStateListener = null;
        mControllerStateListener = null;
        mATVStateListener = null;
        mSCMStateListener = null;
    }

    /** Constructor for XML views */
    public MrvlTvView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /** Constructor for XML views */
    public MrvlTvView(Context context) {
        this(context, null);
    }

    /**
     * Stops the video when the window is hidden and starts a pending video when it is shown.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (DEBUG) Log.d(LOG_TAG, "onWindowVisibilityChanged("+visibility+")");

        // onWindowVisibilityChanged needs to be called on the super class too.
        super.onWindowVisibilityChanged(visibility);

        // Hiding the window releases the player. Showing it again plays a URI that was deferred
        // while it was hidden.
        if (visibility != View.VISIBLE)
            stopVideo();
        else if (mRequestedVideoUri != null)
            startVideoInternal(mRequestedVideoUri);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (DEBUG) Log.d(LOG_TAG, "onVisibilityChanged("+visibility+"), mPlayerState="+mPlayerState);

        // onVisibilityChanged needs to be called on the super class too.
        super.onVisibilityChanged(changedView, visibility);

        // Only a change to this view itself is acted on.
        if (changedView != this) {
            // A child of this, ignore.
        } else if (visibility == View.GONE && (mPlayerState == PlayerState.STARTED || mPlayerState == PlayerState.STARTING)) {
            stopVideo();
        } else if (visibility == View.INVISIBLE && (mPlayerState == PlayerState.STARTED || mPlayerState == PlayerState.STARTING)) {
            // Hide the video and mute it while invisible
            setVideoVisibility(0);
            setVolume(0f);
        } else {
            setVideoVisibility(visibility == View.INVISIBLE ? 0 : 1);
            setVolume(visibility == View.INVISIBLE ? 0f : 1f);
            if (mRequestedVideoUri != null)
                startVideoInternal(mRequestedVideoUri);
            else
                startVideo();
        }
    }

    /**
     * mConnection is kept only if bindService accepts the binding. Otherwise mServiceState stays
     * as the caller set it, and no connect callback follows.
     */
    private void connectToService() throws RemoteException {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The bound interface is only used to register the client. Later calls go through
                // the IControlClient that connect() returns.
                onConnectedToService(IControlService.Stub.asInterface(binder));
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                onDisconnectedFromService();
            }
        };

        try {
            Intent intent = new Intent("com.ralritix.tv.mediadevices.BIND_ACQUISITION_SERVICE");
            if (getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE))
                mConnection = connection;
        }
        catch (IllegalStateException e) {
            // Ignored
        }
    }

    /**
     * unbindService does not deliver onServiceDisconnected, so this method resets the state
     * itself. mCurrentSource is cleared, so save it first if it is needed after the reconnect.
     */
    private void disconnectFromService() {
        if (mService != null)
            try {
                mService.teardown();
            } catch (RemoteException | IllegalArgumentException e) {
                // Ignored
            }
        if (mConnection != null) {
            try {
                getContext().unbindService(mConnection);
            }
            catch (IllegalArgumentException e) { // catch exception if service crashed
            }
            mConnection = null;
        }
        mCurrentSource = null;
        onDisconnectedFromService(); // Maybe has already occurred but do here too (e.g. in case service crashed)
    }

    private void onConnectedToService(IControlService service) {
        if (DEBUG) Log.d(LOG_TAG, "onConnectedToService(): mRequestedSource="+mRequestedSource+", mCurrentSource="+mCurrentSource);
        try {
            IControlListener client = createClient();
            // mServiceState becomes CONNECTED only after mService is set, so isConnected() never
            // sees CONNECTED with a null client.
            mService = service.connect(client);
            mClientListener = client;
            mServiceState = ServiceState.CONNECTED;
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "In onConnectedToService(), service.connect() failed");
            mServiceState = ServiceState.DISCONNECTED;
        }

        // A teardown requested while connecting is honoured here. Any other pending request is
        // discarded by shouldBeDisconnected.
        if (shouldBeDisconnected()) {
            post(new Runnable() {
                @Override
                public void run() {
                    disconnectFromService();
                }
            });
        } else if (mRequestedSource != null) {
            // mRequestedSource is read when the runnable runs, not when it is posted. It is
            // cleared after setSourceURI returns.
            post(new Runnable() {
                @Override
                public void run() {
                    setSourceURI(mRequestedSource);
                    mRequestedSource = null;
                }
            });
        }
    }

    /**
     * Called both from the binder callback and from disconnectFromService. A pending CONNECT
     * request, for example from resetConnection, starts a new bind on the next loop pass.
     */
    private void onDisconnectedFromService() {
        mServiceState = ServiceState.DISCONNECTED;
        mService = null;
        mClientListener = null;

        if (shouldBeConnected()) {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        connectToService();
                    } catch (RemoteException e) {
                        // Best effort attempt, ignored
                    }
                }
             });
        }
    }

    /**
     * Invoke the specified action.
     *
     * @param event action event information
     * @param request the information being passed to the DTV remote action
     * @return the information returned from DTV remote action, or null if not connected and playing
     *
     * @throws MrvlTvException if the remote call fails
     */
    public Reply doAction(ActionEvent event, Request request) throws MrvlTvException {
        if (DEBUG) Log.d(LOG_TAG, "Sending action "+event+", isConnected = "+isConnected()+", mServiceState="+mServiceState+", mServiceStateRequest= "+mServiceStateRequest);
        Reply reply = null;
        // Actions are forwarded only while connected, playing and visible. In every other case
        // null is returned.
        if (isConnected() && isPlaying() && getVisibility() == VISIBLE) {
            try {
                reply = mService.doAction(event, request);
            } catch (RemoteException e) {
                throw new MrvlTvException(e);
            }
        }
        else if (mServiceState == ServiceState.DISCONNECTED && mServiceStateRequest == ServiceStateRequest.NONE) {
            resetConnection();
        }
        return reply;
    }

    /**
     * Invoke the specified action.
     *
     * @param event remote key event
     * @return true if event has been consumed
     */
    public boolean doAction(KeyEvent event) {
        if (DEBUG) Log.d(LOG_TAG, "Sending action for key with keycode=" + event.getKeyCode() + ", scancode=" + event.getScanCode());
        ActionEvent action = getActionEvent(event);
        if (action != null)
            doAction(action, null);
        return action != null;
    }

    /**
     * Maps the key event to action (a slave of {@link #doAction(KeyEvent)}).
     *
     * @param event remote key event
     * @return action if it has been mapped or null
     */
    public ActionEvent getActionEvent(KeyEvent event) {
        ActionEvent.VirtualKey key = null;
        // The typed character is tried only with no modifier or Shift alone. hasNoModifiers and
        // hasModifiers ignore lock states, so Num Lock does not block this path.
        if (event.hasNoModifiers() || event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
            // Look up the typed character first
            int unicode = event.getUnicodeChar(event.getMetaState());
            key = CHAR_ACTION_MAP.get(unicode);
        }
        // Fallback by key code. Alt uses the Alt map. No modifiers uses the plain map and then the
        // Num Lock map. Shift with no character match yields no action.
        if (key == null) {
            if (event.hasModifiers(KeyEvent.META_ALT_ON))
                key = ALT_KEY_ACTION_MAP.get(event.getKeyCode());
            else if (event.hasNoModifiers()) {
                key = KEY_ACTION_MAP.get(event.getKeyCode());
                if (key == null && event.isNumLockOn())
                    key = NUM_LOCK_KEY_ACTION_MAP.get(event.getKeyCode());
            }
        }
        return key == null ? null : ActionEvent.fromKeyEvent(event, key);
    }

    /**
     * Switch to a specific major number and minor number.
     *
     * @param major major number
     * @param minor minor number
     * @return true on success, false on failure
     * @throws MrvlTvException if the remote call fails
     */
    public boolean setChannel(int major, int minor) throws MrvlTvException {
        if (DEBUG) Log.d(LOG_TAG, "Sending major "+major+" minor "+minor+", isConnected = "+
                         isConnected()+", mServiceState="+mServiceState+", mServiceStateRequest= "+mServiceStateRequest);

        boolean ret = false;
        if (isConnected() && isPlaying() && getVisibility() == VISIBLE) {
            try {
                ret = mService.setChannel(major, minor);
            } catch (RemoteException e) {
                throw new MrvlTvException(e);
            }
        }
        else if (mServiceState == ServiceState.DISCONNECTED && mServiceStateRequest == ServiceStateRequest.NONE) {
            resetConnection();
        }
        return ret;
    }

    /** Sets the source to acquire, connecting to the service if needed. */
    public void setSourceURI(Uri inputSource) throws MrvlTvException {
        if (DEBUG) Log.d(LOG_TAG, "setSourceURI "+inputSource+", state= "+mServiceState+", mConnection= "+mConnection+", mService= "+mService);
        // The switch is on the state before startConnecting changed it. DISCONNECTED has already
        // been moved to CONNECTING, and DISCONNECTING has a CONNECT request recorded.
        ServiceState oldState = startConnecting();
        try {
            switch (oldState) {
            case DISCONNECTED:
                mRequestedSource = inputSource;
                connectToService();
                break;
            case CONNECTED:
                // Only when already connected is the source sent at once. A null inputSource
                // throws here.
                mService.setSourceURI(inputSource.toString());
                break;
            case DISCONNECTING:
            case CONNECTING:
                // Applied once connected to the service
                mRequestedSource = inputSource;
            }
        } catch (RemoteException e) {
            throw new MrvlTvException(e);
        }
    }

    /** Stop and restart the current video. */
    public void reset() {
        stopVideo();
        startVideo();
    }

    /**
     * Query the current group Id.
     *
     * @return null if not connected, or the group Id reported by mediadevices
     * @throws MrvlTvException if the remote call fails
     */
    public String getCurrentGroupId() {
        String groupId = null;
        // Returns null rather than throwing while not connected.
        if (isConnected())
            try {
                groupId = mService.getCurrentGroupId();
            } catch (RemoteException e) {
                throw new MrvlTvException(e);
            }
        return groupId;
    }

    /**
     * Cleanup the connection with mediadevices.
     */
    public void teardown() {
        // Only CONNECTED disconnects at once. CONNECTING records a DISCONNECT request that
        // onConnectedToService honours. Other states do nothing.
        if (startDisconnecting() == ServiceState.CONNECTED)
            disconnectFromService();
    }

    /**
     * Returns the previous state. When that state was DISCONNECTED, the caller must call
     * connectToService, because the state is already CONNECTING.
     */
    private ServiceState startConnecting() {
        ServiceState oldState = mServiceState;
        if (mServiceState == ServiceState.DISCONNECTED)
            mServiceState = ServiceState.CONNECTING;
        else if (mServiceState == ServiceState.DISCONNECTING)
            mServiceStateRequest = ServiceStateRequest.CONNECT;
        return oldState;
    }

    private ServiceState startDisconnecting() {
        ServiceState oldState = mServiceState;
        if (mServiceState == ServiceState.CONNECTED)
            mServiceState = ServiceState.DISCONNECTING;
        else if (mServiceState == ServiceState.CONNECTING)
            mServiceStateRequest = ServiceStateRequest.DISCONNECT;
        return oldState;
    }

    /**
     * The pending request is consumed whether or not it applies. A CONNECT only leads to a
     * reconnect when the state is DISCONNECTED.
     */
    private boolean shouldBeConnected() {
        boolean shouldBeConnected = false;
        if (mServiceStateRequest == ServiceStateRequest.CONNECT && mServiceState == ServiceState.DISCONNECTED) {
            mServiceState = ServiceState.CONNECTING;
            shouldBeConnected = true;
        }
        mServiceStateRequest = ServiceStateRequest.NONE;
        return shouldBeConnected;
    }

    private boolean shouldBeDisconnected() {
        boolean shouldBeDisconnected = false;
        if (mServiceStateRequest == ServiceStateRequest.DISCONNECT && mServiceState == ServiceState.CONNECTED) {
            mServiceState = ServiceState.DISCONNECTING;
            shouldBeDisconnected = true;
        }
        mServiceStateRequest = ServiceStateRequest.NONE;
        return shouldBeDisconnected;
    }

    /**
     * CONNECT is set before disconnecting so that the onDisconnectedFromService call inside
     * disconnectFromService reconnects. The source is copied first because disconnectFromService
     * clears mCurrentSource.
     */
    private void resetConnection() {
        if (DEBUG) Log.d(LOG_TAG, "resetConnection() mCurrentSource="+mCurrentSource+", mRequestedSource="+mRequestedSource);
        mServiceStateRequest = ServiceStateRequest.CONNECT;
        if (mRequestedSource == null)
            mRequestedSource = mCurrentSource;
        disconnectFromService();
    }

    /**
     * Creates the listener that receives the service's callbacks.
     */
    private IControlListener createClient() { return new IControlListener.Stub() {
        @Override
        public void onVideoSwitched(final String source) { MrvlTvView.this.onSwitchingVideo(source); }
        @Override
        public void onControllerStateChanged(final StateBundle bundle) { onControllerStatus(bundle); }
        @Override
        public void onNewSource(final String uri) { onSourceEvent(uri, true); }
        @Override
        public void onSourceUnavailable(final String uri) { onSourceEvent(uri, false); }

        @Override
        public void onGroupDisconnected(DeviceDisconnectReason disconnectEvent) {
            // Disconnect reasons not listed here are not reported to the listener.
            switch (disconnectEvent) {
            case DISCONNECTED: onConnectionStatus(State.DISCONNECTED); break;
            case PREEMPTED:    onConnectionStatus(State.DISCONNECTED_PREEMPTED); break;
            case UNPAIRED:     onConnectionStatus(State.DISCONNECTED_UNPAIRED); break;
            }
        }

        @Override
        public void onGroupConnected(String group) { onConnectionStatus(State.CONNECTED); }
    }; }

    /**
     * Respond on the main thread to:
     * <UL>
     * <li>{@link IControlListener#onControllerStateChanged(StateBundle)}
     * </UL>
     */
    private synchronized void onControllerStatus(final StateBundle bundle) {
        // Service callbacks arrive on a binder thread. Posting runs the listeners on the view's
        // thread.
        post(new Runnable() {
            @Override
            public void run() {
                // getInt returns 0 for a missing key, so bundles without an event type go to the
                // controller listener.
                int requestedEvent = bundle.mBundle.getInt("atv_event_type");
                // Event type 2 is an ATV scan event
                if (requestedEvent == 2) {
                    if (mATVStateListener != null)
                        mATVStateListener.onScanEvent(bundle);
                } else {
                    if (mControllerStateListener != null)
                        mControllerStateListener.onControllerStateChanged(bundle);
                }
            }
        });
    }

    /**
     * Respond on the main thread to:
     * <UL>
     * <li>{@link IControlListener#onGroupConnected(String)}
     * <li>{@link IControlListener#onGroupDisconnected(DeviceDisconnectReason)}
     * </UL>
     */
    private synchronized void onConnectionStatus(final State connectionState) {
        if (DEBUG) Log.d(LOG_TAG, "onConnectionStatus: "+connectionState);
        post(new Runnable() {
            @Override
            public void run() {
                if (mSourceStateListener != null)
                    mSourceStateListener.onStateChanged(connectionState);
            }
        });
    }

    /** Returns whether the MrvlTvView is connected to the service.
     *
     * @return whether a service client is set and the connection state is connected
     */
    public boolean isConnected() {
        return mService != null && mServiceState == ServiceState.CONNECTED;
    }

    /**
     * Respond on the main thread to:
     * <UL>
     * <li>{@link IControlListener#onVideoSwitched(String)}
     * </UL>
     */
    private synchronized void onSwitchingVideo(final String source) {
        if (DEBUG) Log.d(LOG_TAG, "onSwitchingVideo("+source+")");
        if (source != null) {
            if (DEBUG) Log.d(LOG_TAG, "getHandler()=" + getHandler()
                             + ", visibility=" + getVisibility()
                             + ", windowVisibility=" + getWindowVisibility());
            // Don't start video if window is not VISIBLE.
            if (getWindowVisibility() != View.VISIBLE) {
                mRequestedVideoUri = Uri.parse(source);
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        startVideoInternal(Uri.parse(source));
                    }
                });
            }
        }
    }

    /**
     * Respond on the main thread to:
     * <UL>
     * <li>{@link IControlListener#onNewSource(String)}
     * <li>{@link IControlListener#onSourceUnavailable(String)}
     * </UL>
     */
    private synchronized void onSourceEvent(final String source, final boolean success) {
        if (DEBUG) Log.d(LOG_TAG, "onSourceEvent uri: "+source+", success? "+success);
        post(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(source);
                if (success) {
                    // Remembered so that resetConnection can request the same source after
                    // reconnecting.
                    mCurrentSource = uri;
                    if (mSourceStateListener != null)
                        mSourceStateListener.onSourceChanged(uri);
                }
                else if (mSourceStateListener != null)
                    mSourceStateListener.onSourceUnavailable(uri);
            }
        });
    }

    /** Not supported; the video URI is set from the service's callbacks. */
    @Override
    public void setVideoURI(Uri location) {
        // Playback URIs come only from the service. Internal code calls super.setVideoURI
        // directly.
        throw new UnsupportedOperationException();
    }

    /** Starts playing the current source, connecting to the service first if needed. */
    @Override
    public void start() {
        // connect to mediadevices if not connected
        if (startConnecting() == ServiceState.DISCONNECTED) {
            try {
                connectToService();
            } catch (RemoteException e) {
                // Best effort attempt, ignored
            }
        } else {
            // start the video
            super.start();
        }
    }

    /** Stops playing video and disconnects from the service. */
    @Override
    public void stopPlayback() {
        stopVideo();
        if (startDisconnecting() == ServiceState.CONNECTED)
            disconnectFromService();
    }

    private void startVideo() {
        if (DEBUG) Log.d(LOG_TAG, "startVideo: mCurrentVideoUri="+mCurrentVideoUri);
        if (mCurrentVideoUri != null)
            startVideoInternal(mCurrentVideoUri);
    }

    /**
     * A GONE view only records the URI. When STARTING, the newest URI replaces any earlier queued
     * one. When STARTED, the same URI that is still playing is a no-op, and anything else stops
     * the player and restarts it.
     */
    private void startVideoInternal(Uri uri) {
        if (DEBUG) Log.d(LOG_TAG, "startVideoInternal: uri="+uri+", mPlayerState="+mPlayerState+", visibility="+getVisibility()+", isPlaying?"+isPlaying());
        int visibility = getVisibility();
        if (visibility == View.VISIBLE && (mPlayerState == PlayerState.STARTED || mPlayerState == PlayerState.STARTING)) {
            setVolume(1.0f);
            setVideoVisibility(1);
        } else if (visibility == View.INVISIBLE && (mPlayerState == PlayerState.STARTED || mPlayerState == PlayerState.STARTING)) {
            setVolume(0f);
            setVideoVisibility(0);
        } else if (visibility == View.GONE) {
            mRequestedVideoUri = uri;
            if (DEBUG) Log.d(LOG_TAG, "visibility == GONE, mCurrentVideoUri: "+mCurrentVideoUri);
            return;
        }
        if (mPlayerState == PlayerState.STARTED) {
            if (!isPlaying()) {
                if (DEBUG) Log.d(LOG_TAG, "mPlayerState="+mPlayerState+" but isPlaying()="+isPlaying());
            }
            else if (uri.equals(mCurrentVideoUri)) // no-op
                return;
            // Also reached when STARTED but not playing, so the same URI is prepared again.
            stopVideo();
        }
        else if (mPlayerState == PlayerState.STARTING) {
            mRequestedVideoUri = uri;
            return;
        }
        mCurrentVideoUri = uri;
        mRequestedVideoUri = null;
        mPlayerState = PlayerState.STARTING;
        if (DEBUG) Log.d(LOG_TAG, "setting videoURI to "+mCurrentVideoUri);
        super.setVideoURI(mCurrentVideoUri);
        super.start();
    }

    private void stopVideo() {
        if (DEBUG) Log.d(LOG_TAG, "stopVideo(): mPlayerState="+mPlayerState);
        // mRequestedVideoUri is left as is, so a deferred URI still starts when the view is next
        // shown.
        mPlayerState = PlayerState.STOPPED;
        super.stopPlayback();
    }

}
