/*
 * Gives the app's best guess at server time. setServerTime pins a server reading to
 * SystemClock.elapsedRealtime() and stores an offset against the device wall clock, and
 * getCurrentServerTimeMillis adds that offset back. When the device clock or time zone changes,
 * the receiver re-derives the offset from the elapsed time since the anchor, and so does the next
 * start(). registerToReceiveTimeChangeActions must have run before any receiver can be registered;
 * start and stop then toggle it. All state sits behind the instance lock.
 */
package com.symerex.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

/**
 * The server's idea of the current time. A server time handed in (setServerTime) is kept anchored to
 * the monotonic elapsed-time clock, so it stays right when the user changes the device clock. Until a
 * server time is known, the device time is used.
 * <p/>
 * While started (app in the foreground) it listens for time and time-zone changes and re-derives its
 * offset from the device clock at once; start() also re-derives it, covering changes made while the
 * app was in the background.
 */
public class ServerClock {

    /**
     * Created lazily by getInstance; the package-private constructor also lets code in this
     * package build a separate instance.
     */
    private static ServerClock sInstance;

    /** Server time in ms at the moment of the last sample, or -1 when no sample was taken. */
    private long mServerTimeAtAnchor = -1;
    /** SystemClock.elapsedRealtime() at the moment of the last sample. */
    private long mElapsedAtAnchor;
    /** Server time minus device time, in ms. */
    private long mOffsetMillis;

    private Context mContext;
    private boolean mStarted;
    private boolean mReceiverRegistered;

    /**
     * Runs on every time, time-zone or date broadcast; it only re-derives the offset, so the
     * anchor itself is never moved by device clock changes.
     */
    private final BroadcastReceiver mTimeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recomputeOffset();
        }
    };

    public static synchronized ServerClock getInstance() {
        if (sInstance == null) {
            sInstance = new ServerClock();
        }
        return sInstance;
    }

    ServerClock() {
    }

    /**
     * Keeps the context used to listen for time changes and starts listening.
     */
    public synchronized void registerToReceiveTimeChangeActions(Context context) {
        // Prefers the application context so the stored context outlives the caller's; stop()
        // later unregisters through this same context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        start();
    }

    /**
     * Resumes following device clock changes, and re-derives the offset from the anchor.
     */
    public synchronized void start() {
        mStarted = true;
        // Runs before registering so device clock changes made while stopped are folded in; it
        // does nothing until setServerTime has supplied an anchor.
        recomputeOffset();
        // Without a context, start only sets the flag and recomputes; the registered flag keeps
        // repeated start calls from registering the receiver twice.
        if (mContext != null && !mReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            mContext.registerReceiver(mTimeChangeReceiver, filter);
            mReceiverRegistered = true;
        }
    }

    /**
     * Stops listening for device clock changes (app in the background). The server time stays
     * known.
     */
    public synchronized void stop() {
        mStarted = false;
        if (mContext != null && mReceiverRegistered) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; the
            // flag is cleared either way so a later start registers again.
            try {
                mContext.unregisterReceiver(mTimeChangeReceiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
            mReceiverRegistered = false;
        }
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    /**
     * @return true once a server time has been received
     */
    public synchronized boolean isSynchronized() {
        return mServerTimeAtAnchor >= 0;
    }

    /**
     * Records that the server's time is serverTimeMillis now.
     */
    public synchronized void setServerTime(long serverTimeMillis) {
        mServerTimeAtAnchor = serverTimeMillis;
        mElapsedAtAnchor = SystemClock.elapsedRealtime();
        // The offset is measured against the wall clock at the same moment as the elapsed-time
        // anchor, so both describe one instant.
        mOffsetMillis = serverTimeMillis - System.currentTimeMillis();
    }

    /**
     * Re-derives the offset to the device clock from the anchor, after the device clock moved.
     */
    private synchronized void recomputeOffset() {
        if (mServerTimeAtAnchor >= 0) {
            // Example: anchor 1,000,000 at elapsed 500, now elapsed 2,500 gives server-now
            // 1,002,000; if the user set the device clock to 900,000, the offset becomes 102,000,
            // and getCurrentServerTimeMillis returns 1,002,000 again.
            long serverNow = mServerTimeAtAnchor + (SystemClock.elapsedRealtime() - mElapsedAtAnchor);
            mOffsetMillis = serverNow - System.currentTimeMillis();
        }
    }

    /**
     * @return server time minus device time in ms (0 before the first sample)
     */
    public synchronized long getOffsetMillis() {
        return mOffsetMillis;
    }

    /**
     * @return the current server time in ms since the epoch, or the device time when no server time
     * is known yet
     */
    public synchronized long getCurrentServerTimeMillis() {
        // Before any setServerTime the offset is still 0, which yields plain device time.
        return System.currentTimeMillis() + mOffsetMillis;
    }
}
