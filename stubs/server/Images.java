/*
 * Stand-in backend for tests (not the real service): pictures. Every thumbnail is a solid-colour
 * PNG made here (colour from the image id, darker for the dark scheme); the seek-thumbnail index
 * of an inventory lists one picture every ten seconds of it. A stream URL of the media server
 * (url_templates.json) answers the stream's description: its URL and length in ms (0 for live).
 * Start: Backend.start() from a test, or java -cp <classes>:<gson> server.Backend
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Images {

    private static final int INTERVAL = 10;

    private final Store mStore;

    Images(Store store) {
        mStore = store;
    }

    Reply handle(String route, Request r) {
        if ("thumbnail".equals(route)) {
            // {w}x{h}.{dark|light}.{ext}
            String[] parts = r.param("spec").split("\\.");
            String[] size = parts[0].split("x");
            if (parts.length < 2 || size.length != 2 || !size[0].matches("\\d+") || !size[1].matches("\\d+")) {
                return Reply.badRequest("Expected {w}x{h}.{color_scheme}.{file_ext}");
            }
            return png(r.param("thumbnail_id"), Integer.parseInt(size[0]), Integer.parseInt(size[1]), "dark".equals(parts[1]));
        }
        if ("stream".equals(route)) {
            return stream(r);
        }
        // Seek thumbnails of an inventory: the index, or one picture of it.
        JsonObject vod = null;
        for (JsonObject candidate : mStore.mVods.values()) {
            if (r.param("media_id").equals(Store.str(candidate, "media_id"))
                    && Store.strings(candidate, "sku_ids").contains(r.param("sku"))) {
                vod = candidate;
            }
        }
        if (vod == null) {
            return Reply.notFound("No media " + r.param("media_id") + " with sku " + r.param("sku"));
        }
        String file = r.param("file");
        if (!"thumbnails.json".equals(file)) {
            boolean large = r.param("quality").startsWith("1280");
            return png(r.param("media_id") + "/" + file, large ? 1280 : 256, large ? 720 : 144, false);
        }
        // As MediaThumbnails reads it: frame i (a file name) shows the media at i * interval seconds.
        long duration = Store.num(vod, "duration", 0);
        JsonArray thumbnails = new JsonArray();
        for (long time = 0, i = 1; time < duration; time += INTERVAL, i++) {
            thumbnails.add(String.format("thumb_%05d.png", i));
        }
        JsonObject index = new JsonObject();
        index.addProperty("interval", INTERVAL);
        index.add("thumbnails", thumbnails);
        return Reply.ok(index);
    }

    /** The stream of a VOD (kind vod) or channel (kind live) with that media id and SKU. */
    private Reply stream(Request r) {
        boolean live = "live".equals(r.param("kind"));
        for (JsonObject content : (live ? mStore.mChannels : mStore.mVods).values()) {
            if (r.param("media_id").equals(Store.str(content, "media_id"))
                    && Store.strings(content, "sku_ids").contains(r.param("sku"))) {
                JsonObject stream = new JsonObject();
                stream.addProperty("URL", r.path);
                stream.addProperty("Duration", live ? 0 : Store.num(content, "duration", 0) * 1000);
                return Reply.ok(stream);
            }
        }
        return Reply.notFound("No stream of media " + r.param("media_id") + " with sku " + r.param("sku"));
    }

    /** A PNG of one colour, from a hash of the id. */
    static Reply png(String id, int width, int height, boolean dark) {
        int w = Math.max(1, Math.min(width, 1920));
        int h = Math.max(1, Math.min(height, 1920));
        int hash = id.hashCode();
        int divisor = dark ? 2 : 1;
        byte red = (byte) ((96 + (hash & 0x7f)) / divisor);
        byte green = (byte) ((96 + ((hash >> 8) & 0x7f)) / divisor);
        byte blue = (byte) ((96 + ((hash >> 16) & 0x7f)) / divisor);
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0; y < h; y++) {
            int row = y * (w * 3 + 1);
            raw[row] = 0;
            for (int x = 0; x < w; x++) {
                raw[row + 1 + x * 3] = red;
                raw[row + 2 + x * 3] = green;
                raw[row + 3 + x * 3] = blue;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return Reply.bytes(200, "image/png", png.toByteArray()).header("Cache-Control", "max-age=86400");
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(name, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
