/*
 * Drives UserPrefsModel's recent-keyword store through its listener callbacks, using a real
 * DataSource and prefs service. Each search moves the server clock on by a minute and then polls
 * until the keyword is listed first. Reads and clears block on a latch until the listener answers.
 * Two profiles share the store, so the test checks that order, the single entry per word, the
 * ten-word cap and clearing all stay within each profile.
 */
package com.symerex.client.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.personalization.db.DataSource;
import com.symerex.client.util.ServerClock;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The recent keywords the search screen shows: per profile, newest first, each word once, ten at most. */
public class SearchKeywordsTest extends Start.Device {

    @Test
    public void keepsTheTenNewestWordsOfEachProfileOnce() throws Exception {
        UserPrefsModel first = model("p_1001");
        UserPrefsModel second = model("p_1002");
        // Eleven distinct words exceed the ten-word cap by one, so the oldest, word1, must drop.
        for (int i = 1; i <= 11; i++) {
            search(first, "word" + i);
        }
        search(first, "word5");
        search(second, "other");

        List<String> recent = recent(first);
        // word5 again moves to the top instead of showing twice; word1 falls off
        assertEquals(Arrays.asList("word5", "word11", "word10", "word9", "word8", "word7", "word6", "word4", "word3", "word2"),
                recent);
        assertEquals(Arrays.asList("other"), recent(second));

        assertTrue(clear(first));
        // A cleared profile answers null, not an empty list, while the other profile keeps its
        // word.
        assertNull(recent(first));
        assertEquals(Arrays.asList("other"), recent(second));
        // Clearing again reports false, since nothing is left to remove.
        assertFalse(clear(first));
    }

    private static UserPrefsModel model(String profileId) {
        Context app = RuntimeEnvironment.getApplication();
        return new UserPrefsModel(new DataSource(app), profileId, new Authentication(app),
                AppManager.getModels().getSecureRestConnector().getPrefService(app));
    }

    /** A search a minute after the previous one (by the server's clock); its keyword is stored in the background. */
    private static void search(UserPrefsModel model, String keyword) throws InterruptedException {
        ServerClock clock = ServerClock.getInstance();
        // Moving the clock on by 60000 ms per call makes each keyword a minute newer than the one
        // before, even when two calls run within the same millisecond.
        clock.setServerTime(clock.getCurrentServerTimeMillis() + 60000);
        model.addRecentlySearchedKeyword(keyword);
        List<String> recent = recent(model);
        // Polls for at most 200 × 10 ms = 2 s until the new keyword is first and no more than ten
        // are listed. If that never happens, the loop ends silently and the later assertions fail
        // instead.
        for (int i = 0; i < 200 && (recent == null || !recent.get(0).equals(keyword) || recent.size() > 10); i++) {
            Thread.sleep(10);
            recent = recent(model);
        }
    }

    private static List<String> recent(UserPrefsModel model) throws InterruptedException {
        // The list and the one-element array carry the answer out of the anonymous listener, which
        // can only capture effectively final locals.
        final List<List<String>> answer = new ArrayList<List<String>>();
        final CountDownLatch done = new CountDownLatch(1);
        model.getRecentlySearchedKeywords(new PrefsListenerAdapter() {
            @Override
            public void onSearchKeywordQuerySuccess(List<String> keywords) {
                answer.add(keywords);
                done.countDown();
            }
        });
        // A listener that never answers fails the test after 5 s instead of hanging it. The answer
        // itself may be null, as it is for a cleared profile.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return answer.get(0);
    }

    private static boolean clear(UserPrefsModel model) throws InterruptedException {
        final boolean[] answer = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        model.clearRecentlySearchedKeyword(new PrefsListenerAdapter() {
            @Override
            public void onSearchKeywordCleared(boolean isCleared) {
                answer[0] = isCleared;
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return answer[0];
    }
}
