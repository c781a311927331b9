/*
 * Stand-in backend for tests (not the real service): per-profile favourites, recently watched
 * items and push notification settings (one per device token), and stream sessions (play,
 * heartbeat, pause, resume, stop, abandon) with a limit on concurrent streams per profile.
 * Start: Backend.start() from a test, or java -cp <classes>:<gson> server.Backend
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class PrefsApi {

    private static final List<String> STREAM_REF_TYPES =
            Arrays.asList("vod", "channel", "program", "recording", "tstv_recording");

    private final Store mStore;
    private final AuthApi mAuth;
    private final Map<String, List<JsonObject>> mFavorites = new HashMap<String, List<JsonObject>>();
    private final Map<String, List<JsonObject>> mRecents = new HashMap<String, List<JsonObject>>();
    private final Map<String, Map<String, JsonObject>> mSessions = new HashMap<String, Map<String, JsonObject>>();
    /** Per profile: each stream session call answered, as "ref_type action status", in order. */
    private final Map<String, List<String>> mStreamCalls = new HashMap<String, List<String>>();
    /** Per profile: device_token -> the SaveNotificationSettingsPostData saved for it. */
    private final Map<String, Map<String, JsonObject>> mNotificationSettings = new HashMap<String, Map<String, JsonObject>>();
    private final int mStreamLimit;
    private final long mStreamTimeoutMs;
    private int mNextId = 1;

    PrefsApi(Store store, AuthApi auth) {
        mStore = store;
        mAuth = auth;
        mStreamLimit = (int) Store.num(store.mUsers, "stream_limit", 2);
        mStreamTimeoutMs = Store.num(store.mUsers, "stream_timeout_seconds", 90) * 1000;
        long earlier = store.mStartSeconds * 1000 - 3600 * 1000;
        for (JsonElement element : store.mUsers.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            String profileId = Store.str(user.getAsJsonObject("profile"), "profile_id");
            mFavorites.put(profileId, new ArrayList<JsonObject>());
            mRecents.put(profileId, new ArrayList<JsonObject>());
            mSessions.put(profileId, new LinkedHashMap<String, JsonObject>());
            mStreamCalls.put(profileId, new ArrayList<String>());
            mNotificationSettings.put(profileId, new LinkedHashMap<String, JsonObject>());
            if (user.has("favorites")) {
                for (JsonElement favorite : user.getAsJsonArray("favorites")) {
                    addFavorite(profileId, favorite.getAsJsonObject());
                }
            }
            if (user.has("recents")) {
                for (JsonElement recent : user.getAsJsonArray("recents")) {
                    JsonObject item = recent.getAsJsonObject().deepCopy();
                    JsonObject content = store.content(Store.str(item, "ref_type"), Store.str(item, "ref_id"));
                    item.addProperty("duration", Store.num(content, "duration", 0));
                    item.addProperty("created_time", earlier);
                    item.addProperty("modified_time", earlier);
                    putRecent(profileId, item);
                }
            }
        }
    }

    List<JsonObject> favorites(String profileId) {
        return mFavorites.containsKey(profileId) ? mFavorites.get(profileId) : Collections.<JsonObject>emptyList();
    }

    List<JsonObject> recents(String profileId) {
        return mRecents.containsKey(profileId) ? mRecents.get(profileId) : Collections.<JsonObject>emptyList();
    }

    /** Watched to the end: at least 95% of the duration. */
    static boolean isCompleted(JsonObject recent) {
        long duration = Store.num(recent, "duration", 0);
        return duration > 0 && Store.num(recent, "current_stream_position", 0) >= duration * 95 / 100;
    }

    Reply handle(String route, Request r) {
        Reply denied = mAuth.check(r, "stream".equals(route) ? "STRMGR" : "IDM");
        if (denied != null) {
            return denied;
        }
        String profileId = r.param("profile_id");
        if ("recents".equals(route)) {
            return "POST".equals(r.method) ? addRecents(r, profileId) : getRecents(r, profileId);
        } else if ("removeRecent".equals(route)) {
            return removeRecent(profileId, r.param("recent_id"));
        } else if ("favorites".equals(route)) {
            return "POST".equals(r.method) ? addFavorites(r, profileId) : getFavorites(profileId);
        } else if ("removeFavorites".equals(route)) {
            return removeFavorites(profileId, Request.csv(r.param("ids")));
        } else if ("notifications".equals(route)) {
            return notificationSettings(r, profileId);
        } else if ("stream".equals(route)) {
            Reply reply = stream(r, profileId);
            if (mStreamCalls.containsKey(profileId)) {
                mStreamCalls.get(profileId).add(r.param("ref_type") + " " + r.param("action") + " " + reply.status);
            }
            return reply;
        }
        return Reply.notFound(r.path);
    }

    // ---- recents ----

    private Reply getRecents(Request r, String profileId) {
        String completed = r.q("completed");
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject item : recents(profileId)) {
            if (completed == null || Boolean.parseBoolean(completed) == isCompleted(item)) {
                items.add(item);
            }
        }
        Collections.sort(items, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(Store.num(b, "modified_time", 0), Store.num(a, "modified_time", 0));
            }
        });
        JsonArray list = new JsonArray();
        for (JsonObject item : items) {
            list.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("recentslist_items", list);
        return Reply.ok(response).header("Cache-Control", "no-cache");
    }

    private Reply addRecents(Request r, String profileId) {
        JsonObject body = r.json();
        if (!body.has("recentslist_items") || !body.get("recentslist_items").isJsonArray()
                || body.getAsJsonArray("recentslist_items").size() == 0) {
            return Reply.badRequest("recentslist_items is required");
        }
        JsonArray stored = new JsonArray();
        for (JsonElement element : body.getAsJsonArray("recentslist_items")) {
            JsonObject item = element.getAsJsonObject();
            if (mStore.content(Store.str(item, "ref_type"), Store.str(item, "ref_id")) == null) {
                return Reply.notFound("No " + Store.str(item, "ref_type") + " " + Store.str(item, "ref_id"));
            }
            JsonObject recent = new JsonObject();
            for (String key : new String[] {"ref_id", "ref_type", "duration", "current_stream_position", "created_time",
                    "modified_time"}) {
                if (item.has(key)) {
                    recent.add(key, item.get(key).deepCopy());
                }
            }
            stored.add(putRecent(profileId, recent));
        }
        JsonObject response = new JsonObject();
        response.add("recentslist_items", stored);
        return Reply.json(201, response);
    }

    /** One entry per content item: a later position replaces the earlier one, keeping its id. */
    private JsonObject putRecent(String profileId, JsonObject recent) {
        long now = System.currentTimeMillis();
        Store.setDefault(recent, "created_time", new JsonPrimitive(now));
        Store.setDefault(recent, "modified_time", new JsonPrimitive(now));
        List<JsonObject> list = mRecents.get(profileId);
        for (Iterator<JsonObject> it = list.iterator(); it.hasNext(); ) {
            JsonObject old = it.next();
            if (Store.str(old, "ref_id").equals(Store.str(recent, "ref_id"))) {
                recent.addProperty("id", Store.str(old, "id"));
                recent.add("created_time", old.get("created_time"));
                it.remove();
            }
        }
        if (!recent.has("id")) {
            recent.addProperty("id", "rc_" + mNextId++);
        }
        recent.addProperty("key", Store.str(recent, "id"));
        list.add(recent);
        return recent;
    }

    /** By content id (as the app sends it) or by the entry's own id. */
    private Reply removeRecent(String profileId, String id) {
        for (Iterator<JsonObject> it = mRecents.get(profileId).iterator(); it.hasNext(); ) {
            JsonObject item = it.next();
            if (Store.str(item, "ref_id").equals(id) || Store.str(item, "id").equals(id)) {
                it.remove();
                JsonObject response = new JsonObject();
                response.addProperty("id", Store.str(item, "id"));
                response.addProperty("ref_id", Store.str(item, "ref_id"));
                response.addProperty("status", "deleted");
                return Reply.ok(response);
            }
        }
        return Reply.notFound("No recent item " + id);
    }

    // ---- favourites ----

    private Reply getFavorites(String profileId) {
        JsonArray list = new JsonArray();
        for (JsonObject item : favorites(profileId)) {
            list.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("favoritelist_items", list);
        return Reply.ok(response).header("Cache-Control", "no-cache");
    }

    /** FavoriteListPostData: {favoritelist_items:[{ref_id, ref_type}]}; answers a MultiRESTStatus. */
    private Reply addFavorites(Request r, String profileId) {
        JsonObject body = r.json();
        List<JsonObject> items = new ArrayList<JsonObject>();
        if (body.has("favoritelist_items") && body.get("favoritelist_items").isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray("favoritelist_items")) {
                if (element.isJsonObject()) {
                    items.add(element.getAsJsonObject());
                }
            }
        }
        if (items.isEmpty()) {
            return Reply.badRequest("favoritelist_items is required");
        }
        JsonArray statuses = new JsonArray();
        int added = 0;
        for (JsonObject item : items) {
            JsonObject status = new JsonObject();
            JsonObject resource = new JsonObject();
            if (mStore.content(Store.str(item, "ref_type"), Store.str(item, "ref_id")) == null) {
                status.addProperty("status", 404);
                resource.addProperty("id", "");
            } else {
                JsonObject favorite = addFavorite(profileId, item);
                status.addProperty("status", 201);
                resource.addProperty("id", Store.str(favorite, "id"));
                added++;
            }
            resource.addProperty("ref_id", Store.str(item, "ref_id"));
            resource.addProperty("ref_type", Store.str(item, "ref_type"));
            status.add("resource", resource);
            statuses.add(status);
        }
        if (added == 0) {
            return Reply.notFound("No such content " + Store.str(items.get(0), "ref_id"));
        }
        JsonObject response = new JsonObject();
        response.add("statuses", statuses);
        return Reply.ok(response);
    }

    /** Adds a favourite with a new server id, or returns the entry the profile already has. */
    private JsonObject addFavorite(String profileId, JsonObject item) {
        for (JsonObject existing : mFavorites.get(profileId)) {
            if (Store.str(existing, "ref_id").equals(Store.str(item, "ref_id"))) {
                return existing;
            }
        }
        JsonObject favorite = new JsonObject();
        favorite.addProperty("id", "fv_" + mNextId++);
        favorite.addProperty("ref_id", Store.str(item, "ref_id"));
        favorite.addProperty("ref_type", Store.str(item, "ref_type"));
        favorite.addProperty("created_time", System.currentTimeMillis());
        mFavorites.get(profileId).add(favorite);
        return favorite;
    }

    private Reply removeFavorites(String profileId, List<String> ids) {
        JsonArray statuses = new JsonArray();
        int removed = 0;
        for (String id : ids) {
            boolean found = false;
            for (Iterator<JsonObject> it = mFavorites.get(profileId).iterator(); it.hasNext(); ) {
                if (Store.str(it.next(), "id").equals(id)) {
                    it.remove();
                    found = true;
                }
            }
            JsonObject status = new JsonObject();
            status.addProperty("status", found ? 200 : 404);
            JsonObject resource = new JsonObject();
            resource.addProperty("id", id);
            status.add("resource", resource);
            statuses.add(status);
            removed += found ? 1 : 0;
        }
        if (removed == 0) {
            return Reply.notFound("No favourite " + ids);
        }
        JsonObject response = new JsonObject();
        response.add("statuses", statuses);
        return Reply.ok(response);
    }

    // ---- notification settings ----

    /** GET lists them; POST saves the body's setting, DELETE (with the same body) removes it. */
    private Reply notificationSettings(Request r, String profileId) {
        Map<String, JsonObject> settings = mNotificationSettings.get(profileId);
        if ("GET".equals(r.method)) {
            JsonObject response = new JsonObject();
            response.add("notification_settings", list(settings.values()));
            return Reply.ok(response).header("Cache-Control", "no-cache");
        }
        JsonObject body = r.json();
        String token = Store.str(body, "device_token");
        if (token.isEmpty()) {
            return Reply.badRequest("device_token is required");
        }
        if ("DELETE".equals(r.method)) {
            return settings.remove(token) != null ? Reply.ok(body) : Reply.notFound("No notification setting for this device");
        }
        JsonObject setting = new JsonObject();
        setting.addProperty("device_token", token);
        setting.addProperty("platform", Store.str(body, "platform"));
        setting.add("notification_types", Store.array(Store.strings(body, "notification_types")));
        boolean isNew = settings.put(token, setting) == null;
        return Reply.json(isNew ? 201 : 200, setting);
    }

    private static JsonArray list(Iterable<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }

    // ---- stream sessions ----

    List<String> streamCalls(String profileId) {
        return mStreamCalls.containsKey(profileId) ? new ArrayList<String>(mStreamCalls.get(profileId))
                : Collections.<String>emptyList();
    }

    private Reply stream(Request r, String profileId) {
        String refType = r.param("ref_type");
        String action = r.param("action");
        if (!STREAM_REF_TYPES.contains(refType)) {
            return streamError(400, "STRMGR400", "Unknown ref_type " + refType);
        }
        JsonObject body = r.json();
        String key = Store.str(body, "native_device_id");
        if (key.isEmpty()) {
            key = r.header("Authorization");
        }
        Map<String, JsonObject> sessions = mSessions.get(profileId);
        long now = System.currentTimeMillis();
        for (Iterator<JsonObject> it = sessions.values().iterator(); it.hasNext(); ) {
            if (Store.num(it.next(), "last_seen", 0) < now - mStreamTimeoutMs) {
                it.remove();
            }
        }
        JsonObject session = sessions.get(key);
        if ("play".equals(action) || ("resume".equals(action) && session == null)) {
            if (session == null && sessions.size() >= mStreamLimit) {
                return streamError(412, "STRMGR412", "Too many streams: at most " + mStreamLimit + " at once");
            }
            session = new JsonObject();
            session.addProperty("stream_session_id", UUID.randomUUID().toString());
            session.addProperty("ref_type", refType);
            session.addProperty("package_id", Store.str(body, "package_id"));
            session.addProperty("started", now);
            sessions.put(key, session);
        } else if ("stop".equals(action) || "abandon".equals(action)) {
            // Ending a session that already ended (or timed out, or that a play of other content on the device replaced)
            // is not an error.
            boolean current = session != null && Store.str(session, "package_id").equals(Store.str(body, "package_id"));
            JsonObject ended = current ? sessions.remove(key) : new JsonObject();
            ended.addProperty("state", "stop".equals(action) ? "stopped" : "abandoned");
            ended.addProperty("active_sessions", sessions.size());
            return Reply.ok(ended);
        } else if (!"heartbeat".equals(action) && !"pause".equals(action) && !"resume".equals(action)) {
            return streamError(400, "STRMGR400", "Unknown action " + action);
        } else if (session == null) {
            return streamError(400, "STRMGR400", "No stream session for this device; send play first");
        }
        String state = "heartbeat".equals(action) ? (r.q("current_state") != null ? r.q("current_state") : "play")
                : "pause".equals(action) ? "pause" : "play";
        session.addProperty("state", state);
        session.addProperty("last_seen", now);
        session.addProperty("heartbeat_interval", 30);
        session.addProperty("active_sessions", sessions.size());
        return Reply.ok(session);
    }

    private static Reply streamError(int status, String code, String message) {
        return Reply.error(status, code, message, "");
    }
}
