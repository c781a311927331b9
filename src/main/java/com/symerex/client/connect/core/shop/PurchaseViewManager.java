package com.symerex.client.connect.core.shop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.alert.AbstractAlert;
import com.symerex.client.connect.core.ui.alert.Alert;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.vending.error.VendingException;
import com.symerex.client.vending.offers.OfferDetails;
import com.symerex.client.vending.subscriptions.TransactionCallback;

/**
 * Brand-specific implementation for the onboard ui.
 */
public class PurchaseViewManager extends BasePurchaseViewManager {
  public static final String TAG = PurchaseViewManager.class.getSimpleName();

  /**
   * Hook for brand-specific handling of vending errors. Does nothing here.
   *
   * @param errorStateCode   the error state code
   * @param vendingException this is the vending exception with the information surrounding the error
   * @param defaultListener   this is the default error action handler if more information is needed
   *                          to complete the UI action.
   */
  public static void processCustomError(
      int errorStateCode,
      VendingException vendingException,
      ErrorAlert.DefaultErrorListener defaultListener) { }

  /**
   * Returns the custom error message for free trial subscription offers.
   *
   * @param vendingError original error object.
   * @param isTrialFree  {@code true} denotes subscription with free trial, else {@code false}.
   * @return custom error message resource, else -1.
   */
  protected static int getFreeTrialSubscriptionError(final VendingException vendingError,
                                                     final boolean isTrialFree) {
    // -1 means no custom message. The result depends only on isTrialFree.
    return (isTrialFree) ? R.string.custom_purchase_error_message : -1;
  }

  /**
  * Create the subscription acceptance dialog box view.  This dialog displays the purchase
  * price information, a terms of use acceptance check box, and two control buttons for
  * confirm/cancel of the user action.
  *
  * @param isTrial     {@code boolean} based on trial or not.
  * @param offerDetails - offerDetails of the selected offer
  */
  public static void showSubscriptionConfirmation(
      final boolean isTrial, final OfferDetails offerDetails) {
    MobiLog.getLog().d(TAG, "BasePurchaseViewManager, showSubscriptionConfirmation()");
    // Main-looper handler, so the views are filled on the UI thread whatever thread calls this.
    final Handler handler  = new Handler(Looper.getMainLooper());
    // The current activity supplies the strings below, so it must be non-null here.
    final Activity activity = BaseActivity.getCurrentActivity();

    Analytics.logPurchaseTransactionScreenName("Purchase Confirmation", offerDetails);

    final AbstractAlert.ButtonListener callback = new AbstractAlert.ButtonListener() {

      // This will be invoked in case of any button clicked from the dialog.
      @Override
      public final void onDialogButtonClicked(final int which) {
        // Negative goes back, positive processes the subscription, and any other button is
        // ignored.
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            PurchaseManager.getInstance().onConfirmationBack();
            break;
          case DialogInterface.BUTTON_POSITIVE:
            PurchaseManager.getInstance().processSubscription();
            break;
          default:
            break;
        }
      }
    };

    // Construct the parameters for the confirmation dialog.
    final String dialogTitle = activity.getString(R.string.dialog_confirmation_title);
    final String dialogButton = activity.getString(isTrial ?
                                    R.string.dialog_confirmation_trial_start_btn : R.string.dialog_confirmation_subscribe_btn);

    // Inflate the main dialog that holds the population of the offer confirmation checkbox view.
    final View customView = showOfferDialog(BaseActivity.getCurrentActivity(), callback, dialogTitle,
                          R.layout.dialog_offer_confirmation_with_checkbox, dialogButton, null,
                          activity.getString(R.string.cancel),
        //disallows the user to back out of dialog else user will be able to bypass TOU
        new DialogInterface.OnKeyListener() {
        @Override
        public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Every key is consumed, so back cannot dismiss the dialog and skip the terms
                // checkbox. Only the back release calls onConfirmationBack, so each press acts
                // once.
                if (keyCode == KeyEvent.KEYCODE_BACK &&
                    event.getAction() == KeyEvent.ACTION_UP) {
              PurchaseManager.getInstance().onConfirmationBack();

                }
                return true;
              }
            }, null);
        final TextView confirmationText =
            (TextView) customView.findViewById(R.id.dialog_offer_confirmation_text);
        final CheckBox acceptCheckBox =
            (CheckBox) customView.findViewById(R.id.dialog_offer_confirmation_checkbox);
        // The positive button is looked up from the root view rather than from customView.
        final Button positiveBtn = (Button)customView.getRootView()
            .findViewById(R.id.dialog_offers_positive_btn);

        // Work on the ui elements within the main thread in case the schedule crosses threads.
        handler.post(new Runnable() {
          @Override
          public final void run() {
            // Populate the associated information in the views.
            // Update the dialog text based on subscription or trial go
            final String price = PurchaseManager.getInstance()
                .getFormattedOfferPrice(offerDetails, false);
        // Trial texts take the billing cycle and then the price as format arguments; subscription
        // texts take only the price.
        if (isTrial) {
          // Construct using billing cycle and price
          final String billingCycle= offerDetails.getTrialBillingCycle();
              confirmationText
              .setText(String.format(activity.getString(R.string.dialog_confirmation_trial_start_text), billingCycle, price));
          acceptCheckBox
              .setText(String.format(activity.getString(R.string.dialog_confirmation_trial_accept_text), billingCycle, price));

            } else {
              confirmationText.setText(String.format(activity.getString(R.string.dialog_confirmation_text), price));
          acceptCheckBox.setText(String.format(activity.getString(R.string.dialog_confirmation_accept_text), price));
        }
              // setChecked(false) notifies this listener only if the box was checked. Otherwise
              // the positive button keeps the state the layout gave it.
              acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                //Overriding OnCheckedChangeListener to disable/enable positive button
              @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                  //if checkbox is checked then enabled positive button else disabled
                  positiveBtn.setClickable(isChecked);
                  // Both clickable and enabled follow the checkbox, so taps and appearance stay in
                  // step.
                  positiveBtn.setEnabled(isChecked);
                }
              });
              // Always clear the check box so the user starts over.
              acceptCheckBox.setChecked(false);

            }
        });
  }

  /**
   * Show purchase flow finished dialogue.
   * Pop up a dialog indicating that the purchase/unsubscribe process is complete.
   *
   * @param isTrial                     whether the offer was a trial
   * @param trialCycle                  the trial billing cycle
   * @param isUnsubscribe               whether the process was an unsubscribe or a purchase
   * @param packageName                 the name of the package
   * @param originalTransactionCallback notified when the dialog button is clicked
   */
  public static void showPurchaseFlowFinishedDialog(
          final boolean isTrial,
          final String trialCycle,
          final boolean isUnsubscribe,
          final String packageName,
          final TransactionCallback originalTransactionCallback) {
    MobiLog.getLog().i(TAG, "BasePurchaseViewManager, showPurchaseFlowFinishedDialog()");
    String dialogText;
    // The application context is used, so these strings do not depend on a current activity.
    final Context ctx = AppManager.getContext();
    if (isUnsubscribe) {
          // Special unsubscribe message
      if (isTrial) {
              // The format string receives packageName twice and then trialCycle, in that order.
              dialogText = ctx.getString(R.string.dialog_successfully_unsubscribed_to_trial_tmo,
                      packageName, packageName, trialCycle);
          } else {
              dialogText = ctx.getString(R.string.dialog_successfully_unsubscribed_to_package_tmo,
                      packageName,
                      packageName);
          }
      } else {
          dialogText = ctx.getString(R.string.dialog_successfully_subscribed_to_package, packageName);
      }
      final AbstractAlert.ButtonListener listener = new AbstractAlert.ButtonListener() {
          @Override
          public final void onDialogButtonClicked(final int which) {
              // The callback is optional. Success is reported only when a dialog button is
              // pressed, not when the dialog appears.
              if (originalTransactionCallback != null) {
                  originalTransactionCallback.onSuccess();
              }
      }
    };

    new Alert.Builder().title(packageName).message(dialogText).buttonListener(listener).queue();
  }

  /**
   * @return the text that should be displayed on the unsubscribe dialog from an offer.
   */
  protected static String getUnsubscribeDialogText(Resources resources, OfferDetails offer) {
    // Null resources give an empty string. Otherwise the offer must be non-null.
    return (resources == null) ? "" :
        String.format(resources.getString(R.string.dialog_confirmation_unsubscribe_text), offer.getName());
  }

  /**
   * @return the text that should be displayed on the stop trial dialog for an offer.
   */
  protected static String getStopTrialDialogText(Resources resources, OfferDetails offer) {
    // Null resources give an empty string. The format receives the offer name and then the trial
    // billing cycle.
    return (resources == null) ? "" :
        String.format(resources.getString(R.string.dialog_confirmation_trial_stop_text), offer.getName(),
            offer.getTrialBillingCycle());
  }
}
