/*
 * Fills in the purchase button and the status texts on an offer's detail screen. updateUI maps the
 * offer's purchase state to five things: button text, click listener, enabled flag, status
 * message, and that message's color and style. The state used is NOT_PURCHASABLE when
 * PurchaseManager rejects the offer. The method then applies these values to views inherited from
 * the base activity. A logged-out user sees the subscribe text, and the button background and
 * status margin follow from the final values.
 */
package com.symerex.client.connect.mobile.shop;

import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;

import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.core.shop.PurchaseManager;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.vending.Offer;
import com.symerex.client.vending.constants.VendingConstants;

/**
 * Activity that provides a detailed look at available offer
 */
public class OfferDetailsActivity extends BaseOfferDetailsActivity {
    /**
     * Each call starts from defaults: an enabled button, empty texts, no listener, normal style
     * and the plain status color. A null offer therefore leaves an enabled, empty button with no
     * click action, and both status texts hidden.
     */
    @Override
    protected void updateUI(Offer offer) {
        CharSequence purchaseBtnText = "";
        String subscriptionStatusMsg = "";
        String subscriptionStatusMsg2 = "";
        View.OnClickListener purchaseClickListener = null;
        boolean isQtmVisible = true;
        int subscriptionStatusMsgColor = R.color.shop_details_package_status;
        int subscriptionStatusMsgStyle = Typeface.NORMAL;

        if (offer != null) {
            // Refreshed on every call so the listeners and price lookups below use the details of
            // the offer just passed in.
            mOfferDetails = offer.getOfferDetails();
            PurchaseManager purchaseManager = PurchaseManager.getInstance();

            VendingConstants.PURCHASE_STATE purchaseState;

            // When PurchaseManager rejects the details, the offer's own state is ignored and the
            // screen is drawn as NOT_PURCHASABLE.
            if (purchaseManager.isPurchasable(mOfferDetails)) {
                purchaseState = offer.getPurchaseState();
            } else {
                purchaseState = VendingConstants.PURCHASE_STATE.NOT_PURCHASABLE;
            }

            switch (purchaseState) {
                // FREE and NOT_PURCHASABLE look the same: the button is disabled, has no listener
                // and is INVISIBLE, so it still keeps its space in the layout.
                case FREE:
                    isQtmVisible = false;
                    purchaseBtnText = getString(R.string.free_package);
                    mPurchaseBtn.setVisibility(View.INVISIBLE);
                    break;
                case TRIAL_ACTIVE:
                    purchaseBtnText = getString(R.string.manage);
                    // The remaining trial duration is divided by 86,400 and rounded up, so 90,000
                    // gives 2 days and exactly 86,400 gives 1.
                    subscriptionStatusMsg = getString(R.string.watch_free_for_x_more_days, (int) Math.ceil(offer.getPurchasedDetails().getTrialRemainingDuration() / (double) (24 * 60 * 60)));
                    subscriptionStatusMsg2 = getString(R.string.then_x_per_period,
                            purchaseManager.getFormattedOfferPrice(mOfferDetails, false));
                    // Of the four listeners made here, the second flag is true only for the two
                    // AVAILABLE states, and the third only for the two trial states.
                    purchaseClickListener = createPurchaseButtonClickListener(mOfferDetails, false, true, null);
                    subscriptionStatusMsgColor = R.color.shop_details_package_status_subscribed;
                    subscriptionStatusMsgStyle = Typeface.ITALIC;
                    break;
                case TRIAL_AVAILABLE:
                    purchaseBtnText = getString(R.string.free_trial);
                    subscriptionStatusMsg = getString(R.string.watch_free_for_x_days, mOfferDetails.getTrialBillingCycle());
                    purchaseClickListener = createPurchaseButtonClickListener(mOfferDetails, true, true, null);
                    subscriptionStatusMsgStyle = Typeface.ITALIC;
                    break;
                // Unlike TRIAL_ACTIVE, no listener is set here and the button is disabled, though
                // it still reads as a free trial.
                case TRIAL_CANCELED:
                    isQtmVisible = false;
                    purchaseBtnText = getString(R.string.free_trial);
                    subscriptionStatusMsg = getString(R.string.watch_free_for_x_more_days, (int) Math.ceil(offer.getPurchasedDetails().getTrialRemainingDuration() / (double) (24 * 60 * 60)));
                    subscriptionStatusMsg2 = getString(R.string.then_trial_cancelled);
                    subscriptionStatusMsgColor = R.color.shop_details_package_status_subscribed;
                    subscriptionStatusMsgStyle = Typeface.ITALIC;
                    break;
                case MRC_ACTIVE:
                    purchaseBtnText = getString(R.string.manage);
                    purchaseClickListener = createPurchaseButtonClickListener(mOfferDetails, false, false, null);
                    subscriptionStatusMsg = getString(R.string.subscribed);
                    subscriptionStatusMsgColor = R.color.shop_details_package_status_subscribed;
                    subscriptionStatusMsgStyle = Typeface.ITALIC;
                    break;
                case MRC_AVAILABLE:
                    purchaseBtnText = purchaseManager.getSpannablePurchaseBtnText(mOfferDetails);
                    purchaseClickListener = createPurchaseButtonClickListener(mOfferDetails, true, false, null);
                    break;
                case NOT_PURCHASABLE:
                    isQtmVisible = false;
                    purchaseBtnText = getString(R.string.free_package);
                    mPurchaseBtn.setVisibility(View.INVISIBLE);
                    break;
                default:
                    // Remaining states, such as PREPAID or MRC_CANCELED
                    isQtmVisible = false;
                    purchaseBtnText = purchaseManager.getFormattedOfferPrice(mOfferDetails);
                    // The button shows only the price and is disabled, while the status line
                    // carries the end date from PurchaseManager.
                    subscriptionStatusMsg = purchaseManager.getSubscriptionEndDate(offer);
                    subscriptionStatusMsgColor = R.color.shop_details_package_status_subscribed;
                    subscriptionStatusMsgStyle = Typeface.ITALIC;
                    break;
            }

            // change the text to initially show the "Subscribe" button when the user is not logged into the app
            if (!Login.isUserLoggedIn(getApplicationContext())) {
                // Only the text changes; the listener and enabled flag chosen above stay. A
                // logged-out user on TRIAL_ACTIVE gets an enabled Subscribe button with that
                // state's listener, and keeps the normal background because the text no longer
                // matches.
                purchaseBtnText = getResources().getText(R.string.subscribe);
            }
        }

        mPurchaseBtn.setEnabled(isQtmVisible);
        mPurchaseBtn.setText(purchaseBtnText);

        // clear the button background when it shows "Manage"
        if (getString(R.string.manage).equalsIgnoreCase(purchaseBtnText.toString())) {
            // Zero removes the background. The test compares the final text ignoring case, so only
            // a logged-in TRIAL_ACTIVE or MRC_ACTIVE offer loses it.
            mPurchaseBtn.setBackgroundResource(0);
        } else {
            mPurchaseBtn.setBackgroundResource(R.drawable.details_btn);
        }

        mPurchaseBtn.setOnClickListener(purchaseClickListener);
        mStatusText.setText(subscriptionStatusMsg);
        mStatusText.setTextColor(getResources().getColor(subscriptionStatusMsgColor));
        mStatusText.setTypeface(null, subscriptionStatusMsgStyle);
        // GONE rather than INVISIBLE, so an empty message takes no space.
        mStatusText.setVisibility(subscriptionStatusMsg.isEmpty() ? View.GONE : View.VISIBLE);

        mSmallText.setText(subscriptionStatusMsg2);
        mSmallText.setVisibility(subscriptionStatusMsg2.isEmpty() ? View.GONE : View.VISIBLE);

        // Adjust the bottom margin of the status text depending on if there's any small text visible
        int newBottomMargin = getResources().getDimensionPixelOffset(subscriptionStatusMsg2.isEmpty() ? R.dimen.shop_image_status_margin : R.dimen.shop_image_status_margin_from_text);
        // The cast requires the status text to sit in a RelativeLayout. Only the bottom margin is
        // replaced, and setLayoutParams is needed for the change to take effect.
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) mStatusText.getLayoutParams();
        mParams.setMargins(mParams.leftMargin, mParams.topMargin, mParams.rightMargin, newBottomMargin);
        mStatusText.setLayoutParams(mParams);

        // Hide trial duration view.
        mTrialDurationText.setVisibility(View.GONE);
    }
}
