/*
 * Runs UserPrefsModel against the backend replacement with a real local database and prefs
 * service. Setup empties the recents and favorites tables and builds the model with an auth
 * delegate that reads the mutable mToken field. A test can therefore expire tokens on the server
 * and later give the model a fresh one without rebuilding it. Each RxJava single is blocked on
 * with toBlocking().value(). Local state, such as isFavorite and stored positions, is compared
 * with what the server lists through the same PrefsAPI.
 */
package com.symerex.client.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.mobile.Start;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.personalization.db.DataSource;
import com.symerex.client.rest.PrefsAPI;
import com.symerex.client.rest.data.FavoriteListItem;
import com.symerex.client.rest.data.RecentsListItem;
import com.symerex.client.util.AuthDelegate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The personalization model against the backend replacement: what a sync keeps in the local database, what it
 * keeps when the server refuses, and which positions count as recently watched.
 */
public class UserPrefsModelTest extends Start.Device {

    /**
     * The profile that every call here reads and writes; its token belongs to subscriber
     * 14255550101.
     */
    private static final String PROFILE = "p_1001";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private PrefsAPI mPrefsApi;
    private String mToken;
    private UserPrefsModel mModel;

    @Before
    public void signedInModel() {
        mPrefsApi = AppManager.getModels().getSecureRestConnector().getPrefService(mContext);
        mToken = server.Backend.accessTokenFor("14255550101");
        DataSource db = new DataSource(mContext);
        // what an earlier test of this process left in the local store
        db.clearTable("recents");
        db.clearTable("favorites");
        // Both getters read mToken at call time, so reassigning mToken in a test changes the token
        // the model sends on its next request.
        mModel = new UserPrefsModel(db, PROFILE, new AuthDelegate() {
            @Override
            public String getAuthToken() {
                return mToken;
            }

            @Override
            public String getAuthTokenBearer() {
                return "Bearer " + mToken;
            }
        }, mPrefsApi);
    }

    @Test
    public void favouritesFollowTheServerAndSurviveARefusedSync() {
        // A favourite that exists only in the local table and not on the server. It is seeded to
        // show that a sync replaces the local list rather than merging into it.
        FavoriteListItem stale = new FavoriteListItem();
        stale.id = "fv_old";
        stale.ref_id = "mv_paper_crowns";
        stale.ref_type = "movies";
        new DataSource(mContext).insertFavoriteItem(PROFILE, stale);

        // value() blocks until the single emits. An error is rethrown as a RuntimeException, which
        // the refused-sync check below relies on.
        List<FavoriteListItem> synced = mModel.synchronizeFavorites().toBlocking().value();
        assertEquals("sr_harbor_lights", synced.get(0).ref_id);
        assertTrue(mModel.isFavorite("sr_harbor_lights"));
        assertFalse("a favourite the server no longer has is dropped", mModel.isFavorite("mv_paper_crowns"));

        assertTrue(mModel.addFavorite("mv_night_signal", "movies").toBlocking().value());
        assertTrue(mModel.isFavorite("mv_night_signal"));
        assertTrue(serverFavourites().contains("mv_night_signal"));
        assertFalse("no ref type, no request", mModel.addFavorite("mv_iron_orbit", "").toBlocking().value());
        assertFalse("unknown content is refused", mModel.addFavorite("mv_none", "movies").toBlocking().value());
        assertFalse(mModel.isFavorite("mv_none"));
        assertFalse(serverFavourites().contains("mv_iron_orbit"));

        // Invalidates the issued tokens, so the current mToken gets 401 until a new one is
        // fetched.
        server.Backend.expireAccessTokens();
        try {
            mModel.synchronizeFavorites().toBlocking().value();
            fail("a refused sync reports its error");
        } catch (RuntimeException expected) {
            // the server answered 401
        }
        // A refused removal answers false rather than throwing, unlike the refused sync above.
        assertFalse(mModel.removeFavorite("mv_night_signal").toBlocking().value());
        assertTrue("a refused sync or removal keeps the local favourites", mModel.isFavorite("mv_night_signal"));

        mToken = server.Backend.accessTokenFor("14255550101");
        assertTrue(mModel.removeFavorite("mv_night_signal").toBlocking().value());
        assertFalse(mModel.isFavorite("mv_night_signal"));
        assertFalse(serverFavourites().contains("mv_night_signal"));
    }

    @Test
    public void recentsListOnlyUnfinishedItemsNewestFirst() {
        List<RecentsEvent> inProgress = mModel.synchronizeRecents().toBlocking().value();
        // Only the unfinished episode is returned, although the sync stores a position for the
        // finished one as well.
        assertEquals(1, inProgress.size());
        assertEquals("ep_harbor_lights_103", inProgress.get(0).getData().ref_id);
        assertEquals(900, mModel.getLastPlayedPosition("ep_harbor_lights_103"));
        // watched to the end on the server: kept at its full length, so it is not resumed
        assertEquals(2580, mModel.getLastPlayedPosition("ep_harbor_lights_102"));

        // The movie comes from the on-demand model, so addRecentEvent gets the duration the server
        // knows. first() takes the first emission, and item 0 of its inventory is used.
        OnDemandItem movie = (OnDemandItem) AppManager.getModels().getOnDemand().getInventories("mv_night_signal")
                .toBlocking().first().getItems().get(0);
        assertFalse("a position past the end is not sent", mModel.addRecentEvent(movie, movie.getDuration() + 1).toBlocking().value());
        assertTrue(mModel.addRecentEvent(movie, 600).toBlocking().value());
        assertEquals(600, mModel.getLastPlayedPosition("mv_night_signal"));
        // A second event for the same title updates its position instead of adding an entry; the
        // server check below expects a single entry at 1200.
        assertTrue(mModel.addRecentEvent(movie, 1200).toBlocking().value());

        // Newest first: the movie just played comes before the episode that came from the sync.
        List<RecentsEvent> recents = mModel.getRecents().toBlocking().value();
        assertEquals(2, recents.size());
        assertEquals("mv_night_signal", recents.get(0).getData().ref_id);
        assertEquals(1200, (long) recents.get(0).getData().current_stream_position);
        assertEquals("ep_harbor_lights_103", recents.get(1).getData().ref_id);

        RecentsListItem stored = null;
        for (RecentsListItem item : mPrefsApi.getRecents(PROFILE, "Bearer " + mToken, "false").recentslist_items) {
            if ("mv_night_signal".equals(item.ref_id)) {
                stored = item;
            }
        }
        assertNotNull("the server keeps one entry per title", stored);
        assertEquals(1200, (long) stored.current_stream_position);

        // A position equal to the duration is accepted, unlike duration + 1. It marks the title
        // finished, which leaves only the episode listed.
        assertTrue(mModel.addRecentEvent(movie, movie.getDuration()).toBlocking().value());
        assertEquals("watched to the end: no longer listed", 1, mModel.getRecents().toBlocking().value().size());
    }

    /**
     * Reads the server's list directly with the current token, bypassing the model's local
     * database, so the assertions see what the server holds.
     */
    private List<String> serverFavourites() {
        List<String> ids = new ArrayList<String>();
        for (FavoriteListItem item : mPrefsApi.getFavorites("Bearer " + mToken, PROFILE).favoritelist_items) {
            ids.add(item.ref_id);
        }
        return ids;
    }
}
