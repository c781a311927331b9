/*
 * Checks the Networks tab and a network's details. The tab must list only networks that have
 * content, in alphabetical order. Tapping one opens its details with its sections. A network with
 * no content, reached through its deep link, shows the "Content unavailable" dialog. OK on that
 * dialog closes the screen.
 */
package com.symerex.client.connect.mobile.networks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Browsing;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.details.DetailsNetworkActivity;

import org.junit.Test;

/**
 * The Networks tab lists the networks that have content; one opens its details with its sections. A network
 * with nothing in the catalog (opened by its link) shows the screen's empty state, and closing it leaves.
 */
public class NetworksTest extends Start.Device {

    @Test
    public void networksTabListsNetworksAndOneOpensItsSections() throws Exception {
        Start app = new Start();
        Browsing.home(app);
        Browsing.showTab(app, "Networks");
        String networks = app.screen();
        // The networks in alphabetical order. Retro Vault has no content, so it is left out.
        assertTrue(networks, networks.contains(
                "  Arena Sports\n  Cinema One\n  Kids Zone\n  Metro News\n  Skyline TV\n  Tunes TV\n"));
        assertFalse(networks, networks.contains("Retro Vault"));

        app.act("tap:Cinema One");
        assertEquals(DetailsNetworkActivity.class, app.current().getClass());
        String details = app.screen();
        assertTrue(details, details.contains("  Cinema One\n  Channels\n"));
        assertTrue(details, details.contains("  Movies\n  Iron Orbit\n"));
        assertTrue(details, details.contains("  Paper Crowns\n"));

        // The "+" in the link stands for the space in the network's name.
        app.act("link:symerex://tmobiletvhd/network/Retro+Vault");
        assertTrue(app.screen(), app.screen().contains("-- dialog\n  Content unavailable\n"));
        DetailsNetworkActivity empty = (DetailsNetworkActivity) app.current();
        app.act("tap:OK");
        // Either state counts, as finishing can complete before the check runs.
        assertTrue(empty.isFinishing() || empty.isDestroyed());
    }
}
