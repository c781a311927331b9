// Stand-in for android.support.v7.media.MediaRouter (mediarouter-v7 is not served by Maven Central).
// It knows the device's own default route and no receiver devices; a caller or test adds one with
// addRoute(id, name, controlCategories...) (and takes it away with removeRoute), which the registered callbacks
// hear about. A route with CATEGORY_REMOTE_PLAYBACK answers the remote playback requests (play, pause, resume,
// stop, get status) the way a receiver would, keeping one session with one item and its position; nothing is
// sent to any device. Results are delivered at once, on the calling thread.
package android.support.v7.media;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {

    private static MediaRouter sInstance;

    private final RouteInfo mDefaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone",
            Arrays.asList(MediaControlIntent.CATEGORY_LIVE_AUDIO, MediaControlIntent.CATEGORY_LIVE_VIDEO));
    private final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private final List<Callback> mCallbacks = new ArrayList<Callback>();
    private RouteInfo mSelectedRoute = mDefaultRoute;
    private MediaSessionCompat mMediaSession;

    private MediaRouter() {
        mRoutes.add(mDefaultRoute);
    }

    /**
     * The context is ignored, and any thread may call this in the stub; the library throws on a
     * null context and off the main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public synchronized RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    public synchronized List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<RouteInfo>(mRoutes));
    }

    /**
     * A null or unknown route is ignored silently here, whereas the library throws on a null route
     * and requires the main thread.
     */
    public void selectRoute(RouteInfo route) {
        RouteInfo old;
        synchronized (this) {
            if (!mRoutes.contains(route) || route == mSelectedRoute) {
                return;
            }
            old = mSelectedRoute;
            mSelectedRoute = route;
        }
        for (Callback callback : callbacks()) {
            callback.onRouteUnselected(this, old);
            callback.onRouteSelected(this, route);
        }
    }

    public synchronized void setMediaSessionCompat(MediaSessionCompat mediaSession) {
        mMediaSession = mediaSession;
    }

    public synchronized void addCallback(Callback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public synchronized void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /** Makes a receiver device known (the stand-in discovers none by itself). */
    public RouteInfo addRoute(String id, String name, String... controlCategories) {
        RouteInfo route = new RouteInfo(id, name, Arrays.asList(controlCategories));
        synchronized (this) {
            mRoutes.add(route);
        }
        for (Callback callback : callbacks()) {
            callback.onRouteAdded(this, route);
        }
        return route;
    }

    /** Forgets a route added with addRoute; if it was selected, the default route is selected again. */
    public void removeRoute(RouteInfo route) {
        if (route == mDefaultRoute) {
            return;
        }
        if (route == getSelectedRoute()) {
            selectRoute(mDefaultRoute);
        }
        synchronized (this) {
            if (!mRoutes.remove(route)) {
                return;
            }
        }
        for (Callback callback : callbacks()) {
            callback.onRouteRemoved(this, route);
        }
    }

    private synchronized List<Callback> callbacks() {
        return new ArrayList<Callback>(mCallbacks);
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public abstract static class ControlRequestCallback {
        public void onResult(Bundle data) {
        }

        public void onError(String error, Bundle data) {
        }
    }

    public static final class RouteInfo {
        private static final int VOLUME_MAX = 20;
        private static int sNextSession = 1;

        public final String mUniqueId;
        public final String mName;
        private final List<String> mControlCategories;
        private int mVolume = VOLUME_MAX / 2;

        // the remote playback session of this route: one item at a time
        private String mSessionId;
        private String mItemId;
        private int mItemState;
        private long mPosition;
        private long mPlayingSince;

        RouteInfo(String uniqueId, String name, List<String> controlCategories) {
            mUniqueId = uniqueId;
            mName = name;
            mControlCategories = controlCategories;
        }

        public String getId() {
            return mUniqueId;
        }

        public String getName() {
            return mName;
        }

        public boolean supportsControlCategory(String category) {
            return mControlCategories.contains(category);
        }

        public synchronized int getVolume() {
            return mVolume;
        }

        /**
         * The stub stores the clamped value (0 to 20) at once. The library only sends the request
         * to the route's provider, and getVolume changes once the provider reports back.
         */
        public synchronized void requestSetVolume(int volume) {
            mVolume = Math.max(0, Math.min(VOLUME_MAX, volume));
        }

        public synchronized void requestUpdateVolume(int delta) {
            requestSetVolume(mVolume + delta);
        }

        /**
         * Answers a remote playback request. PLAY starts a new session with the intent's data and start position
         * (EXTRA_ITEM_CONTENT_POSITION, ms) and returns its session id, item id and item status; GET_STATUS
         * returns the item status; PAUSE, RESUME and STOP must name the current session and return its id.
         */
        public void sendControlRequest(Intent intent, ControlRequestCallback callback) {
            Bundle result = new Bundle();
            String error = null;
            synchronized (this) {
                String action = intent.getAction();
                String session = intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID);
                if (!supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                        || !intent.hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                    error = "Request not supported by " + mName;
                } else if (MediaControlIntent.ACTION_PLAY.equals(action)) {
                    if (intent.getData() == null) {
                        error = "No content to play";
                    } else {
                        // The counter is static, so session and item numbers keep rising across
                        // all routes: the first play anywhere gives session-1, the next session-2.
                        int number = sNextSession++;
                        mSessionId = "session-" + number;
                        mItemId = "item-" + number;
                        mItemState = MediaItemStatus.PLAYBACK_STATE_PENDING;
                        mPosition = Math.max(0, intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0));
                        setItemState(MediaItemStatus.PLAYBACK_STATE_PLAYING);
                        putItem(result);
                    }
                } else if (mSessionId == null || (session != null && !session.equals(mSessionId))) {
                    error = "No such session";
                } else if (MediaControlIntent.ACTION_GET_STATUS.equals(action)) {
                    putItem(result);
                } else if (MediaControlIntent.ACTION_PAUSE.equals(action)) {
                    setItemState(MediaItemStatus.PLAYBACK_STATE_PAUSED);
                    result.putString(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
                } else if (MediaControlIntent.ACTION_RESUME.equals(action)) {
                    setItemState(MediaItemStatus.PLAYBACK_STATE_PLAYING);
                    result.putString(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
                } else if (MediaControlIntent.ACTION_STOP.equals(action)) {
                    result.putString(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
                    mSessionId = null;
                    mItemId = null;
                } else {
                    error = "Unknown request " + action;
                }
            }
            if (callback != null) {
                if (error != null) {
                    callback.onError(error, null);
                } else {
                    callback.onResult(result);
                }
            }
        }

        /**
         * While playing, the position is extrapolated from the wall clock. For example, a session
         * that started at 5000 ms and is queried 3000 ms later reports 8000, while a paused item
         * keeps the value frozen by setItemState.
         */
        private long position() {
            return mItemState == MediaItemStatus.PLAYBACK_STATE_PLAYING
                    ? mPosition + System.currentTimeMillis() - mPlayingSince : mPosition;
        }

        private void setItemState(int state) {
            mPosition = position();
            mPlayingSince = System.currentTimeMillis();
            mItemState = state;
        }

        private void putItem(Bundle result) {
            result.putString(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
            result.putString(MediaControlIntent.EXTRA_ITEM_ID, mItemId);
            result.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS,
                    new MediaItemStatus.Builder(mItemState).setContentPosition(position()).build().asBundle());
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
