/*
 * Opens a music video and then a clip by deep link, checks the text layout that
 * DetailsClipActivity shows for each, and follows the clip's network link. Each wait is for text
 * from the section that loads last, either the Related Clips heading or a related title. This way
 * the assertions run on a fully loaded screen.
 */
package com.symerex.client.connect.mobile.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

/**
 * A clip's details with its related clips and its link to the network; a music video takes the
 * same screen with the artist in place of the air date and no description.
 */
public class DetailsClipTest extends Start.Device {

    @Test
    public void clipShowsRelatedClipsAndLinksToItsNetworkAndMusicVideoShowsItsArtist() throws Exception {
        Start app = Screens.home();
        app.act("link:symerex://tmobiletvhd/music_video/mu_neon_rivers");
        String music = Screens.showing(app, "Related Clips");
        assertEquals(music, DetailsClipActivity.class, app.current().getClass());
        // The screen text puts one field on each line with a two-space indent, so this exact run
        // fixes the order title, artist, duration, network, heading, with no description line
        // between them.
        assertTrue(music, music.contains("Neon Rivers\n  The Lanterns\n  3 mins\n  Tunes TV\n  Related Clips\n"));
        assertFalse(music, music.contains("Aired:"));

        app.act("link:symerex://tmobiletvhd/clip/cl_derby_highlights");
        String clip = Screens.showing(app, "Buzzer Beater of the Week");
        assertEquals(clip, DetailsClipActivity.class, app.current().getClass());
        assertTrue(clip, clip.contains("Derby Day Highlights\n  Aired:"));
        // The description sits right above Related Clips, and the first related title sits right
        // below it.
        assertTrue(clip, clip.contains("All the goals from the city derby.\n  Related Clips\n  Buzzer Beater of the Week"));

        // The # form names the view by its id, details_show_network_name, rather than by its text.
        app.act("tap:#details_show_network_name");
        String network = Screens.showing(app, "Arena Sports");
        assertEquals(network, DetailsNetworkActivity.class, app.current().getClass());
        assertTrue(network, network.contains("Arena Sports"));
    }
}
