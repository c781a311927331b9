package com.symerex.client.connect.core.shop;

import android.app.Activity;
import android.content.Context;

import com.symerex.client.config.ClientDictionary;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.epg.ChannelRequestInfo;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.core.statemachine.StateMachine;
import com.symerex.client.connect.core.ui.alert.Alert;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.connect.core.util.DateTimeHelper;
import com.symerex.client.connect.core.util.NetworkManager;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.vending.Offer;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.error.VendingException;
import com.symerex.client.vending.offers.OfferDetails;
import com.symerex.client.vending.subscriptions.TransactionCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class BasePurchaseManager extends StateMachine {
    public static final String ANONYMOUS_USER_PRICE_TEXT = "";

    public final static String TAG = BasePurchaseManager.class.getSimpleName();

    protected Context mContext;
    private VendingManager mVendingManager;
    private PurchaseStates mStates;

    /**
     * Interface for purchase callbacks
     */
    public interface CheckPurchaseCallback {
        /**
         * The user has purchased the content.
         * @param purchaseOffer
         */
        void onPurchased(List<OfferDetails> purchaseOffer);

        /**
         * User canceled the purchase?
         * @param errorMessage
         */
        void onPurchaseCanceled(String errorMessage);

        /**
         * Did not purchase
         * @param errorMessage
         */
        void onPurchaseError(String errorMessage);
    }

    /**
     * Instantiate a new purchase manager object.
     */
    protected BasePurchaseManager() {
        mContext = AppManager.getContext();
        mVendingManager = VendingManager.getInstance();

        // mContext and mVendingManager are set first, so the states built here can use them.
        createStateMachine();
    }

    private void createStateMachine() {
        // Create our states to be used
        mStates = new PurchaseStates();
        // The states must be built before the context, because the context starts in the idle
        // state that they provide.
        mStates.initializePurchaseFlow(this);

        // Then create the initial state - which will set all of our values to the defaults
        mStateMachineContext = new PurchaseStateMachineContext(mStates.getIdle(), null);
        mStates.mStateMachineContext = mStateMachineContext;
    }

    /**
     * Overridable method to get the state of the purchase flow
     * @return Whether or not the purchase flow is a prepaid flow
     */
    public boolean isPrepaidPurchaseFlow() {
        return false;
    }

    /**
     * Get the state of content logged for analytics.
     */
    public boolean shouldContentInfoLogged() {
        // This is false until the flag has been set, or if there is no context yet.
        return mStateMachineContext != null ?
                mStateMachineContext.get("contentInfoGA", Boolean.class, false) : false;
    }

    /**
     * Set the state of content logged for analytics.
     */
    public void setContentInfoLogged(boolean value) {
        if (mStateMachineContext != null) {
            mStateMachineContext.set("contentInfoGA", value);
        }
    }

    /**
     * Run a purchase flow
     * @param offer         The offer under which we will re-trigger the purchase
     * @param isTrial       Is this a trial purchase or actual purchase?
     * @param purchaseCallback The callback that will be invoked after the purchase completes.
     */
    public void beginPurchase(OfferDetails offer,
                              boolean isTrial,
                              TransactionCallback purchaseCallback) {
        MobiLog.getLog().i(TAG, "BasePurchaseManager, beginPurchase(). Offer=[{}], " +
                        "IsTrial=[{}], CurrentState=[{}]",
                offer,
                isTrial,
                mStateMachineContext.getCurrentStateName());

        // This purchase flow could be begun multiple times on the same screen, so for the case a user
        // once canceled, but then tries again, lets reset the content info logged flag here
        setContentInfoLogged(false);

        // Let's first store the offer details, as based on our current state
        // we will want to either break the logic down into different methods, or
        // we will want to trigger state change events.
        switch(mStateMachineContext.getCurrentStateName()) {
            // There is no break here on purpose. After the error is cleared, the request falls
            // into the idle case, so the new offer is stored and the flow starts as if from idle.
            case "error":
                // Clear the error we received
                mStateMachineContext.dispatch("error~idle");

                // The next invocation caused was idle
            case "idle":
                // Basically we have some data to set, and then we start the flow
                mStateMachineContext.set("offerDetails", offer);
                mStateMachineContext.set("transactionCallback", purchaseCallback);
                mStateMachineContext.set("isTrial", isTrial);
                String transition = getNextStateAfterIdle();
                mStateMachineContext.dispatch(transition);
                break;
            case "waitingToPurchase":
                // Apparently we were waiting?  Hmm, lets set the offer details again
                // and let's see where we'll go
                String curOfferId =
                        (String)mStateMachineContext.get("offerId", String.class);

                // If the offer id is still the same, then we can continue
                // if they purposely changed the content or the selected offer
                // then we will have to abort and start fresh for ui
                if (offer.getOfferId().equals(curOfferId) == false) {
                    mStateMachineContext.clearData();
                    mStateMachineContext.set("offerDetails", offer);
                    mStateMachineContext.set("transactionCallback", purchaseCallback);

                    // The next method will be that we want to start fresh from the beginning
                    mStateMachineContext.dispatch("waitingToPurchase~initializeFlow");
                } else {
                    // The offer is still the same, so we can just restart the purchase
                    mStateMachineContext.set("offerDetails", offer);
                    // This reuses the variable declared in the idle case. A switch shares one
                    // scope, but the value is not carried over, so it has to be assigned here
                    // before use. Only offerDetails is replaced; the callback and trial flag from
                    // the earlier call stay in effect.
                    transition = "waitingToPurchase~payment";
                    mStateMachineContext.dispatch(transition);
                }
                break;
            // Any other state means a flow is already under way, so the request is ignored and the
            // callback is never called.
            default:
                break;
        }
    }

    /**
     * Run a purchase attempt for the given content.
     *
     * @param skuIds        The list of SKUs under which we will re-trigger the purchase
     * @param contentType     Live or VOD and other supported content types
     * @param contentId     The content's identifier - such as channel id or vod ID.
     * @param contentName   The name of the content
     * @param purchaseCallback The callback that will be invoked after the purchase completes.
     */
    public void beginPurchase(List<String> skuIds,
                              MediaConstants.MEDIA_TYPE contentType,
                              String contentId,
                              String contentName,
                              TransactionCallback purchaseCallback)
    {
        MobiLog.getLog().i(TAG, "BasePurchaseManager, beginPurchase(). SkuIds=[{}], " +
                        "ContentType=[{}], ContentId=[{}], CurrentState=[{}]",
                skuIds, contentType, contentId, mStateMachineContext.getCurrentStateName());

        // Only carrier authenticated users may purchase
        if (Login.getAuthType(mContext) != Login.AuthType.CARRIER) {
            String message = mContext.getString(
                    R.string.secondary_auth_subscribe_error_text,
                    mContext.getString(R.string.carrier_name));
            new Alert.Builder()
                    .title(R.string.secondary_auth_subscribe_error_title)
                    .message(message)
                    .queue();
        } else {
            // Marks content info as due for analytics logging only once the user passes the
            // carrier check.
            setContentInfoLogged(true);

            // Let's first store the offer details, as based on our current state
            // we will want to either break the logic down into different methods, or
            // we will want to trigger state change events.
            switch (mStateMachineContext.getCurrentStateName()) {
                case "idle":
                    mStateMachineContext.set("sku_ids", skuIds);
                    mStateMachineContext.set("media_type", contentType);
                    mStateMachineContext.set("media_id", contentId);
                    mStateMachineContext.set("media_name", contentName);
                    mStateMachineContext.set("transactionCallback", purchaseCallback);
                    mStateMachineContext.dispatch(getNextStateAfterIdle());
                    break;
                case "waitingToPurchase":
                    // Check and see if we need to start over and flush data
                    String curContentId =
                            mStateMachineContext.get("media_id", String.class);

                    // If the content id is still the same, then we can continue
                    // if they purposely changed the content
                    // then we will have to abort and start fresh for ui
                    if (curContentId != null && contentId.equals(curContentId) == false) {
                        // Content was different.  Immediately quit before we purchase
                        // previous SKU.
                        mStateMachineContext.clearData();
                        mStateMachineContext.set("sku_ids", skuIds);
                        mStateMachineContext.set("media_type", contentType);
                        mStateMachineContext.set("media_id", contentId);
                        mStateMachineContext.set("transactionCallback", purchaseCallback);

                        // The next method will be that we want to start fresh from the beginning
                        mStateMachineContext.dispatch("waitingToPurchase~initializeFlow");
                    }
                    break;
            }
        }
    }

    /**
     * Subclasses can override this to change where a flow starting from idle goes first. Both
     * beginPurchase overloads use it.
     */
    protected String getNextStateAfterIdle() {
        return "idle~initializeFlow";
    }

    /**
     * Start a subscription or a trial for the selected offer
     *
     * @param isTrial                 True if starting a trial, otherwise starting subscription
     * @param offerDetails          The selected offer
     */
    public void subscribeOrStartTrial(boolean isTrial, OfferDetails offerDetails) {
        // Check parameters
        if (offerDetails != null) {
            mStateMachineContext.set("offerDetails", offerDetails);
            mStateMachineContext.set("isTrial", isTrial);
            // The event is named for readyToPurchase~payment, so this is meant to be called from
            // the readyToPurchase state.
            mStateMachineContext.dispatch("readyToPurchase~payment");
        } else {
            // A null offer details is pretty bad! We need to report this.
            PurchaseViewManager.showNoOfferDetailsError();
        }
    }

    /**
     * Move the purchase flow from payment to processing the payment.
     */
    public void processSubscription() {
        mStateMachineContext.dispatch("payment~processingPayment");
    }

    /**
     * Trigger the resume of the existing offer.
     */
    public void resumeOffer() {
        // Only resume when we are still on the activity that started the offer
        Activity activity = (Activity)mStateMachineContext.get("originalOfferActivity",
                Activity.class);

        // The flow resumes only when the activity that started the offer is still current. A
        // missing stored activity never matches, so nothing is dispatched.
        if (BaseActivity.getCurrentActivity().equals(activity)) {
            mStateMachineContext.dispatch("waitingToPurchase~readyToPurchase");
        }
    }

    /**
     * Trigger the confirmation screen coming back from the pending state.
     */
    public void onConfirmationBack() {
        // With no resting state recorded, this behaves as idle. Any state other than the three
        // listed dispatches nothing.
        String lastState = (String)mStateMachineContext.get("lastRestingState", String.class, "idle");

        switch (lastState) {
            case "idle":
                mStateMachineContext.dispatch("payment~idle");
                break;
            case "readyToPurchase":
                mStateMachineContext.dispatch("payment~readyToPurchase");
                break;
            case "waitingToPurchase":
                mStateMachineContext.dispatch("payment~waitingToPurchase");
                break;
        }
    }

    /**
     * Cancel the purchase flow that is already running - such as from the UI
     */
    public void purchaseCancel() {
        TransactionCallback callback = (TransactionCallback)mStateMachineContext.get("transactionCallback", TransactionCallback.class);

        if (callback != null) {
            // The callback is told about the cancel before the state change, and in any state. The
            // "purchase_cancel" text is matched in playAfterPurchased to tell a cancel apart from
            // a real failure, so both places must change together.
            callback.onFailure(
                    new VendingException(VendingManager.ErrorType.GENERIC_ERROR, "purchase_cancel"));
        }

        // Only these two resting states move back to idle. In other states the callback has still
        // been notified, but the state is unchanged.
        switch(mStateMachineContext.getCurrentStateName()) {
            case "readyToPurchase":
                mStateMachineContext.dispatch("readyToPurchase~idle");
                break;
            case "waitingToPurchase":
                mStateMachineContext.dispatch("waitingToPurchase~idle");
                break;
        }
    }

    /**
     * Pause the current subscription attempt.
     * @param offerId   The offer id
     * @param returnCode  The return code
     */
    public void pauseSubscriptionAttempt(String offerId, int returnCode) {
        // The offer id stored here lets a later beginPurchase(OfferDetails, ...) tell whether the
        // user came back to the same paused offer.
        mStateMachineContext.set("offerId", offerId);
        mStateMachineContext.set("returnCode", returnCode);
        mStateMachineContext.dispatch("readyToPurchase~waitingToPurchase");
    }

    /**
     * Trigger an unsubscribe process
     */
    public void unsubscribe(OfferDetails offerDetails,
                            boolean isTrial,
                            TransactionCallback callback) {
        MobiLog.getLog().i(TAG, "BasePurchaseManager, unsubscribe(). OfferDetails=[{}], " +
                "IsTrial=[{}]", offerDetails, isTrial);

        mStateMachineContext.set("offerDetails", offerDetails);
        mStateMachineContext.set("transactionCallback", callback);
        mStateMachineContext.set("isTrial", isTrial);
        // Offer, callback and trial flag are stored first so that the unsubscribe state finds
        // them. Subclasses may override beginUnsubscribe to change the first transition.
        beginUnsubscribe();
    }

    /**
     * Begin the actual unsubscribe process.
     */
    protected void beginUnsubscribe() {
        mStateMachineContext.dispatch("idle~unsubscribe");
    }

    public void processUnsubscribe() {
        mStateMachineContext.dispatch("unsubscribe~processingUnsubscribe");
    }

    @SuppressWarnings("unused")
    public Iterator<String>getSurveyReasonsFromSurveyObject(){
        SurveyOptionsModel model = (SurveyOptionsModel)mStateMachineContext.get("unsubscribeReasons",
                SurveyOptionsModel.class);

        // The result is null when no survey model has been stored.
        Iterator<String> it = null;

        if (model != null) {
            it = model.getSurveyReasons();
        }

        return it;
    }

    @SuppressWarnings("unused")
    public void setSurveySelection(String selectionObject, boolean isSelected){
        SurveyOptionsModel model = (SurveyOptionsModel)mStateMachineContext.get("unsubscribeReasons", SurveyOptionsModel.class);

        if (model != null) {
            model.setSurveySelection(selectionObject, isSelected);
        }

        // The model is written back even when it is null, which leaves "unsubscribeReasons" unset.
        mStateMachineContext.set("unsubscribeReasons", model);
    }

    public void cancelUnsubscribe() {
        mStateMachineContext.dispatch("unsubscribe~idle");
    }

    /**
     * Clear data after an error has occurred.
     */
    public void finishError() {
        mStateMachineContext.dispatch("error~idle");
    }

    /**
     * Get unsubscribe reasons from the client config.
     *
     * @return Array of unsubscribe reasons
     */
    public ArrayList<String> getSurveyOptionsFromConfig() {

        JSONObject surveyOptionsObj = ClientConfigManager.getInstance().getClientConfig()
                .getJSONObject("survey_options");

        // The result is null when the config has no survey options or an empty reasons array. It
        // is a non-null list, possibly empty, once reasons exist.
        ArrayList<String> unsubscribeOptions = null;
        if (surveyOptionsObj != null) {

            JSONArray unsubscribeReasons = surveyOptionsObj.optJSONArray("pack_unsubscribe_reasons");
            if (unsubscribeReasons != null && unsubscribeReasons.length() > 0) {
                ClientDictionary dictionary = ClientConfigManager.getInstance().getClientDictionary();
                unsubscribeOptions = new ArrayList<>();

                for (int reasonIndex = 0; reasonIndex < unsubscribeReasons.length(); reasonIndex++) {
                    String reason = unsubscribeReasons.optString(reasonIndex);

                    // Config entries are dictionary keys. Keys that don't resolve to a valid
                    // string are dropped rather than shown raw.
                    reason = dictionary.getString(reason);

                    if (MobiUtil.isValid(reason)) {
                        unsubscribeOptions.add(reason);
                    }
                }
            }
        }

        return unsubscribeOptions;
    }

    /**
     * Load the content and check its entitlements. If the content was purchased, the callback
     * receives the purchased offers; if it was prepaid, an error is reported and a notification
     * is shown; if it was not purchased, the purchase flow is started.
     *
     * @param mediaId          Channel ID or VOD ID
     * @param mediaType          Type of the media.
     * @param checkPurchaseCallback  Callback object
     */
    public void playAfterPurchased(
            final String mediaId,
            final MediaConstants.MEDIA_TYPE mediaType,
            final CheckPurchaseCallback checkPurchaseCallback)
    {
        // Check supplied parameters - validate that they are all here first!
        if (mediaType == null || mediaId == null || checkPurchaseCallback == null) {
            // Invalid parameters, lets ignore the request now
            return;
        }

        final ContentDataSource mContentAdapter;
        Object data = null;

        // Check the media type and construct proper request info object - one of channel or vod
        if (mediaType == MediaConstants.MEDIA_TYPE.LIVE) {
            mContentAdapter = ContentDataFactory.createSource(ContentData.Type.CHANNEL);
            data = new ChannelRequestInfo(ChannelRequestInfo.RequestType.CHANNEL_ID, mediaId, null);
        } else if (mediaType == MediaConstants.MEDIA_TYPE.VOD) {
            mContentAdapter = ContentDataFactory.createSource(ContentData.Type.VOD);
            data = mediaId;
        } else {
            // Media types other than LIVE and VOD leave the adapter null, so nothing is loaded and
            // the callback is never called.
            mContentAdapter = null;
        }

        // Was there an allocation for the media adapter
        // If not, then some parameter was unsupported, so lets halt further operations
        if (mContentAdapter != null) {
            MobiLog.getLog().i(TAG, "BasePurchaseManager, playAfterPurchased(). Id=[{}], Type=[{}]",
                    mediaId, mediaType);

            // The callbacks below run on an io thread, not the UI thread, so the purchase callback
            // and beginPurchase are reached from a background thread. The content delivered may be
            // null, which is why each use of contentData is guarded.
            mContentAdapter.getData(data)
                    .firstOrDefault(null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Action1<ContentData>() {
                        @Override
                        public void call(ContentData contentData) {
                            List<String> skuIds = null;

                            if (contentData != null) {
                                skuIds = contentData.getSkuIds();
                            }

                            // When the content has no name of its own, the title is used; the name
                            // stays "" when the content is null.
                            String name = "";

                            if(contentData != null){
                                if(contentData.isVod()) {
                                    name = contentData.getVodData().getName();
                                } else {
                                    name = contentData.getChannelData().getName();
                                }
                                if (MobiUtil.isEmpty(name)) {
                                    name = contentData.getTitle();
                                }
                            }

                            // Without SKUs there is nothing to check or buy, so a data error is
                            // shown and also reported to the caller.
                            if (MobiUtil.isEmpty(skuIds)) {
                                new ErrorAlert.Builder(ErrorType.DATA_ERROR)
                                        .title(R.string.data_error_title)
                                        .message(R.string.no_data_error)
                                        .queue();
                                checkPurchaseCallback.onPurchaseError(
                                        AppManager.getContext().getString(R.string.no_data_error));
                            } else {
                                VendingManager.PurchaseStatus purchaseStatus =
                                        mVendingManager.getPurchaseStatusBySkuIds(skuIds);

                                MobiLog.getLog().i(TAG, "BasePurchaseManager, playAfterPurchased.onSuccess()." +
                                                " SkuIds=[{}], PurchaseStatus=[{}]",
                                        skuIds,
                                        purchaseStatus);

                                // There is no default case, so any other status returns without
                                // calling checkPurchaseCallback.
                                switch (purchaseStatus) {
                                    case PURCHASED:
                                        MobiLog.getLog().i(TAG, "BasePurchaseManager, playAfterPurchased.onSuccess()." +
                                                " Content was purchased, opening player...");
                                        checkPurchaseCallback.onPurchased(
                                                mVendingManager.getOfferDetailsBySkuIds(skuIds, true));
                                        break;
                                    case WAS_PREPAID:
                                        // The user was prepaid, report an error and show a notification
                                        MobiLog.getLog().i(TAG, "BasePurchaseManager, playAfterPurchased.onSuccess()." +
                                                " Content was prepaid, showing a notification...");
                                        Context ctx = AppManager.getContext();
                                        checkPurchaseCallback.onPurchaseError(
                                                ctx.getString(R.string.dialog_already_prepaid_text));
                                        new Alert.Builder()
                                                .title(ctx.getString(R.string.dialog_subscribed_title))
                                                .message(ctx.getString(R.string.dialog_already_prepaid_text,
                                                                           VendingManager.getInstance()
                                                                                   .getNextBillingDate()))
                                                .queue();
                                        break;
                                    case NOT_PURCHASED:
                                        MobiLog.getLog().i(TAG, "BasePurchaseManager, playAfterPurchased.onSuccess()." +
                                                " Content was not purchased, starting purchase flow...");

                                        // skuIds is assigned more than once above, so it is not
                                        // effectively final and can't be captured by the anonymous
                                        // callback. This final copy is captured instead.
                                        final List<String> list = skuIds;

                                        // Start the purchase flow
                                        beginPurchase(skuIds, mediaType, mediaId, name,
                                                   new TransactionCallback()
                                                   {
                                                       @Override
                                                       public void onSuccess()
                                                       {
                                                           checkPurchaseCallback.onPurchased(
                                                                   mVendingManager.getOfferDetailsBySkuIds(list, true));
                                                       }

                                                       @Override
                                                       public void onFailure(VendingException vendorException)
                                                       {
                                                           // This string must match the message that
                                                           // purchaseCancel() puts in its VendingException.
                                                           // That match is the only thing that turns a user
                                                           // cancel into onPurchaseCanceled instead of
                                                           // onPurchaseError.
                                                           if ("purchase_cancel"
                                                                   .equals(vendorException.getErrorMessage()))
                                                           {
                                                               checkPurchaseCallback
                                                                       .onPurchaseCanceled(
                                                                               "purchase_cancel");
                                                           } else
                                                           {
                                                               checkPurchaseCallback.onPurchaseError(
                                                                       vendorException.getErrorMessage());
                                                           }
                                                       }
                                                   });
                                        break;
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // mediaType is known to be non-null here because of the parameter
                            // check at the top.
                            String errorMessage = "Purchase manager -> Data not found! Type = " + mediaType.toString() +
                                    ", id = " + mediaId + ", errorMessage = " + throwable.getLocalizedMessage();

                            MobiLog.getLog().i(TAG, "BasePurchaseManager, playAfterPurchased.onFailure(). Message=[{}]",
                                    errorMessage);

                            Analytics.logPurchaseError("Bad data", errorMessage);

                            MobiLog.getLog().e(TAG, errorMessage);

                            checkPurchaseCallback.onPurchaseError(errorMessage);

                            // When offline, a generic network error is shown instead of the
                            // purchase failure dialog.
                            if (!NetworkManager.isConnected()) {
                                new ErrorAlert.Builder(ErrorType.NETWORK_ERROR).noAnalytics()
                                        .queue();
                            } else {
                                new ErrorAlert.Builder(throwable)
                                        .title(R.string.dialog_purchase_failure_title)
                                        .message(R.string.dialog_purchase_failure_text).noAnalytics()
                                        .queue();
                            }
                        }
                    });
        }
    }

    /**
     * Get formatted price my offer variable.
     *
     * @param offerDetails Selected offer.
     * @return Formatted price.
     */
    public String getFormattedOfferPrice(OfferDetails offerDetails) {
        return getFormattedOfferPrice(offerDetails, true);
    }

    /**
     * Returns offer price followed by the given value and the month text.
     *
     * @param offerDetails Selected offer.
     * @param overrideBillingCycle The specific override
     * @return Formatted price.
     */
    public String getFormattedOfferPrice(OfferDetails offerDetails, String overrideBillingCycle) {
        return getFormattedOfferPrice(offerDetails, true, overrideBillingCycle);
    }

    /**
     * Get formatted price with or without billing cycle.
     *
     * @param offerDetails Selected offer.
     * @param withBillingCycle True if the billing cycle will be present.
     * @return Formatted price.
     */
    public String getFormattedOfferPrice(OfferDetails offerDetails, boolean withBillingCycle) {
        // An empty override makes getBillingCycle fall back to "/" plus the month text.
        return getFormattedOfferPrice(offerDetails, withBillingCycle, "");
    }

    /**
     * Get formatted price with or without billing cycle.
     *
     * @param offerDetails Selected offer.
     * @param withBillingCycle True if the billing cycle will be present.
     * @param overrideBillingCycle If present, override the billing cycle
     * @return Formatted price.
     */
    public String getFormattedOfferPrice(OfferDetails offerDetails, boolean withBillingCycle,
                                         String overrideBillingCycle) {
        String offerPrice;

        // The login check comes first, so anonymous users always get the empty price text, even
        // when offerDetails is null.
        if (!Login.isUserLoggedIn(mContext)) {
            offerPrice = ANONYMOUS_USER_PRICE_TEXT;
        } else if (offerDetails == null) {
            offerPrice = mContext.getString(R.string.not_available_abbrev);
        } else {
            // For example, currency "USD", price "4.99" and no override give "$4.99/" followed by
            // the R.string.month text. When withBillingCycle is false, the result is just "$4.99".
            offerPrice = getCurrencySymbol(offerDetails.getBillingCurrencyCode())
                    + offerDetails.getBillingPrice()
                    + (withBillingCycle ? getBillingCycle(offerDetails.getBillingCycle(), overrideBillingCycle) : "");
        }

        return offerPrice;
    }

    /**
     * Return subscription end date to be displayed in the view.
     *
     * @param offer Selected offer.
     * @return Formatted expiration date.
     */
    @SuppressWarnings("unused")
    public String getSubscriptionEndDate(Offer offer) {

        String expirationDate;
        // The expiration is in seconds and 0 means no end date, so the default text is shown.
        // Other values are scaled to milliseconds for Date, e.g. 1,500,000,000 s becomes
        // 1,500,000,000,000 ms.
        long expirationTime = offer.getExpirationTimeSeconds();

        if (expirationTime == 0) {
            expirationDate = mContext.getString(R.string.subscription_ends_on_default);
        } else {
            expirationDate = DateTimeHelper.getDateInFormatMMMMDDYY(new Date(expirationTime * 1000));
        }

        return mContext.getString(R.string.subscription_ends_on, expirationDate);
    }

    /**
     * Return formatted offer price to be displayed in shop pack details view.
     *
     * @param offerDetails Selected offer.
     * @return Formatted price.
     */
    public String getShopFormattedPrice(OfferDetails offerDetails) {
        return getFormattedOfferPrice(offerDetails);
    }

    /**
     * Get formatted offer price for purchase dialog message.
     *
     * @param offerDetails Selected offer.
     * @return Formatted dialog offer price.
     */
    public String getOfferDialogFormattedPrice(OfferDetails offerDetails) {
        // This repeats the login check, so anonymous users get the empty text rather than a
        // formatted dialog string.
        return !Login.isUserLoggedIn(mContext)
                ? ANONYMOUS_USER_PRICE_TEXT
                : String.format(mContext.getString(R.string.dialog_offer_subscribe_for_text),
                getFormattedOfferPrice(offerDetails));
    }

    /**
     * Return formatted offer price to be displayed in offer details view.
     *
     * @param offerDetails Selected offer.
     * @return Formatted price.
     */
    public String getOfferDetailsPurchaseBtnText(OfferDetails offerDetails) {
        return getFormattedOfferPrice(offerDetails);
    }

    /**
     * Return trial description to be displayed in offer details view.
     *
     * @param offerDetails Selected offer.
     * @return Trial description.
     */
    public String getShopTrialDescription(OfferDetails offerDetails) {
        // offerDetails must not be null here.
        return offerDetails.getTrialDescription();
    }

    protected String getCurrencySymbol(String billingCurrencyCode) {
        String currency;

        // The comparison is called on the literal, so a null code is tolerated. Unknown or null
        // codes fall back to "$".
        if ("USD".equalsIgnoreCase(billingCurrencyCode)) {
            currency = "$";
        } else if ("IDR".equalsIgnoreCase(billingCurrencyCode)) {
            currency = "Rp";
        } else {
            currency = "$";
        }
        return currency;
    }

    /**
     * The billing cycle argument is not used; the result is always "/" followed by the month text.
     */
    private String getBillingCycle(String billingCycle) {
        return "/" +  mContext.getString(R.string.month);
    }

    /**
     * Prepends the input overrideBillingCycle to the month text
     * @param billingCycle
     * @param overrideBillingCycle
     * @return
     */
    private String getBillingCycle(String billingCycle, String overrideBillingCycle) {
        String billingCycleString;

        if (MobiUtil.isValid(overrideBillingCycle)) {
            // The override is joined straight onto the month text with no "/" added, so it must
            // carry its own separator. For example, override "3 " with price "4.99" in USD gives
            // "$4.993 " followed by the month text.
            billingCycleString = overrideBillingCycle + mContext.getString(R.string.month);
        } else {
            billingCycleString = getBillingCycle(billingCycle);
        }

        return billingCycleString;
    }

    /**
     * Returns an error message id for secondary authentication.
     *
     * @param isPurchasing True if has to return subscribe text otherwise unsubscribe text.
     * @param isTrial      True if has to return trial text otherwise subscription text.
     * @return Error message id for secondary authentication.
     */
    @SuppressWarnings("unused")
    public int getSecondaryAuthErrorText(boolean isPurchasing, boolean isTrial) {
        // The -1 is never returned because both branches assign a string id.
        int errorText = -1;

        if (isTrial) {
            errorText = isPurchasing ? R.string.secondary_auth_start_trial_error_text
                    : R.string.secondary_auth_stop_trial_error_text;
        } else {
            errorText = isPurchasing ? R.string.secondary_auth_subscribe_error_text
                    : R.string.secondary_auth_unsubscribe_error_text;
        }
        return errorText;
    }

    /**
     * Returns an error title id for secondary authentication.
     *
     * @param isPurchasing True if has to return subscribe text otherwise unsubscribe text.
     * @param isTrial      True if has to return trial text otherwise subscription text.
     * @return Error title id for secondary authentication.
     */
    @SuppressWarnings("unused")
    public int getSecondaryAuthErrorTitle(boolean isPurchasing, boolean isTrial) {
        int errorTitle = -1;

        if (isTrial) {
            errorTitle = isPurchasing ? R.string.secondary_auth_start_trial_error_title
                    : R.string.secondary_auth_stop_trial_error_title;
        } else {
            errorTitle = isPurchasing ? R.string.secondary_auth_subscribe_error_title
                    : R.string.secondary_auth_unsubscribe_error_title;
        }
        return errorTitle;
    }

    /**
     * Allows subclasses to supply product specific flows related to refreshing
     * entitlements.  By default, nothing is done.
     */
    @SuppressWarnings("unused")
    public void initRefreshManager() {
    }

    /**
     * Hook called on purchase success. Does nothing by default.
     */
    public void onPurchaseSuccess(String status) {}

    /**
     * Hook called when a trial is canceled early. Does nothing by default.
     */
    public void onPurchaseEarlyCancel() {}

    /**
     * On purchase cancel, execute some specific action. Does nothing by default.
     */
    public void onPurchaseCancel() {}

    /**
     * Hook called on purchase error. Does nothing by default.
     */
    @SuppressWarnings("unused")
    public void onPurchaseError(String status) {}

    /**
     * Returns whether or not the given offer details can be purchased.
     */
    @SuppressWarnings("unused")
    public boolean isPurchasable(OfferDetails offer) {
        return true;
    }

    public void showPurchaseFlowFinishedDialog(boolean isUnsubscribing) {
        final OfferDetails curOfferDetails =
                mStateMachineContext.get("offerDetails", OfferDetails.class);

        final boolean isTrial =
                mStateMachineContext.get("isTrial", Boolean.class, false);

        TransactionCallback originalTransactionCallback =
                (TransactionCallback)mStateMachineContext.get("transactionCallback",
                        TransactionCallback.class);

        // With no stored offer, an empty name and the fallback trial cycle "7" are passed on.
        String name = (curOfferDetails != null) ? curOfferDetails.getName() : "";

        PurchaseViewManager.showPurchaseFlowFinishedDialog(
                isTrial,
                (curOfferDetails != null) ?
                        curOfferDetails.getTrialBillingCycle() :
                        "7",
                isUnsubscribing,
                name,
                originalTransactionCallback);
    }
}
