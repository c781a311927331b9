/*
 * Checks the watchlist button while no one is signed in. Tapping it shows a toast and moves to the
 * sign-in screen. Going back must return to the movie's details with the button unchanged. Both
 * the local favourites model and the server list must be unchanged. The test reuses
 * FavoritesTest's waitFor and serverFavourites helpers.
 */
package com.symerex.client.connect.mobile.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.mobile.Browsing;
import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.details.DetailsMovieActivity;
import com.symerex.client.connect.mobile.login.LoginActivity;

import org.junit.Test;

public class WatchlistSignedOutTest extends CarrierPhone {

    /** Signed out, the watchlist button asks for sign-in; leaving the sign-in screen stores nothing. */
    @Test
    public void watchlistButtonAsksForSignInAndStoresNothing() throws Exception {
        Start app = new Start();
        Browsing.home(app);
        app.act("link:symerex://tmobiletvhd/movie/mv_night_signal");
        FavoritesTest.waitFor(app, "Add to Watchlist");
        // With no session the tap does not add anything. It sends the user to the login screen
        // instead.
        app.act("tap:Add to Watchlist");
        String login = FavoritesTest.waitFor(app, "Sign in with T-Mobile");
        assertTrue(login, login.contains("-- toast: Please sign in to use your watchlist."));
        assertEquals(LoginActivity.class, app.current().getClass());

        // Back leaves the sign-in screen without signing in.
        app.act("back");
        assertEquals(DetailsMovieActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.screen().contains("Add to Watchlist"));
        // Nothing is stored locally. The server still holds only the favourite the subscriber
        // already had.
        assertFalse(AppManager.getModels().getPrefDataModel().isFavorite("mv_night_signal"));
        assertEquals("[sr_harbor_lights]", FavoritesTest.serverFavourites().toString());
    }
}
