/*
 * Runs one instance of a machine: dispatch moves the current state along a named transition and
 * records the move, while set and get give the actions a typed shared store. The store methods are
 * synchronized but dispatch takes no lock itself, and the purchase context adds one.
 */
package com.symerex.client.connect.core.statemachine;

import com.symerex.client.connect.core.log.MobiLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The running side of a state machine: the current state, the previous one, the names of the
 * states passed through, and a key/value store the actions share.
 * <p/>
 * dispatch looks the transition up by name in the machine the current state belongs to. It is
 * taken only when it leaves the current state: the current state's exit action runs, then the
 * transition's action, then the target becomes current and its entry action runs. The target is
 * current before its entry action runs, so an entry action may dispatch again.
 */
public class StateMachineContext {

    public static final String TAG = StateMachineContext.class.getSimpleName();

    private StateMachineState mCurrentState;
    private StateMachineState mPreviousState;
    private final Map<String, Object> mData = new HashMap<>();
    /**
     * Grows by one name with every transition taken and is never trimmed.
     */
    private final StringBuilder mFlow = new StringBuilder();

    /**
     * @param initialState the state the machine starts in; its entry action is not run
     * @param initialData  values to start the store with, or null
     */
    public StateMachineContext(StateMachineState initialState, Map<String, Object> initialData) {
        mCurrentState = initialState;
        if (initialData != null) {
            mData.putAll(initialData);
        }
        if (initialState != null) {
            // The flow starts with the initial name, and dispatch appends " -> " plus each target,
            // giving for example "A -> B -> C".
            mFlow.append(initialState.getName());
        }
    }

    public void dispatch(String transitionName) {
        StateMachine machine = mCurrentState != null ? mCurrentState.getParent() : null;
        StateMachineTransition transition = machine != null ? machine.getTransition(transitionName) : null;
        // An unknown name, a current state with no machine, or a transition built for another
        // state is logged at debug level and ignored, leaving the state and the flow unchanged.
        if (transition == null || transition.getParentState() != mCurrentState) {
            MobiLog.getLog().d(TAG, "Ignoring transition {} in state {}", transitionName, getCurrentStateName());
            return;
        }
        StateMachineState target = transition.getTargetState();
        // Exit runs while the old state is still current. An exception from the exit or transition
        // action leaves the old state current; one from the entry action leaves the target
        // current.
        mCurrentState.exit();
        transition.runAction();
        mPreviousState = mCurrentState;
        mCurrentState = target;
        mFlow.append(" -> ").append(target.getName());
        target.enter();
    }

    public StateMachineState getCurrentState() {
        return mCurrentState;
    }

    public String getCurrentStateName() {
        return mCurrentState != null ? mCurrentState.getName() : "";
    }

    public StateMachineState getPreviousState() {
        return mPreviousState;
    }

    /**
     * The names of every state this context has been in, oldest first.
     */
    public String getFlowString() {
        return mFlow.toString();
    }

    public synchronized void set(String key, Object value) {
        mData.put(key, value);
    }

    /**
     * Returns null when the key is absent or holds another type.
     */
    public <T> T get(String key, Class<T> type) {
        return get(key, type, null);
    }

    /**
     * @return the stored value, or defaultValue when nothing of that type is stored under key
     */
    public synchronized <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = mData.get(key);
        // isInstance is false for null, so an absent key, a stored null and a value of another
        // type all give the default. An Integer read as Long also gives the default.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public synchronized void clearData() {
        mData.clear();
    }
}
