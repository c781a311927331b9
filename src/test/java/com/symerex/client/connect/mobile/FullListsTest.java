/*
 * Turns Wi-Fi off before launch so the CarrierPhone shadow reports a mobile LTE network, then
 * expects a silent sign-in on reaching home. The collected home text must hold the personal
 * sections. Deep links then open the genre, recommendation and recently-watched screens, each
 * checked for its expected items and order.
 */
package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;

import com.symerex.client.connect.core.login.Login;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * A subscriber who starts the app on the carrier's network is signed in silently: the home tab adds the personal
 * sections, and the genre, recommendation and resume-watching lists open from their links with the right items.
 */
public class FullListsTest extends CarrierPhone {

    @Test
    public void signedInHomeHasPersonalSectionsAndTheFullListsShowTheirItems() throws Exception {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Start app = new Start();
        Browsing.home(app);
        assertTrue(Login.isUserLoggedIn(app.current()));
        // The text gathered over the whole scroll counts, since the personal sections lie below
        // the first screen.
        String home = Browsing.scrollToEnd(app, (RecyclerView) app.find("#recycler_view"));
        // Each line is two spaces, a text and a newline, so a heading followed by a title means
        // that title is the section's first item.
        assertTrue(home, home.contains("  Resume Watching\n  The Lighthouse Keeper\n"));
        assertTrue(home, home.contains("  Recommended for You\n"));

        // The genre id is URL-encoded, with + for the space.
        app.act("link:symerex://tmobiletvhd/genre?id=Popular+Shows");
        assertEquals(GenreActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.screen().contains("  Featured Popular Shows\n"));
        assertTrue(app.screen(), app.screen().contains("  Harbor Lights\n"));
        assertTrue(app.screen(), app.screen().contains("  Kitchen Rivals\n"));
        assertTrue(app.screen(), app.screen().contains("  Space Cadets\n"));

        app.act("link:symerex://tmobiletvhd/recommendation");
        assertEquals(RecommendationActivity.class, app.current().getClass());
        // The two titles must come right after the heading, in this order.
        assertTrue(app.screen(), app.screen().contains("  Recommended\n  The Long Road North\n  Glass Harbor\n"));

        app.act("link:symerex://tmobiletvhd/recently_watched");
        assertEquals(RecentlyWatchedActivity.class, app.current().getClass());
        // Here the full list puts Harbor Lights before The Lighthouse Keeper, while the home
        // section begins with The Lighthouse Keeper.
        assertTrue(app.screen(), app.screen().contains("  Resume Watching\n  Harbor Lights\n  The Lighthouse Keeper\n"));
        // an episode watched to its end is not offered for resuming
        assertFalse(app.screen(), app.screen().contains("Low Tide"));
    }
}
