/*
 * Checks the live tab and the full guide against a server clock that the test moves forward. The
 * test opens the Live tab at the real time and works out the current half-hour slot once. It then
 * sets ServerClock to instants derived from that slot and switches tabs away and back so the rows
 * are rebuilt, checking each time which program each channel shows. Last, it opens the full guide
 * at the later instant to check the first two labels of its time line.
 */
package com.symerex.client.connect.mobile.epg;

import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.util.ServerClock;

import org.junit.Test;

import java.util.Date;

/**
 * The guide's now-playing and time-window rules as the clock moves on: a row shows the program airing now
 * from the hours already fetched, the next hours are fetched once those are over, and the
 * full guide's time line starts at the current half hour (programs.json as in LiveGuideTest).
 */
public class GuideTimeTest extends GuideDevice {

    @Test
    public void asTimeGoesOnTheRowsFollowWhatIsOnNowAndTheNextHoursAreFetched() throws Exception {
        Start app = new Start();
        home(app);
        openTab(app, "Live");
        long now = DateTimeHelper.getCurrentTimeSeconds();
        // Rounds down to the start of the half hour. For example, now = 3700 gives 3700 % 1800 =
        // 100, so slot = 3600.
        long slot = now - now % 1800;
        // the next half hour, inside the hours already fetched: Night Signal has ended, Kids Zone is on air
        ServerClock.getInstance().setServerTime((slot + 1800 + 60) * 1000L);
        // Leaving the Live tab and opening it again is what makes the rows read the moved clock.
        // Asserting without the round trip would see the old rows.
        openTab(app, "Featured");
        openTab(app, "Live");
        String next = app.screen();
        assertTrue(next, next.contains("Cinema One\n  Paper Crowns\n") && next.contains("Kids Zone\n  Space Cadets\n")
                && next.contains("Metro News Live\n  Metro Morning\n"));

        // three hours later, past the hours fetched: the guide fetches the next ones
        ServerClock.getInstance().setServerTime((slot + 3 * 3600 + 1800 + 60) * 1000L);
        openTab(app, "Featured");
        openTab(app, "Live");
        String later = app.screen();
        assertTrue(later, later.contains("Skyline TV\n  Kitchen Rivals\n") && later.contains("Cinema One\n  The Long Road North\n")
                && later.contains("Kids Zone\n  Space Cadets\n"));

        // and the full guide's time line starts at that half hour
        app.act("tap:Full TV guide");
        String guide = app.screen();
        // Both labels come from the same helper the app formats with, so the expectation does not
        // depend on locale. They are the labels for slot + 3.5 h and slot + 4 h, one after the
        // other.
        assertTrue(guide, guide.contains(DateTimeHelper.getTimeInFormatHMMA(new Date((slot + 3 * 3600 + 1800) * 1000L)) + "\n  "
                + DateTimeHelper.getTimeInFormatHMMA(new Date((slot + 4 * 3600) * 1000L)) + "\n")
                && guide.contains("4  Cinema One\n  The Long Road North\n"));
    }
}
