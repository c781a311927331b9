/*
 * Generic one-method callback that receives the result of a finished MaiTai task.
 */
package com.symerex.client.connect.core.media.maitai;

/**
 * Told on the main thread when a MaiTai request finishes; the result is null when it failed.
 */
public interface MaiTaiSessionAsyncTaskListener<T> {
    void onMaiTaiAsyncCompleted(T result);
}
