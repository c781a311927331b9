/*
 * Opens an episode by deep link and checks that the series name tops the screen, with the
 * episode's own name, season and number below it. Its link then opens DetailsSeriesActivity, which
 * lists episodes from both seasons. The same clip id that DetailsClipTest uses is then sent
 * through the vod path. It lands on DetailsVodActivity, and its link goes to the network's
 * details.
 */
package com.symerex.client.connect.mobile.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

/**
 * An episode's details (OnDemand.getInventories, then getSeries for the series name) and its
 * link to the series' details. A clip that search opens on the same screen has no series: its
 * link names its network and goes to the network's details.
 */
public class DetailsVodTest extends Start.Device {

    @Test
    public void episodeLinksToItsSeriesAndAClipOfNoSeriesToItsNetwork() throws Exception {
        Start app = Screens.home();
        app.act("link:symerex://tmobiletvhd/vod/ep_harbor_lights_102");
        // Expires: shows on the episode screen and not on home, so it marks the details as shown.
        String episode = Screens.showing(app, "Expires: ");
        assertEquals(episode, DetailsVodActivity.class, app.current().getClass());
        // the title is the series' name (getSeries), the episode's own name below it
        assertTrue(episode, episode.contains("Harbor Lights\n  Low Tide\n  S1 | E2\n  Airdate: "));
        assertTrue(episode, episode.contains("TV-14\n  43 mins\n  Expires:"));
        assertTrue(episode, episode.contains("The wreck is found, but the crew is not."));

        app.act("tap:#details_show_network_name");
        // Return is the title of the S2 E1 episode, so waiting for it waits for the series'
        // episode list.
        String series = Screens.showing(app, "Return");
        assertEquals(series, DetailsSeriesActivity.class, app.current().getClass());
        assertTrue(series, series.contains("Harbor Lights\n  Skyline TV\n  Drama"));
        // Both seasons must be listed, so the list is not cut down to the episode that was opened.
        assertTrue(series, series.contains("Episodes") && series.contains("Low Tide\n  S1 | E2")
                && series.contains("Return\n  S2 | E1"));

        app.act("link:symerex://tmobiletvhd/vod/cl_derby_highlights");
        String clip = Screens.showing(app, "Derby Day Highlights");
        assertEquals(clip, DetailsVodActivity.class, app.current().getClass());
        // With no series, the network's name takes the title line and then shows again in the link
        // below the duration.
        assertTrue(clip, clip.contains("Arena Sports\n  Derby Day Highlights\n  5 mins\n  Arena Sports\n"));
        app.act("tap:#details_show_network_name");
        assertEquals(app.screen(), DetailsNetworkActivity.class, app.current().getClass());
    }
}
