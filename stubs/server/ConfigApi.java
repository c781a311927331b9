/*
 * Stand-in backend for tests (not the real service): configuration (app check, client config,
 * dictionary and other resources, A/B config, URL templates), blackout rules, and a DRM licence
 * server that always refuses.
 * Start: Backend.start() from a test, or java -cp <classes>:<gson> server.Backend
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Answers configuration routes from data files that are read from the Store on every request,
 * except the app check setting, which is read once and afterwards changes only through its field.
 * appCheck turns "allow" into "upgrade" or "optional" by comparing the app_version query with the
 * data's versions through compareVersions. compareVersions pads the shorter version with zeros and
 * uses the leading digits of each part. blackout looks only at rules for the requested item that
 * have not yet ended and that match the zipcode, or else the first X-Forwarded-For address or the
 * remote address. Among those it keeps the rule that starts earliest, with times counted from the
 * Store's start seconds.
 */
final class ConfigApi {

    private final Store mStore;
    String mAppCheck;

    ConfigApi(Store store) throws IOException {
        mStore = store;
        mAppCheck = Store.str(store.read("app_check.json").getAsJsonObject(), "app_check");
    }

    Reply handle(String route, Request r) throws IOException {
        if ("appCheck".equals(route)) {
            return appCheck(r);
        } else if ("clientConfig".equals(route)) {
            return Reply.ok(mStore.read("client_config.json")).header("Cache-Control", "no-cache");
        } else if ("abConfig".equals(route)) {
            return Reply.ok(mStore.read("ab_config.json"));
        } else if ("urlTemplate".equals(route)) {
            return urlTemplate(r);
        } else if ("resource".equals(route)) {
            return resource(r.param("rest"));
        } else if ("blackoutIp".equals(route) || "blackoutZip".equals(route)) {
            return blackout(r, "blackoutZip".equals(route));
        } else if ("drm".equals(route)) {
            return Reply.error(403, "DRM4030", "Licence refused", "The licence server stand-in refuses every request");
        }
        return Reply.notFound(r.path);
    }

    /**
     * allow, deny, optional or upgrade from the setting. When the setting is allow, an app older
     * than minimum_version must upgrade, and one older than target_version may (optional).
     */
    private Reply appCheck(Request r) throws IOException {
        JsonObject data = mStore.read("app_check.json").getAsJsonObject();
        String check = mAppCheck;
        String version = r.q("app_version");
        if ("allow".equals(check) && version != null && compareVersions(version, Store.str(data, "minimum_version")) < 0) {
            check = "upgrade";
        } else if ("allow".equals(check) && version != null && compareVersions(version, Store.str(data, "target_version")) < 0) {
            check = "optional";
        }
        JsonObject result = new JsonObject();
        result.addProperty("app_check", check);
        result.addProperty("url", Store.str(data, "url"));
        result.addProperty("message", "deny".equals(check) ? Store.str(data, "deny_message")
                : "allow".equals(check) ? "" : Store.str(data, "upgrade_message"));
        result.addProperty("target_version", Store.str(data, "target_version"));
        return Reply.ok(result);
    }

    private Reply urlTemplate(Request r) throws IOException {
        JsonObject templates = mStore.read("url_templates.json").getAsJsonObject();
        for (String mediaClass : templates.keySet()) {
            if (mediaClass.equalsIgnoreCase(r.param("media_class"))) {
                JsonObject byTransport = templates.getAsJsonObject(mediaClass);
                for (String transport : byTransport.keySet()) {
                    if (transport.equalsIgnoreCase(r.param("transport"))) {
                        JsonObject result = new JsonObject();
                        result.addProperty("template", Store.str(byTransport, transport));
                        return Reply.ok(result);
                    }
                }
            }
        }
        return Reply.notFound("No URL template for " + r.param("media_class") + "/" + r.param("transport"));
    }

    /** A file under data/resource; an image name that is not there gets a generated picture. */
    private Reply resource(String path) throws IOException {
        if (path == null || path.contains("..")) {
            return Reply.notFound(path);
        }
        File file = new File(new File(mStore.mDir, "resource"), path);
        String lower = path.toLowerCase();
        if (file.isFile()) {
            String type = lower.endsWith(".json") ? "application/json; charset=UTF-8"
                    : lower.endsWith(".html") ? "text/html; charset=UTF-8" : lower.endsWith(".png") ? "image/png"
                    : "application/octet-stream";
            return Reply.bytes(200, type, Files.readAllBytes(file.toPath()));
        }
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return Images.png(path, 200, 200, false);
        }
        return Reply.notFound("No resource " + path);
    }

    private Reply blackout(Request r, boolean byZipcode) throws IOException {
        String refType = r.param("ref_type");
        String refId = r.param("ref_id");
        if (mStore.content(refType, refId) == null) {
            return Reply.notFound("No " + refType + " " + refId);
        }
        String zipcode = r.q("zipcode");
        if (byZipcode && zipcode == null) {
            return Reply.badRequest("zipcode is required");
        }
        String forwarded = r.header("X-Forwarded-For");
        String ip = forwarded != null ? forwarded.split(",")[0].trim() : r.remoteIp;
        long now = mStore.now();
        // BlackoutResponse: is_blacked_out now, and the window (epoch seconds) of the blackout on
        // now or next to come for this viewer; 0 when there is none.
        JsonObject result = new JsonObject();
        result.addProperty("ref_type", refType);
        result.addProperty("ref_id", refId);
        result.addProperty("is_blacked_out", false);
        result.addProperty("start_time", 0);
        result.addProperty("end_time", 0);
        for (JsonElement element : mStore.read("blackout.json").getAsJsonObject().getAsJsonArray("rules")) {
            JsonObject rule = element.getAsJsonObject();
            long start = mStore.mStartSeconds + Store.num(rule, "start_offset_min", 0) * 60;
            long end = mStore.mStartSeconds + Store.num(rule, "end_offset_min", 0) * 60;
            if (!refType.equals(Store.str(rule, "ref_type")) || !refId.equals(Store.str(rule, "ref_id"))
                    || now >= end) {
                continue;
            }
            boolean matches = false;
            if (byZipcode) {
                matches = Store.strings(rule, "zipcodes").contains(zipcode);
            } else {
                for (String prefix : Store.strings(rule, "ip_prefixes")) {
                    matches |= ip != null && ip.startsWith(prefix);
                }
            }
            long shown = Store.num(result, "end_time", 0);
            if (matches && (shown == 0 || start < Store.num(result, "start_time", 0))) {
                result.addProperty("is_blacked_out", start <= now);
                result.addProperty("start_time", start);
                result.addProperty("end_time", end);
            }
        }
        return Reply.ok(result);
    }

    /** Compares dotted versions numerically, e.g. 7.8.49 > 7.0; non-numeric parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(part(x, i), part(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("[^0-9].*$", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
