/*
 * Signs in a subscriber who holds the sports offer, so the blackout is the only thing that can
 * stop the channel, then opens the program from the Live tab. The details screen must carry the
 * blackout notice. The watch button must raise the Blackout dialog, leave the inline player not
 * playing and send no stream call for that profile.
 */
package com.symerex.client.connect.core.util.blackout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.media.inline.InlinePlaybackFragment;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.details.DetailsProgramActivity;
import com.symerex.client.connect.mobile.epg.GuideDevice;

import org.junit.Test;

import server.Backend;

/**
 * blackout.json: Arena Sports 1 is blacked out for zip codes 98004 and 98005, and the device is in Bellevue, 98004.
 * The signed-in subscriber holds the Sports Pass, so only the blackout keeps the channel from playing.
 */
public class BlackoutTest extends GuideDevice {

    @Test
    public void aChannelBlackedOutInTheUsersAreaShowsTheNoticeAndDoesNotPlay() throws Exception {
        // The paid offer is recorded before sign-in and before Start, so it is already in place
        // when the app first asks the backend.
        Backend.markPaid(Backend.profileIdFor("14255550101"), "offer_sports");
        signedIn("14255550101");
        Start app = new Start();
        home(app);
        openTab(app, "Live");
        app.act("tap:Courtside");
        assertEquals(DetailsProgramActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.screen().contains("This channel is not available in your area right now.\n  Arena Sports 1"));

        app.act("tap:#program_watch_btn");
        String screen = app.screen();
        assertTrue(screen, screen.contains("-- dialog\n  Blackout\n  This channel is not available in your area right now because of a blackout restriction."));
        InlinePlaybackFragment player = (InlinePlaybackFragment) app.current().getFragmentManager().findFragmentById(R.id.inline_fragment);
        // A missing fragment counts as not playing, and so does one that exists but is not
        // playing.
        assertFalse(player != null && player.isPlaying());
        // An empty call log shows the app stopped before asking the server for a stream, not only
        // in its UI.
        assertTrue(Backend.streamCalls(Backend.profileIdFor("14255550101")).isEmpty());
    }
}
