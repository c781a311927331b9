/*
 * Stand-in backend for tests (not the real service): the guide. Search with text, filters, sort,
 * paging and facets; suggestions by prefix; series and inventories by id; recommendations from a
 * profile's favourites and recents; related content by shared genre; the live lineup, programs
 * in a time window, one program, and networks.
 * Start: Backend.start() from a test, or java -cp <classes>:<gson> server.Backend
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GuideApi {

    /** Query names that are not filters. */
    private static final List<String> RESERVED = Arrays.asList("q", "ref_types", "sort_by", "sort_direction", "offset",
            "length", "facets", "content_types", "cache_control");
    private static final List<String> FACETS = Arrays.asList("genre_list", "network", "category");
    private static final List<String> REF_TYPES = Arrays.asList("vod", "series", "channel", "program");

    private final Store mStore;
    private final AuthApi mAuth;
    private final PrefsApi mPrefs;

    GuideApi(Store store, AuthApi auth, PrefsApi prefs) {
        mStore = store;
        mAuth = auth;
        mPrefs = prefs;
    }

    Reply handle(String route, Request r) {
        if ("search".equals(route) || "details".equals(route)) {
            return search(r, "details".equals(route));
        } else if ("suggest".equals(route)) {
            return suggest(r);
        } else if ("series".equals(route)) {
            return byIds(r, "series_ids", mStore.mSeries);
        } else if ("inventories".equals(route)) {
            return byIds(r, "inventory_ids", mStore.mVods);
        } else if ("recommendations".equals(route)) {
            Reply denied = mAuth.check(r, "IDM");
            return denied != null ? denied : recommendations(r, r.param("profile_id"));
        } else if ("related".equals(route)) {
            return related(r);
        } else if ("lineup".equals(route)) {
            JsonObject result = new JsonObject();
            result.add("channels", list(mStore.mChannels.values()));
            result.addProperty("total", mStore.mChannels.size());
            return Reply.ok(result);
        } else if ("programs".equals(route)) {
            return programs(r);
        } else if ("program".equals(route)) {
            JsonObject program = mStore.mProgramsById.get(r.param("program_id"));
            return program != null ? Reply.ok(program) : Reply.notFound("No program " + r.param("program_id"));
        } else if ("networks".equals(route)) {
            return networks(r);
        }
        return Reply.notFound(r.path);
    }

    // ---- search ----

    private Reply search(Request r, boolean details) {
        String text = r.q("q");
        List<String> refTypes = new ArrayList<String>();
        for (String type : r.qList("ref_types")) {
            if (REF_TYPES.contains(type.toLowerCase(Locale.US))) {
                refTypes.add(type.toLowerCase(Locale.US));
            }
        }
        if (refTypes.isEmpty()) {
            refTypes = REF_TYPES;
        }
        Map<String, List<String>> filters = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, String> entry : r.query.entrySet()) {
            if (!RESERVED.contains(entry.getKey()) && !Request.csv(entry.getValue()).isEmpty()) {
                filters.put(entry.getKey(), Request.csv(entry.getValue()));
            }
        }
        final Map<JsonObject, Integer> scores = new HashMap<JsonObject, Integer>();
        List<JsonObject> matched = new ArrayList<JsonObject>();
        for (String refType : refTypes) {
            for (JsonObject item : candidates(refType)) {
                int score = textScore(item, text);
                if (score > 0 && matchesFilters(item, filters)) {
                    scores.put(item, score);
                    matched.add(item);
                }
            }
        }
        final List<String> sortBy = r.qList("sort_by");
        final List<String> directions = r.qList("sort_direction");
        Collections.sort(matched, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                for (int i = 0; i < sortBy.size(); i++) {
                    int diff = compareField(a, b, sortBy.get(i));
                    if (diff != 0) {
                        return i < directions.size() && "desc".equalsIgnoreCase(directions.get(i)) ? -diff : diff;
                    }
                }
                int diff = scores.get(b) - scores.get(a);
                return diff != 0 ? diff : compareField(a, b, "name");
            }
        });
        JsonArray navigators = new JsonArray();
        for (String facet : r.qList("facets")) {
            if (FACETS.contains(facet)) {
                navigators.add(navigator(facet, matched));
            }
        }
        int offset = Math.max(0, r.qInt("offset", 0));
        int length = Math.max(0, Math.min(r.qInt("length", 100), 500));
        JsonArray hits = new JsonArray();
        for (int i = offset; i < matched.size() && i < offset + length; i++) {
            JsonObject item = matched.get(i);
            String refType = Store.str(item, "type");
            JsonObject hit = new JsonObject();
            hit.addProperty("rank", i + 1);
            hit.addProperty("type", refType);
            hit.addProperty("ref_id", Store.str(item, "id"));
            hit.addProperty("ref_type", refType);
            if (details) {
                JsonObject result = new JsonObject();
                result.add(refType, item);
                hit.add("result", result);
            }
            hits.add(hit);
        }
        JsonObject response = new JsonObject();
        response.add("hits", hits);
        response.addProperty("total", matched.size());
        response.addProperty("offset", offset);
        response.addProperty("length", hits.size());
        response.add("navigators", navigators);
        return Reply.ok(response);
    }

    private List<JsonObject> candidates(String refType) {
        if ("vod".equals(refType)) {
            return new ArrayList<JsonObject>(mStore.mVods.values());
        } else if ("series".equals(refType)) {
            return new ArrayList<JsonObject>(mStore.mSeries.values());
        } else if ("channel".equals(refType)) {
            return new ArrayList<JsonObject>(mStore.mChannels.values());
        }
        List<JsonObject> programs = new ArrayList<JsonObject>();
        long now = mStore.now();
        for (JsonObject program : mStore.mPrograms) {
            if (Store.num(program, "end_time", 0) > now) {
                programs.add(program);
            }
        }
        return programs;
    }

    /** 0 when the text does not match; higher when the name starts with or holds it. */
    private static int textScore(JsonObject item, String text) {
        if (text == null || "*".equals(text.trim())) {
            return 1;
        }
        String query = text.trim().toLowerCase(Locale.US);
        String name = Store.str(item, "name").toLowerCase(Locale.US);
        StringBuilder haystack = new StringBuilder(name);
        for (String key : new String[] {"description", "series_name"}) {
            haystack.append(' ').append(Store.str(item, key).toLowerCase(Locale.US));
        }
        for (String value : Store.strings(item, "actors_list")) {
            haystack.append(' ').append(value.toLowerCase(Locale.US));
        }
        for (String value : Store.metadata(item, "em_artist_name_tsi")) {
            haystack.append(' ').append(value.toLowerCase(Locale.US));
        }
        for (String token : query.split("\\s+")) {
            if (!haystack.toString().contains(token)) {
                return 0;
            }
        }
        return name.startsWith(query) ? 3 : name.contains(query) ? 2 : 1;
    }

    /** Every filter must match; a filter matches when the item has any of its values. */
    private static boolean matchesFilters(JsonObject item, Map<String, List<String>> filters) {
        for (Map.Entry<String, List<String>> filter : filters.entrySet()) {
            List<String> values = filter.getKey().startsWith("em_") ? Store.metadata(item, filter.getKey())
                    : Store.strings(item, filter.getKey());
            boolean found = false;
            for (String value : values) {
                for (String wanted : filter.getValue()) {
                    found |= value.equalsIgnoreCase(wanted);
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** Numbers compare as numbers, text ignoring case; an item without the field sorts first. */
    private static int compareField(JsonObject a, JsonObject b, String field) {
        JsonElement x = a.get(field);
        JsonElement y = b.get(field);
        boolean hasX = x != null && x.isJsonPrimitive();
        boolean hasY = y != null && y.isJsonPrimitive();
        if (!hasX || !hasY) {
            return hasX == hasY ? 0 : hasX ? 1 : -1;
        }
        if (x.getAsJsonPrimitive().isNumber() && y.getAsJsonPrimitive().isNumber()) {
            return Double.compare(x.getAsDouble(), y.getAsDouble());
        }
        return x.getAsString().compareToIgnoreCase(y.getAsString());
    }

    private static JsonObject navigator(String facet, List<JsonObject> items) {
        final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (JsonObject item : items) {
            for (String value : Store.strings(item, facet)) {
                if (!value.isEmpty()) {
                    counts.put(value, counts.containsKey(value) ? counts.get(value) + 1 : 1);
                }
            }
        }
        List<String> names = new ArrayList<String>(counts.keySet());
        Collections.sort(names, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int diff = counts.get(b) - counts.get(a);
                return diff != 0 ? diff : a.compareToIgnoreCase(b);
            }
        });
        JsonArray entries = new JsonArray();
        for (String name : names) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", name);
            entry.addProperty("count", counts.get(name));
            entries.add(entry);
        }
        JsonObject navigator = new JsonObject();
        navigator.addProperty("name", facet);
        navigator.add("entries", entries);
        return navigator;
    }

    private Reply suggest(Request r) {
        String text = r.q("q");
        if (text == null) {
            return Reply.badRequest("q is required");
        }
        String prefix = text.trim().toLowerCase(Locale.US);
        List<String> types = r.qList("content_types");
        if (types.isEmpty()) {
            types = REF_TYPES;
        }
        Map<String, JsonObject> starts = new LinkedHashMap<String, JsonObject>();
        Map<String, JsonObject> words = new LinkedHashMap<String, JsonObject>();
        for (String type : types) {
            if (!REF_TYPES.contains(type)) {
                continue;
            }
            for (JsonObject item : candidates(type)) {
                String name = Store.str(item, "name");
                String key = name.toLowerCase(Locale.US);
                if (key.startsWith(prefix)) {
                    starts.put(key, item);
                } else if (key.contains(" " + prefix)) {
                    words.put(key, item);
                }
            }
        }
        List<String> ordered = new ArrayList<String>(starts.keySet());
        Collections.sort(ordered);
        List<String> rest = new ArrayList<String>(words.keySet());
        Collections.sort(rest);
        ordered.addAll(rest);
        starts.putAll(words);
        JsonArray suggestions = new JsonArray();
        int length = r.qInt("length", 10);
        for (int i = 0; i < ordered.size() && i < length; i++) {
            JsonObject item = starts.get(ordered.get(i));
            JsonObject suggestion = new JsonObject();
            suggestion.addProperty("name", Store.str(item, "name"));
            suggestion.addProperty("ref_type", Store.str(item, "type"));
            suggestion.addProperty("ref_id", Store.str(item, "id"));
            suggestions.add(suggestion);
        }
        JsonObject response = new JsonObject();
        response.add("search_suggestions", suggestions);
        return Reply.ok(response);
    }

    /** The items of the listed ids, in the order asked; 404 when none is known. */
    private Reply byIds(Request r, String param, Map<String, JsonObject> items) {
        List<String> ids = r.qList(param);
        if (ids.isEmpty()) {
            return Reply.badRequest(param + " is required");
        }
        JsonArray found = new JsonArray();
        for (String id : ids) {
            if (items.containsKey(id)) {
                found.add(items.get(id));
            }
        }
        if (found.size() == 0) {
            return Reply.notFound("No inventory with id " + ids);
        }
        JsonObject response = new JsonObject();
        response.add("inventories", found);
        response.addProperty("total", found.size());
        return Reply.ok(response);
    }

    // ---- recommendations and related content ----

    /** movie, clip or episode for an inventory; series for a series. */
    private static String kind(JsonObject item) {
        if ("series".equals(Store.str(item, "type"))) {
            return "series";
        }
        List<String> format = Store.metadata(item, "em_format_ssi");
        if (format.contains("episode")) {
            return "episode";
        }
        return Store.strings(item, "category").contains("movies") && format.contains("feature") ? "movie" : "clip";
    }

    private Reply recommendations(Request r, String profileId) {
        List<String> types = r.qList("recommendation_type");
        if (types.isEmpty()) {
            types = Arrays.asList("series", "movie");
        }
        // Genres of what the profile keeps and watches, weighted by how often they appear.
        Map<String, Integer> weights = new HashMap<String, Integer>();
        List<String> seen = new ArrayList<String>();
        for (JsonObject ref : mPrefs.favorites(profileId)) {
            seen.add(Store.str(ref, "ref_id"));
            addGenres(weights, mStore.content(Store.str(ref, "ref_type"), Store.str(ref, "ref_id")));
        }
        for (JsonObject ref : mPrefs.recents(profileId)) {
            if (PrefsApi.isCompleted(ref)) {
                seen.add(Store.str(ref, "ref_id"));
            }
            JsonObject item = mStore.content(Store.str(ref, "ref_type"), Store.str(ref, "ref_id"));
            addGenres(weights, item);
            if (item != null && !Store.str(item, "series_id").isEmpty()) {
                seen.add(Store.str(item, "series_id"));
            }
        }
        List<String> genres = genreFilter(r.qList("genre"));
        List<JsonObject> candidates = new ArrayList<JsonObject>();
        for (JsonObject item : types.contains("series") ? mStore.mSeries.values() : Collections.<JsonObject>emptyList()) {
            candidates.add(item);
        }
        for (JsonObject item : mStore.mVods.values()) {
            if (types.contains(kind(item))) {
                candidates.add(item);
            }
        }
        List<JsonObject> ranked = new ArrayList<JsonObject>();
        final Map<JsonObject, Integer> scores = new HashMap<JsonObject, Integer>();
        for (JsonObject item : candidates) {
            if (seen.contains(Store.str(item, "id")) || !hasGenre(item, genres)) {
                continue;
            }
            int score = 0;
            for (String genre : Store.strings(item, "genre_list")) {
                score += weights.containsKey(genre) ? weights.get(genre) : 0;
            }
            scores.put(item, score);
            ranked.add(item);
        }
        Collections.sort(ranked, byScoreThenPopularity(scores));
        return hits(ranked, r.qInt("offset", 0), r.qInt("length", 20));
    }

    private Reply related(Request r) {
        String refType = r.q("ref_type");
        JsonObject item = mStore.content(refType, r.q("ref_id"));
        if (item == null || !("series".equals(refType) || "vod".equals(refType))) {
            return Reply.notFound("No " + refType + " " + r.q("ref_id"));
        }
        List<String> types = r.qList("recommendation_type");
        if (types.isEmpty()) {
            types = Collections.singletonList(kind(item));
        }
        List<String> genres = genreFilter(r.qList("genre"));
        List<String> ownGenres = Store.strings(item, "genre_list");
        final Map<JsonObject, Integer> scores = new HashMap<JsonObject, Integer>();
        List<JsonObject> ranked = new ArrayList<JsonObject>();
        for (JsonObject other : "series".equals(refType) ? mStore.mSeries.values() : mStore.mVods.values()) {
            if (other == item || !types.contains(kind(other)) || !hasGenre(other, genres)
                    || (!Store.str(item, "series_id").isEmpty() && Store.str(item, "series_id").equals(Store.str(other, "series_id")))) {
                continue;
            }
            // Shared genres count most, then the same network, then a shared category.
            int score = Store.str(item, "network").equals(Store.str(other, "network")) ? 2 : 0;
            for (String genre : Store.strings(other, "genre_list")) {
                score += ownGenres.contains(genre) ? 3 : 0;
            }
            for (String category : Store.strings(other, "category")) {
                score += Store.strings(item, "category").contains(category) ? 1 : 0;
            }
            if (score > 0) {
                scores.put(other, score);
                ranked.add(other);
            }
        }
        Collections.sort(ranked, byScoreThenPopularity(scores));
        return hits(ranked, 0, r.qInt("length", 10));
    }

    private static void addGenres(Map<String, Integer> weights, JsonObject item) {
        for (String genre : Store.strings(item, "genre_list")) {
            weights.put(genre, weights.containsKey(genre) ? weights.get(genre) + 1 : 1);
        }
    }

    /** Genre names of a genre parameter; facet names sent there (genre_list...) are not genres. */
    private static List<String> genreFilter(List<String> values) {
        List<String> genres = new ArrayList<String>();
        for (String value : values) {
            if (!FACETS.contains(value)) {
                genres.add(value);
            }
        }
        return genres;
    }

    private static boolean hasGenre(JsonObject item, List<String> genres) {
        if (genres.isEmpty()) {
            return true;
        }
        for (String genre : Store.strings(item, "genre_list")) {
            for (String wanted : genres) {
                if (genre.equalsIgnoreCase(wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Comparator<JsonObject> byScoreThenPopularity(final Map<JsonObject, Integer> scores) {
        return new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int diff = scores.get(b) - scores.get(a);
                if (diff == 0) {
                    diff = -compareField(a, b, "ott_popularity");
                }
                return diff != 0 ? diff : compareField(a, b, "name");
            }
        };
    }

    /** A SearchResponse page: hits of ref_type series or vod, and the total. */
    private static Reply hits(List<JsonObject> ranked, int offset, int length) {
        JsonArray hits = new JsonArray();
        for (int i = Math.max(0, offset); i < ranked.size() && i < offset + length; i++) {
            String refType = "series".equals(Store.str(ranked.get(i), "type")) ? "series" : "vod";
            JsonObject hit = new JsonObject();
            hit.addProperty("rank", i + 1);
            hit.addProperty("type", refType);
            hit.addProperty("ref_id", Store.str(ranked.get(i), "id"));
            hit.addProperty("ref_type", refType);
            hits.add(hit);
        }
        JsonObject response = new JsonObject();
        response.add("hits", hits);
        response.addProperty("total", ranked.size());
        return Reply.ok(response);
    }

    // ---- live guide ----

    private Reply programs(Request r) {
        List<String> channels = r.qList("channel_ids");
        if (channels.isEmpty()) {
            channels = r.qList("channel_id");
        }
        if (channels.isEmpty()) {
            channels = new ArrayList<String>(mStore.mChannels.keySet());
        }
        long from = seconds(r.q("start_time"), mStore.now());
        long to = seconds(r.q("end_time"), from + 3 * 3600);
        if (to <= from) {
            return Reply.badRequest("end_time must be after start_time");
        }
        JsonArray programs = new JsonArray();
        for (String channel : channels) {
            if (!mStore.mChannels.containsKey(channel)) {
                return Reply.notFound("No channel " + channel);
            }
            for (JsonObject program : mStore.programs(channel, from, to)) {
                programs.add(program);
            }
        }
        JsonObject response = new JsonObject();
        response.add("programs", programs);
        response.addProperty("total", programs.size());
        return Reply.ok(response);
    }

    /** Epoch seconds from a parameter in seconds or milliseconds. */
    private static long seconds(String value, long def) {
        if (value == null) {
            return def;
        }
        try {
            long time = Long.parseLong(value.trim());
            return time > 100000000000L ? time / 1000 : time;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The networks named in network_ids (each an id or a name, as the app sends them), or all. */
    private Reply networks(Request r) {
        List<String> ids = r.qList("network_ids");
        JsonArray networks = new JsonArray();
        if (ids.isEmpty()) {
            networks = list(mStore.mNetworks.values());
        }
        for (String id : ids) {
            JsonObject network = mStore.network(id);
            if (network != null && !networks.contains(network)) {
                networks.add(network);
            }
        }
        if (!ids.isEmpty() && networks.size() == 0) {
            return Reply.notFound("No network " + ids);
        }
        JsonObject response = new JsonObject();
        response.add("networks", networks);
        return Reply.ok(response);
    }

    private static JsonArray list(Iterable<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }
}
