package com.symerex.client.connect.core.shop;

/**
 * The purchase flow this product runs: every base state and transition of BasePurchaseStates.
 */
public class PurchaseStates extends BasePurchaseStates {

    /**
     * States registered in the purchase state machine.
     */
    public static final String[] FLOW_STATES = {
            BASE_STATES.IDLE,
            BASE_STATES.INITIALIZE_FLOW,
            BASE_STATES.READY_TO_PURCHASE,
            BASE_STATES.WAITING_TO_PURCHASE,
            BASE_STATES.PAYMENT,
            BASE_STATES.PROCESSING_PAYMENT,
            BASE_STATES.UNSUBSCRIBE,
            BASE_STATES.PROCESSING_UNSUBSCRIBE,
            BASE_STATES.ERROR
    };

    /**
     * Transitions registered in the purchase state machine.
     */
    public static final String[] FLOW_TRANSITIONS = {
            BASE_TRANSITIONS.IDLE.INIT,
            BASE_TRANSITIONS.IDLE.UNSUBSCRIBE,
            BASE_TRANSITIONS.INIT.READY,
            BASE_TRANSITIONS.INIT.PAYMENT,
            BASE_TRANSITIONS.INIT.ERROR,
            BASE_TRANSITIONS.READY.IDLE,
            BASE_TRANSITIONS.READY.WAITING,
            BASE_TRANSITIONS.READY.PAYMENT,
            BASE_TRANSITIONS.WAITING.IDLE,
            BASE_TRANSITIONS.WAITING.INIT,
            BASE_TRANSITIONS.WAITING.READY,
            BASE_TRANSITIONS.WAITING.PAYMENT,
            BASE_TRANSITIONS.PAYMENT.IDLE,
            BASE_TRANSITIONS.PAYMENT.READY,
            BASE_TRANSITIONS.PAYMENT.WAITING,
            BASE_TRANSITIONS.PAYMENT.PROCESSING_PAYMENT,
            BASE_TRANSITIONS.PAYMENT.ERROR,
            BASE_TRANSITIONS.PROCESSING_PAYMENT.IDLE,
            BASE_TRANSITIONS.PROCESSING_PAYMENT.ERROR,
            BASE_TRANSITIONS.UNSUBSCRIBE.IDLE,
            BASE_TRANSITIONS.UNSUBSCRIBE.PROCESSING_UNSUBSCRIBE,
            BASE_TRANSITIONS.PROCESSING_UNSUBSCRIBE.IDLE,
            BASE_TRANSITIONS.PROCESSING_UNSUBSCRIBE.ERROR,
            BASE_TRANSITIONS.ERROR.IDLE
    };
}
