/*
 * Checks a network's details screen at a tablet screen size. The device is set to 800 by 1280 dp
 * in portrait. The details list must use NetworkDetailsSectionAdapter, and its sections must show
 * as titled rows of tiles.
 */
package com.symerex.client.connect.mobile.networks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.symerex.client.connect.mobile.Browsing;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.details.DetailsNetworkActivity;
import com.symerex.client.connect.mobile.tablet.NetworkDetailsSectionAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** On a tablet a network's details come in rows of tiles (the tablet layout's list and its section adapter). */
@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
public class NetworkDetailsTabletTest extends Start.Device {

    @Test
    public void tabletShowsTheNetworksSectionsAsRowsOfTiles() throws Exception {
        // a returning user, who granted the permissions before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE");
        Start app = new Start();
        Browsing.home(app);
        Browsing.showTab(app, "Networks");
        app.act("tap:Cinema One");

        assertEquals(DetailsNetworkActivity.class, app.current().getClass());
        RecyclerView sections = (RecyclerView) app.find("#details_network_recycler_view");
        // The adapter type shows that the tablet layout, not the phone one, was chosen.
        assertTrue(sections.getAdapter() instanceof NetworkDetailsSectionAdapter);
        assertTrue(app.screen(), app.screen().contains("  Channels\n"));
        // "Just added" is a tile badge, so it is printed between the titles of the Movies row.
        assertTrue(app.screen(), app.screen().contains(
                "  Movies\n  Iron Orbit\n  Just added\n  Night Signal\n  The Long Road North\n"));
    }
}
