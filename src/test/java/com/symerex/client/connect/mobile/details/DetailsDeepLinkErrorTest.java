/*
 * Sends two deep links with unknown ids, first a movie and then a channel. Each must open its own
 * details activity with a Page not found dialog, and OK must bring MainActivity back. The second
 * round waits for Featured, so home has loaded again and no dialog text is left.
 */
package com.symerex.client.connect.mobile.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

/**
 * A deep link with an id the server does not know: the details screen shows the deep-link error,
 * and dismissing it goes to the home screen. The VOD screens reach it through displayError, the
 * channel screen through its own EPG failure branch.
 */
public class DetailsDeepLinkErrorTest extends Start.Device {

    @Test
    public void unknownIdShowsPageNotFoundAndDismissingGoesHome() throws Exception {
        Start app = Screens.home();
        app.act("link:symerex://tmobiletvhd/movie/mv_no_such_movie");
        String movie = Screens.showing(app, "Page not found");
        assertEquals(movie, DetailsMovieActivity.class, app.current().getClass());
        // The "-- dialog" marker in the screen text shows that the message is inside a dialog, not
        // laid out on the details page.
        assertTrue(movie, movie.contains("-- dialog\n  Page not found\n"));
        app.act("tap:OK");
        assertEquals(app.screen(), MainActivity.class, app.current().getClass());

        // MainActivity is current again here, so the channel link starts from home just as the
        // movie link did.
        app.act("link:symerex://tmobiletvhd/channel/ch_no_such_channel");
        String channel = Screens.showing(app, "Page not found");
        assertEquals(channel, DetailsChannelActivity.class, app.current().getClass());
        assertTrue(channel, channel.contains("-- dialog\n  Page not found\n"));
        app.act("tap:OK");
        // This waits for the home content, not just the activity, before the last check.
        String home = Screens.showing(app, "Featured");
        assertEquals(home, MainActivity.class, app.current().getClass());
        assertTrue(home, home.contains("Featured") && !home.contains("Page not found"));
    }
}
