// Part of the stand-in for the OSMP / vome player SDK (com.telvinex.*, a vendor SDK that no registry serves);
// not a class of the SDK itself. It is the state and clock of one opened stream, shared by the stand-in
// engines (voOnStreamSDK with osmpSourceMobi, VOCommonPlayerImpl, vome2player). Nothing is fetched, decoded or
// rendered: the position advances with the wall clock while playing, seeks move it, and a stream with a known
// duration completes (onComplete runs) when the position reaches it. Callbacks run on one event thread, the way
// the native engines call back from their own threads.
package com.telvinex.OSMPUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class voPlaybackState {

    /** Status values as the engines report them (voOnStreamSDK.GetParam(14), VO_OSMP_STATUS). */
    public static final int STATUS_INIT = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_PLAYING = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_STOPPED = 4;

    private static final Timer sEventThread = new Timer("osmp-standin-events", true);
    private static final Map<Integer, voPlaybackState> sHandles = new HashMap<Integer, voPlaybackState>();
    private static int sNextHandle = 1;
    private static int sStreamDuration = 0;

    private final int mHandle;
    private Runnable mOnComplete;
    private String mUrl;
    private int mDuration;
    private int mStatus = STATUS_INIT;
    private long mPosition;
    private long mRunSince;
    private TimerTask mCompletion;

    public voPlaybackState() {
        synchronized (sHandles) {
            mHandle = sNextHandle++;
            sHandles.put(mHandle, this);
        }
    }

    /**
     * Test hook: the duration in ms given to streams opened from now on when their playlist names none. The
     * start value 0 means live or unknown: such a stream plays on and never completes.
     */
    public static void setStreamDuration(int durationMs) {
        sStreamDuration = durationMs;
    }

    /** The stream whose handle (osmpSourceMobi.getReadBufPtr) an engine is given, or null. */
    public static voPlaybackState forHandle(int handle) {
        synchronized (sHandles) {
            return sHandles.get(handle);
        }
    }

    /** Runs the task on the event thread. */
    public static void post(final Runnable task) {
        sEventThread.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, 0);
    }

    public int getHandle() {
        return mHandle;
    }

    public synchronized void setOnComplete(Runnable onComplete) {
        mOnComplete = onComplete;
    }

    /** Opens a stream; a duration of 0 or less takes the one set with setStreamDuration. */
    public synchronized void open(String url, int durationMs) {
        cancelCompletion();
        mUrl = url;
        mDuration = durationMs > 0 ? durationMs : sStreamDuration;
        mPosition = 0;
        mStatus = STATUS_LOADING;
    }

    public synchronized String getUrl() {
        return mUrl;
    }

    public synchronized boolean isOpen() {
        return mUrl != null;
    }

    public synchronized int getStatus() {
        return mStatus;
    }

    public synchronized int getDuration() {
        return mDuration;
    }

    public synchronized long getPosition() {
        long position = mPosition;
        if (mStatus == STATUS_PLAYING) {
            position += System.currentTimeMillis() - mRunSince;
        }
        return mDuration > 0 ? Math.min(position, mDuration) : position;
    }

    /** Starts or resumes playing; false when nothing is open. */
    public synchronized boolean run() {
        if (mUrl == null) {
            return false;
        }
        if (mStatus != STATUS_PLAYING) {
            mRunSince = System.currentTimeMillis();
            mStatus = STATUS_PLAYING;
            scheduleCompletion();
        }
        return true;
    }

    public synchronized void pause() {
        if (mStatus == STATUS_PLAYING) {
            mPosition = getPosition();
            mStatus = STATUS_PAUSED;
        }
        cancelCompletion();
    }

    public synchronized void stop() {
        if (mUrl != null) {
            mPosition = getPosition();
            mStatus = STATUS_STOPPED;
        }
        cancelCompletion();
    }

    /** Moves the position (clamped to the stream); false when nothing is open. */
    public synchronized boolean seek(long positionMs) {
        if (mUrl == null) {
            return false;
        }
        long position = Math.max(0, positionMs);
        mPosition = mDuration > 0 ? Math.min(position, mDuration) : position;
        mRunSince = System.currentTimeMillis();
        if (mStatus == STATUS_PLAYING) {
            scheduleCompletion();
        }
        return true;
    }

    /** Closes the stream; the state can be opened again. */
    public synchronized void close() {
        cancelCompletion();
        mUrl = null;
        mDuration = 0;
        mPosition = 0;
        mStatus = STATUS_INIT;
    }

    /** Closes the stream for good and forgets its handle. */
    public void release() {
        close();
        synchronized (sHandles) {
            sHandles.remove(mHandle);
        }
    }

    private void scheduleCompletion() {
        cancelCompletion();
        if (mDuration <= 0) {
            return;
        }
        mCompletion = new TimerTask() {
            @Override
            public void run() {
                complete(this);
            }
        };
        sEventThread.schedule(mCompletion, Math.max(0, mDuration - getPosition()));
    }

    private void cancelCompletion() {
        if (mCompletion != null) {
            mCompletion.cancel();
            mCompletion = null;
        }
    }

    private void complete(TimerTask task) {
        Runnable onComplete;
        synchronized (this) {
            if (task != mCompletion || mStatus != STATUS_PLAYING) {
                return;
            }
            if (getPosition() < mDuration) {
                scheduleCompletion();
                return;
            }
            mCompletion = null;
            mPosition = mDuration;
            mStatus = STATUS_STOPPED;
            onComplete = mOnComplete;
        }
        if (onComplete != null) {
            try {
                onComplete.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
