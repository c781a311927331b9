/*
 * Sends a movie playing full screen to a TV route and checks the soft-remote notification along
 * with its pause action. After a "tv:" act naming the TV, the movie is opened by deep link and
 * started from its details screen, and the TV is picked from the player's device list. The test
 * then asks the selected MediaRouter route for its playback state and reads the single posted
 * notification from Robolectric's NotificationManager shadow. The shadows in @Config stand in for
 * the image library, because the notification waits for the decoded artwork.
 */
package com.symerex.client.connect.core.media.softremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouter;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.media.PlaybackPhone;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The phone also has Fresco's native libraries (this host cannot load them): the notification waits for the artwork. */
// the notification shows once the item's artwork is decoded
@Config(shadows = {Start.FrescoMemory.class, Start.FrescoBitmaps.class})
public class SoftRemoteTest extends PlaybackPhone {

    /**
     * A movie playing full screen goes to the TV chosen from the player's device list: the TV plays it, the soft-remote
     * notification shows its title, and the notification's pause action pauses the TV, which it then offers to play.
     */
    @Test
    public void playingOnTheTvShowsTheNotificationWhosePauseActionPausesTheTv() throws Exception {
        Start app = launchSignedIn();
        app.act("tv:Living Room TV");
        app.act("link:symerex://tmobiletvhd/movie/mv_night_signal_trailer");
        app.settle(2000);
        app.act("tap:#details_btn");
        awaitScreen(app, "Play on TV", 5000);
        app.act("tap:#playback_btn_multiscreen");
        app.act("tap:Living Room TV");
        // The assertion after the wait checks the returned screen, so a wait that ends without the
        // notification line still fails here.
        String screen = awaitScreen(app, "-- notification: Night Signal (Trailer)", 5000);
        assertTrue(screen, screen.contains("-- notification: Night Signal (Trailer)"));
        // The selected route must be the TV chosen in the player, and it must report PLAYING for
        // its item.
        MediaRouter.RouteInfo tv = MediaRouter.getInstance(app.current()).getSelectedRoute();
        assertEquals("Living Room TV", tv.getName());
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PLAYING, state(tv));

        Notification notification = notification();
        // The first action is the play/pause toggle, which shows the pause icon while the TV
        // plays.
        assertEquals(R.drawable.remote_btn_pause_norm, notification.actions[0].icon);
        // Sending the action's PendingIntent stands for a tap on it. After a second the TV must
        // report PAUSED, and the notification, read again, must show the play icon.
        notification.actions[0].actionIntent.send();
        app.settle(1000);
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PAUSED, state(tv));
        assertEquals(R.drawable.remote_btn_play_norm, notification().actions[0].icon);
    }

    // Fails unless exactly one notification is posted, so a duplicate or a missing post shows up
    // here rather than as a wrong action or icon.
    private static Notification notification() {
        List<Notification> notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    /** What the TV says of the item it has. */
    private static int state(MediaRouter.RouteInfo tv) {
        // A one-element array carries the status out of the anonymous callback, because a local
        // variable it captures must be effectively final.
        final Bundle[] status = new Bundle[1];
        // Sends a remote-playback GET_STATUS request to the route and keeps the item status from
        // the reply. status[0] is read straight after sendControlRequest returns, so the callback
        // must have run by then.
        tv.sendControlRequest(new Intent(MediaControlIntent.ACTION_GET_STATUS).addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK),
                new MediaRouter.ControlRequestCallback() {
                    @Override
                    public void onResult(Bundle data) {
                        status[0] = data.getBundle(MediaControlIntent.EXTRA_ITEM_STATUS);
                    }
                });
        return MediaItemStatus.fromBundle(status[0]).getPlaybackState();
    }
}
