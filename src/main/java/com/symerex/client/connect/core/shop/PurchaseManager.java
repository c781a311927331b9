package com.symerex.client.connect.core.shop;

import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.vending.offers.OfferDetails;

/**
 * Singleton; the private constructor forces use of getInstance.
 */
public class PurchaseManager extends BasePurchaseManager {

  // Singleton instance
  private static PurchaseManager mInstance = null;

  private PurchaseManager() {}

  /**
   * Get the singleton instance of PurchaseManager
   *
   * @return instance of PurchaseManager
   */
  public static PurchaseManager getInstance() {
    // The instance is created on the first call and reused afterwards.
    if (mInstance == null) {
      mInstance = new PurchaseManager();
    }
    return mInstance;
  }

  /**
   * Get the text for the purchase transaction button. (e.g. "$15.00/month")
   *
   * @return plain text for purchase transaction button
   */
  @Override
  public String getOfferDetailsPurchaseBtnText(OfferDetails offerDetails) {
    String retval = "";
    // Logged-out users get an empty string, even for a null offer. Logged-in users get the
    // not-available text for a null offer, otherwise symbol + price + suffix.
    if (Login.isUserLoggedIn(mContext)) {
      // Append the billing cycle and tax suffix.
      String asterisk = mContext.getString(R.string.cycle_plus_tax);
      retval = (offerDetails == null) ? mContext.getString(R.string.not_available_abbrev) :
          getCurrencySymbol(offerDetails.getBillingCurrencyCode()) +
              offerDetails.getBillingPrice() + asterisk;
    }
    return retval;
  }

  /**
   * Get a spannable string for the purchase transaction button.
   * This allows the caller to set the font, size, and/or color of various characters within the
   * button text. (e.g. The "/month" could be displayed in a smaller font)
   *
   * @return spannable string for purchase transaction button
   */
  public SpannableString getSpannablePurchaseBtnText(OfferDetails offerDetails) {
    SpannableString spannablePurchaseBtnStr;
    // The null check comes before the login check here. A null offer shows the not-available text
    // even when logged out, unlike getOfferDetailsPurchaseBtnText.
    if (offerDetails == null) {
      spannablePurchaseBtnStr =
          new SpannableString(mContext.getString(R.string.not_available_abbrev));
    } else if (!Login.isUserLoggedIn(mContext)) {
      spannablePurchaseBtnStr = new SpannableString("");
    } else {
      // Append the billing cycle and tax suffix.
      String asterisk = mContext.getString(R.string.cycle_plus_tax);
      String purchaseStr = getCurrencySymbol(offerDetails.getBillingCurrencyCode()) +
          offerDetails.getBillingPrice() + asterisk;
      spannablePurchaseBtnStr = new SpannableString(purchaseStr);

      // Make the suffix smaller in size
      final int AS_START_IDX = purchaseStr.indexOf(asterisk);
      // The suffix is drawn at 70% of the button's text size.
      spannablePurchaseBtnStr.setSpan(new RelativeSizeSpan(0.7f), AS_START_IDX,
          AS_START_IDX + asterisk.length(), 0);
    }
    return spannablePurchaseBtnStr;
  }

  /**
   * Get the trial description for the offer.
   *
   * @return the offer trial description
   */
  @Override
  public String getShopTrialDescription(OfferDetails offerDetails) {
    return mContext.getString(R.string.watch_free_for_x_days,
        offerDetails.getTrialBillingCycle());
  }

  /**
   * Get the offer price shown in the offers dialog; same as the purchase button text.
   *
   * @param offerDetails the offer for which to retrieve pricing data
   * @return the offer price
   */
  @Override
  public String getOfferDialogFormattedPrice(OfferDetails offerDetails) {
    return getOfferDetailsPurchaseBtnText(offerDetails);
  }

  /**
   * Get the price that should be displayed on a shop tile; same as the purchase button text.
   *
   * @param offerDetails the offer for which to retrieve pricing data
   * @return the offer price format that should be shown on a shop tile
   */
  @Override
  public String getShopFormattedPrice(OfferDetails offerDetails) {
    return getOfferDetailsPurchaseBtnText(offerDetails);
  }
}
