/*
 * Couples a name with optional entry and exit callbacks that the context calls during dispatch.
 * enter and exit are package-private, so only code in this package can run them.
 */
package com.symerex.client.connect.core.statemachine;

/**
 * A named state with optional entry and exit actions. The machine it is added to becomes its
 * parent, which is where its context looks transitions up.
 */
public class StateMachineState {

    private final String mName;
    private final StateMachineAction mEntryAction;
    private final StateMachineAction mExitAction;
    /**
     * Null until setParent is called, and until then a context in this state ignores every
     * transition name.
     */
    private StateMachine mParent;

    public StateMachineState(String name, StateMachineAction entryAction, StateMachineAction exitAction) {
        mName = name;
        mEntryAction = entryAction;
        mExitAction = exitAction;
    }

    public String getName() {
        return mName;
    }

    public StateMachine getParent() {
        return mParent;
    }

    public void setParent(StateMachine parent) {
        mParent = parent;
    }

    void enter() {
        if (mEntryAction != null) {
            mEntryAction.run();
        }
    }

    void exit() {
        if (mExitAction != null) {
            mExitAction.run();
        }
    }

    @Override
    public String toString() {
        return mName;
    }
}
