/*
 * Opens search from home, submits a word that matches nothing through SearchTest.submit, and
 * checks the screen dump for the empty-state message with no dialog and no result categories.
 */
package com.symerex.client.connect.mobile.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

public class SearchNoResultsTest extends Start.Device {

    /** A harmless mistake: a word that matches nothing shows the result screen's empty state, not an error. */
    @Test
    public void aWordMatchingNothingShowsNoResults() throws Exception {
        Start app = new Start();
        app.toHome();
        app.act("tap:#action_search");
        SearchTest.submit(app, "Zzqx");
        String none = app.screen();
        // An open dialog shows in the screen dump as a "-- dialog" line, so its absence shows the
        // empty result came without an error.
        assertTrue(none, none.contains("No results found.") && !none.contains("-- dialog"));
        assertFalse(none, none.contains("Movies") || none.contains("Live"));
    }
}
