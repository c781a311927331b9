/*
 * Checks an item that has no media uploaded. Playback starts with a successful play call but finds
 * no stream, so the player shows the Playback Error alert. After OK, the player must be finishing
 * or no longer in front.
 */
package com.symerex.client.connect.mobile.media.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.core.media.PlaybackPhone;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

import java.util.List;

import server.Backend;

public class PlaybackMediaAlertTest extends PlaybackPhone {

    /** A harmless mistake: an item whose media was never uploaded has no stream; the player shows the media alert. */
    @Test
    public void itemWithoutStreamShowsTheMediaAlert() throws Exception {
        Start app = launchSignedIn();
        app.act("link:symerex://tmobiletvhd/playback?media_type=VOD&id=cl_lost_tape");
        String screen = awaitScreen(app, "Playback Error", 8000);
        assertTrue(screen, screen.contains("The Lost Tape") && screen.contains("Playback Error"));
        List<String> calls = Backend.streamCalls(PROFILE);
        assertEquals("vod play 200", calls.get(0));
        // Either ending call is accepted, because both are valid ways for the session to end.
        assertTrue(calls.toString(), calls.contains("vod abandon 200") || calls.contains("vod stop 200"));
        app.act("tap:OK");
        // Either the player is finishing or another activity is already in front.
        assertTrue(app.current().isFinishing() || !(app.current() instanceof PlaybackActivity));
    }
}
