/*
 * Calls the REST interfaces as AppModels builds them against the backend replacement. Setup starts
 * the backend, then loads the client settings, then creates fresh AppModels, and tearDown stops
 * the backend. The tests cover the upgrade check, search, a favourite round trip and carrier
 * sign-in. The helpers sign in the way the app does and collect the ids of search hits while
 * checking that each hit matches its query. All calls are synchronous except search, which returns
 * an Observable that is blocked on.
 */
package com.symerex.client.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.symerex.client.connect.core.AppModels;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.rest.data.AuthTokenResponse;
import com.symerex.client.rest.data.CarrierGatewayPostData;
import com.symerex.client.rest.data.FavoriteList;
import com.symerex.client.rest.data.FavoriteListItem;
import com.symerex.client.rest.data.FavoriteListItemPostData;
import com.symerex.client.rest.data.FavoriteListPostData;
import com.symerex.client.rest.data.MultiRESTStatus;
import com.symerex.client.rest.data.SearchDetailsResponse;
import com.symerex.client.rest.data.SearchHitDetails;
import com.symerex.client.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import retrofit.RetrofitError;
import server.Backend;

/**
 * The REST services as the app builds them (AppModels' connectors over the host names, with the
 * JVM settings of the build pointing those at the backend replacement), against server.Backend.
 * A plain Application: the REST layer needs only the context, as AppManager hands it over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestApiTest {

    /** Subscribers of stubs/server/data/users.json: one with no favourites yet. */
    private static final String KNOWN_MSISDN = "14255550102";
    /**
     * A number the gateway must refuse; the sign-in test expects 401 for it.
     */
    private static final String UNKNOWN_MSISDN = "19995550000";

    private Context mContext;
    private AppModels mModels;

    @Before
    public void setUp() {
        Backend.start();
        mContext = RuntimeEnvironment.getApplication();
        // As AppManager.onCreate: the settings first, then the models.
        ClientConfigManager.getInstance().loadSharedPreferences(mContext);
        mModels = new AppModels(mContext);
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void appCheckAllowsUntilTheServerDenies() {
        CoreAPI core = mModels.getRestConnector().getCoreServices(mContext);
        String version = AppUtil.getApplicationVersion(mContext);
        // The version comes from the app's own package, so the check uses whatever version the
        // build reports.
        assertEquals("allow", core.checkForAppUpgrade(version, "en_US").app_check);

        // The same CoreAPI instance then gets "deny", so the answer is fetched afresh on every
        // call rather than reused.
        Backend.setAppCheck("deny");
        assertEquals("deny", core.checkForAppUpgrade(version, "en_US").app_check);
    }

    @Test
    public void searchDetailsFindsWhatEachQueryNames() {
        GuideAPIv2 guide = mModels.getRestConnector().getGuideV2Services(mContext);
        Set<String> storm = searchIds(guide, "storm");
        Set<String> derby = searchIds(guide, "derby");
        assertFalse(storm.isEmpty());
        assertFalse(derby.isEmpty());
        // Disjoint result sets show that the query really filters; a server ignoring the query
        // would give overlapping sets.
        assertTrue(Collections.disjoint(storm, derby));
    }

    @Test
    public void favouriteAddedIsListed() {
        // Signs in through the carrier gateway, then asks core services for the profile behind
        // that token. That profile id keys the favourite calls.
        String bearer = "Bearer " + carrierLogin(KNOWN_MSISDN).access_token;
        String profileId = mModels.getSecureRestConnector().getCoreServices(mContext).getProfile(bearer).profile_id;
        PrefsAPI prefs = mModels.getSecureRestConnector().getPrefService(mContext);
        // The list must start empty, or the single-item check below would fail.
        assertTrue(prefs.getFavorites(bearer, profileId).favoritelist_items.isEmpty());

        FavoriteListItemPostData item = new FavoriteListItemPostData();
        item.ref_id = "mv_night_signal";
        item.ref_type = "vod";
        FavoriteListPostData post = new FavoriteListPostData();
        post.add(item);
        MultiRESTStatus status = prefs.addFavorites(bearer, profileId, post);
        // Takes the id the server assigned to the only posted item from the multi-status reply;
        // the listed favourite must carry the same id.
        String serverId = status.statuses.get(0).resource.id;
        assertFalse(serverId.isEmpty());

        FavoriteList favorites = prefs.getFavorites(bearer, profileId);
        assertEquals(1, favorites.favoritelist_items.size());
        FavoriteListItem stored = favorites.favoritelist_items.get(0);
        assertEquals(serverId, stored.id);
        assertEquals("mv_night_signal", stored.ref_id);
        assertEquals("vod", stored.ref_type);
    }

    @Test
    public void carrierGatewaySignsInOnlyKnownSubscribers() {
        AuthTokenResponse token = carrierLogin(KNOWN_MSISDN);
        assertFalse(token.access_token.isEmpty());
        // A positive lifetime shows the token is usable, not merely present.
        assertTrue(token.expires_in > 0);
        try {
            carrierLogin(UNKNOWN_MSISDN);
            fail("An unknown MSISDN got a token");
        } catch (RetrofitError e) {
            assertNotNull(e.getResponse());
            assertEquals(401, e.getResponse().getStatus());
        }
    }

    /** As AuthenticatorServiceImpl: the carrier connector, the device id as client_id. */
    private AuthTokenResponse carrierLogin(String msisdn) {
        CarrierGatewayPostData post = new CarrierGatewayPostData();
        // The MSISDN goes as a separate argument; only the device id is in the posted body.
        post.client_id = AppUtil.getDeviceId(mContext);
        return mModels.getCarrierRestConnector().getAuthService(mContext)
                .getAuthTokenThroughCarrierGatewayMSISDN(post, msisdn);
    }

    /** The ids of the VOD hits of a query; each hit's name or description holds the query. */
    private static Set<String> searchIds(GuideAPIv2 guide, String query) {
        // single() requires the Observable to emit exactly one response and fails otherwise.
        SearchDetailsResponse response = guide.searchDetails("no-cache", query, "vod", null, null, 0, 20, null,
                Collections.<String, String>emptyMap()).toBlocking().single();
        Set<String> ids = new HashSet<String>();
        for (SearchHitDetails hit : response.hits) {
            // Name and description are joined with a space and lowercased in the US locale, so
            // "Storm Warning" contains "storm". Locale.US avoids locale-specific case rules such
            // as the Turkish dotless i.
            String text = (hit.result.vod.name + " " + hit.result.vod.description).toLowerCase(Locale.US);
            assertTrue(hit.result.vod.name + " does not match " + query, text.contains(query));
            ids.add(hit.result.vod.id);
        }
        // total must equal the number of distinct ids, so more hits than the 20 fetched, or a
        // duplicate hit, fails here.
        assertEquals(response.total, ids.size());
        return ids;
    }
}
