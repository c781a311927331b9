/*
 * Opens a movie deep link from the home screen and expects its details, then a link to a path the
 * home screen lacks. That link must keep MainActivity and show the not-found dialog, and
 * dismissing it leaves the pager on its first page.
 */
package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.details.DetailsMovieActivity;

import org.junit.Test;

/** A deep link to a movie opens its details; one to a path the home screen does not have shows the deep-link error. */
public class DeepLinkTest extends Start.Device {

    @Test
    public void movieLinkOpensDetailsAndUnknownPathShowsTheError() throws Exception {
        Start app = new Start();
        app.toHome();
        app.act("link:symerex://tmobiletvhd/movie/mv_iron_orbit");
        assertEquals(DetailsMovieActivity.class, app.current().getClass());
        // The details load after the activity opens, so 2 s pass before the title is checked.
        app.settle(2000);
        assertTrue(app.screen(), app.screen().contains("Iron Orbit"));
        app.act("back");
        app.act("link:symerex://tmobiletvhd/kids");
        assertEquals(MainActivity.class, app.current().getClass());
        String error = app.screen();
        assertTrue(error, error.contains("Page not found"));
        app.tap(app.find("OK"));
        app.settle(1000);
        // After OK, the landing pager is on page 0, its first tab.
        assertEquals(0, ((android.support.v4.view.ViewPager) app.find("#landing_pager")).getCurrentItem());
    }
}
