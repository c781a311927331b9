/*
 * Builds the states and transitions of the subscription purchase and unsubscribe flow, then loads
 * them into a caller's StateMachine. The constructor fills two name-keyed pools: states with entry
 * and exit actions, and transitions named "parent~target" with an optional action. Only names
 * listed in PurchaseStates.FLOW_STATES and FLOW_TRANSITIONS are kept. initializePurchaseFlow
 * checks that every listed name has a pool entry before adding it. All actions share
 * mStateMachineContext, which must be set before any of them runs; they pass values through DATA
 * keys, show dialogs through PurchaseViewManager, call VendingManager, and dispatch the next
 * transition. Failures store an error code and a VendingException, then dispatch into ERROR, which
 * shows the error dialog.
 */
package com.symerex.client.connect.core.shop;

import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.analytics.LocalyticsEvents.LocalyticsEvents;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.subscription.SubscribeEvent;
import com.symerex.client.connect.core.log.event.subscription.UnsubscribeEvent;
import com.symerex.client.connect.core.statemachine.StateMachine;
import com.symerex.client.connect.core.statemachine.StateMachineAction;
import com.symerex.client.connect.core.statemachine.StateMachineContext;
import com.symerex.client.connect.core.statemachine.StateMachineState;
import com.symerex.client.connect.core.statemachine.StateMachineTransition;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.vending.Offer;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.error.VendingException;
import com.symerex.client.vending.offers.OfferDetails;
import com.symerex.client.vending.subscriptions.TransactionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the state and transition pools of the base flow. The constructor calls the protected init
 * methods, so a subclass override of them runs before that subclass's own field initializers.
 */
public class BasePurchaseStates {

    /**
     * States keyed by state name, filled by addState. addTransition looks up both end states here,
     * so states must be registered before transitions.
     */
    private HashMap<String, StateMachineState> mStatesPool;

    /**
     * Context of the machine these states fill; the actions below read and move the flow through it.
     * BasePurchaseManager sets it once it has created the context.
     */
    StateMachineContext mStateMachineContext;

    /**
     * Allowed state names: addState ignores any other name, and fillStateMachine requires every
     * name here to be in the pool, adding them in this list's order.
     */
    private List<String> mStatesNames = Arrays.asList(PurchaseStates.FLOW_STATES);

    public static final String TAG = BasePurchaseStates.class.getSimpleName();

    /**
     * Transitions keyed by their "parent~target" name, filled by addTransition.
     */
    private HashMap<String, StateMachineTransition> mTransitionsPool;

    /**
     * Allowed transition names, with the same rules for addTransition and fillStateMachine as the
     * state names above.
     */
    private List<String> mTransitionNames = Arrays.asList(PurchaseStates.FLOW_TRANSITIONS);

    /**
     * States must be built first: a transition built before its states would get null end states
     * from mStatesPool.
     */
    public BasePurchaseStates() {
        initStatesPool();
        initTransitionsPool();
    }

    /**
     * Registers the entry and exit actions of every base state of the purchase flow.
     */
    protected void initStatesPool() {
        // A fresh map on each call, so calling this again drops every state registered earlier.
        mStatesPool = new HashMap<>();

        // Entering IDLE clears all context data, so no key from a finished flow leaks into the
        // next one.
        addState(BASE_STATES.IDLE, new StateMachineAction() {
            @Override
            public void run() {
                mStateMachineContext.clearData();
            }
        }, null);

        // There are two ways to start. A SKU id list leads to an offer list that ends in READY or
        // ERROR. Without SKU ids, an OFFER_DETAILS value goes straight to PAYMENT. If neither is
        // set, the entry action dispatches nothing and the machine stays in this state.
        addState(BASE_STATES.INITIALIZE_FLOW, new StateMachineAction() {
            @Override
            public void run() {
                List<String> skuIds = mStateMachineContext.get(DATA.SKU_IDS, List.class);
                if (MobiUtil.hasFirstItem(skuIds)) {
                    MobiLog.getLog().i(TAG, "StateMachine, INITIALIZE_FLOW: SkuIds={}", skuIds);

                    VendingManager mVendingManager = VendingManager.getInstance();
                    List<OfferDetails> purchasableOfferDetails = mVendingManager.getOfferDetailsBySkuIds(skuIds, false);

                    Map<String, Offer> allOffers = mVendingManager.getOffers();
                    boolean wasDiscontinuedPack = false;
                    List<Offer> filteredOffers = new ArrayList<>();
                    // Example: the SKUs give details A, B and C. A's offer is active, B's offer is
                    // suspended, and C's offer id is missing from getOffers(). The result is
                    // filtered=[A] and wasDiscontinuedPack=true, and C is dropped without a flag.
                    // The Offer's own details are checked, not the SKU lookup's details.
                    for (OfferDetails purchasableDetails : purchasableOfferDetails) {
                        Offer offer = allOffers.get(purchasableDetails.getOfferId());
                        OfferDetails offerDetails = (offer != null) ? offer.getOfferDetails() : null;

                        if (offerDetails != null) {
                            if (offerDetails.isSuspended()) {
                                wasDiscontinuedPack = true;
                            } else {
                                filteredOffers.add(offer);
                            }
                        }
                    }
                    MobiLog.getLog().i(TAG, "StateMachine, INITIALIZE_FLOW: Offers received and filtered. Total offers={}, Filtered offers={}, " +
                            "wasDiscontinuedPack={}", filteredOffers.size(), filteredOffers, wasDiscontinuedPack);
                    // transitionFromInit picks the next transition from the filtered list. A
                    // subclass can override it.
                    transitionFromInit(mStateMachineContext, filteredOffers, wasDiscontinuedPack);
                } else if (mStateMachineContext.get(DATA.OFFER_DETAILS,
                        OfferDetails.class) != null) {
                    MobiLog.getLog().i(TAG, "StateMachine, INITIALIZE_FLOW: OfferDetails={}",
                            mStateMachineContext.get(DATA.OFFER_DETAILS, OfferDetails.class).toString());
                    // The single-offer path skips the offer list dialog and goes straight to the
                    // confirmation in PAYMENT.
                    mStateMachineContext.dispatch(BASE_TRANSITIONS.INIT.PAYMENT);
                }
            }
        }, null);

        // Copies the offer id from OFFER_DETAILS into OFFER_ID. When OFFER_DETAILS is absent,
        // OFFER_ID keeps whatever value it already had.
        addState(BASE_STATES.WAITING_TO_PURCHASE, new StateMachineAction() {
            @Override
            public void run() {
                OfferDetails curOfferdetails = mStateMachineContext
                        .get(DATA.OFFER_DETAILS, OfferDetails.class);
                if (curOfferdetails != null) {
                    mStateMachineContext.set(DATA.OFFER_ID, curOfferdetails.getOfferId());
                }
            }
        }, null);

        // The list and the content name are read into final locals on the calling thread. The
        // dialog update is then posted to the main looper, so the dialog is only touched on the UI
        // thread.
        addState(BASE_STATES.READY_TO_PURCHASE, new StateMachineAction() {
            @Override
            public void run() {
                final List<Offer> offers =
                        mStateMachineContext.get(DATA.OFFER_DIALOG_LIST_ITEMS, List.class);
                final String contentName = mStateMachineContext.get(DATA.CONTENT_NAME, String.class);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PurchaseViewManager.updateOffersListDialog(contentName, offers);
                    }
                });
            }
        }, new StateMachineAction() {
            // Saves the activity current when the offer list is left as ORIGINAL_OFFER_ACTIVITY,
            // then closes the list dialog.
            @Override
            public void run() {
                mStateMachineContext.set(DATA.ORIGINAL_OFFER_ACTIVITY,
                        BaseActivity.getCurrentActivity());
                PurchaseViewManager.closeOffersListDialog();
            }
        });

        // Before showing the confirmation, checks whether the chosen offer has a ghosted
        // counterpart the user already holds. If OFFER_DETAILS is null, nothing is shown and no
        // transition is dispatched.
        addState(BASE_STATES.PAYMENT, new StateMachineAction() {
            @Override
            public void run() {
                final OfferDetails curOfferDetails = mStateMachineContext
                        .get(DATA.OFFER_DETAILS, OfferDetails.class);
                // IS_TRIAL defaults to false when the key is absent; it picks the trial or
                // subscription variant of the dialogs.
                final boolean isTrial = mStateMachineContext.get(DATA.IS_TRIAL,
                        Boolean.class, false);

                VendingManager vendingManager = VendingManager.getInstance();
                if (curOfferDetails != null) {
                    String ghostOfferId = vendingManager.getGhostedOffer(curOfferDetails.getOfferId());
                    Offer ghostOffer = (ghostOfferId != null) ? vendingManager.getOffer(ghostOfferId) : null;
                    //if there is a ghost and is in trial or purchased show error
                    if (ghostOffer != null && (ghostOffer.isPurchased()
                            || ghostOffer.isInTrial())) {
                        // Both the code and the exception are set before dispatching, because the
                        // ERROR entry shows a dialog only when both are present. The exception
                        // carries the ghost offer's id.
                        mStateMachineContext.set(DATA.ERROR_STATE_CODE, ERROR_STATE_CODES.GHOSTED_PACK_CONFLICT);
                        mStateMachineContext.set(DATA.ERROR_VENDING_EXCEPTION,
                                new VendingException(VendingManager.ErrorType.GENERIC_ERROR, ghostOfferId));
                        mStateMachineContext.dispatch(BASE_TRANSITIONS.PAYMENT.ERROR);
                    } else {
                        PurchaseViewManager.showSubscriptionConfirmation(isTrial, curOfferDetails);
                    }
                }
            }
        }, new StateMachineAction() {
            // Every exit from PAYMENT closes the dialog it opened, whichever transition leaves.
            @Override
            public void run() {
                PurchaseViewManager.closeCurrentDialog();
            }
        });

        // Builds the flow's own result callback. The processing dialog receives a Runnable that
        // starts the purchase, so the vending call begins only when the dialog runs it. Success
        // dispatches PROCESSING_PAYMENT.IDLE, whose transition action shows the finished dialog.
        // Failure dispatches ERROR.
        addState(BASE_STATES.PROCESSING_PAYMENT, new StateMachineAction() {
            @Override
            public void run() {
                final OfferDetails curOfferDetails = mStateMachineContext
                        .get(DATA.OFFER_DETAILS, OfferDetails.class);
                final boolean isTrial = mStateMachineContext.get(DATA.IS_TRIAL,
                        Boolean.class, false);

                mStateMachineContext.get(DATA.TRANSACTION_CALLBACK, TransactionCallback.class);
                // The flow's own callback. In this class, the caller's callback stored under
                // TRANSACTION_CALLBACK is invoked only on the ERROR~IDLE transition.
                final TransactionCallback callback = new TransactionCallback() {

                    @Override
                    public void onSuccess() {
                        Analytics.logPurchaseTransactionScreenName("Purchase Complete Success", curOfferDetails);
                        // isTrial selects which analytics result is logged, with the same
                        // "Yes"/"No" value in both branches.
                        if (isTrial) {
                            Analytics.logTrialPurchaseResult(curOfferDetails, "Yes");
                        } else {
                            Analytics.logSubscriptionPurchaseResult(curOfferDetails, "Yes");
                        }

                        // CRASHLYTICS_LOG: add last_purchased_offer
                        Crashlytics.setString("last_purchased_offer", curOfferDetails.getOfferId());

                        // LOCALYTICS_FEED_START
                        LocalyticsEvents.subscriptionEvent(
                                false,
                                isTrial,
                                curOfferDetails != null ? curOfferDetails.getName() : "NA",
                                curOfferDetails != null ? curOfferDetails.getBillingPeriod() : "NA"
                        );
                        // LOCALYTICS_FEED_END

                        // MOBILOG_START
                        MobiLog.getLog().getOfferInfo().update(Collections.singletonList(curOfferDetails));
                        // The MobiLog offer info is updated with this offer before the
                        // SubscribeEvent carrying its billing price is handled.
                        MobiLog.getLog().handleEvent(new SubscribeEvent(curOfferDetails.getBillingPrice()));
                        // MOBILOG_END

                        mStateMachineContext.dispatch(BASE_TRANSITIONS.PROCESSING_PAYMENT.IDLE);
                    }

                    @Override
                    public void onFailure(VendingException e) {
                        Analytics.logPurchaseTransactionScreenName("Purchase Complete Failure", curOfferDetails);
                        if (isTrial) {
                            Analytics.logTrialPurchaseResult(curOfferDetails, "No");
                        } else {
                            Analytics.logSubscriptionPurchaseResult(curOfferDetails, "No");
                        }

                        // PURCHASE_FAILURE and the vending exception are stored before the
                        // dispatch so the ERROR entry can build its dialog from them.
                        mStateMachineContext.set(DATA.ERROR_STATE_CODE, ERROR_STATE_CODES.PURCHASE_FAILURE);
                        mStateMachineContext.set(DATA.ERROR_VENDING_EXCEPTION, e);
                        mStateMachineContext.dispatch(BASE_TRANSITIONS.PROCESSING_PAYMENT.ERROR);
                    }
                };

                // The purchase is started through the Runnable handed to the processing dialog,
                // not directly from this entry action.
                PurchaseViewManager.showSubscriptionProcessingDialog(isTrial, curOfferDetails,
                        new Runnable() {
                            @Override
                            public void run() {
                                VendingManager.getInstance().purchase(curOfferDetails.getOfferId(), callback);
                            }
                        });
            }
        }, new StateMachineAction() {
            @Override
            public void run() {
                PurchaseViewManager.closeCurrentDialog();
            }
        });

        // Stores the configured survey options under UNSUBSCRIBE_REASONS, only when
        // MobiUtil.isValid accepts them, so that PROCESSING_UNSUBSCRIBE can later read the user's
        // choices. Then it logs the event and shows the confirmation.
        addState(BASE_STATES.UNSUBSCRIBE, new StateMachineAction() {
            @Override
            public void run() {
                ArrayList<String> unsubscribeOptions = PurchaseManager.getInstance().getSurveyOptionsFromConfig();
                if (MobiUtil.isValid(unsubscribeOptions)) {
                    mStateMachineContext.set(DATA.UNSUBSCRIBE_REASONS, new SurveyOptionsModel(unsubscribeOptions));
                }

                final OfferDetails curOfferDetails = mStateMachineContext
                        .get(DATA.OFFER_DETAILS, OfferDetails.class);
                final boolean isTrial = mStateMachineContext.get(DATA.IS_TRIAL,
                        Boolean.class, false);

                Analytics.logPackageUnsubscribeEvent(curOfferDetails);

                PurchaseViewManager.showUnsubscribeConfirmation(isTrial, curOfferDetails);
            }
        }, new StateMachineAction() {
            @Override
            public void run() {
                PurchaseViewManager.closeCurrentDialog();
            }
        });

        // Gathers the survey reasons the user selected, reports them, and logs the unsubscribe
        // event. It then builds a callback and starts the cancellation from the processing dialog.
        addState(BASE_STATES.PROCESSING_UNSUBSCRIBE, new StateMachineAction() {
            @Override
            public void run() {
                final OfferDetails curOfferDetails = mStateMachineContext
                        .get(DATA.OFFER_DETAILS, OfferDetails.class);
                SurveyOptionsModel unsubscribeReasons = null;
                List<String> unsubscribeReasonsList = new ArrayList<>();

                mStateMachineContext.get(DATA.TRANSACTION_CALLBACK, TransactionCallback.class);

                unsubscribeReasons = mStateMachineContext.get(DATA.UNSUBSCRIBE_REASONS, SurveyOptionsModel.class);
                if (unsubscribeReasons != null) {
                    @SuppressWarnings("unchecked")
                    Iterator<String> iter = unsubscribeReasons.getSurveyReasons();
                    String reason = "";
                    // Example: the options are [a, b, c] and the user ticked b and c, so the list
                    // becomes [b, c] and the count sent to analytics is 2.
                    while (iter.hasNext()) { // get all the selected choices
                        reason = iter.next();
                        if (unsubscribeReasons.isSurveySelected(reason))
                            unsubscribeReasonsList.add(reason);
                    }
                }
                if (unsubscribeReasonsList.isEmpty()) {
                    // With no model or no selection, one placeholder string from the current
                    // activity's resources is used, so the count sent is 1.
                    unsubscribeReasonsList.add(BaseActivity.getCurrentActivity().getString(R.string.dialog_confirmation_unsubscribe_no_response));
                }

                Analytics.fillOfferUnsubscribeInfo(MobiUtil.listToCSV(unsubscribeReasonsList),
                        unsubscribeReasonsList.size());

                // MOBILOG_START
                MobiLog.getLog().getOfferInfo().update(Collections.singletonList(curOfferDetails));
                // The billing price falls back to "NA" when there are no offer details.
                MobiLog.getLog().handleEvent(new UnsubscribeEvent(curOfferDetails != null
                        ? curOfferDetails.getBillingPrice() : "NA"));
                // MOBILOG_END

                MobiLog.getLog().i(TAG, "StateMachine, PROCESSING_UNSUBSCRIBE: Processing, Offer={}", curOfferDetails);
                final boolean isTrial = mStateMachineContext.get(DATA.IS_TRIAL,
                        Boolean.class, false);
                // Mirrors the purchase callback: success dispatches PROCESSING_UNSUBSCRIBE.IDLE,
                // and failure stores PURCHASE_FAILURE and the exception, then dispatches ERROR.
                final TransactionCallback callback = new TransactionCallback() {

                    @Override
                    public void onSuccess() {
                        Analytics.logPurchaseTransactionScreenName("Unsubscribe Complete Success", curOfferDetails);
                        Analytics.logPackageUnsubscribeEventResult("Yes");

                        Analytics.logPackageUnsubscribeSurvey();

                        // LOCALYTICS_FEED_START
                        LocalyticsEvents.subscriptionEvent(
                                true,
                                isTrial,
                                curOfferDetails != null ? curOfferDetails.getName() : "NA",
                                curOfferDetails != null ? curOfferDetails.getBillingPeriod() : "NA"
                        );
                        // LOCALYTICS_FEED_END

                        MobiLog.getLog().i(TAG, "StateMachine, PROCESSING_UNSUBSCRIBE: Unsubscribe complete.");
                        mStateMachineContext.dispatch(BASE_TRANSITIONS.PROCESSING_UNSUBSCRIBE.IDLE);
                    }

                    @Override
                    public void onFailure(VendingException e) {
                        Analytics.logPurchaseTransactionScreenName("Unsubscribe Complete Failure", curOfferDetails);
                        MobiLog.getLog().i(TAG, "StateMachine, PROCESSING_UNSUBSCRIBE: Unsubscribe failed.");
                        mStateMachineContext.set(DATA.ERROR_STATE_CODE, ERROR_STATE_CODES.PURCHASE_FAILURE);
                        mStateMachineContext.set(DATA.ERROR_VENDING_EXCEPTION, e);
                        mStateMachineContext.dispatch(BASE_TRANSITIONS.PROCESSING_UNSUBSCRIBE.ERROR);
                    }
                };

                // Without offer details, no dialog is shown and the cancellation is not started,
                // so the machine stays here until something else dispatches.
                if (curOfferDetails != null) {
                    PurchaseViewManager.showUnsubscribeProcessingDialog(isTrial, curOfferDetails, new Runnable() {
                        @Override
                        public void run() {
                            // Goes through the overridable cancelSubscription rather than calling
                            // VendingManager directly.
                            cancelSubscription(mStateMachineContext, curOfferDetails, callback);
                        }
                    });
                }
            }
        }, new StateMachineAction() {
            @Override
            public void run() {
                PurchaseViewManager.closeCurrentDialog();
            }
        });

        // Reads the error code (-1 when unset) and the exception. It treats the error as an
        // unsubscribe error only when the previous state was PROCESSING_UNSUBSCRIBE, so errors
        // coming from INIT or PAYMENT show the purchase variant. No dialog appears unless both
        // values are set.
        addState(BASE_STATES.ERROR, new StateMachineAction() {
            @Override
            public void run() {
                final int errorStateCode = mStateMachineContext.get(DATA.ERROR_STATE_CODE,
                        Integer.class, -1);
                final VendingException exception = mStateMachineContext.get(DATA.ERROR_VENDING_EXCEPTION,
                        VendingException.class);
                boolean isUnsubscribeError = mStateMachineContext.getPreviousState().getName().equals(BASE_STATES.PROCESSING_UNSUBSCRIBE);
                final boolean isTrial = mStateMachineContext.get(DATA.IS_TRIAL, Boolean.class, false);

                if (errorStateCode != -1 && exception != null) {
                    MobiLog.getLog().i(TAG, "Purchase state machine flow: {}", mStateMachineContext.getFlowString());
                    PurchaseViewManager.showErrorDialog(errorStateCode, exception, isUnsubscribeError, isTrial);
                }
            }
        }, new StateMachineAction() {
            @Override
            public void run() {
                // Leaving ERROR closes the offers list dialog, not the current dialog as the other
                // exits do.
                PurchaseViewManager.closeOffersListDialog();
            }
        });
    }

    /**
     * An empty list leads to ERROR: the code is DISCONTINUED if any suspended offer was seen and
     * GENERAL_ERROR otherwise. A non-empty list is stored for the READY entry and leads to READY.
     * Example: offers=[] with wasDiscontinuedPack=false gives GENERAL_ERROR (0).
     */
    protected void transitionFromInit(StateMachineContext context, List<Offer> offers, boolean wasDiscontinuedPack) {
        if (offers.isEmpty()) {
            context.set(DATA.ERROR_STATE_CODE,
                    wasDiscontinuedPack ? ERROR_STATE_CODES.DISCONTINUED : ERROR_STATE_CODES.GENERAL_ERROR);
            // An exception is stored even here because the ERROR entry shows its dialog only when
            // both the code and the exception are set.
            context.set(DATA.ERROR_VENDING_EXCEPTION,
                    // Dummy exception (actual error is unknown)
                    new VendingException(VendingManager.ErrorType.GENERIC_ERROR, ""));
            context.dispatch(BASE_TRANSITIONS.INIT.ERROR);
        } else {
            context.set(DATA.OFFER_DIALOG_LIST_ITEMS, offers);
            context.dispatch(BASE_TRANSITIONS.INIT.READY);
        }
    }

    /**
     * Starts the cancellation through VendingManager. The callback's onSuccess or onFailure then
     * dispatches the flow onward. Being protected, a subclass may override it.
     */
    protected void cancelSubscription(StateMachineContext stateMachineContext,
                                      OfferDetails curOfferDetails,
                                      final TransactionCallback callback) {
        VendingManager.getInstance().cancel(curOfferDetails.getOfferId(), callback);
    }

    /**
     * Each transition's ends come from splitting its name. LAST_RESTING_STATE records which
     * resting state the flow left on its way into INIT or PROCESSING_PAYMENT.
     */
    protected void initTransitionsPool() {
        mTransitionsPool = new HashMap<>();

        // FROM BASE IDLE
        addTransition(BASE_TRANSITIONS.IDLE.UNSUBSCRIBE);
        // Records IDLE as the state the flow started from.
        addTransition(BASE_TRANSITIONS.IDLE.INIT, new StateMachineAction() {
            @Override
            public void run() {
                mStateMachineContext.set(DATA.LAST_RESTING_STATE, BASE_STATES.IDLE);
            }
        });

        // FROM INIT
        addTransition(BASE_TRANSITIONS.INIT.READY);
        addTransition(BASE_TRANSITIONS.INIT.PAYMENT);
        addTransition(BASE_TRANSITIONS.INIT.ERROR);

        // FROM READY
        addTransition(BASE_TRANSITIONS.READY.IDLE, new StateMachineAction() {
            @Override
            public void run() {
                // Every transition into IDLE defined here resets the content-info-logged flag on
                // PurchaseManager for the next flow.
                PurchaseManager.getInstance().setContentInfoLogged(false);
            }
        });
        // Navigates to the offer details path for OFFER_ID (defaulting to "") with RETURN_CODE
        // (defaulting to -1). It then clears RETURN_CODE so a later navigation does not reuse it.
        addTransition(BASE_TRANSITIONS.READY.WAITING, new StateMachineAction() {
            @Override
            public void run() {
                String curOfferId = mStateMachineContext.get(DATA.OFFER_ID, String.class, "");
                int returnCode = mStateMachineContext.get(DATA.RETURN_CODE, Integer.class, -1);
                Flow.goTo(BaseActivity.getCurrentActivity(), PathHelper.getOfferDetails(curOfferId),
                        null, returnCode);
                mStateMachineContext.set(DATA.RETURN_CODE, null);
            }
        });
        addTransition(BASE_TRANSITIONS.READY.PAYMENT, new StateMachineAction() {
            @Override
            public void run() {
                mStateMachineContext.set(DATA.LAST_RESTING_STATE, BASE_STATES.READY_TO_PURCHASE);
            }
        });

        // FROM WAITING
        StateMachineAction saveWaitingState = new StateMachineAction() {
            @Override
            public void run() {
                mStateMachineContext.set(DATA.LAST_RESTING_STATE, BASE_STATES.WAITING_TO_PURCHASE);
            }
        };
        addTransition(BASE_TRANSITIONS.WAITING.INIT, saveWaitingState);
        addTransition(BASE_TRANSITIONS.WAITING.READY, saveWaitingState);
        addTransition(BASE_TRANSITIONS.WAITING.PAYMENT, saveWaitingState);
        addTransition(BASE_TRANSITIONS.WAITING.IDLE, new StateMachineAction() {
            @Override
            public void run() {
                PurchaseManager.getInstance().setContentInfoLogged(false);
            }
        });

        // FROM PAYMENT
        addTransition(BASE_TRANSITIONS.PAYMENT.IDLE, new StateMachineAction() {
            @Override
            public void run() {
                PurchaseManager.getInstance().setContentInfoLogged(false);
            }
        });
        addTransition(BASE_TRANSITIONS.PAYMENT.READY);
        addTransition(BASE_TRANSITIONS.PAYMENT.WAITING);
        addTransition(BASE_TRANSITIONS.PAYMENT.ERROR);
        // Records PAYMENT as the resting state left when processing starts.
        addTransition(BASE_TRANSITIONS.PAYMENT.PROCESSING_PAYMENT, new StateMachineAction() {
            @Override
            public void run() {
                mStateMachineContext.set(DATA.LAST_RESTING_STATE, BASE_STATES.PAYMENT);
            }
        });

        // FROM PROCESSING_PAYMENT
        addTransition(BASE_TRANSITIONS.PROCESSING_PAYMENT.IDLE, new StateMachineAction() {
            @Override
            public void run() {
                PurchaseManager.getInstance().setContentInfoLogged(false);
                // Passes false here and true on the unsubscribe path at the equivalent step.
                PurchaseManager.getInstance().showPurchaseFlowFinishedDialog(false);
            }
        });
        addTransition(BASE_TRANSITIONS.PROCESSING_PAYMENT.ERROR);

        // FROM UNSUBSCRIBE
        addTransition(BASE_TRANSITIONS.UNSUBSCRIBE.IDLE, new StateMachineAction() {
            @Override
            public void run() {
                PurchaseManager.getInstance().setContentInfoLogged(false);
            }
        });
        addTransition(BASE_TRANSITIONS.UNSUBSCRIBE.PROCESSING_UNSUBSCRIBE);

        // FROM PROCESSING_UNSUBSCRIBE
        addTransition(BASE_TRANSITIONS.PROCESSING_UNSUBSCRIBE.IDLE, new StateMachineAction() {
            @Override
            public void run() {
                PurchaseManager.getInstance().setContentInfoLogged(false);
                PurchaseManager.getInstance().showPurchaseFlowFinishedDialog(true);
            }
        });
        addTransition(BASE_TRANSITIONS.PROCESSING_UNSUBSCRIBE.ERROR);

        // FROM ERROR
        addTransition(BASE_TRANSITIONS.ERROR.IDLE, new StateMachineAction() {
            @Override
            public void run() {
                PurchaseManager.getInstance().setContentInfoLogged(false);
                // Forwards the stored failure to the caller's callback only as the flow leaves
                // ERROR for IDLE, and only when both a callback and an exception were stored.
                TransactionCallback originalTransactionCallback = mStateMachineContext.get(DATA.TRANSACTION_CALLBACK, TransactionCallback.class);
                VendingException exception = mStateMachineContext.get(DATA.ERROR_VENDING_EXCEPTION, VendingException.class);

                if (originalTransactionCallback != null && exception != null) {
                    originalTransactionCallback.onFailure(exception);
                }
            }
        });
    }

    /**
     * Returns null if IDLE was not registered, which happens when it is missing from FLOW_STATES.
     */
    public StateMachineState getIdle() {
        return mStatesPool.get(BASE_STATES.IDLE);
    }

    /**
     * Names missing from mStatesNames are ignored without error. Adding a name twice replaces the
     * earlier state.
     */
    protected void addState(String stateName, StateMachineAction entryAction, StateMachineAction exitAction) {
        if (mStatesNames.contains(stateName)) {
            mStatesPool.put(stateName, new StateMachineState(stateName, entryAction, exitAction));
        }
    }

    protected void addTransition(String transitionName) {
        addTransition(transitionName, null);
    }

    /**
     * Example: "payment~processingPayment" splits into parent "payment" (index 0) and target
     * "processingPayment" (index 1), and both are looked up in mStatesPool.
     */
    protected void addTransition(String transitionName, StateMachineAction action) {
        if (mTransitionNames.contains(transitionName)) {
            String[] stateNames = transitionName.split("~");
            mTransitionsPool.put(transitionName,
                    new StateMachineTransition(mStatesPool.get(stateNames[0]),
                            mStatesPool.get(stateNames[1]), action));
        }
    }

    /**
     * Public entry point. It fills the given machine in place and returns the same instance.
     */
    public StateMachine initializePurchaseFlow(StateMachine smToFill) {
        return fillStateMachine(smToFill);
    }

    /**
     * Adds every state before any transition, so each transition's end states can be checked
     * against the machine. It throws on the first listed name without a pool entry, so a name
     * added to FLOW_STATES or FLOW_TRANSITIONS needs a matching addState or addTransition.
     */
    private StateMachine fillStateMachine(StateMachine smToFill) {
        for (String stateName : mStatesNames) {
            if (mStatesPool.get(stateName) == null) {
                throw new RuntimeException("Trying to add a state " + stateName +
                        ", but state was not added to state machine pool!");
            }
            smToFill.addState(mStatesPool.get(stateName));
        }
        for (String transitionName : mTransitionNames) {
            StateMachineTransition transition = mTransitionsPool.get(transitionName);
            if (transition == null) {
                throw new RuntimeException("Trying to add a transition " + transitionName +
                        ", but transition was not added to state machine pool!");
            }
            if ((smToFill.getState(transition.getParentState().getName()) == null) ||
                    (smToFill.getState(transition.getTargetState().getName()) == null)) {
                throw new RuntimeException("Trying to add a transition " + transitionName +
                        ", but either parent or target state was not added to state machine!");
            }
            smToFill.addTransition(transitionName, mTransitionsPool.get(transitionName));
        }
        return smToFill;
    }

    /**
     * The state names serve as pool keys and as the halves of transition names, so they must not
     * contain "~".
     */
    public static class BASE_STATES {

        public static final String IDLE = "idle";

        public static final String ERROR = "error";

        public static final String INITIALIZE_FLOW = "initializeFlow";

        public static final String PROCESSING_PAYMENT = "processingPayment";

        public static final String PROCESSING_UNSUBSCRIBE = "processingUnsubscribe";

        public static final String PAYMENT = "payment";

        public static final String READY_TO_PURCHASE = "readyToPurchase";

        public static final String UNSUBSCRIBE = "unsubscribe";

        public static final String WAITING_TO_PURCHASE = "waitingToPurchase";
    }

    /**
     * Grouped by parent state. Each value is PREFIX plus a target name, and each PREFIX literal
     * must equal its parent's BASE_STATES value plus "~", for example "initializeFlow~" for
     * INITIALIZE_FLOW.
     */
    public static class BASE_TRANSITIONS {

        public static class ERROR {

            /**
             * Written out as a literal; it must still match BASE_STATES.ERROR and
             * BASE_STATES.IDLE.
             */
            public static final String IDLE = "error~idle";
        }

        public static class IDLE {

            protected static final String PREFIX = "idle~";

            public static final String INIT = PREFIX + BASE_STATES.INITIALIZE_FLOW;

            public static final String UNSUBSCRIBE = PREFIX + BASE_STATES.UNSUBSCRIBE;
        }

        public static class INIT {

            protected static final String PREFIX = "initializeFlow~";

            public static final String READY = PREFIX + BASE_STATES.READY_TO_PURCHASE;

            public static final String PAYMENT = PREFIX + BASE_STATES.PAYMENT;

            public static final String ERROR = PREFIX + BASE_STATES.ERROR;
        }

        public static class READY {
            protected static final String PREFIX = "readyToPurchase~";

            public static final String IDLE = PREFIX + BASE_STATES.IDLE;

            public static final String WAITING = PREFIX + BASE_STATES.WAITING_TO_PURCHASE;

            public static final String PAYMENT = PREFIX + BASE_STATES.PAYMENT;
        }

        public static class WAITING {
            protected static final String PREFIX = "waitingToPurchase~";

            public static final String IDLE = PREFIX + BASE_STATES.IDLE;

            public static final String INIT = PREFIX + BASE_STATES.INITIALIZE_FLOW;

            public static final String READY = PREFIX + BASE_STATES.READY_TO_PURCHASE;

            public static final String PAYMENT = PREFIX + BASE_STATES.PAYMENT;
        }

        public static class PAYMENT {

            protected static final String PREFIX = "payment~";

            public static final String WAITING = PREFIX + BASE_STATES.WAITING_TO_PURCHASE;

            public static final String IDLE = PREFIX + BASE_STATES.IDLE;

            public static final String READY = PREFIX + BASE_STATES.READY_TO_PURCHASE;

            public static final String PROCESSING_PAYMENT = PREFIX + BASE_STATES.PROCESSING_PAYMENT;

            public static final String ERROR = PREFIX + BASE_STATES.ERROR;
        }

        public static class PROCESSING_PAYMENT {

            protected static final String PREFIX = "processingPayment~";

            public static final String IDLE = PREFIX + BASE_STATES.IDLE;

            public static final String ERROR = PREFIX + BASE_STATES.ERROR;
        }

        public static class UNSUBSCRIBE {

            protected static final String PREFIX = "unsubscribe~";

            public static final String IDLE = PREFIX + BASE_STATES.IDLE;

            public static final String PROCESSING_UNSUBSCRIBE = PREFIX + BASE_STATES.PROCESSING_UNSUBSCRIBE;
        }

        public static class PROCESSING_UNSUBSCRIBE {

            protected static final String PREFIX = "processingUnsubscribe~";

            public static final String IDLE = PREFIX + BASE_STATES.IDLE;

            public static final String ERROR = PREFIX + BASE_STATES.ERROR;
        }
    }

    /**
     * Keys into the shared context. Only the string value matters for lookups, and some values
     * differ from their constant names, such as CONTENT_NAME being "media_name".
     */
    public static class DATA {

        public static final String IS_TRIAL = "isTrial";

        public static final String OFFER_ID = "offerId";

        public static final String OFFER_DETAILS = "offerDetails";

        public static final String OFFER_DIALOG_LIST_ITEMS = "offerDialogListItems";

        public static final String TRANSACTION_CALLBACK = "transactionCallback";

        public static final String RETURN_CODE = "returnCode";

        public static final String LAST_RESTING_STATE = "lastRestingState";

        public static final String ERROR_STATE_CODE = "errorStateCode";

        public static final String ERROR_VENDING_EXCEPTION = "errorVendingException";

        public static final String SKU_IDS = "sku_ids";

        public static final String CONTENT_NAME = "media_name";

        public static final String CONTENT_TYPE = "media_type";

        public static final String CONTENT_ID = "media_id";

        public static final String SHOULD_LOG_CONTENT_INFO = "contentInfoGA";

        public static final String ORIGINAL_OFFER_ACTIVITY = "originalOfferActivity";

        public static final String UNSUBSCRIBE_REASONS = "unsubscribeReasons";
    }


    /**
     * Stored under DATA.ERROR_STATE_CODE. The ERROR entry treats -1 as "no code", so none of these
     * may be -1.
     */
    public static class ERROR_STATE_CODES {

        public static final int GENERAL_ERROR = 0;

        public static final int DISCONTINUED = 1;

        public static final int PURCHASE_FAILURE = 2;

        public static final int GHOSTED_PACK_CONFLICT = 3;
    }
}
