/*
 * Starts signed out with no local data and checks that home has no Resume Watching row. It then
 * signs in with the carrier account and waits for a recently watched title on home, then opens
 * favourites by deep link and waits for a favourite there. Nothing was stored locally before
 * sign-in, so both lists must have come from the server.
 */
package com.symerex.client.connect.core.personalization;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Browsing;
import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.favorites.FavoritesTest;

import org.junit.Test;

public class SignInAgainTest extends CarrierPhone {

    /**
     * The app's data is cleared (a fresh install): signing in again brings the subscriber's favourites and
     * recently watched titles back from the server.
     */
    @Test
    public void favouritesAndRecentsComeBackFromTheServer() throws Exception {
        Start app = new Start();
        Browsing.home(app);
        assertFalse(app.screen(), app.screen().contains("Resume Watching"));
        openDrawer(app);
        app.act("tap:Sign in");
        app.act("tap:Sign in with T-Mobile");
        app.act("tap:Turn off Wi-Fi");
        String home = FavoritesTest.waitFor(app, "The Lighthouse Keeper");
        assertTrue(home, app.current() instanceof MainActivity && home.contains("Resume Watching"));
        app.act("link:symerex://tmobiletvhd/favorites");
        FavoritesTest.waitFor(app, "Harbor Lights");
    }
}
