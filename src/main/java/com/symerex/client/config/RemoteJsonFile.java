/*
 * Holds the current data in a volatile field that download replaces on success and loadStored
 * replaces from the file on failure; readers use getData or getString. download subscribes to the
 * request, reads the body through readBody and readStream, and parses it. It stores the body with
 * writeFile only after parsing, so an unparsable body never overwrites the good copy. getFile
 * keeps every name inside the app's files directory.
 */
package com.symerex.client.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.client.Response;
import rx.Observable;
import rx.functions.Action1;

/**
 * A JSON object downloaded from the server and kept in a file of the app, so the last good copy
 * is used when a download fails. Shared by ClientConfig and ClientDictionary.
 */
abstract class RemoteJsonFile {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteJsonFile.class);

    /**
     * Holds the application context where one exists, so the object does not keep a shorter-lived
     * context such as an Activity.
     */
    protected final Context mContext;
    /**
     * Volatile because the subscriber callbacks may run on another thread than the readers. It
     * starts as an empty object, so lookups before any download return null.
     */
    private volatile JSONObject mData = new JSONObject();

    RemoteJsonFile(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    protected JSONObject getData() {
        return mData;
    }

    /**
     * Subscribes to the download. On success the body becomes the data and is stored under
     * fileName; on failure the stored copy is used, or no data at all. onDone runs in both cases.
     */
    protected void download(Observable<Response> request, final String fileName, final Runnable onDone) {
        request.subscribe(new Action1<Response>() {
            @Override
            public void call(Response response) {
                String body = null;
                try {
                    body = readBody(response);
                    // Parsing comes before writeFile, so a body that is not a JSON object throws
                    // here and leaves the stored file as it was.
                    mData = new JSONObject(body);
                    writeFile(fileName, body);
                    LOG.debug("Downloaded {}", fileName);
                } catch (IOException | JSONException e) {
                    LOG.warn("Unreadable {}: {}", fileName, e.toString());
                    // When the stored file is missing or unreadable, the data already in memory
                    // stays as it was.
                    loadStored(fileName);
                }
                // onDone runs after the data is set, on success or failure, so callers can read at
                // once.
                finish(onDone);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LOG.warn("Download of {} failed: {}", fileName, throwable.toString());
                loadStored(fileName);
                finish(onDone);
            }
        });
    }

    private static void finish(Runnable onDone) {
        if (onDone != null) {
            onDone.run();
        }
    }

    private void loadStored(String fileName) {
        File file = getFile(fileName);
        if (file == null || !file.exists()) {
            return;
        }
        try {
            mData = new JSONObject(readStream(new FileInputStream(file)));
            LOG.info("Using the stored copy of {}", fileName);
        } catch (IOException | JSONException e) {
            LOG.warn("Stored {} unreadable: {}", fileName, e.toString());
        }
    }

    private File getFile(String fileName) {
        if (fileName == null) {
            return null;
        }
        // getName drops any directories, so "a/b/config.json" is stored as config.json in
        // getFilesDir.
        return new File(mContext.getFilesDir(), new File(fileName).getName());
    }

    private void writeFile(String fileName, String body) {
        File file = getFile(fileName);
        if (file == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Written as UTF-8, matching the decoding in readStream.
            out.write(body.getBytes("UTF-8"));
        } catch (IOException e) {
            LOG.warn("Could not store {}: {}", fileName, e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private static String readBody(Response response) throws IOException {
        // A missing response or body is raised as an I/O error, so the caller falls back to the
        // stored copy.
        if (response == null || response.getBody() == null) {
            throw new IOException("empty response");
        }
        return readStream(response.getBody().in());
    }

    private static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are gathered whole before decoding, so a multibyte character split across
            // two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            // Closes the stream in every case, including when reading fails.
            in.close();
        }
    }

    /**
     * @return the value under key as text (objects and arrays as JSON), or null when absent
     */
    public String getString(String key) {
        if (key == null) {
            return null;
        }
        Object value = mData.opt(key);
        // JSONObject.NULL, the value of a JSON null, is reported as absent like a missing key.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return value.toString();
    }
}
