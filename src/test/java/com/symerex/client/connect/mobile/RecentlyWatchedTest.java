/*
 * Plays part of a purchased movie, leaves the player, and then checks two things: the server's
 * recents list shows the movie first, and the movie resumes past where it stopped. serverPosition
 * reads the stored position through the app's own REST connector, so the test sees what the server
 * kept rather than what the screen shows.
 */
package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.mobile.details.DetailsMovieActivity;
import com.symerex.client.connect.mobile.favorites.FavoritesTest;
import com.symerex.client.rest.data.RecentsListItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RecentlyWatchedTest extends CarrierPhone {

    /** Part of a movie watched and stopped is listed as recently watched, and plays on from where it stopped. */
    @Test
    public void partlyWatchedMovieIsListedAndResumesWhereItStopped() throws Exception {
        // the location check before playback reads the network's country
        inCountry("us");
        signedInEarlier("14255550101");
        alexsPurchases();
        Start app = new Start();
        Browsing.home(app);
        app.act("link:symerex://tmobiletvhd/movie/mv_glass_harbor");
        FavoritesTest.waitFor(app, "Add to Watchlist");
        // The play button on the movie's details screen; ten seconds of running lets playback
        // report a position before back leaves the player.
        app.act("tap:#details_btn");
        app.settle(10000);
        app.act("back");
        long stopped = serverPosition("mv_glass_harbor");
        // The 5 to 60 s range allows for the player's start-up time while proving a position was
        // saved; serverPosition's -1 for a missing title fails here.
        assertTrue("stopped at " + stopped, stopped >= 5 && stopped < 60);

        app.act("link:symerex://tmobiletvhd/recently_watched");
        String recents = FavoritesTest.waitFor(app, "Glass Harbor");
        // The title watched last must come before the one watched earlier.
        assertTrue(recents, recents.indexOf("Glass Harbor") < recents.indexOf("The Lighthouse Keeper"));

        // the latest title's picture plays it again
        app.act("tap:#cell_area_thumb");
        app.settle(3000);
        assertEquals(DetailsMovieActivity.class, app.current().getClass());
        app.act("back");
        long again = serverPosition("mv_glass_harbor");
        // Resuming from the stored position and playing on must leave a larger position on the
        // server.
        assertTrue(stopped + " then " + again, again > stopped);
    }

    /** The position the server keeps for the title, in seconds. */
    private static long serverPosition(String refId) {
        // A token the backend issues for the signed-in number; the recents are read for 'p_1001'
        // with no further filter.
        String bearer = "Bearer " + server.Backend.accessTokenFor("14255550101");
        for (RecentsListItem item : AppManager.getModels().getSecureRestConnector()
                .getPrefService(RuntimeEnvironment.getApplication()).getRecents("p_1001", bearer, null).recentslist_items) {
            if (refId.equals(item.ref_id)) {
                return item.current_stream_position;
            }
        }
        return -1;
    }
}
