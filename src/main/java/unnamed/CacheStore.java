/*
 * Reads and writes whole files by name under Context.getFilesDir. write replaces a file in one
 * pass, or deletes it when data is null; read returns all of a file's bytes, or the caller's
 * fallback. ScriptRunner reads env.lua through it.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files the script keeps between runs, in the app's private files directory.
 */
public class CacheStore {

    private final Context context;

    public CacheStore(Context context) {
        this.context = context;
    }

    /**
     * Writes the named file; null data deletes it. The listener, if any, hears whether the write
     * worked.
     */
    public void write(String name, ByteArrayData data, EnvListener listener) {
        File file = new File(context.getFilesDir(), name);
        if (data == null) {
            // The delete result is not checked, and the listener is not called on this path.
            file.delete();
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data.bytes, data.offset, data.length);
            } finally {
                // close runs even when write throws, and an IOException from close reaches the
                // same catch, so a failed close is reported as a failed write.
                out.close();
            }
            if (listener != null) {
                // Success is reported only after the stream has closed, and the listener receives
                // the data that was written.
                listener.onEnvWritten(name, data);
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onCacheWriteFailed(e.getMessage());
            }
        }
    }

    /**
     * @return the bytes of the named file, or fallback when there is no such file
     */
    public ByteArrayData read(String name, ByteArrayData fallback) throws IOException {
        File file = new File(context.getFilesDir(), name);
        // A missing name and a directory both return the fallback, which may be null, as
        // ScriptRunner passes.
        if (!file.isFile()) {
            return fallback;
        }
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads in 4096-byte chunks until end of stream; the result has offset 0 and a length
            // equal to the file size.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new ByteArrayData(out.toByteArray());
        } finally {
            in.close();
        }
    }
}
