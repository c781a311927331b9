/*
 * Holds the shared state of one SMS request and reply: the port the reply must arrive on, the
 * operator that takes the answered operation, and a state number guarded by the object's monitor.
 */
package com.symerex.client.sys.net;

import android.content.Context;

/**
 * One SMS round trip: a message is sent and the answer is awaited as a data SMS on a given port.
 * States: 0 new, 1 sending, 2 waiting for the answer, 3 answered. The receiver waiting for the
 * answer moves it from 2 to 3 and hands the operation to its {@link Operator}, unless the
 * operation was depressed (the answer is no longer wanted) in the meantime.
 */
public class SmsOperation {

    /** Handles an operation once its answer came. */
    public interface Operator {
        void dispatch(SmsOperation operation);
    }

    final Context context;
    final int port;
    final Operator operator;
    int state;
    boolean depressed;

    public SmsOperation(Context context, int port, Operator operator) {
        this.context = context;
        this.port = port;
        this.operator = operator;
    }

    /**
     * Changes the state and wakes threads waiting for a change.
     */
    synchronized void setState(int state) {
        // Waiters must call wait() while synchronized on this operation and check state again
        // after waking, since notifyAll wakes them on every change.
        this.state = state;
        notifyAll();
    }
}
