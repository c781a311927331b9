/*
 * Shows and updates a media-style foreground notification that controls playback through
 * SoftRemote. A static updateNotificationService overload for an on-demand item or for a channel
 * and program loads a 400x400 thumbnail with Fresco. When the bitmap arrives, it packs title,
 * subtitle, art and the paused and mute flags into a MediaMetadataCompat and starts this service
 * with an UPDATE intent. onStartCommand sends that intent to updateNotification, which refreshes
 * the media session and calls startForeground with ID 1000. The notification's buttons send
 * PLAY_PAUSE_TOGGLE, STOP and TOGGLE_MUTE intents back to this same service, and those are
 * forwarded to SoftRemote. onCreate sets up audio focus, the media session, the MediaRouter link,
 * the actions and a controller listener, and onDestroy undoes them.
 */
package com.symerex.client.connect.core.media.softremote;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.util.ControllerManager;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.ondemand.OnDemand;
import com.symerex.client.ondemand.OnDemandItem;

public class SoftRemoteNotificationService extends Service implements ControllerManager.ControllerListener {

    /**
     * Size requested for thumbnails in both public overloads.
     */
    private static final int BITMAP_WIDTH = 400;
    private static final int BITMAP_HEIGHT = 400;

    public static final String TAG = SoftRemoteNotificationService.class.getSimpleName();

    /**
     * Created in onCreate and released and set to null in onDestroy, so updateNotification checks
     * it for null before use.
     */
    private MediaSessionCompat mMediaSession;

    private AudioManager mAudioManager;

    /**
     * Built once in onCreate; each update picks the play or pause action and the mute-on or
     * mute-off action to match the current state.
     */
    private NotificationCompat.Action mPlayAction;
    private NotificationCompat.Action mPauseAction;
    private NotificationCompat.Action mStopAction;
    private NotificationCompat.Action mMuteOffStateAction;
    private NotificationCompat.Action mMuteOnStateAction;

    /**
     * Uses the first thumbnail format, or null when there is none. The notification is posted only
     * from the bitmap callback, so it appears after the image has loaded. Episodes show the series
     * name as title and the episode name below it; other items show their own name with an empty
     * subtitle.
     */
    public static void updateNotificationService(final Context context,
            final boolean pausedState, final boolean muteState, final OnDemandItem onDemandItem) {
        String format = null;
        if (onDemandItem.getData().thumbnail_formats.size() > 0) {
            format = onDemandItem.getData().thumbnail_formats.get(0);
        }
        FrescoHelper.loadBitmap(context, onDemandItem.getThumbnailId(), format, BITMAP_WIDTH,
                BITMAP_HEIGHT, new FrescoHelper.BitmapCallback() {
            @Override public void callback(Bitmap bitmap) {

                String title;
                String subTitle;
                if (onDemandItem.getContentType() == OnDemand.ContentType.EPISODE) {
                    title = onDemandItem.getData().series_name;
                    subTitle = onDemandItem.getName();
                } else {
                    title = onDemandItem.getName();
                    subTitle = "";
                }

                SoftRemoteNotificationService.updateNotificationService(context, pausedState, title,
                        subTitle, muteState, bitmap);
            }
        });
    }

    /**
     * Live variant: the program name is the title and the channel name the subtitle. The first
     * element of the channel's format list is cast to String.
     */
    public static void updateNotificationService(final Context context,
            final boolean pausedState, final boolean muteState, final Channel channel,
            final Program program) {
        String format = null;
        if (channel.getThumbnailFormats().size() > 0) {
            format = (String) channel.getThumbnailFormats().get(0);
        }
        FrescoHelper.loadBitmap(context, channel.getThumbnailId(), format, BITMAP_WIDTH,
                BITMAP_HEIGHT, new FrescoHelper.BitmapCallback() {
            @Override public void callback(Bitmap bitmap) {
                final String title = program.getName();
                final String subTitle = channel.getName();

                SoftRemoteNotificationService.updateNotificationService(context, pausedState, title,
                        subTitle, muteState, bitmap);

            }
        });

    }

    /**
     * The paused and mute flags are stored as "true" or "false" strings under custom metadata
     * keys, and updateNotification parses them back with Boolean.valueOf. startService delivers
     * the intent to onStartCommand and creates the service first if it is not running.
     */
    private static void updateNotificationService(final Context context, final boolean isPaused,
            final String title, final String subTitle, final boolean isMute,
            final Bitmap bitmap) {


        // Updating the notification
        Intent mServiceIntent = new Intent(context, SoftRemoteNotificationService.class);
        // Notification update from SoftRemote
        mServiceIntent.setAction("com.symerex.mobiconnect.softremote.notification.UPDATE");

        final MediaMetadataCompat metaData = new MediaMetadataCompat.Builder()
                .putString("pausedState", Boolean.toString(isPaused))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, subTitle)
                .putString("muteState", Boolean.toString(isMute))
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap).build();

        mServiceIntent.putExtra("com.symerex.mobiconnect.softremote.notification.METADATA_EXTRA",
                metaData);

        context.startService(mServiceIntent);
    }

    @Override
    public void onCreate() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested with no listener, and onDestroy abandons it the same way.
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        ComponentName mediaButtonReceiver = new ComponentName(this,
                SoftRemoteBroadcastReceiver.class);

        // Media button events are directed to SoftRemoteBroadcastReceiver.
        mMediaSession = new MediaSessionCompat(this, TAG, mediaButtonReceiver, null);

        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        MediaRouter mMediaRouter = MediaRouter.getInstance(this);
        // Links the session to MediaRouter; onDestroy clears this link again before releasing the
        // session.
        mMediaRouter.setMediaSessionCompat(mMediaSession);

        // play
        mPlayAction = new NotificationCompat.Action(R.drawable.remote_btn_play_norm,
                null, createPendingIntent("com.symerex.mobiconnect.softremote.notification.PLAY_PAUSE_TOGGLE"));

        // pause
        mPauseAction = new NotificationCompat.Action(R.drawable.remote_btn_pause_norm,
                null, createPendingIntent("com.symerex.mobiconnect.softremote.notification.PLAY_PAUSE_TOGGLE"));

        // stop
        mStopAction = new NotificationCompat.Action(R.drawable.remote_btn_stop_norm,
                null, createPendingIntent("com.symerex.mobiconnect.softremote.notification.STOP"));

        // toggle mute
        mMuteOffStateAction = new NotificationCompat.Action(R.drawable.remote_btn_mute_off_norm,
                null, createPendingIntent("com.symerex.mobiconnect.softremote.notification.TOGGLE_MUTE"));
        // Play and pause, like both mute states, share one intent action and differ only in icon,
        // so the service just toggles and the next update picks the icon.
        mMuteOnStateAction = new NotificationCompat.Action(R.drawable.remote_btn_mute_on_norm,
                null, createPendingIntent("com.symerex.mobiconnect.softremote.notification.TOGGLE_MUTE"));

        // Unregistered in onDestroy; onControllerChanged may stop the service.
        ControllerManager.getInstance().registerListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    private PendingIntent createPendingIntent(String action) {
        Intent pending =
                new Intent(this, SoftRemoteNotificationService.class);
        pending.setAction(action);

        // Every action uses request code 0 and no flags. The intents differ only by action string,
        // which intent matching takes into account, so each button gets its own PendingIntent.
        return PendingIntent.getService(this, 0, pending, 0);
    }

    @Override
    public void onDestroy() {
        ControllerManager.getInstance().unregisterListener(this);

        MobiLog.getLog().i(TAG,
                "SoftRemoteNotificationService => NotificationManager: cancel ID {}",
                1000);
        // Removes the ID 1000 notification that updateNotification posts.
        stopForeground(true);
        MediaRouter mediaRouter = MediaRouter.getInstance(this);
        mediaRouter.setMediaSessionCompat(null);

        if (mMediaSession != null) {
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }

        mAudioManager.abandonAudioFocus(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions are ignored. START_NOT_STICKY keeps the system from recreating the
        // service after its process is killed unless start intents are still pending.
        if ("com.symerex.mobiconnect.softremote.notification.UPDATE".equals(intent.getAction())) {
            updateNotification(intent);
        } else if ("com.symerex.mobiconnect.softremote.notification.PLAY_PAUSE_TOGGLE".equals(intent.getAction())) {
            /* handle pause/resume button from notification panel */
            SoftRemote.getInstance().togglePlayPause();
        } else if ("com.symerex.mobiconnect.softremote.notification.STOP".equals(intent.getAction())) {
            /* handle stop button from notification panel */
            SoftRemote.getInstance().stop(null);

            // stop notification service
            stopSelf();
        } else if ("com.symerex.mobiconnect.softremote.notification.TOGGLE_MUTE".equals(intent.getAction())) {
            /* handle mute button from notification panel */
            SoftRemote.getInstance().toggleMute();
        }
        return START_NOT_STICKY;
    }

    private void updateNotification(Intent intent) {
        // With no metadata or session, the title and text stay empty and both flags stay false, so
        // the pause and mute-off actions are shown and the notification is still posted.
        MediaMetadataCompat metaData = intent.getParcelableExtra
                ("com.symerex.mobiconnect.softremote.notification.METADATA_EXTRA");

        MobiLog.getLog().d(TAG, "update metadata: {}", metaData);

        String title = null;
        String track = null;
        boolean isMuted = false;
        boolean isPaused = false;

        if (mMediaSession != null && metaData != null) {
            title = metaData.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            track = metaData.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
            isMuted = Boolean.valueOf(metaData.getString("muteState"));
            isPaused = Boolean.valueOf(metaData.getString("pausedState"));

            PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
            // These are the transport actions the session advertises to outside controllers.
            builder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat
                    .ACTION_STOP);

            // The position is unknown because playback runs on the remote device; the speed of 1.0
            // applies only while playing.
            PlaybackStateCompat playbackStateCompat = builder.setState(
                    (isPaused ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING),
                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime()).build();

            mMediaSession.setPlaybackState(playbackStateCompat);
            mMediaSession.setMetadata(metaData);

            mMediaSession.setActive(true);
        }

        // Tapping the notification opens the mobile main activity, which is named by class string.
        Intent playCastActivity = new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName
                (getApplicationContext(), "com.symerex.client.connect.mobile.MainActivity"));

        // Show notification
        final NotificationCompat.Builder notification = new android.support.v7.app.NotificationCompat.Builder(this)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_cast_dark)
                .setLargeIcon(metaData != null ? metaData
                        .getBitmap(MediaMetadataCompat.METADATA_KEY_ART) : null)
                .setShowWhen(false)
                .setOngoing(true)
                .setContentTitle(title != null ? title : "")
                .setContentText(track != null ? track : "")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(PendingIntent.getActivity(this, 0, playCastActivity, 0))
                .addAction(isPaused ? mPlayAction : mPauseAction)
                .addAction(mStopAction)
                .addAction(isMuted ? mMuteOnStateAction : mMuteOffStateAction)
                .setStyle(new android.support.v7.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mMediaSession != null ?
                                mMediaSession.getSessionToken() : null));

        // The compact view shows all three actions by index: play/pause (0), stop (1) and mute
        // (2), in the order they were added.
        Notification notificationCompat = notification.build();
        // FLAG_NO_CLEAR keeps a clear-all from removing the notification.
        notificationCompat.flags = Notification.FLAG_NO_CLEAR;

        MobiLog.getLog().i(TAG, "SoftRemoteNotificationService => NotificationManager: " +
                "post notification ID {}", 1000);
        // Reusing ID 1000 on each update replaces the existing notification rather than adding
        // another.
        startForeground(1000, notificationCompat);
    }

    @Override
    public boolean onControllerChanged(ControllerManager.ControllerEvent controllerEvent) {
        // Only a connection change or an authentication failure stops the service; every event
        // returns true.
        switch (controllerEvent) {
            case EVENT_CONTROLLER_DEVICE_CONNECTION_CHANGED:
            case EVENT_CONTROLLER_AUTHENTICATION_FAILURE:
                MobiLog.getLog().d(TAG, "controller change event: {}", controllerEvent);
                // Stop when the controller device connection changes or authentication fails
                stopSelf();
                break;
            default:
                break;
        }
        return true;
    }
}
