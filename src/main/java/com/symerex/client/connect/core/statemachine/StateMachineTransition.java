/*
 * Carries the source, the target and the action of one move. The context takes it only while
 * getParentState is the current state, and runAction is package-private, so only code in this
 * package runs it.
 */
package com.symerex.client.connect.core.statemachine;

/**
 * A move from a parent state to a target state, with an optional action run between the exit of
 * the one and the entry of the other.
 */
public class StateMachineTransition {

    private final StateMachineState mParentState;
    private final StateMachineState mTargetState;
    private final StateMachineAction mAction;

    public StateMachineTransition(StateMachineState parentState, StateMachineState targetState,
                                  StateMachineAction action) {
        mParentState = parentState;
        mTargetState = targetState;
        mAction = action;
    }

    public StateMachineState getParentState() {
        return mParentState;
    }

    public StateMachineState getTargetState() {
        return mTargetState;
    }

    void runAction() {
        if (mAction != null) {
            mAction.run();
        }
    }
}
