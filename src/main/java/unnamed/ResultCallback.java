/*
 * Returns an Object, so the waiting caller receives the result directly.
 */
package unnamed;

/**
 * Work run on another thread whose result the caller waits for (AndroidUiLib.callOnUiThread).
 */
public interface ResultCallback {
    Object callForResult(Object[] args);
}
