/*
 * Timer task that, when it fires, asks the state machine to send a "stop" action to the stream
 * manager, and does nothing if the state machine is null. Used with startTimerOneShot, it gives a
 * delayed stop.
 */
package com.symerex.client.media.StreamManager.timers;

import com.symerex.client.media.BaseStateMachine;
import com.symerex.client.media.StreamManager.StreamManagerTimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopSessionTimerTask extends StreamManagerTimerTask {

    private final Logger mLogger = LoggerFactory.getLogger(StopSessionTimerTask.class);
    private final BaseStateMachine mStateMachine;

    public StopSessionTimerTask(BaseStateMachine stateMachine) {
        mStateMachine = stateMachine;
    }

    @Override
    public void run() {
        if (mStateMachine != null) {
            mLogger.info("sending STOP");
            mStateMachine.sendActionToStreamManager("stop");
        }
    }
}
