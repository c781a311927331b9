/*
 * Stand-in backend for tests (not the real service): the managed tile lists of the home screens
 * and the widget. The data files name catalog items; each tile is filled from the catalog (a
 * channel tile with the program on now), and items the catalog lacks are left out.
 * Start: Backend.start() from a test, or java -cp <classes>:<gson> server.Backend
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AggregatorApi {

    private final Store mStore;

    AggregatorApi(Store store) {
        mStore = store;
    }

    Reply handle(String route, Request r) throws IOException {
        if ("homeScreen".equals(route) || "featuredScreen".equals(route)) {
            JsonObject data = mStore.read("homeScreen".equals(route) ? "home-screen.json" : "featured-screen.json")
                    .getAsJsonObject();
            JsonArray tiles = new JsonArray();
            for (JsonElement group : data.getAsJsonArray("tiles")) {
                tiles.add(group(group.getAsJsonObject()));
            }
            JsonObject response = new JsonObject();
            response.add("tiles", tiles);
            return Reply.ok(response);
        }
        String list = r.param("list");
        if ("marketing-tiles".equals(list) || "world-news".equals(list)) {
            return Reply.ok(group(mStore.read(list + ".json").getAsJsonObject()));
        } else if ("channel-listing".equals(list)) {
            JsonObject data = mStore.read("channel-listing.json").getAsJsonObject();
            JsonArray items = new JsonArray();
            for (String id : Store.strings(data, "channel_ids")) {
                JsonObject spec = new JsonObject();
                spec.addProperty("ref_type", "channel");
                spec.addProperty("ref_id", id);
                JsonObject tile = tile(spec, items.size() + 1);
                if (tile != null) {
                    items.add(tile);
                }
            }
            JsonObject response = new JsonObject();
            response.addProperty("tile_name", Store.str(data, "tile_name"));
            response.add("tile_items", items);
            return Reply.ok(response);
        } else if ("shop-offers".equals(list)) {
            return shopOffers();
        }
        return Reply.notFound("No tile list " + list);
    }

    /** One tile list: name, filled items, query and metadata, all always present. */
    private JsonObject group(JsonObject data) {
        JsonArray items = new JsonArray();
        if (data.has("tile_items")) {
            for (JsonElement spec : data.getAsJsonArray("tile_items")) {
                JsonObject tile = tile(spec.getAsJsonObject(), items.size() + 1);
                if (tile != null) {
                    items.add(tile);
                }
            }
        }
        JsonObject group = new JsonObject();
        group.addProperty("tile_name", Store.str(data, "tile_name"));
        group.add("tile_items", items);
        group.addProperty("tile_query", Store.str(data, "tile_query"));
        group.add("extended_metadata_attributes", data.has("extended_metadata_attributes")
                ? data.get("extended_metadata_attributes").deepCopy() : new JsonArray());
        return group;
    }

    /** A tile from the catalog item the spec names, with the spec's other keys on top; null if unknown. */
    private JsonObject tile(JsonObject spec, int position) {
        String refType = Store.str(spec, "ref_type");
        String refId = Store.str(spec, "ref_id");
        JsonObject item = mStore.content(refType, refId);
        if (item == null) {
            return null;
        }
        JsonObject tile = new JsonObject();
        tile.addProperty("ref_id", refId);
        tile.addProperty("ref_type", refType);
        tile.addProperty("display_position", position);
        tile.addProperty("name", Store.str(item, "name"));
        tile.addProperty("description", Store.str(item, "description"));
        tile.addProperty("thumbnail_id", Store.str(item, "thumbnail_id"));
        tile.add("thumbnail_format_list", Store.array(Store.strings(item,
                item.has("thumbnail_formats") ? "thumbnail_formats" : "thumbnail_format_list")));
        tile.add("images", item.has("images") ? item.get("images").deepCopy() : new JsonArray());
        tile.add("category", Store.array(Store.strings(item, "category")));
        tile.add("genre_list", Store.array(Store.strings(item, "genre_list")));
        tile.add("sku_ids", Store.array(Store.strings(item, "offer".equals(refType) ? "sku" : "sku_ids")));
        tile.addProperty("network", Store.str(item, "network"));
        tile.addProperty("series_id", Store.str(item, "series_id"));
        tile.addProperty("external_url", "");
        JsonObject timed = "channel".equals(refType) ? mStore.currentProgram(refId) : "program".equals(refType) ? item : null;
        tile.addProperty("start_time", timed != null ? Store.str(timed, "start_time") : "");
        tile.addProperty("end_time", timed != null ? Store.str(timed, "end_time") : "");
        tile.addProperty("duration", timed != null ? Store.num(timed, "duration", 0) : Store.num(item, "duration", 0));
        tile.addProperty("offer_type", Store.str(item, "offer_type"));
        // The format of an inventory (episode, clip, feature); other tiles have none.
        List<String> format = "vod".equals(refType) ? Store.metadata(item, "em_format_ssi") : new ArrayList<String>();
        tile.addProperty("em_format", format.isEmpty() ? "" : format.get(0));
        for (Map.Entry<String, JsonElement> override : spec.entrySet()) {
            tile.add(override.getKey(), override.getValue().deepCopy());
        }
        return tile;
    }

    private Reply shopOffers() throws IOException {
        JsonObject data = mStore.read("shop-offers.json").getAsJsonObject();
        JsonArray items = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("tile_items")) {
            JsonObject spec = element.getAsJsonObject();
            JsonObject offer = mStore.mOffers.get(Store.str(spec, "ref_id"));
            if (offer == null) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("ref_id", Store.str(offer, "offer_id"));
            item.addProperty("ref_type", "offer");
            item.addProperty("display_position", Store.num(spec, "display_position", items.size() + 1));
            item.addProperty("name", Store.str(offer, "name"));
            item.addProperty("description", Store.str(offer, "short_description"));
            item.addProperty("thumbnail_id", Store.str(offer, "thumbnail_id"));
            item.add("thumbnail_format_list", offer.get("thumbnail_format_list").deepCopy());
            item.addProperty("offer_type", Store.str(offer, "offer_type"));
            items.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("tile_items", items);
        response.addProperty("tile_name", Store.str(data, "tile_name"));
        response.addProperty("tile_description", Store.str(data, "tile_description"));
        return Reply.ok(response);
    }
}
