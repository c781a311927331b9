/*
 * Opens the Live tab, taps a program in the guide and checks its details, then taps the channel
 * name and checks the channel's details. Both screens must show Courtside as LIVE. This holds only
 * while the clock that GuideDevice fixes keeps the program on air.
 */
package com.symerex.client.connect.mobile.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.epg.GuideDevice;

import org.junit.Test;

/**
 * A program tapped in the live guide opens its details (TVGuide.getProgram, then its channel
 * from EpgData); the channel name opens the channel's details with the program airing now. The guide's device keeps
 * the app's clock inside the half hour the backend laid its schedules out from, so Courtside stays on air.
 */
public class DetailsProgramTest extends GuideDevice {

    @Test
    public void programFromTheGuideShowsItsChannelAndLinksToTheChannelDetails() throws Exception {
        Start app = Screens.home();
        app.act("tap:Live");
        // The guide's rows load after the tab opens, so the tap waits for Courtside to appear.
        Screens.showing(app, "Courtside");
        app.act("tap:Courtside");
        String program = Screens.showing(app, "Basketball talk and analysis.");
        assertEquals(program, DetailsProgramActivity.class, app.current().getClass());
        assertTrue(program, program.contains("LIVE\n  Courtside\n"));
        // The channel's name and number come before the program's description; these come from the
        // channel that is looked up for the program.
        assertTrue(program, program.contains("Arena Sports 1\n  Ch 2\n  Basketball talk and analysis."));

        app.act("tap:Arena Sports 1");
        String channel = Screens.showing(app, "Courtside");
        assertEquals(channel, DetailsChannelActivity.class, app.current().getClass());
        assertTrue(channel, channel.contains("LIVE\n  Courtside\n"));
        // The channel screen shows the channel's own description in place of the program's.
        assertTrue(channel, channel.contains("Arena Sports 1\n  Ch 2\n  Live sport all day."));
    }
}
