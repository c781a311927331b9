/*
 * Base for stream manager timer tasks, each owning its own Timer so it can be scheduled repeatedly
 * or once, then stopped. A TimerTask can be scheduled only once, so each instance takes a single
 * start call, and none after stopTimer.
 */
package com.symerex.client.media.StreamManager;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StreamManagerTimerTask extends TimerTask {
    private final Logger mLogger = LoggerFactory.getLogger(StreamManagerTimerTask.class);
    private Timer mTimer = null;

    public StreamManagerTimerTask() {
        mTimer = new Timer();
    }

    public void startTimer(int ms) {
        mLogger.info("From Media Library startTimer()");
        mTimer.schedule(this, ms, ms);
    }

    public void startTimerOneShot(int ms) {
        mLogger.info("From Media Library startTimerOneShot()");
        mTimer.schedule(this, ms);
    }

    public void stopTimer() {
        mTimer.cancel();
        mTimer.purge();
        cancel();
        mLogger.info("From Media Library stopTimer()");
    }

}
