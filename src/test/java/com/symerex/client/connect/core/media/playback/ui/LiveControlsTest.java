/*
 * Opens a live channel by deep link in a signed-in session and brings up the full-screen controls
 * with PlayerControlsTest.showControls. It then taps Close and checks two things: the player is
 * gone, and the last stream call the backend logged for the profile is "channel stop 200". The log
 * is read straight after the tap, so the stop must already have been sent by then.
 */
package com.symerex.client.connect.core.media.playback.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.core.media.PlaybackPhone;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

import java.util.List;

import server.Backend;

public class LiveControlsTest extends PlaybackPhone {

    /** The full-screen controls of a live channel close the player, which ends the stream session. */
    @Test
    public void closeEndsLivePlayback() throws Exception {
        Start app = launchSignedIn();
        app.act("link:symerex://tmobiletvhd/playback?media_type=LIVE&id=ch_metro_news");
        awaitScreen(app, "Metro News Live", 8000);
        app.settle(2500);

        PlayerControlsTest.showControls(app);
        app.act("tap:Close");
        // Any of three outcomes counts as closed: no current activity, an activity that is
        // finishing, or a screen that no longer shows the channel title.
        assertTrue(app.screen(), app.current() == null || app.current().isFinishing() || !app.screen().contains("Metro News Live"));
        List<String> calls = Backend.streamCalls(PROFILE);
        // Only the last entry is checked, so earlier calls such as the one that started the stream
        // don't affect the result; on failure the whole list is printed.
        assertEquals(calls.toString(), "channel stop 200", calls.get(calls.size() - 1));
    }
}
