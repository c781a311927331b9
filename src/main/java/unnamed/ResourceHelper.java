/*
 * Stateless helpers: hash gives the 20-byte SHA-1 digest of a byte run, and encode turns bytes
 * into single-line Base64 that uses - and _ in place of + and /.
 */
package unnamed;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing and text encoding of bytes, for names and values that are passed on opaque: the cache
 * file name of an image URL, the device id and the licence handed to the DRM.
 */
public class ResourceHelper {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    /** SHA-1 of the bytes. */
    public byte[] hash(ByteArrayData data) {
        try {
            // Creates a new digest on each call, so concurrent callers never share digest state.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(data.bytes, data.offset, data.length);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected; it is rethrown
            // unchecked so callers need not declare the exception.
            throw new IllegalStateException(e);
        }
    }

    /** URL- and file-name-safe Base64 of the bytes. */
    public String encode(byte[] data) {
        return Base64.encodeToString(data, FLAGS);
    }

    public String encode(ByteArrayData data) {
        return Base64.encodeToString(data.bytes, data.offset, data.length, FLAGS);
    }
}
