/*
 * Runs the app against a private copy of the server data so the test can edit the featured screen
 * file while the app runs. The @After method puts the server back on its usual data. The test
 * scrolls the module list to collect its text and checks module order. It then taps one tile of
 * each kind and reads which activity the tap would start, without following it. Finally it inserts
 * a new first module into the copied JSON, pulls to refresh, and checks the module appears and its
 * tile opens a movie.
 */
package com.symerex.client.connect.mobile.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerex.client.connect.mobile.Browsing;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.details.DetailsMovieActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * The Featured tab shows the server's modules with their first items and "see all" (no personal sections for a
 * user who is not signed in); each kind of tile opens the details screen of its kind; pulling the tab down
 * loads the modules again; a tile opens its details.
 */
public class FeaturedTest extends Start.Device {

    @After
    public void usualServerData() {
        // Null returns the server to its usual data, so later tests never see the edited copy.
        Browsing.runServerOn(null);
    }

    @Test
    public void homeShowsTheServersModulesAndTheirTilesOpenTheirDetails() throws Exception {
        // A copy is taken because featured-screen.json is rewritten below.
        File data = Browsing.copyOfServerData();
        Browsing.runServerOn(data);
        Start app = new Start();
        Browsing.home(app);
        assertTrue(app.screen(), app.screen().contains("Marketing Tiles\n  Iron Orbit\n  Harbor Lights\n"));

        RecyclerView modules = (RecyclerView) app.find("#recycler_view");
        // Rows scrolled out of view are not in a single screen dump, so the text of every module
        // is gathered by scrolling to the end.
        String all = Browsing.scrollToEnd(app, modules);
        // Each part is looked for after the previous one, so repeated names such as See All, Night
        // Signal and Harbor Lights are checked at their own places.
        assertInOrder(all, "Marketing Tiles", "Spotlight", "Night Signal", "Popular Movies", "See All", "Night Signal",
                "Iron Orbit", "Popular Shows", "Harbor Lights", "Kitchen Rivals", "New Episodes", "See All",
                "Harbor Lights", "On Now", "Networks");
        // No one is signed in, so the personal modules must be absent.
        assertFalse(all, all.contains("Resume Watching") || all.contains("Recommended for You"));

        // each kind of tile starts the details screen of its kind (seen here without leaving the tab)
        modules.scrollToPosition(0);
        app.settle(500);
        assertEquals("DetailsMovieActivity", detailsOpenedBy(app, app.find("Iron Orbit")));
        assertEquals("DetailsSeriesActivity", detailsOpenedBy(app, app.find("Harbor Lights")));
        // an episode of New Episodes, then a program of On Now (the live programs come in random order)
        assertEquals("DetailsVodActivity", detailsOpenedBy(app, firstTileOf(Browsing.scrollTo(app, modules, "New Episodes"))));
        assertEquals("DetailsProgramActivity", detailsOpenedBy(app, firstTileOf(Browsing.scrollTo(app, modules, "On Now"))));

        // the editors put a new module first; pulling the list down shows it
        File featured = new File(data, "featured-screen.json");
        // replaceFirst puts a Staff Picks module with one movie at the start of the tiles array.
        // The pattern escapes the bracket, and the inserted module ends with a comma so the old
        // first module follows it.
        String tiles = new String(Files.readAllBytes(featured.toPath()), StandardCharsets.UTF_8).replaceFirst("\"tiles\": \\[",
                "\"tiles\": [{\"tile_name\": \"Staff Picks\", \"tile_items\": [{\"ref_type\": \"vod\", \"ref_id\": \"mv_paper_crowns\"}],"
                        + " \"extended_metadata_attributes\": [{\"field_name\": \"template\", \"field_value\": \"landscape_brief\"}]},");
        Files.write(featured.toPath(), tiles.getBytes(StandardCharsets.UTF_8));
        modules.scrollToPosition(0);
        app.settle(500);
        // The pull starts a refresh, seen at once through isRefreshing. After three seconds the
        // reload must be finished and the new module shown.
        PullToRefreshLayout refresh = (PullToRefreshLayout) app.find("#featured_fragment_refresh");
        Browsing.pull(refresh);
        assertTrue(refresh.isRefreshing());
        app.settle(3000);
        assertFalse(refresh.isRefreshing());
        assertTrue(app.screen(), app.screen().contains("  Staff Picks\n  Paper Crowns\n"));

        app.act("tap:Paper Crowns");
        assertEquals(DetailsMovieActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.screen().contains("A royal impostor fools the whole court, until the real prince comes home."));
    }

    /** Taps the tile and gives the simple name of the screen it starts, without going there. */
    private static String detailsOpenedBy(Start app, View tile) {
        // Robolectric records started intents instead of starting them, so the app stays on the
        // tab. Resolving the intent gives the activity's full class name, which is cut after its
        // last dot, so com.x.DetailsMovieActivity becomes DetailsMovieActivity.
        Application application = RuntimeEnvironment.getApplication();
        app.tap(tile);
        Intent started = shadowOf(application).getNextStartedActivity();
        String name = application.getPackageManager().resolveActivity(started, 0).activityInfo.name;
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** The first tile (the first view that takes a tap) of the module whose title this is. */
    private static View firstTileOf(View title) {
        // Climbs from the title to the view whose parent is the RecyclerView, which is the
        // module's whole row.
        View module = title;
        while (!(module.getParent() instanceof RecyclerView)) {
            module = (View) module.getParent();
        }
        View tile = firstClickable(module);
        // A module with no visible clickable view fails here, naming its title.
        if (tile == null) {
            throw new AssertionError("Module " + ((TextView) title).getText() + " shows no tile");
        }
        return tile;
    }

    private static View firstClickable(View view) {
        // A hidden view and the see-all link, with everything under them, are skipped, so the
        // result is a real tile. A clickable view is returned before its children are searched.
        if (!view.isShown() || view.getId() == R.id.module_see_all) {
            return null;
        }
        if (view.isClickable()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstClickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void assertInOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            // The two leading spaces and the trailing newline make a part match a whole line of
            // the dump, not a piece of a longer line.
            int found = text.indexOf("  " + part + "\n", at);
            assertTrue("\"" + part + "\" after position " + at + " in\n" + text, found >= 0);
            // The next search starts at the match's position plus the part's length. For example,
            // Spotlight (9 letters) found at 10 moves on to 19, inside the matched line but past
            // any place it could match again.
            at = found + part.length();
        }
    }
}
