/*
 * CacheStore.write calls onEnvWritten after a successful write, and onCacheWriteFailed with the
 * exception message when writing fails.
 */
package unnamed;

/**
 * Hears of changes to the script environment and of the outcome of writing it to the cache.
 */
public interface EnvListener {
    void onSettingsUpdated();
    void onCacheWriteFailed(String message);
    /** The named script was written to the cache with these bytes. */
    void onEnvWritten(String script, ByteArrayData altErrData);
    void onKeysChanged(String[] keys);
}
