/*
 * Stand-in backend for tests (not the real service): one HTTP answer (status, headers, body).
 * Start: Backend.start() from a test, or java -cp <classes>:<gson> server.Backend
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Reply {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    final int status;
    final byte[] body;
    final String contentType;
    final Map<String, String> headers = new LinkedHashMap<String, String>();

    Reply(int status, byte[] body, String contentType) {
        this.status = status;
        this.body = body;
        this.contentType = contentType;
    }

    static Reply json(int status, JsonElement json) {
        return new Reply(status, GSON.toJson(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    static Reply ok(JsonElement json) {
        return json(200, json);
    }

    /** The error body the app reads: error_code, error_message and error_detail, all strings. */
    static Reply error(int status, String code, String message, String detail) {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("error_message", message);
        error.addProperty("error_detail", detail != null ? detail : "");
        return json(status, error);
    }

    static Reply notFound(String what) {
        return error(404, "GEN4040", "Not found", what);
    }

    static Reply badRequest(String detail) {
        return error(400, "GEN4000", "Invalid request", detail);
    }

    static Reply bytes(int status, String contentType, byte[] body) {
        return new Reply(status, body, contentType);
    }

    Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
