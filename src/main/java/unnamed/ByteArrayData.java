/*
 * Describes bytes[offset, offset+length); readers go through offset and length rather than the
 * bare array.
 */
package unnamed;

/**
 * A run of bytes within an array, as the cache, the image loader and the DRM set-up pass them.
 */
public class ByteArrayData {
    public final byte[] bytes;
    public final int offset;
    public final int length;

    /**
     * Wraps the whole array without copying it.
     */
    public ByteArrayData(byte[] bytes) {
        this.bytes = bytes;
        this.offset = 0;
        this.length = bytes.length;
    }
}
