/*
 * Runs one signed-in search session from start to end. It signs in through the carrier flow, types
 * prefixes to check suggestions, submits a word to reach the result list and a movie's details,
 * then comes back to find the word kept as a recent keyword and clears it. The static helpers
 * type, submit and field are shared with other search tests. They reach the platform SearchView's
 * text field by its android id and wait a fixed time, so loading has finished before the screen is
 * read.
 */
package com.symerex.client.connect.mobile.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.connect.mobile.CarrierPhone;
import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.connect.mobile.details.DetailsMovieActivity;
import com.symerex.client.personalization.db.DataSource;

import org.junit.Test;

public class SearchTest extends CarrierPhone {

    @Test
    public void suggestionsByPrefixThenResultsDetailsAndRecentKeywords() throws Exception {
        // a subscriber signs in: recent keywords are kept for the profile
        Start app = new Start();
        app.toHome();
        openDrawer(app);
        app.act("tap:Sign in");
        app.act("tap:Sign in with T-Mobile");
        app.act("tap:Turn off Wi-Fi");
        // Sign-in finishes asynchronously. This polls in 200 ms steps for at most 50 tries, about
        // 10 seconds, until home shows and the preference model reports authentication. The
        // assertion below then fails with the screen dump if that never happened.
        for (int i = 0; i < 50 && !(app.current() instanceof MainActivity && AppManager.getModels().isPrefDataModelAuthenticated()); i++) {
            app.settle(200);
        }
        assertTrue(app.screen(), app.current() instanceof MainActivity && AppManager.getModels().isPrefDataModelAuthenticated());
        app.act("tap:#action_search");
        assertEquals(SearchActivity.class, app.current().getClass());

        // "Ha" must bring up both Harbor titles but not Iron Orbit. No keyword has been submitted
        // yet, so there is no recent-keyword list and no Clear History entry.
        type(app, "Ha");
        String ha = app.screen();
        assertTrue(ha, ha.contains("Harbor Lights") && ha.contains("Glass Harbor") && !ha.contains("Iron Orbit"));
        assertFalse(ha, ha.contains("Clear History"));
        type(app, "Ir");
        String ir = app.screen();
        assertTrue(ir, ir.contains("Iron Orbit") && !ir.contains("Harbor Lights"));

        // Unlike typing, submitting opens the result list, which must hold only the matching movie
        // under the Movies category.
        submit(app, "Glass");
        String results = app.screen();
        assertTrue(results, results.contains("Movies") && results.contains("Glass Harbor"));
        assertFalse(results, results.contains("Iron Orbit") || results.contains("Harbor Lights"));
        app.act("tap:Glass Harbor");
        assertEquals(DetailsMovieActivity.class, app.current().getClass());
        assertTrue(app.screen(), app.screen().contains("A glassblower and a sailor"));

        // The first back leaves the details and the second leaves the result list, returning to
        // the empty search field where recent keywords show. The submitted word appears as a whole
        // indented line of its own.
        app.act("back");
        app.act("back");
        String recent = app.screen();
        assertTrue(recent, recent.contains("  Glass\n") && recent.contains("Clear History"));
        app.act("tap:Clear History");
        String cleared = app.screen();
        assertFalse(cleared, cleared.contains("  Glass\n") || cleared.contains("Clear History"));
        // Clearing must also empty the stored keywords for the signed-in profile, read back from
        // the database. Here no keywords reads as null.
        assertNull(new DataSource(app.current()).getSearchedKeywords(Authentication.getProfileId()));
    }

    /**
     * Types into the search field as the keyboard does. The field is the platform SearchView's, whose id is
     * android's own, so the launcher's type:#id action cannot name it.
     */
    static void type(Start app, String text) throws Exception {
        // Setting the text fires the SearchView's query listener as typing would. The one-second
        // settle lets the suggestions load before the caller reads the screen.
        field(app).setText(text);
        app.settle(1000);
    }

    /** Types the word and presses the keyboard's search key. */
    static void submit(Start app, String text) throws Exception {
        EditText field = field(app);
        field.setText(text);
        // IME_ACTION_SEARCH is the action the keyboard's search key sends, so the SearchView takes
        // it as a submitted query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle(1500);
    }

    static EditText field(Start app) {
        // The id is looked up at runtime in the android package because no constant in the app's R
        // names the framework's search_src_text. findViewById gives null when the current screen
        // has no such view.
        return (EditText) app.current().findViewById(Resources.getSystem().getIdentifier("search_src_text", "id", "android"));
    }
}
