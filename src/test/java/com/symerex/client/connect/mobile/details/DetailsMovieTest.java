/*
 * Opens a movie by deep link and waits for the heading of its related row. It then checks year,
 * rating, running time, genres and credits in screen order. Tapping the first related title opens
 * another DetailsMovieActivity, and that one's related row must point back to the first movie.
 */
package com.symerex.client.connect.mobile.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

/**
 * A movie's details (OnDemand.getInventories) with its related titles (RelatedDataSource); a
 * related title opens its own details.
 */
public class DetailsMovieTest extends Start.Device {

    @Test
    public void movieShowsCastGenresAndRelatedTitlesThatOpenTheirOwnDetails() throws Exception {
        Start app = Screens.home();
        app.act("link:symerex://tmobiletvhd/movie/mv_night_signal");
        String movie = Screens.showing(app, "Similar to Night Signal");
        assertEquals(movie, DetailsMovieActivity.class, app.current().getClass());
        // The genres are joined with a comma and no space, just as the screen prints them.
        assertTrue(movie, movie.contains("Night Signal\n  2018\n  R\n  94 mins\n  Thriller,Science Fiction"));
        assertTrue(movie, movie.contains("Director\n  Mira Sol\n  Actors\n  Ines Hart, Peter Quayle"));
        // related by the server: the shared genre (Sci-Fi) ranks first
        assertTrue(movie, movie.contains("Similar to Night Signal\n  Iron Orbit\n"));

        // The related title is tapped by its text, so it must appear on the screen under the
        // heading.
        app.act("tap:Iron Orbit");
        String related = Screens.showing(app, "Similar to Iron Orbit");
        assertEquals(related, DetailsMovieActivity.class, app.current().getClass());
        assertTrue(related, related.contains("Iron Orbit\n  2019\n  PG-13") && related.contains("Rafael Stone")
                && related.contains("Similar to Iron Orbit\n  Night Signal\n"));
    }
}
