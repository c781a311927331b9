/*
 * An action takes no arguments and returns nothing, so it reaches shared data through the
 * context's store.
 */
package com.symerex.client.connect.core.statemachine;

/**
 * Work run when a state is entered or left, or when a transition is taken.
 */
public interface StateMachineAction {
    void run();
}
