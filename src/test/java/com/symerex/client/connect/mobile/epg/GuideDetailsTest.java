/*
 * Signs a subscriber in, goes home and opens the Live tab. There it checks that a program opens
 * DetailsProgramActivity, a To be announced slot opens its channel's DetailsChannelActivity, and a
 * later program's Watch live now starts full-screen playback. Each detour ends with back, so the
 * next tap finds its row in the guide. The last check reads the backend's record of stream calls
 * for the subscriber's profile.
 */
package com.symerex.client.connect.mobile.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.details.DetailsChannelActivity;
import com.symerex.client.connect.mobile.details.DetailsProgramActivity;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.media.inline.InlinePlaybackFragment;

import org.junit.Test;

import server.Backend;

import java.util.List;

/** From the guide to a program's details, a channel's details, and live playback (programs.json as in LiveGuideTest). */
public class GuideDetailsTest extends GuideDevice {

    @Test
    public void aProgramOpensItsDetailsOneToBeAnnouncedItsChannelAndWatchLiveStartsTheChannel() throws Exception {
        // The token is saved before new Start(), so the app finds the account when it starts and
        // home() takes the signed-in path.
        signedIn("14255550101");
        Start app = new Start();
        home(app);
        openTab(app, "Live");
        app.act("tap:Harbor Lights");
        assertEquals(DetailsProgramActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.screen().contains("Harbor Lights") && app.screen().contains("A fishing town keeps its secrets."));
        app.act("back");

        // A To be announced slot opens its channel's details, not a program's.
        app.act("tap:To be announced");
        assertEquals(DetailsChannelActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.screen().contains("Kids Zone") && app.screen().contains("Cartoons from morning to night."));
        app.act("back");

        // a later program of the full guide: its details offer to watch the channel live now
        app.act("tap:Full TV guide");
        app.act("tap:World Desk");
        assertTrue(app.screen(), app.screen().contains("World Desk") && app.screen().contains("Watch live now"));
        app.act("tap:Watch live now");
        // The player is the fragment in the activity's inline_fragment container, with R from the
        // core module.
        InlinePlaybackFragment player = (InlinePlaybackFragment) app.current().getFragmentManager().findFragmentById(R.id.inline_fragment);
        // Polls at most 50 times at 100 ms, about 5 s, because playback starts only after the
        // server has opened a stream session.
        for (int i = 0; i < 50 && !player.isPlaying(); i++) {
            app.settle(100);
        }
        // the channel plays full screen, in a stream session the server opened
        assertTrue(player.getCurrentMode() == InlinePlaybackFragment.FULL_SCREEN && player.isPlaying());
        List<String> streams = Backend.streamCalls(Backend.profileIdFor("14255550101"));
        // Only the last recorded call is checked, and it must be a channel play answered with 200.
        assertEquals(streams.toString(), "channel play 200", streams.get(streams.size() - 1));
    }
}
