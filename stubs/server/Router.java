/*
 * Stand-in backend for tests (not the real service): maps each call the app makes to its handler.
 * Start: Backend.start() from a test, or java -cp <classes>:<gson> server.Backend
 */
package server;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Patterns work on the percent-decoded path. {cpv} is the carrier/product/version slot: three
 * segments (tmobile/connect/7.0) or the literal {carrierproductversion}. {name} matches one
 * segment, {name}.json one segment ending in .json, {rest*} the rest of the path.
 */
final class Router {

    private static final String[][] ROUTES = {
        {"GET", "core/v5/config/{cpv}/app_check.json", "config", "appCheck"},
        {"GET", "core/v5/config/{cpv}/client_config.json", "config", "clientConfig"},
        {"GET", "core/v5/config/{cpv}/ab_config.json", "config", "abConfig"},
        {"GET", "core/v5/config/{cpv}/{media_class}/{transport}/url_template.json", "config", "urlTemplate"},
        {"GET", "core/v5/resource/{cpv}/{rest*}", "config", "resource"},
        {"GET", "core/v5/blackout/{cpv}/{ref_type}/{ref_id}/ip.json", "config", "blackoutIp"},
        {"GET", "core/v5/blackout/{cpv}/{ref_type}/{ref_id}/zipcode.json", "config", "blackoutZip"},
        {"GET POST", "core/v5/drm2/{cpv}/{rest*}", "config", "drm"},
        {"GET POST", "services/roap/{rest*}", "config", "drm"},
        {"POST", "identity/v5/oauth2/{cpv}/tokens.json", "auth", "tokens"},
        {"GET", "core/v5/session/{cpv}/current/profile.json", "auth", "profile"},
        {"POST", "core/v5/accounts/{cpv}/{profile_id}/profiles.json", "auth", "updateProfile"},
        {"GET POST DELETE", "core/v5/accounts/{cpv}/{profile_id}/devices.json", "auth", "devices"},
        {"GET", "core/v5/accounts/{cpv}/{profile_id}/devices/stat.json", "auth", "deviceStat"},
        {"GET", "guide/v5/search/{cpv}/default/search.json", "guide", "search"},
        {"GET", "guide/v5/search/{cpv}/default/search/details.json", "guide", "details"},
        {"GET", "guide/v5/search/{cpv}/default/search/suggest.json", "guide", "suggest"},
        {"GET", "guide/v5/lineup/{cpv}/default/ondemand/series.json", "guide", "series"},
        {"GET", "guide/v5/lineup/{cpv}/default/ondemand/inventories.json", "guide", "inventories"},
        {"GET", "guide/v5/recommendations/{cpv}/default/profile/{profile_id}/recommendation.json", "guide", "recommendations"},
        {"GET", "guide/v5/recommendations/{cpv}/default/content/recommendation.json", "guide", "related"},
        {"GET", "guide/v5/lineup/{cpv}/default/live/mobile-channels.json", "guide", "lineup"},
        {"GET", "guide/v5/lineup/{cpv}/default/network.json", "guide", "networks"},
        {"GET", "guide/v5/program/{cpv}/default/programs.json", "guide", "programs"},
        {"GET", "guide/v5/program/{cpv}/default/program/{program_id}.json", "guide", "program"},
        {"GET", "guide/v5/thumbnail/{cpv}/default/{thumbnail_id}/{spec}", "images", "thumbnail"},
        {"GET", "mm/fmp4/vod/{media_id}/{sku}/thumbnails/{quality}/{file}", "images", "seek"},
        {"GET", "mm/fmp4/{kind}/{media_id}/{sku}/{variant}/{file}", "images", "stream"},
        {"GET POST", "core/v5/prefs/{cpv}/default/{profile_id}/recents.json", "prefs", "recents"},
        {"DELETE", "core/v5/prefs/{cpv}/default/{profile_id}/recents/{recent_id}.json", "prefs", "removeRecent"},
        {"GET POST", "core/v5/prefs/{cpv}/default/{profile_id}/favorite_lists/favorites.json", "prefs", "favorites"},
        {"DELETE", "core/v5/prefs/{cpv}/default/{profile_id}/favorite_lists/favorites/{ids}.json", "prefs", "removeFavorites"},
        {"GET POST DELETE", "core/v5/prefs/{cpv}/default/{profile_id}/notification_settings.json", "prefs", "notifications"},
        {"POST", "core/v5/stream_sessions/{cpv}/{profile_id}/{ref_type}/{action}.json", "prefs", "stream"},
        {"GET", "core/v5/offer/{cpv}/offers.json", "vending", "offers"},
        {"GET", "guide/v5/offers/{cpv}/offers.json", "vending", "offers"},
        {"GET", "core/v5/offer/{cpv}/related_offers.json", "vending", "relatedOffers"},
        {"GET", "core/v5/purchase/{cpv}/{profile_id}/purchases.json", "vending", "purchases"},
        {"POST", "core/v5/purchase/{cpv}/{guide_provider}/{profile_id}/purchase.json", "vending", "purchase"},
        {"POST", "core/v5/purchase/{cpv}/{guide_provider}/{profile_id}/cancel.json", "vending", "cancel"},
        {"GET", "proxy/v5/accounts/{cpv}/{profile_id}/prepaid_billing_details.json", "vending", "prepaid"},
        {"POST", "proxy/v5/accounts/{cpv}/{guide_provider}/{profile_id}/advance_payment.json", "vending", "advancePayment"},
        {"GET", "aggregator/v5/managedlist/{cpv}/tile-list/home-screen.json", "aggregator", "homeScreen"},
        {"GET", "aggregator/v5/managedlist/{cpv}/tile-list-v2/featured-screen.json", "aggregator", "featuredScreen"},
        {"GET", "aggregator/v5/managedlist/{cpv}/tile/{list}.json", "aggregator", "tile"},
        {"GET", "{graph_version}/me", "graph", "me"},
        {"GET", "{user_id}/picture", "graph", "picture"},
    };

    final ConfigApi mConfig;
    final AuthApi mAuth;
    final PrefsApi mPrefs;
    final GuideApi mGuide;
    final VendingApi mVending;
    final AggregatorApi mAggregator;
    final Images mImages;
    final GraphApi mGraph;

    Router(Store store) throws IOException {
        mConfig = new ConfigApi(store);
        mAuth = new AuthApi(store);
        mPrefs = new PrefsApi(store, mAuth);
        mGuide = new GuideApi(store, mAuth, mPrefs);
        mVending = new VendingApi(store, mAuth);
        mAggregator = new AggregatorApi(store);
        mImages = new Images(store);
        mGraph = new GraphApi(mAuth);
    }

    Reply dispatch(Request r) throws IOException {
        List<String> segments = Arrays.asList(r.path.replaceAll("^/+|/+$", "").split("/+"));
        boolean pathKnown = false;
        for (String[] route : ROUTES) {
            Map<String, String> params = new HashMap<String, String>();
            if (!match(route[1].split("/"), 0, segments, 0, params)) {
                continue;
            }
            pathKnown = true;
            if (!Arrays.asList(route[0].split(" ")).contains(r.method)) {
                continue;
            }
            r.params.putAll(params);
            String area = route[2];
            if ("config".equals(area)) {
                return mConfig.handle(route[3], r);
            } else if ("auth".equals(area)) {
                return mAuth.handle(route[3], r);
            } else if ("guide".equals(area)) {
                return mGuide.handle(route[3], r);
            } else if ("prefs".equals(area)) {
                return mPrefs.handle(route[3], r);
            } else if ("vending".equals(area)) {
                return mVending.handle(route[3], r);
            } else if ("aggregator".equals(area)) {
                return mAggregator.handle(route[3], r);
            } else if ("graph".equals(area)) {
                return mGraph.handle(route[3], r);
            }
            return mImages.handle(route[3], r);
        }
        return pathKnown ? Reply.error(405, "GEN4050", "Method not allowed", r.method + " " + r.path) : Reply.notFound(r.path);
    }

    private static boolean match(String[] pattern, int pi, List<String> segments, int si, Map<String, String> params) {
        if (pi == pattern.length) {
            return si == segments.size();
        }
        String p = pattern[pi];
        if ("{cpv}".equals(p)) {
            return (si < segments.size() && "{carrierproductversion}".equals(segments.get(si))
                    && match(pattern, pi + 1, segments, si + 1, params))
                    || (si + 3 <= segments.size() && match(pattern, pi + 1, segments, si + 3, params));
        }
        if ("{rest*}".equals(p)) {
            if (si >= segments.size()) {
                return false;
            }
            StringBuilder rest = new StringBuilder();
            for (String segment : segments.subList(si, segments.size())) {
                rest.append(rest.length() > 0 ? "/" : "").append(segment);
            }
            params.put("rest", rest.toString());
            return true;
        }
        if (si >= segments.size()) {
            return false;
        }
        String segment = segments.get(si);
        if (p.startsWith("{")) {
            String name = p.substring(1, p.indexOf('}'));
            String suffix = p.substring(p.indexOf('}') + 1);
            if (segment.length() <= suffix.length() || !segment.endsWith(suffix)) {
                return false;
            }
            params.put(name, segment.substring(0, segment.length() - suffix.length()));
            return match(pattern, pi + 1, segments, si + 1, params);
        }
        return p.equals(segment) && match(pattern, pi + 1, segments, si + 1, params);
    }
}
