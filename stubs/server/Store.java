/*
 * Stand-in backend for tests (not the real service): the catalog read from the data folder
 * (system property server.data, default stubs/server/data), with times laid out from server start.
 * Start: Backend.start() from a test, or java -cp <classes>:<gson> server.Backend
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Movies, episodes, clips and music videos are all "vod" inventories; series carry their
 * episodes as children; channels carry a program schedule that repeats from server start.
 */
final class Store {

    static final long DAY = 24 * 60 * 60;

    final File mDir;
    final long mStartSeconds;
    final Map<String, JsonObject> mVods = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> mSeries = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> mChannels = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> mNetworks = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> mOffers = new LinkedHashMap<String, JsonObject>();
    final Map<String, List<String>> mRelatedOffers = new HashMap<String, List<String>>();
    final List<JsonObject> mPrograms = new ArrayList<JsonObject>();
    final Map<String, JsonObject> mProgramsById = new HashMap<String, JsonObject>();
    final JsonObject mUsers;

    Store(File dir) throws IOException {
        mDir = dir;
        mStartSeconds = System.currentTimeMillis() / 1000;
        for (JsonObject network : items("networks.json", "items")) {
            network.add("images", images(str(network, "network"), "logo"));
            mNetworks.put(str(network, "network"), network);
        }
        loadVods("movies.json");
        loadVods("clips.json");
        loadVods("music.json");
        loadSeries();
        loadChannels();
        loadPrograms();
        loadOffers();
        mUsers = read("users.json").getAsJsonObject();
    }

    long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A data file with its "comment" keys removed. */
    JsonElement read(String name) throws IOException {
        File file = new File(mDir, name);
        JsonElement json = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (json.isJsonObject()) {
            json.getAsJsonObject().remove("comment");
        }
        return json;
    }

    /** The item of the given ref type, or null. */
    JsonObject content(String refType, String id) {
        if (id == null || refType == null) {
            return null;
        }
        // the app keeps a movie favourite under the ref_type "movies" (DetailsMovieActivity)
        if ("vod".equals(refType) || "movies".equals(refType)) {
            return mVods.get(id);
        } else if ("series".equals(refType)) {
            return mSeries.get(id);
        } else if ("channel".equals(refType)) {
            return mChannels.get(id);
        } else if ("program".equals(refType)) {
            return mProgramsById.get(id);
        } else if ("offer".equals(refType)) {
            return mOffers.get(id);
        } else if ("network".equals(refType)) {
            return network(id);
        }
        return null;
    }

    /** A network by its id or its name (the app uses the name as the id), ignoring case; or null. */
    JsonObject network(String idOrName) {
        for (JsonObject network : mNetworks.values()) {
            if (str(network, "network").equalsIgnoreCase(idOrName) || str(network, "name").equalsIgnoreCase(idOrName)) {
                return network;
            }
        }
        return null;
    }

    /** Programs of a channel overlapping [from, to), in time order. */
    List<JsonObject> programs(String channelId, long from, long to) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject program : mPrograms) {
            if (channelId.equals(str(program, "channel_id")) && num(program, "start_time", 0) < to
                    && num(program, "end_time", 0) > from) {
                result.add(program);
            }
        }
        return result;
    }

    JsonObject currentProgram(String channelId) {
        List<JsonObject> now = programs(channelId, now(), now() + 1);
        return now.isEmpty() ? null : now.get(0);
    }

    // ---- loading ----

    private List<JsonObject> items(String file, String key) throws IOException {
        JsonObject root = read(file).getAsJsonObject();
        JsonObject defaults = root.has("defaults") ? root.getAsJsonObject("defaults") : new JsonObject();
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonElement element : root.getAsJsonArray(key)) {
            result.add(merge(defaults, element.getAsJsonObject()));
        }
        return result;
    }

    private void loadVods(String file) throws IOException {
        for (JsonObject vod : items(file, "items")) {
            putVod(vod);
        }
    }

    private void putVod(JsonObject vod) {
        String id = str(vod, "id");
        setDefault(vod, "thumbnail_id", new JsonPrimitive(id));
        setDefault(vod, "thumbnail_formats", array("png"));
        setDefault(vod, "images", images(str(vod, "thumbnail_id"), "poster"));
        setDefault(vod, "media_id", new JsonPrimitive("m_" + id));
        setDefault(vod, "media_aspect_ratio", new JsonPrimitive("16x9"));
        setDefault(vod, "sku_ids", new JsonArray());
        setDefault(vod, "drm_rights", new JsonArray());
        vod.addProperty("is_location_chk_required", false);
        long available = mStartSeconds - num(vod, "available_days_ago", 0) * DAY;
        vod.addProperty("start_of_availability", available);
        vod.addProperty("upload_date", available);
        vod.addProperty("original_air_date", mStartSeconds - num(vod, "aired_days_ago", 0) * DAY);
        vod.addProperty("expires", mStartSeconds + num(vod, "expires_in_days", 365) * DAY);
        JsonArray metadata = new JsonArray();
        metadata.add(metaEntry("em_format_ssi", str(vod, "format")));
        metadata.add(metaEntry("em_maitai_chk_reqd_bsi", "false"));
        metadata.add(metaEntry("em_nielsen_chk_reqd_bsi", "false"));
        if (vod.has("artist")) {
            metadata.add(metaEntry("em_artist_name_tsi", str(vod, "artist")));
        }
        vod.add("extended_metadata_attribute", metadata);
        for (String helper : new String[] {"available_days_ago", "aired_days_ago", "expires_in_days", "format", "artist"}) {
            vod.remove(helper);
        }
        mVods.put(id, vod);
    }

    private void loadSeries() throws IOException {
        JsonObject root = read("series.json").getAsJsonObject();
        JsonObject episodeDefaults = root.getAsJsonObject("episode_defaults");
        for (JsonObject series : items("series.json", "items")) {
            String id = str(series, "id");
            List<JsonObject> episodes = new ArrayList<JsonObject>();
            for (JsonElement element : series.getAsJsonArray("episodes")) {
                JsonObject episode = merge(episodeDefaults, element.getAsJsonObject());
                episode.addProperty("series_id", id);
                episode.addProperty("series_name", str(series, "name"));
                episode.addProperty("episode_id", str(episode, "id"));
                for (String inherited : new String[] {"network", "genre_list", "category", "child_protection_rating"}) {
                    setDefault(episode, inherited, series.get(inherited));
                }
                putVod(episode);
                episodes.add(episode);
            }
            series.remove("episodes");
            setDefault(series, "thumbnail_id", new JsonPrimitive(id));
            setDefault(series, "thumbnail_formats", array("png"));
            setDefault(series, "images", images(str(series, "thumbnail_id"), "poster"));
            JsonArray ids = new JsonArray();
            long first = Long.MAX_VALUE, last = 0, firstAired = Long.MAX_VALUE, lastAired = 0, lastDuration = 0, expires = 0;
            for (JsonObject episode : episodes) {
                ids.add(str(episode, "id"));
                long available = num(episode, "start_of_availability", 0);
                first = Math.min(first, available);
                if (available >= last) {
                    last = available;
                    lastDuration = num(episode, "duration", 0);
                }
                firstAired = Math.min(firstAired, num(episode, "original_air_date", 0));
                lastAired = Math.max(lastAired, num(episode, "original_air_date", 0));
                expires = Math.max(expires, num(episode, "expires", 0));
            }
            JsonObject children = new JsonObject();
            children.addProperty("total", episodes.size());
            children.addProperty("length", episodes.size());
            children.add("inventory_ids_list", ids);
            series.add("children", children);
            JsonObject format = new JsonObject();
            format.add("inventory_ids_list", ids.deepCopy());
            format.addProperty("name", "episode");
            format.addProperty("count", episodes.size());
            JsonArray formats = new JsonArray();
            formats.add(format);
            series.add("format", formats);
            series.addProperty("start_of_availability", episodes.isEmpty() ? mStartSeconds : first);
            series.addProperty("upload_date", episodes.isEmpty() ? mStartSeconds : first);
            series.addProperty("latest_start_of_availability", last);
            series.addProperty("earliest_original_air_date", episodes.isEmpty() ? 0 : firstAired);
            series.addProperty("latest_original_air_date", lastAired);
            series.addProperty("latest_duration", lastDuration);
            series.addProperty("expires", expires);
            series.addProperty("series_name", str(series, "name"));
            // The format of its children, so that a search filtered by em_format_ssi=episode finds it.
            JsonArray seriesMetadata = new JsonArray();
            seriesMetadata.add(metaEntry("em_format_ssi", "episode"));
            series.add("extended_metadata_attribute", seriesMetadata);
            mSeries.put(id, series);
        }
    }

    private void loadChannels() throws IOException {
        List<JsonObject> channels = items("channels.json", "items");
        Collections.sort(channels, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(num(a, "tuner_position", 0), num(b, "tuner_position", 0));
            }
        });
        for (JsonObject channel : channels) {
            String id = str(channel, "id");
            setDefault(channel, "thumbnail_id", new JsonPrimitive(id));
            setDefault(channel, "thumbnail_formats", array("png"));
            setDefault(channel, "images", images(str(channel, "thumbnail_id"), "logo"));
            setDefault(channel, "media_id", new JsonPrimitive("m_" + id));
            setDefault(channel, "event_media_id", new JsonPrimitive(""));
            setDefault(channel, "drm_rights", new JsonArray());
            setDefault(channel, "extended_metadata_attribute", new JsonArray());
            channel.addProperty("catchupDuration", num(channel, "catchup_duration", 0));
            channel.addProperty("is_location_chk_reqd", false);
            mChannels.put(id, channel);
        }
    }

    /** Lays each channel's list out back to back, repeating, over the configured window. */
    private void loadPrograms() throws IOException {
        JsonObject root = read("programs.json").getAsJsonObject();
        long base = mStartSeconds - mStartSeconds % 1800 + num(root, "start_offset_min", 0) * 60;
        long end = base + num(root, "length_hours", 48) * 3600;
        JsonObject schedules = root.getAsJsonObject("channels");
        for (Map.Entry<String, JsonElement> entry : schedules.entrySet()) {
            JsonObject channel = mChannels.get(entry.getKey());
            JsonArray slots = entry.getValue().getAsJsonArray();
            long start = base;
            for (int i = 0; start < end && slots.size() > 0; i++) {
                JsonObject slot = slots.get(i % slots.size()).getAsJsonObject();
                long duration = num(slot, "duration_min", 30) * 60;
                if (slot.has("off_air") && slot.get("off_air").getAsBoolean()) {
                    // a gap in the schedule: no program airs
                    start += duration;
                    continue;
                }
                JsonObject program = new JsonObject();
                program.addProperty("id", "pg_" + entry.getKey().replace("ch_", "") + "_" + start);
                program.addProperty("name", str(slot, "name"));
                program.addProperty("description", str(slot, "description"));
                program.addProperty("type", "program");
                program.addProperty("start_time", start);
                program.addProperty("end_time", start + duration);
                program.addProperty("duration", duration);
                program.addProperty("allow_recording", false);
                program.addProperty("channel_id", entry.getKey());
                program.add("genre_list", slot.has("genre_list") ? slot.get("genre_list").deepCopy() : new JsonArray());
                program.add("video_flags", array("HD"));
                program.addProperty("is_repeat", slot.has("is_repeat") && slot.get("is_repeat").getAsBoolean());
                program.addProperty("original_air_date", start);
                program.addProperty("letter_box", false);
                program.addProperty("is_location_chk_reqd", false);
                program.addProperty("thumbnail_id", "pg_" + str(slot, "name").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_"));
                program.add("thumbnail_formats", array("png"));
                program.addProperty("network", channel != null ? str(channel, "network") : "");
                mPrograms.add(program);
                mProgramsById.put(str(program, "id"), program);
                start += duration;
            }
        }
    }

    private void loadOffers() throws IOException {
        SimpleDateFormat startFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        SimpleDateFormat endFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        startFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        endFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject root = read("offers.json").getAsJsonObject();
        JsonObject defaults = root.getAsJsonObject("defaults");
        for (JsonElement element : root.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            JsonObject offer = merge(defaults, item);
            for (String nested : new String[] {"billing", "activation", "payment_options", "restrictions"}) {
                JsonObject merged = defaults.has(nested) ? defaults.getAsJsonObject(nested).deepCopy() : new JsonObject();
                if (item.has(nested)) {
                    for (Map.Entry<String, JsonElement> e : item.getAsJsonObject(nested).entrySet()) {
                        merged.add(e.getKey(), e.getValue().deepCopy());
                    }
                }
                offer.add(nested, merged);
            }
            // Every nested object is sent whole: the app's Gson fills these inner classes without
            // running their initialisers.
            JsonObject billing = offer.getAsJsonObject("billing");
            fill(billing, "billing_type", "price", "currency_code", "billing_period", "billing_cycle", "billing_description");
            JsonObject trial = billing.has("trial_info") ? billing.getAsJsonObject("trial_info") : new JsonObject();
            fill(trial, "trial_type", "trial_billing_period", "trial_billing_cycle", "trial_description", "trial_price",
                    "trial_currency_code");
            billing.add("trial_info", trial);
            fill(offer.getAsJsonObject("activation"), "viewing_window", "activation_window");
            fill(offer.getAsJsonObject("payment_options"), "in_app_billing", "point_of_sale_billing");
            fill(offer.getAsJsonObject("restrictions"), "quality");
            JsonArray properties = new JsonArray();
            if (offer.has("extended_properties")) {
                for (Map.Entry<String, JsonElement> e : offer.getAsJsonObject("extended_properties").entrySet()) {
                    JsonObject property = new JsonObject();
                    property.addProperty("name", e.getKey());
                    property.addProperty("value", e.getValue().getAsString());
                    properties.add(property);
                }
            }
            JsonObject propertiesList = new JsonObject();
            propertiesList.add("extended_property", properties);
            offer.add("extended_properties_list", propertiesList);
            String id = str(offer, "offer_id");
            offer.addProperty("availability_start_date",
                    startFormat.format(new Date((mStartSeconds - num(offer, "available_days_ago", 0) * DAY) * 1000)));
            // The app reads an end date as notice given (still in the future) or suspended (past):
            // only an offer that names ends_in_days has one.
            offer.addProperty("availability_end_date", offer.has("ends_in_days")
                    ? endFormat.format(new Date((mStartSeconds + num(offer, "ends_in_days", 0) * DAY) * 1000)) : "");
            fill(offer, "vid", "offer_type", "purchase_type", "name", "description", "short_description",
                    "terms_and_condition", "external_product_id", "external_campaign_id");
            setDefault(offer, "thumbnail_id", new JsonPrimitive(id));
            setDefault(offer, "thumbnail_format_list", array("png"));
            setDefault(offer, "display_position", new JsonPrimitive(0));
            setDefault(offer, "sku", new JsonArray());
            mRelatedOffers.put(id, strings(offer, "related_offer_ids"));
            for (String helper : new String[] {"available_days_ago", "ends_in_days", "extended_properties", "related_offer_ids"}) {
                offer.remove(helper);
            }
            mOffers.put(id, offer);
        }
    }

    // ---- JSON helpers ----

    static JsonObject merge(JsonObject defaults, JsonObject item) {
        JsonObject result = defaults.deepCopy();
        for (Map.Entry<String, JsonElement> e : item.entrySet()) {
            result.add(e.getKey(), e.getValue().deepCopy());
        }
        return result;
    }

    static void setDefault(JsonObject o, String key, JsonElement value) {
        if (!o.has(key) || o.get(key).isJsonNull()) {
            o.add(key, value != null ? value.deepCopy() : new JsonPrimitive(""));
        }
    }

    private static void fill(JsonObject o, String... keys) {
        for (String key : keys) {
            setDefault(o, key, new JsonPrimitive(""));
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String key, long def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return def;
        }
        try {
            return e.getAsLong();
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /** A string list from an array, a single value, or nothing. */
    static List<String> strings(JsonObject o, String key) {
        List<String> result = new ArrayList<String>();
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return result;
        }
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                result.add(item.isJsonPrimitive() ? item.getAsString() : item.toString());
            }
        } else {
            result.add(e.getAsString());
        }
        return result;
    }

    /** Values of an extended metadata field (em_...) of an inventory. */
    static List<String> metadata(JsonObject o, String field) {
        if (o != null && o.has("extended_metadata_attribute")) {
            for (JsonElement e : o.getAsJsonArray("extended_metadata_attribute")) {
                if (field.equals(str(e.getAsJsonObject(), "fieldName"))) {
                    return strings(e.getAsJsonObject(), "fieldValue");
                }
            }
        }
        return new ArrayList<String>();
    }

    static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    static JsonArray array(List<String> values) {
        return array(values.toArray(new String[0]));
    }

    /** An ExtendedMetaData entry as the app reads it: fieldName and the list fieldValue. */
    private static JsonObject metaEntry(String name, String value) {
        JsonObject meta = new JsonObject();
        meta.addProperty("fieldName", name);
        meta.add("fieldValue", array(value));
        return meta;
    }

    private static JsonArray images(String id, String kind) {
        JsonArray images = new JsonArray();
        for (String type : new String[] {kind, "wallpaper"}) {
            JsonObject image = new JsonObject();
            image.addProperty("id", "wallpaper".equals(type) ? id + "_wallpaper" : id);
            image.add("formats", array("png"));
            image.addProperty("type", type);
            images.add(image);
        }
        return images;
    }
}
