/*
 * Serialises dispatch on the context's monitor, so two threads cannot interleave the exit,
 * transition and entry actions of different transitions.
 */
package com.symerex.client.connect.core.shop;

import com.symerex.client.connect.core.statemachine.StateMachineContext;
import com.symerex.client.connect.core.statemachine.StateMachineState;

import java.util.Map;

/**
 * Context of the purchase state machine. The flow is moved both from the UI thread (buttons,
 * dialogs) and from the vending callback threads (purchase and cancel results), so transitions
 * run one at a time.
 */
public class PurchaseStateMachineContext extends StateMachineContext {

    public PurchaseStateMachineContext(StateMachineState initialState, Map<String, Object> initialData) {
        super(initialState, initialData);
    }

    /**
     * The base store methods lock the same monitor. Java locks are reentrant, so an action that
     * dispatches again or uses the store on the same thread does not block itself.
     */
    @Override
    public synchronized void dispatch(String transitionName) {
        super.dispatch(transitionName);
    }
}
