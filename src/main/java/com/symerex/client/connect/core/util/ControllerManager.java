/*
 * Tracks the media routes that offer remote playback and the one the user picked, through a lazily
 * fetched MediaRouter and a single callback added by startDeviceDiscovery. Added or removed routes
 * become list-changed notices. Selecting a non-default route records it and announces the
 * connection change. It then either creates a ChromecastPlayback and reports authentication, or
 * reports failure and selects the phone's default route again. Unselecting the connected route
 * clears both the device and the playback connection.
 */
package com.symerex.client.connect.core.util;

import android.content.Context;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouter;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.secondscreen.ChromecastPlayback;
import com.symerex.client.connect.core.secondscreen.generic.IRemotePlayback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps track of the TV devices (media routes offering remote playback) the app can send
 * playback to, and of the one the user connected to. Listeners hear of list and connection
 * changes, and whether the connected device accepted this app as its controller
 * (authenticated: it takes remote playback requests).
 */
public class ControllerManager {
    public static final String TAG = ControllerManager.class.getSimpleName();

    public enum ControllerEvent {
        EVENT_CONTROLLER_DEVICE_LIST_CHANGED,
        EVENT_CONTROLLER_DEVICE_CONNECTION_CHANGED,
        EVENT_CONTROLLER_DEVICE_AUTHENTICATED,
        EVENT_CONTROLLER_AUTHENTICATION_FAILURE
    }

    /**
     * notifyListeners ignores the returned value, so every listener hears every event whatever the
     * others return.
     */
    public interface ControllerListener {
        /**
         * @return true when the event was handled
         */
        boolean onControllerChanged(ControllerEvent controllerEvent);
    }

    private static ControllerManager mInstance;

    /**
     * Copy-on-write so that notifyListeners can keep iterating while a listener registers or
     * unregisters from inside its own callback.
     */
    private final List<ControllerListener> mListeners = new CopyOnWriteArrayList<ControllerListener>();
    private MediaRouter mMediaRouter;
    private boolean mIsDiscovering;
    /**
     * Set from a selected non-default route until that route is unselected. mMessageConnection is
     * non-null only while this is set, and only for routes that take remote playback.
     */
    private MediaRouter.RouteInfo mConnectedDevice;
    private IRemotePlayback mMessageConnection;

    private final MediaRouter.Callback mRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            notifyListeners(ControllerEvent.EVENT_CONTROLLER_DEVICE_LIST_CHANGED);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            notifyListeners(ControllerEvent.EVENT_CONTROLLER_DEVICE_LIST_CHANGED);
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            onDeviceSelected(route);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            // Only the route this class recorded counts; unselecting any other route, such as the
            // default one, changes nothing.
            if (mConnectedDevice != null && route == mConnectedDevice) {
                MobiLog.getLog().d(TAG, "disconnected from {}", route.getName());
                mConnectedDevice = null;
                mMessageConnection = null;
                notifyListeners(ControllerEvent.EVENT_CONTROLLER_DEVICE_CONNECTION_CHANGED);
            }
        }
    };

    private ControllerManager() {
    }

    public static synchronized ControllerManager getInstance() {
        if (mInstance == null) {
            mInstance = new ControllerManager();
        }
        return mInstance;
    }

    public void registerListener(ControllerListener listener) {
        // Null and listeners already registered are ignored, so each listener is told of an event
        // at most once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(ControllerListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Starts watching the media routes, once per process.
     */
    public void startDeviceDiscovery(Context context) {
        // Later calls do nothing, even with another context. The list-changed notice lets
        // listeners read routes the router already knew before the callback was added.
        if (!mIsDiscovering) {
            mIsDiscovering = true;
            getRouter(context).addCallback(mRouterCallback);
            notifyListeners(ControllerEvent.EVENT_CONTROLLER_DEVICE_LIST_CHANGED);
        }
    }

    /**
     * The TV devices that take remote playback (the phone's own route is not one of them).
     */
    public List<MediaRouter.RouteInfo> getDevices() {
        MediaRouter router = getRouter(AppManager.getContext());
        List<MediaRouter.RouteInfo> devices = new ArrayList<MediaRouter.RouteInfo>();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            // A fresh list is built from the router's current routes on every call, in the
            // router's order.
            if (route != router.getDefaultRoute()
                    && route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                devices.add(route);
            }
        }
        return devices;
    }

    /**
     * The multi-screen icon and device list are offered when there is a device to choose.
     */
    public boolean shouldShowDeviceList() {
        // Rebuilds the device list each time it is asked.
        return !getDevices().isEmpty();
    }

    public void connectToDevice(MediaRouter.RouteInfo device) {
        if (device != null) {
            MobiLog.getLog().d(TAG, "connecting to {}", device.getName());
            // This only asks the router to select the route; the device is recorded later, when
            // the router calls onRouteSelected.
            getRouter(AppManager.getContext()).selectRoute(device);
        }
    }

    public boolean isDeviceConnected() {
        return mConnectedDevice != null;
    }

    /**
     * @return true when a device is connected and takes remote playback requests
     */
    public boolean hasReadyRemoteDevice() {
        return mConnectedDevice != null && mMessageConnection != null;
    }

    /**
     * @return the connected device's name, or null when none is connected
     */
    public String getCurrentRouteName() {
        return mConnectedDevice != null ? mConnectedDevice.getName() : null;
    }

    /**
     * @return the id of the selected route, which is the phone's own route when no device is
     * connected
     */
    public String getConnectedDeviceID() {
        return getSelectedDevice().getId();
    }

    public MediaRouter.RouteInfo getSelectedDevice() {
        return getRouter(AppManager.getContext()).getSelectedRoute();
    }

    /**
     * @return the remote playback connection of the connected device, or null when there is none
     */
    public IRemotePlayback getMessageConnection() {
        return mMessageConnection;
    }

    private void onDeviceSelected(MediaRouter.RouteInfo route) {
        MediaRouter router = getRouter(AppManager.getContext());
        // Going back to the phone's route is not a connection; the unselect callback for the
        // previous device has already cleared it.
        if (route == router.getDefaultRoute()) {
            return;
        }
        mConnectedDevice = route;
        // Cleared first so that listeners of the connection change see hasReadyRemoteDevice as
        // false until the check below has run.
        mMessageConnection = null;
        notifyListeners(ControllerEvent.EVENT_CONTROLLER_DEVICE_CONNECTION_CHANGED);

        // Without the remote playback category the app goes back to the phone's route. The router
        // then unselects this route, and onRouteUnselected clears the device just recorded.
        if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
            mMessageConnection = new ChromecastPlayback(route);
            notifyListeners(ControllerEvent.EVENT_CONTROLLER_DEVICE_AUTHENTICATED);
        } else {
            MobiLog.getLog().w(TAG, "{} does not take remote playback", route.getName());
            notifyListeners(ControllerEvent.EVENT_CONTROLLER_AUTHENTICATION_FAILURE);
            router.selectRoute(router.getDefaultRoute());
        }
    }

    private MediaRouter getRouter(Context context) {
        if (mMediaRouter == null) {
            // Fetched on first use with whatever context the caller passes, then reused for every
            // later call.
            mMediaRouter = MediaRouter.getInstance(context);
        }
        return mMediaRouter;
    }

    private void notifyListeners(ControllerEvent event) {
        for (ControllerListener listener : mListeners) {
            listener.onControllerChanged(event);
        }
    }
}
