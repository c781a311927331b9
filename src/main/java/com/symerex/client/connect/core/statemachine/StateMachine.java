/*
 * Keeps named transitions and states, and points each added state back at this machine through
 * setParent. Both maps are created on the first matching add call, and adding under a name that
 * already exists replaces the earlier entry.
 */
package com.symerex.client.connect.core.statemachine;

import java.util.HashMap;
import java.util.Map;

public class StateMachine {


    /* Public attributes */
    public StateMachineContext mStateMachineContext;

    /* Private attributes */
    private Map<String,StateMachineTransition> mTransitionMap;
    private Map<String,StateMachineState> mStateMap;


    public void addTransition(String transitionName, StateMachineTransition newTransition){

        if (mTransitionMap==null){
            mTransitionMap = new HashMap<String,StateMachineTransition>();
        }

        mTransitionMap.put(transitionName,newTransition);


    }

    public StateMachineTransition getTransition(String transitionName) {

        // Returns null for a name that was never added.
        if (mTransitionMap.containsKey(transitionName))
            return mTransitionMap.get(transitionName);
        else
            return null;

    }

    public void addState(StateMachineState newState){
        if (mStateMap==null){
            mStateMap = new HashMap<String,StateMachineState>();
        }
        // States are keyed by their own getName value, so of two states with the same name only
        // the last one added is kept.
        mStateMap.put(newState.getName(), newState);
        newState.setParent(this);
    }

    public StateMachineState getState(String stateName){
        return mStateMap.get(stateName);
    }


}
