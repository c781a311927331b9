/*
 * Runs the browse tabs against a copy of the server data with 130 extra movies appended, to
 * exercise paging. The test rewrites movies.json in the copy and restarts the test server on it.
 * It then checks the first 20 Movies cells, scrolls to the end and counts 136, samples the other
 * tabs' titles and second lines, and opens a series from Shows. The @After method puts the usual
 * data back so later tests never see the enlarged catalog.
 */
package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.ui.CustomGridView;
import com.symerex.client.connect.mobile.details.DetailsSeriesActivity;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The Movies, Clips, Music and Shows tabs list the server's titles of their kind and a cell opens its details.
 * A grid shows 20 cells at a time of the 100 that one request brings, and near the end of those it asks the
 * server for the next 100 (the catalog holds 130 more, older movies here).
 */
public class BrowseListsTest extends Start.Device {

    @After
    public void usualServerData() {
        // Runs even when the test fails, pointing the server back to its usual data.
        Browsing.runServerOn(null);
    }

    @Test
    public void eachTabListsItsTitlesPageByPageAndACellOpensItsDetails() throws Exception {
        // Only the copy is edited, so the extra movies exist just for this server run.
        File data = Browsing.copyOfServerData();
        File movies = new File(data, "movies.json");
        JsonObject catalog = JsonParser.parseString(new String(Files.readAllBytes(movies.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        JsonArray items = catalog.getAsJsonArray("items");
        // Each added movie gets a zero-padded id and name from 001 to 130, and available_days_ago
        // runs from 101 to 230, each one older than the one before.
        for (int i = 1; i <= 130; i++) {
            // older than every other movie, so they come last, in this order
            JsonObject movie = new JsonObject();
            movie.addProperty("id", String.format("mv_archive_%03d", i));
            movie.addProperty("name", String.format("Archive Film %03d", i));
            movie.addProperty("format", "feature");
            movie.add("category", JsonParser.parseString("[\"movies\"]"));
            movie.add("genre_list", JsonParser.parseString("[\"Drama\"]"));
            movie.addProperty("network", "Cinema One");
            movie.addProperty("duration", 5400);
            movie.addProperty("available_days_ago", 100 + i);
            items.add(movie);
        }
        // The file is written before runServerOn, so the server loads the enlarged catalog when it
        // starts.
        Files.write(movies.toPath(), catalog.toString().getBytes(StandardCharsets.UTF_8));
        Browsing.runServerOn(data);

        Start app = new Start();
        Browsing.home(app);
        Browsing.showTab(app, "Movies");
        assertTrue(app.screen(), app.screen().contains("  Iron Orbit\n  Action, Science Fiction\n  Night Signal\n"));
        assertTrue(app.screen(), app.screen().contains("  Paper Crowns\n  Comedy\n"));
        CustomGridView grid = (CustomGridView) app.find("#base_grid");
        // Before any scrolling only the first page of 20 cells is shown.
        assertEquals(20, cells(grid));
        Browsing.scrollToEnd(app, grid);
        // 136 is the 6 movies of the usual catalog plus the 130 added; reaching it means the grid
        // asked the server for a second request beyond the first 100, which brought the remaining
        // 36.
        assertEquals(136, cells(grid));
        assertTrue(app.screen(), app.screen().contains("  Archive Film 129\n"));
        // The last cell, index 135, must be the oldest added film, which shows the added films
        // follow the others in order.
        assertEquals("Archive Film 130", ((ContentData) grid.getAdapter().getItem(135)).getTitle());

        Browsing.showTab(app, "Clips");
        assertTrue(app.screen(), app.screen().contains("  City Council Votes on New Bridge\n  Metro News\n"));
        assertTrue(app.screen(), app.screen().contains("  Harbor Lights: Season 2 Preview\n  Skyline TV\n"));
        Browsing.showTab(app, "Music");
        assertTrue(app.screen(), app.screen().contains("  Neon Rivers\n  The Lanterns\n"));
        assertTrue(app.screen(), app.screen().contains("  Gold Coast\n  DJ Marin\n"));
        Browsing.showTab(app, "Shows");
        // Shows lists each series followed by its network, in this exact order.
        assertTrue(app.screen(), app.screen().contains(
                "  Harbor Lights\n  Skyline TV\n  Kitchen Rivals\n  Skyline TV\n  Space Cadets\n  Kids Zone\n"));

        app.act("tap:Kitchen Rivals");
        assertEquals(DetailsSeriesActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.screen().contains("Twelve home cooks, one kitchen, one winner."));
    }

    /** The cells the grid shows (its adapter adds blank cells and a spinner row after them). */
    private static int cells(CustomGridView grid) {
        // Counts items up to the first null one, because getCount also includes the blank cells
        // and the spinner row.
        int count = 0;
        while (count < grid.getAdapter().getCount() && grid.getAdapter().getItem(count) != null) {
            count++;
        }
        return count;
    }
}
