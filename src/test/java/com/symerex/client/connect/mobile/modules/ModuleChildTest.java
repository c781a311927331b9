/*
 * Checks "See All" on the home screen's Popular Movies module. It opens ModuleChildActivity with
 * the whole list the module's query returns, in that order. The first poster must then open the
 * movie's details.
 */
package com.symerex.client.connect.mobile.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Browsing;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.details.DetailsMovieActivity;

import org.junit.Test;

/** "See All" of a home module opens the module's full list, from the module's search query; a poster opens its details. */
public class ModuleChildTest extends Start.Device {

    @Test
    public void seeAllListsTheWholeModuleAndAPosterOpensItsDetails() throws Exception {
        Start app = new Start();
        Browsing.home(app);
        // Popular Movies shows three posters of its five and a "See All"
        assertTrue(app.screen(), app.screen().contains("Popular Movies\n  See All\n"));
        app.act("tap:See All");

        assertEquals(ModuleChildActivity.class, app.current().getClass());
        // under the module's title, the server's movies by popularity, as the module's query asks
        assertTrue(app.screen(), app.screen().contains(
                "  Popular Movies\n  Night Signal\n  Iron Orbit\n  The Long Road North\n  Glass Harbor\n  Paper Crowns\n"));

        // The first thumbnail is Night Signal, whose synopsis identifies the details screen below.
        app.act("tap:#cell_thumb");
        assertEquals(DetailsMovieActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.screen().contains("A radio operator at a remote station hears a voice that should not exist."));
    }
}
