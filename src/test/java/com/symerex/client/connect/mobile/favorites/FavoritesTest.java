/*
 * Checks the watchlist button of a movie's details screen against the favourites tab and against
 * the favourites stored on the server. The test adds the movie, reads the server list, and checks
 * the favourites screen. It then opens the movie from that screen, removes it, and checks both
 * again. waitFor lets the app run in 100 ms steps until the expected text appears.
 * serverFavourites reads the server copy with a bearer token for the same subscriber the test
 * signs in as. WatchlistSignedOutTest reuses both helpers.
 */
package com.symerex.client.connect.mobile.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.mobile.Browsing;
import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.rest.data.FavoriteListItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class FavoritesTest extends CarrierPhone {

    /** The watchlist button of a movie adds it to the favourites tab and the server, and removes it. */
    @Test
    public void watchlistButtonAddsAndRemovesAFavourite() throws Exception {
        // The subscriber already has one favourite on the server, sr_harbor_lights, which every
        // server assertion below expects first.
        signedInEarlier("14255550101");
        Start app = new Start();
        Browsing.home(app);
        // The deep link opens the movie's details screen directly. The button text only appears
        // once the details have loaded, hence the wait.
        app.act("link:symerex://tmobiletvhd/movie/mv_night_signal");
        waitFor(app, "Add to Watchlist");
        app.act("tap:Add to Watchlist");
        waitFor(app, "Remove from Watchlist");
        // A new favourite is appended after the existing one, so the order is part of the check.
        assertEquals("[sr_harbor_lights, mv_night_signal]", serverFavourites().toString());

        app.act("link:symerex://tmobiletvhd/favorites");
        String favourites = waitFor(app, "Night Signal");
        assertTrue(favourites, favourites.contains("Harbor Lights"));

        // Opening the movie from the favourites list proves that the list item leads back to the
        // same details screen.
        app.act("tap:Night Signal");
        waitFor(app, "Remove from Watchlist");
        app.act("tap:Remove from Watchlist");
        waitFor(app, "Add to Watchlist");
        assertEquals("[sr_harbor_lights]", serverFavourites().toString());
        app.act("link:symerex://tmobiletvhd/favorites");
        favourites = waitFor(app, "Harbor Lights");
        assertFalse(favourites, favourites.contains("Night Signal"));
    }

    /** Lets the app run until the screen shows the text (screens load from the server), at most 30 s. */
    public static String waitFor(Start app, String text) throws Exception {
        // At most 300 steps of 100 ms, which is 30 s. The loop stops as soon as the text shows.
        for (int i = 0; i < 300 && !app.screen().contains(text); i++) {
            app.settle(100);
        }
        // Once the steps run out, this fails with the whole screen as its message.
        assertTrue(app.screen(), app.screen().contains(text));
        return app.screen();
    }

    /** The favourites of the signed-in subscriber as the server keeps them. */
    static List<String> serverFavourites() {
        List<String> ids = new ArrayList<String>();
        // The token comes from the test backend for the same subscriber number signedInEarlier
        // uses. A different number would read another subscriber's list.
        String bearer = "Bearer " + server.Backend.accessTokenFor("14255550101");
        for (FavoriteListItem item : AppManager.getModels().getSecureRestConnector()
                .getPrefService(RuntimeEnvironment.getApplication()).getFavorites(bearer, "p_1001").favoritelist_items) {
            ids.add(item.ref_id);
        }
        return ids;
    }
}
