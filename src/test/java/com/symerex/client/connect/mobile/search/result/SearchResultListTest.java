/*
 * Tests the search result data source and its list adapter directly, without launching an
 * activity. rows fetches the first page for a word the way the result screen builds its request.
 * It then inflates each row through SearchResultListAdapter and flattens the visible texts into
 * one string per content id, so a test asserts on what a user would read. The paging test calls
 * getData with the same request while hasMoreData is true and compares the distinct ids with the
 * server's total. Each check takes a fresh source, because a source moves on through the pages as
 * it is read.
 */
package com.symerex.client.connect.mobile.search.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.datasources.SearchResultDataSource;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.epg.GuideDevice;
import com.symerex.client.ondemand.SearchRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which hits of a search the result list keeps, how each kind shows in its row, how its pages follow on (no app launch).
 * The guide's device keeps the app's clock inside the backend's half hour, so the airing on now stays on.
 */
public class SearchResultListTest extends GuideDevice {

    @Test
    public void hitsAreListedAsRowsOfTheirKind() {
        SearchResultDataSource source = source();
        // The map keeps the order the hits came in. Each value reads like "Movies | Night Signal |
        // 94 min": the row's visible texts joined in view order.
        Map<String, String> night = rows(source, "night");
        assertTrue(night.get("mv_night_signal"), night.get("mv_night_signal").startsWith("Movies | Night Signal | 94 min"));
        // a clip in the movies category is a movie, one in the music category is music (with its artist)
        assertTrue(night.get("mv_night_signal_trailer").startsWith("Movies | Night Signal (Trailer) | 2 min"));
        assertTrue(night.get("mu_midnight_drive").startsWith("Music | Midnight Drive | The Lanterns"));
        assertTrue(night.get("cl_storm_warning").startsWith("Clips | Storm Warning for the Coast | Metro News"));
        // an episode is titled by its series
        assertTrue(night.get("ep_harbor_lights_101").startsWith("Episode | Harbor Lights | The Storm"));
        // Live airings are picked out by their row text rather than by id. Their order in the list
        // is the order the hits came in.
        List<String> airings = new ArrayList<String>();
        for (Map.Entry<String, String> row : night.entrySet()) {
            if (row.getValue().startsWith("Live | Night Signal | ")) {
                airings.add(row.getValue());
            }
        }
        assertTrue(airings.size() > 1);
        // Only the first airing is labelled Now and later ones are not, so at least two airings
        // are needed to check both.
        assertTrue(airings.get(0), airings.get(0).startsWith("Live | Night Signal | Now | "));
        assertFalse(airings.get(1), airings.get(1).contains("| Now |"));
        // a VOD of a format the app does not know is not listed, though the server counted it
        assertFalse(night.containsKey("cl_night_owl_promo"));
        // The server's total also counts the unlisted promo, so there is exactly one fewer row.
        // For example, 9 hits counted means 8 rows listed.
        assertEquals(night.size() + 1, source.getTotalResults());

        // A new source is used for the second word, so the paging state left by "night" does not
        // carry over.
        assertTrue(rows(source(), "harbor").get("sr_harbor_lights").startsWith("Shows | Harbor Lights | 4 Episodes"));
    }

    @Test
    public void pagesFollowOnUntilTheServerHasNoMore() {
        SearchResultDataSource source = source();
        // A one-letter word matches enough to span several pages. The same builder is reused for
        // every page, so the source itself must move to the next page on each call.
        SearchRequest.Builder request = new SearchResultFragment().createSearchRequest().withSearchString("a");
        Set<String> ids = new HashSet<String>();
        int pages = 0;
        while (source.hasMoreData()) {
            // Each call gives one page as an observable, which is collected into a list and waited
            // on. A set add that returns false means an id came back on two pages.
            for (ContentData hit : source.getData(request).toList().toBlocking().single()) {
                assertTrue("listed twice: " + hit.getId(), ids.add(hit.getId()));
            }
            pages++;
        }
        assertTrue(pages > 1);
        // Together with the duplicate check, equal counts show that every counted hit appeared
        // exactly once across the pages.
        assertEquals(source.getTotalResults(), ids.size());
    }

    private static SearchResultDataSource source() {
        return (SearchResultDataSource) ContentDataFactory.createSource(ContentData.Type.SEARCH_RESULT);
    }

    /** The first page for the word, as the result screen asks for it and draws it: content id to row texts. */
    private static Map<String, String> rows(SearchResultDataSource source, String word) {
        // Robolectric's application context is enough to inflate the rows. No activity is needed.
        Context context = RuntimeEnvironment.getApplication();
        List<ContentData> hits = source.getData(new SearchResultFragment().createSearchRequest().withSearchString(word))
                .toList().toBlocking().single();
        SearchResultListAdapter adapter = new SearchResultListAdapter(context, R.layout.cell_search_result_vod, hits, false);
        Map<String, String> rows = new LinkedHashMap<String, String>();
        for (int i = 0; i < hits.size(); i++) {
            StringBuilder texts = new StringBuilder();
            // Every row is inflated fresh, with no view to reuse and a throwaway FrameLayout as
            // parent, as getView would be called for a new list.
            texts(adapter.getView(i, null, new FrameLayout(context)), texts);
            rows.put(hits.get(i).getId(), texts.toString());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder sb) {
        // A view that is not VISIBLE is skipped together with all its children, so only text a
        // user can see reaches the row string.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Texts are joined depth-first with " | " between them and nothing before the first.
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
