/*
 * Stand-in backend for tests (not the real service): one HTTP request as the handlers see it.
 * Start: Backend.start() from a test, or java -cp <classes>:<gson> server.Backend
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Method, percent-decoded path, decoded query (first value of each name), path parameters the
 * router matched, headers (names in lower case) and the body text.
 */
final class Request {

    final String method;
    final String path;
    final Map<String, String> query;
    final Map<String, String> headers;
    final String body;
    final boolean secure;
    final String remoteIp;
    final Map<String, String> params = new HashMap<String, String>();

    Request(String method, String path, Map<String, String> query, Map<String, String> headers, String body,
            boolean secure, String remoteIp) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.headers = headers;
        this.body = body;
        this.secure = secure;
        this.remoteIp = remoteIp;
    }

    String param(String name) {
        return params.get(name);
    }

    String header(String name) {
        return headers.get(name.toLowerCase());
    }

    /** A query value, or null when absent or empty. */
    String q(String name) {
        String value = query.get(name);
        return value == null || value.isEmpty() ? null : value;
    }

    int qInt(String name, int def) {
        String value = q(name);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The comma-separated values of a query parameter, trimmed, empty ones dropped. */
    List<String> qList(String name) {
        return csv(q(name));
    }

    /** The body as a JSON object; an empty object when there is no body or it is not JSON. */
    JsonObject json() {
        try {
            JsonElement element = JsonParser.parseString(body == null ? "" : body);
            if (element != null && element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // not JSON: treated as empty
        }
        return new JsonObject();
    }

    static List<String> csv(String value) {
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<String>();
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) {
                result.add(part.trim());
            }
        }
        return result;
    }

    /** Decodes %XX escapes (UTF-8); '+' becomes a space only when plusIsSpace (query strings). */
    static String decode(String text, boolean plusIsSpace) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()
                    && Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < text.length() ? i + 2 : i + 1;
                byte[] bytes = text.substring(i, end).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                i = end - 1;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Parses a raw query string into name -> first value, both decoded. */
    static Map<String, String> parseQuery(String raw, Map<String, String> into) {
        Map<String, String> result = into != null ? into : new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq), true);
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
            if (!result.containsKey(name)) {
                result.put(name, value);
            }
        }
        return result;
    }
}
