/*
 * Drives playback on a media-router route through remote-playback control intents. play sends the
 * content URI and start position and, when the route answers, stores the session and item ids from
 * the reply. pause, resume and stop reuse the session id, and getMetadata uses both ids, so all of
 * them answer null until a play has succeeded. Every reply is turned into a RemotePlayerMetadata
 * for the caller's callback, or null when the route refuses. Volume and mute act on the route
 * directly.
 */
package com.symerex.client.connect.core.secondscreen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouter;

import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.secondscreen.generic.IRemotePlayback;
import com.symerex.client.connect.core.secondscreen.generic.RemotePlayerMetadata;

/**
 * Remote playback on a Chromecast (or any route offering remote playback), driven through the
 * media router's remote-playback control requests. The session and item ids of the last play
 * request address the later pause, resume, stop and status requests.
 */
public class ChromecastPlayback implements IRemotePlayback {
    private static final String TAG = ChromecastPlayback.class.getSimpleName();

    /** control category published by Cast receiver routes */
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private final MediaRouter.RouteInfo mRoute;
    private String mSessionId;
    private String mItemId;
    /**
     * -1 means no volume has been saved, so unmuting before any mute leaves the volume alone.
     */
    private int mVolumeBeforeMute = -1;

    public ChromecastPlayback(MediaRouter.RouteInfo route) {
        mRoute = route;
    }

    /**
     * @return true for a Chromecast route
     */
    public static boolean isThisTypeOfRoute(MediaRouter.RouteInfo routeInfo) {
        // A null route gives false.
        return routeInfo != null && routeInfo.supportsControlCategory(CATEGORY_CAST);
    }

    public MediaRouter.RouteInfo getRoute() {
        return mRoute;
    }

    @Override
    public void play(String contentUri, long positionSec, final GetRemotePlayerMetadataCallback callback) {
        Intent intent = new Intent(MediaControlIntent.ACTION_PLAY);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        intent.setData(Uri.parse(contentUri));
        // The extra is in milliseconds: a start at 90 seconds is sent as 90000.
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, positionSec * 1000L);
        // Only this call passes true, so only a play reply replaces the stored session and item
        // ids.
        send(intent, callback, true);
    }

    @Override
    public void pause(GetRemotePlayerMetadataCallback callback) {
        sendSessionRequest(MediaControlIntent.ACTION_PAUSE, callback);
    }

    @Override
    public void resume(GetRemotePlayerMetadataCallback callback) {
        sendSessionRequest(MediaControlIntent.ACTION_RESUME, callback);
    }

    @Override
    public void stop(GetRemotePlayerMetadataCallback callback) {
        sendSessionRequest(MediaControlIntent.ACTION_STOP, callback);
        // The ids are cleared right after sending, whatever the route answers, so later requests
        // answer null even if the stop is refused.
        mSessionId = null;
        mItemId = null;
    }

    @Override
    public void getMetadata(GetRemotePlayerMetadataCallback callback) {
        // Without an item the route is not asked, and the callback gets null at once.
        if (mItemId == null) {
            deliver(callback, null);
            return;
        }
        Intent intent = new Intent(MediaControlIntent.ACTION_GET_STATUS);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        intent.putExtra(MediaControlIntent.EXTRA_ITEM_ID, mItemId);
        send(intent, callback, false);
    }

    @Override
    public void updateVolume(int delta) {
        mRoute.requestUpdateVolume(delta);
    }

    @Override
    public void setMute(boolean mute) {
        if (mute) {
            // A volume already at 0 is not saved, so muting twice keeps the level from before the
            // first mute.
            if (mRoute.getVolume() > 0) {
                mVolumeBeforeMute = mRoute.getVolume();
            }
            mRoute.requestSetVolume(0);
        } else if (mVolumeBeforeMute >= 0) {
            mRoute.requestSetVolume(mVolumeBeforeMute);
        }
    }

    private void sendSessionRequest(String action, GetRemotePlayerMetadataCallback callback) {
        if (mSessionId == null) {
            deliver(callback, null);
            return;
        }
        Intent intent = new Intent(action);
        intent.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        intent.putExtra(MediaControlIntent.EXTRA_SESSION_ID, mSessionId);
        send(intent, callback, false);
    }

    private void send(final Intent intent, final GetRemotePlayerMetadataCallback callback, final boolean isPlay) {
        mRoute.sendControlRequest(intent, new MediaRouter.ControlRequestCallback() {
            @Override
            public void onResult(Bundle data) {
                // Bundle.getString returns null for an absent key, so a play reply without ids
                // clears them, and later session requests answer null.
                if (isPlay && data != null) {
                    mSessionId = data.getString(MediaControlIntent.EXTRA_SESSION_ID);
                    mItemId = data.getString(MediaControlIntent.EXTRA_ITEM_ID);
                }
                deliver(callback, toMetadata(data));
            }

            @Override
            public void onError(String error, Bundle data) {
                // A refusal is logged with the action and the route name, and the caller gets
                // null.
                MobiLog.getLog().w(TAG, "{} refused by {}: {}", intent.getAction(), mRoute.getName(), error);
                deliver(callback, null);
            }
        });
    }

    private static RemotePlayerMetadata toMetadata(Bundle data) {
        // A reply with no item status bundle yields null metadata, the same as a refusal.
        Bundle statusBundle = data != null ? data.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS) : null;
        if (statusBundle == null) {
            return null;
        }
        MediaItemStatus status = MediaItemStatus.fromBundle(statusBundle);
        int state = status.getPlaybackState();
        // Buffering and pending count as playing, so an item that is still loading is reported as
        // playing rather than as stopped.
        boolean playing = state == MediaItemStatus.PLAYBACK_STATE_PLAYING
                || state == MediaItemStatus.PLAYBACK_STATE_BUFFERING
                || state == MediaItemStatus.PLAYBACK_STATE_PENDING;
        // Negative positions become 0, and milliseconds are cut to whole seconds: 90500 ms gives
        // 90.
        return new RemotePlayerMetadata(playing, state == MediaItemStatus.PLAYBACK_STATE_PAUSED,
                Math.max(0, status.getContentPosition()) / 1000L);
    }

    private static void deliver(GetRemotePlayerMetadataCallback callback, RemotePlayerMetadata metadata) {
        // A null callback is allowed, and the answer is then dropped.
        if (callback != null) {
            callback.callback(metadata);
        }
    }
}
