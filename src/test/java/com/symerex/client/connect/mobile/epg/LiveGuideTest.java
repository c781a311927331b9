/*
 * Checks the Live tab's now-playing rows and the full guide opened from it, against a fixed
 * schedule. Every row is asserted as the channel name followed by the indented program title. The
 * guide's first time labels are derived from the current half-hour slot, as the app computes them.
 * Scrolling the guide's horizontal time line then brings in later programs and drops earlier ones.
 */
package com.symerex.client.connect.mobile.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.HorizontalScrollView;

import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

import java.util.Date;

/**
 * The live tab and the full guide, on programs.json: every schedule is laid out from three hours before the current
 * half hour, so what is on now is fixed (Kids Zone is off air until the next half hour).
 */
public class LiveGuideTest extends GuideDevice {

    @Test
    public void liveTabListsTheChannelsWithTheProgramOnNowAndTheFullGuideScrollsToLaterPrograms() throws Exception {
        Start app = new Start();
        home(app);
        openTab(app, "Live");
        // Each row reads as the channel line, then the program line indented by two spaces. Kids
        // Zone shows the placeholder because nothing airs on it in the current slot.
        String live = app.screen();
        assertTrue(live, live.contains("Metro News Live\n  Metro Morning\n") && live.contains("Arena Sports 1\n  Courtside\n")
                && live.contains("Skyline TV\n  Harbor Lights\n") && live.contains("Cinema One\n  Night Signal\n")
                && live.contains("Tunes TV\n  Top Twenty\n") && live.contains("Kids Zone\n  To be announced\n"));

        app.act("tap:Full TV guide");
        assertEquals(FullGuideActivity.class, app.current().getClass());
        String guide = app.screen();
        long now = DateTimeHelper.getCurrentTimeSeconds();
        // The current half-hour slot, rounded down. For example, 3700 s gives 3600.
        long slot = now - now % 1800;
        // time slots from the current half hour; a program that began before it shows in its first cell
        assertTrue(guide, guide.contains(DateTimeHelper.getTimeInFormatHMMA(new Date(slot * 1000L)) + "\n  "
                + DateTimeHelper.getTimeInFormatHMMA(new Date((slot + 1800) * 1000L))));
        // The leading "4" is the channel number drawn in the guide row. Business Hour starts later
        // than the first visible cells, so it must not be on screen yet.
        assertTrue(guide, guide.contains("4  Cinema One\n  Night Signal\n")
                && guide.contains("Metro Morning") && !guide.contains("Business Hour"));

        // a hundred minutes later along the time line
        ((HorizontalScrollView) app.find("#epg_time_scroll")).scrollBy(400, 0);
        String later = app.screen();
        // After the scroll, Metro Morning has left the view on the left, while Business Hour and
        // Weather Watch have come in.
        assertTrue(later, later.contains("Business Hour") && later.contains("Weather Watch") && !later.contains("Metro Morning"));
    }
}
