/*
 * Builds and shows the shop's purchase dialogs: the offer list, a free-trial overlay, subscribe
 * and unsubscribe confirmations, processing screens, error alerts and the final result message.
 * Their buttons and Back presses are handed to PurchaseManager or to a transaction callback. The
 * custom dialogs all go through showOfferDialog. It inflates a shared frame right away, returns
 * the inner content view so callers can fill it, and posts the actual Dialog creation and showing
 * to the main looper. When a dialog appears it is registered in CURRENT_DIALOG, which
 * closeCurrentDialog later dismisses. sOfferListDialogView carries the list or trial content view
 * from showOffersListDialog to updateOffersListDialog, and the dialogs' show listeners check it to
 * tell whether a close was requested.
 */
package com.symerex.client.connect.core.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.alert.AbstractAlert;
import com.symerex.client.connect.core.ui.alert.Alert;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.core.util.NetworkManager;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.vending.Offer;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.constants.VendingConstants;
import com.symerex.client.vending.error.VendingException;
import com.symerex.client.vending.offers.OfferDetails;
import com.symerex.client.vending.subscriptions.TransactionCallback;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * Functions to show and hide the dialog UI
 */
public class BasePurchaseViewManager {

    public static final String TAG = BasePurchaseViewManager.class.getSimpleName();

    /**
     * Content view of the offer list or free-trial dialog now being built or shown. Null means no
     * such dialog is wanted: the show listeners in createOffersListDialog and
     * createABFreeTrialDialog dismiss their own dialog when they find it null.
     */
    protected static View sOfferListDialogView;
    /**
     * Weak reference to the dialog most recently registered by setCurrentDialog. It does not keep
     * the dialog alive, so get() may return null once the dialog has been collected.
     */
    protected static WeakReference<Dialog> CURRENT_DIALOG;

    /**
     * Sets the dialog as current, and closes previous (in fact any existing) dialog is closeExist parameter is set to 'true'.
     *
     * @param dialog       instance to set as current one
     * @param closeExisting 'true' if the previous dialog should be closed
     */
    public static void setCurrentDialog(Dialog dialog, boolean closeExisting) {
        // When closeExisting is false, the previously tracked dialog stays on screen and simply
        // stops being tracked, so later closeCurrentDialog calls no longer reach it.
        if (closeExisting) {
            closeCurrentDialog();
        }
        CURRENT_DIALOG = new WeakReference<>(dialog);
    }

    /**
     * Closes previous (in fact any) active dialog.
     */
    public static void closeCurrentDialog() {
        // Null until the first dialog is registered; after that the reference object stays set
        // even when its dialog is gone.
        if (CURRENT_DIALOG != null) {
            final Dialog dlg = CURRENT_DIALOG.get();
            if (dlg != null) {
                // dismiss can throw when the owning activity's window has already been torn down;
                // the failure is only logged, and the reference is left in place.
                try {
                    if (dlg.isShowing()) {
                        dlg.dismiss();
                    }
                } catch (Exception e) {
                    MobiLog.getLog().w(TAG, "BasePurchaseViewManager, Trying to close Dialog, but window was already destroyed!");
                }
            }
            MobiLog.getLog().d(TAG, "BasePurchaseViewManager, closeCurrentDialog()");
        }
    }

    /**
     * Hides the offers list dialog.
     */
    public static void closeOffersListDialog() {
        MobiLog.getLog().d(TAG, "BasePurchaseViewManager, closeOffersListDialog()");
        // Clearing the view before dismissing matters because the dialog may not have appeared
        // yet, since its creation is posted. When it later shows, its show listener sees null and
        // closes itself, so an early close request still takes effect.
        sOfferListDialogView = null;
        closeCurrentDialog();
    }

    /**
     * Shows the free-trial overlay using the ab_dialog_free_trial layout inside the shared frame,
     * with no title and no frame buttons. updateOffersListDialog wires the layout's own buttons
     * through sOfferListDialogView right after this returns.
     */
    private static void createABFreeTrialDialog(String dialogStyle) {
        MobiLog.getLog().d(TAG, "BasePurchaseViewManager, createABFreeTrialDialog()");
        final Activity activity = BaseActivity.getCurrentActivity();
        // With no foreground activity there is nothing to attach a dialog to, so the purchase flow
        // is cancelled instead.
        if (activity == null) {
            PurchaseManager.getInstance().purchaseCancel();
        } else {
            // A null listener with all three labels null means showOfferDialog hides every frame
            // button and its whole button row.
            final AbstractAlert.ButtonListener listener = null;
            String title = null;
            final int layoutId = R.layout.ab_dialog_free_trial;
            final String nonans = null;
            final String sans = null;
            final String prob = null;
            final DialogInterface.OnKeyListener backListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                    // Only the key-up of Back cancels, so one press triggers one cancel. Returning
                    // true for every key consumes it, so Back never dismisses the dialog directly;
                    // PurchaseManager's cancel path is left to close it.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        // Handle close by Back button -> Cancel trial.
                        PurchaseManager.getInstance().purchaseCancel();
                    }
                    return true;
                }
            };
            final AbstractAlert.OnShowListener onShow = new AbstractAlert.OnShowListener() {
                @Override
                public void onShow(Dialog dialog) {
                    Analytics.logScreenView("Shop/Free Trial Overlay");
                    // setCurrentDialog has already run when this listener fires, so
                    // closeCurrentDialog here dismisses this very overlay. That happens when
                    // closeOffersListDialog or a later flow cleared the view before the overlay
                    // appeared.
                    if (sOfferListDialogView == null) {
                        closeCurrentDialog();
                    }
                }
            };
            // This value is passed as closeExistingDialog, so whatever dialog was tracked before
            // is dismissed when the overlay shows.
            final boolean disableBackdropClick = true;
            sOfferListDialogView = showOfferDialog(activity, listener, title, layoutId, nonans, sans, prob,
                backListener, onShow, disableBackdropClick);
        }
    }

    /**
     * Shows the offer list frame with the dialog_offers_list layout, a title and a single Cancel
     * button that cancels the purchase. The view it stores is later filled by
     * updateOffersListDialog.
     */
    private static void createOffersListDialog() {
        MobiLog.getLog().d(TAG, "BasePurchaseViewManager, createOffersListDialog()");
        final Activity activity = BaseActivity.getCurrentActivity();
        if (activity == null) {
            PurchaseManager.getInstance().purchaseCancel();
        } else {
            // The listener ignores which button was pressed, because only the positive slot is
            // given a label.
            final AbstractAlert.ButtonListener listener = new AbstractAlert.ButtonListener() {
                @Override
                public void onDialogButtonClicked(int v) {
                    PurchaseManager.getInstance().purchaseCancel();
                }
            };
            final String title = activity.getString(R.string.dialog_offer_list_title);

            final int layoutId = R.layout.dialog_offers_list;
            final String positive = activity.getString(R.string.cancel);
            final String neutral = null;
            final String negative = null;
            final DialogInterface.OnKeyListener backListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        PurchaseManager.getInstance().purchaseCancel();
                    }
                    return true;
                }
            };

            final AbstractAlert.OnShowListener onShow = new AbstractAlert.OnShowListener() {
                @Override
                public void onShow(Dialog dialog) {
                    // Same early-close check as the trial overlay: a null view at show time means
                    // a close was requested before the dialog appeared.
                    if (sOfferListDialogView == null) {
                        closeCurrentDialog();
                    }
                }
            };

            // Uses the overload that does not close the previously tracked dialog.
            sOfferListDialogView = showOfferDialog(activity, listener, title, layoutId, positive, neutral, negative,
                backListener, onShow);
        }
    }

    /**
     * Creates and shows the offer list layout.
     */
    public static void showOffersListDialog() {
        MobiLog.getLog().d(TAG, "BasePurchaseViewManager, showOffersListDialog()");
        // Logged before creation, so the screen view is counted even when no activity is available
        // and the purchase is cancelled.
        Analytics.logScreenView("Shop/Pack Options");
        createOffersListDialog();
        if (sOfferListDialogView != null) {
            // The content view was added into the frame synchronously, so its root view is the
            // inflated dialog_offers frame that holds the buttons. The lookup therefore works even
            // though the Dialog itself has not been shown yet.
            Button positiveButton = (Button) sOfferListDialogView.getRootView().findViewById(R.id.dialog_offers_positive_btn);
            // Cancel stays disabled while offers are loading; updateOffersListDialog enables it
            // again once the list is filled.
            positiveButton.setClickable(false);
            positiveButton.setEnabled(false);
        }
    }

    /**
     * Populates or fills the offer list with the provided offers.
     *
     * @param contentName the content name
     * @param offers content/pack offers
     */
    public static void updateOffersListDialog(final String contentName, final List<Offer> offers) {
        // Fills the offer dialog once offers are known. A trial overlay may replace the list for
        // an experiment; otherwise the list dialog is created if needed and its adapter, sizing
        // and title are set.
        MobiLog.getLog().d(TAG, "BasePurchaseViewManager, updateOffersListDialog()");
        Activity activity = BaseActivity.getCurrentActivity();
        if (activity == null) {
            PurchaseManager.getInstance().purchaseCancel();
        } else {
            // The experiment value defaults to an empty string, which matches neither overlay
            // style, so the plain list path is used.
            final String DIALOG_STYLE = AppManager.getModels().getExperimentModel().getValue(
                "free_trial_banner_style", "");

            // Both overlay styles take the trial path; they differ only in whether the Learn More
            // button is shown.
            if ("trial_overlay_learn_more".equalsIgnoreCase(DIALOG_STYLE) ||
                "trial_overlay_no_learn_more".equalsIgnoreCase(DIALOG_STYLE)) {
                Offer trialOffer = null;
                // Offers are scanned in list order and the first one in TRIAL_AVAILABLE state
                // wins. With no such offer, control falls through to the list path below.
                for (final Offer offer : offers) {
                    // get first trial offer
                    if (offer.getPurchaseState() == VendingConstants.PURCHASE_STATE.TRIAL_AVAILABLE) {
                        trialOffer = offer;
                        break;
                    }
                }
                if (trialOffer != null) {
                    // The list dialog, if already showing, is dismissed and its view cleared
                    // before the overlay replaces it.
                    closeCurrentDialog();
                    sOfferListDialogView = null;
                    createABFreeTrialDialog(DIALOG_STYLE);
                    final OfferDetails offerDetails = trialOffer.getOfferDetails();
                    final Context context = AppManager.getContext();
                    final boolean learnMoreButton = "trial_overlay_learn_more".equalsIgnoreCase(DIALOG_STYLE);
                    // Null only if createABFreeTrialDialog found no current activity. In that case
                    // the purchase was already cancelled and control falls through to the list
                    // path.
                    if (sOfferListDialogView != null) {
                        // Buttons are looked up from the root frame, while the other widgets come
                        // from the content view; each one is optional and skipped when the layout
                        // lacks it.
                        final View dlgRoot = sOfferListDialogView.getRootView();
                        final Button dbtn = (Button) dlgRoot.findViewById(R.id.ab_exp_ftb_seg_cd_detail_btnDetail);
                        final Button sbtn = (Button) dlgRoot.findViewById(R.id.ab_exp_ftb_seg_cd_detail_btnSubscribe);
                        final ImageView logo = (ImageView) sOfferListDialogView.findViewById(R.id.ab_exp_ftb_seg_cd_thumb);
                        final TextView thead = (TextView) sOfferListDialogView.findViewById(R.id.ab_exp_ftd_title);
                        final TextView txt = (TextView) sOfferListDialogView.findViewById(R.id.ab_exp_ftd_desc);
                        final ProgressBar progress = (ProgressBar) sOfferListDialogView.findViewById(R.id.ab_exp_ftd_progressBar);
                        if (dbtn != null) {
                            // Style trial_overlay_no_learn_more hides and disables the detail
                            // button; trial_overlay_learn_more shows it labelled Learn More.
                            if (!learnMoreButton) {
                                dbtn.setVisibility(View.GONE);
                                dbtn.setEnabled(false);
                            } else {
                                dbtn.setVisibility(View.VISIBLE);
                                dbtn.setEnabled(true);
                                dbtn.setText(context.getString(R.string.learn_more));
                                dbtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Go to detail view for confirmation
                                        PurchaseManager.getInstance().purchaseCancel();
                                        // Cancels the running purchase first, then navigates to
                                        // the trial offer's details page in the current activity
                                        // using this request code.
                                        Flow.goTo(BaseActivity.getCurrentActivity(),
                                            PathHelper.getOfferDetails(offerDetails.getOfferId()), null, 39324);
                                    }
                                });
                            }
                        }
                        if (sbtn != null) {
                            sbtn.setVisibility(View.VISIBLE);
                            sbtn.setText(context.getString(R.string.accept));
                            // Accept starts the subscription or trial directly for the trial
                            // offer, without showing a confirmation dialog first.
                            sbtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Subscribe directly without any dialog yet.
                                    PurchaseManager.getInstance().subscribeOrStartTrial(true, offerDetails);
                                }
                            });
                        }
                        if (thead != null) {
                            thead.setVisibility(View.VISIBLE);
                            // The title resource is formatted with the trial billing cycle, and
                            // the text below is formatted with the content name and then the offer
                            // name.
                            thead.setText(String.format(context.getString(R.string.dialog_ab_exp_segment_cd_title),
                                offerDetails.getTrialBillingCycle()));
                        }
                        if (txt != null) {
                            txt.setVisibility(View.VISIBLE);
                            txt.setText(String.format(context.getString(R.string.dialog_ab_exp_segment_cd_text),
                                                        contentName, offerDetails.getName()));
                        }
                        if (logo != null) {
                            logo.setVisibility(View.VISIBLE);
                            // The image request uses the logo's layout width and height and the
                            // first listed thumbnail format, so the offer must have at least one
                            // format.
                            final ViewGroup.LayoutParams params = logo.getLayoutParams();
                            FrescoHelper.loadImage(trialOffer.getOfferDetails().getThumbnailId(),
                                    trialOffer.getOfferDetails().getThumbnailFormats().get(0), params.width, params.height,
                                    logo
                            );
                        }
                        if (progress != null) {
                            // The overlay's loading indicator is hidden now that the content is
                            // filled in.
                            progress.setVisibility(View.GONE);
                        }
                        // Skips the list path entirely: once the overlay is populated, no offer
                        // list is built.
                        return;
                    }
                }
            }

            // The adapter is built before the dialog exists so it can be attached as soon as the
            // list view is available.
            final DialogOffersListAdapter adapter = new DialogOffersListAdapter(activity, offers);
            if (sOfferListDialogView == null) {
                // Creates the list dialog when it has not been shown yet or was cleared, for
                // example after falling back from the trial path.
                showOffersListDialog();
                Analytics.logScreenView("Shop/Pack Options");
            }
            // Still null means no activity was found during creation, and the purchase has already
            // been cancelled there; the extra cancel repeats that.
            if (sOfferListDialogView == null) {
                PurchaseManager.getInstance().purchaseCancel();
            } else {
                final View dialogRootView = sOfferListDialogView.getRootView();
                Button positiveButton = (Button) dialogRootView.findViewById(R.id.dialog_offers_positive_btn);
                // Re-enables the Cancel button that showOffersListDialog disabled during loading.
                positiveButton.setClickable(true);
                positiveButton.setEnabled(true);

                // Hides the loading spinner now that offers are available.
                sOfferListDialogView.findViewById(R.id.spinner)
                    .setVisibility(View.GONE);

                // With two or more offers the list container gets a fixed height from
                // dialog_offer_list_max_height; a single offer keeps the layout's own height.
                if (offers.size() > 1) {
                    LinearLayout dialogListContainer = (LinearLayout) sOfferListDialogView.findViewById(R.id.dialog_offers_list_container);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_offer_list_max_height));
                    dialogListContainer.setLayoutParams(params);
                }

                ListView list = (ListView) sOfferListDialogView.findViewById(R.id.dialog_offers_list);
                list.setAdapter(adapter);

                // When the first offer is trial-available, the list dialog's title and text are
                // replaced by the values PurchaseViewManager returns for that offer and content
                // name.
                if (MobiUtil.hasFirstItem(offers) && offers.get(0).getPurchaseState() == VendingConstants.PURCHASE_STATE.TRIAL_AVAILABLE) {
                    String title = PurchaseViewManager.getTrialStartDialogTitle(activity.getApplicationContext(), offers.get(0));

                    TextView titleTextView = ((TextView) dialogRootView.findViewById(R.id.dialog_offers_title));
                    titleTextView.setText(title);

                    String value = PurchaseViewManager.getTrialStartDialogMessage(activity.getApplicationContext(), offers.get(0), contentName);

                    TextView contentTextView = (TextView) dialogRootView.findViewById(R.id.dialog_offers_text);
                    contentTextView.setText(value);
                }
            }
        }
    }

    /**
     * Returns the generic offer list title regardless of the offer.
     */
    protected static String getTrialStartDialogTitle(Context context, Offer offer) {
        return context.getString(R.string.dialog_offer_list_title);
    }

    /**
     * Returns the generic offer text regardless of offer or content name.
     */
    protected static String getTrialStartDialogMessage(Context context, Offer offer, String contentName) {
        return context.getString(R.string.dialog_offer_text);
    }

    /**
     * Shows a no active offer found error dialog.
     */
    public static void showNoOfferDetailsError() {
        // Queued as a data error with analytics turned off and no dismiss callback, so closing it
        // does not notify PurchaseManager.
        new ErrorAlert.Builder(ErrorType.DATA_ERROR)
            .noAnalytics()
            .title(R.string.dialog_content_error_title)
            .message(R.string.dialog_content_error_text)
            .queue();
    }

    /**
     * Shows a purchase confirmation dialog.
     *
     * @param isTrial application state/flow of trial
     * @param offerDetails the offer details
     */
    public static void showSubscriptionConfirmation(final boolean isTrial, final OfferDetails offerDetails) {
        // Shows the confirm-purchase dialog, whose positive label depends on isTrial, and fills
        // its text and price once the dialog has been created on the main thread.
        MobiLog.getLog().d(TAG, "BasePurchaseViewManager, showSubscriptionConfirmation()");
        final Handler handler = new Handler(Looper.getMainLooper());
        final Activity activity = BaseActivity.getCurrentActivity();

        Analytics.logPurchaseTransactionScreenName("Purchase Confirmation", offerDetails);

        final AbstractAlert.ButtonListener listener = new AbstractAlert.ButtonListener() {
            @Override
            public void onDialogButtonClicked(int which) {
                switch (which) {
                    // Confirming logs a trial or subscription purchase event, depending on
                    // isTrial, before PurchaseManager processes the subscription.
                    case DialogInterface.BUTTON_POSITIVE:
                        if (isTrial) {
                            Analytics.logTrialPurchase(offerDetails);
                        } else {
                            Analytics.logSubscriptionPurchase(offerDetails);
                        }
                        PurchaseManager.getInstance().processSubscription();
                        break;

                    // Cancel is placed in the negative slot and reports going back from the
                    // confirmation.
                    case DialogInterface.BUTTON_NEGATIVE:
                        PurchaseManager.getInstance().onConfirmationBack();
                        break;

                    default:
                        break;
                }
            }
        };

        final String title = activity.getString(R.string.dialog_confirmation_title);
        final String positive = activity.getString(isTrial ? R.string.dialog_confirmation_trial_start_btn
            : R.string.dialog_confirmation_subscribe_btn);
        final String neutral = null;
        final String negative = activity.getString(R.string.cancel);

        final int layoutId = R.layout.dialog_offer_confirmation;
        final DialogInterface.OnKeyListener backListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                // Back on key-up is handled like the Cancel button, and returning true stops the
                // dialog from closing on its own.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    PurchaseManager.getInstance().onConfirmationBack();
                }
                return true;
            }
        };
        final AbstractAlert.OnShowListener onShowListener = null;

        // closeExistingDialog is false, so the offer list or overlay that led here is not
        // dismissed by this call.
        final View dialogView = showOfferDialog(BaseActivity.getCurrentActivity(), listener, title, layoutId, positive,
            neutral, negative, backListener, onShowListener);

        // The returned content view already exists even though the Dialog is still pending, so its
        // widgets can be looked up right away.
        final TextView confirmationText = (TextView) dialogView.findViewById(R.id.dialog_offer_confirmation_text);
        final TextView confirmationPrice = (TextView) dialogView.findViewById(R.id.dialog_offer_confirmation_price);

        // run on UI thread - Thread-safe activity
        handler.post(new Runnable() {
            public void run() {
                // Posted to the same main looper after showOfferDialog's own post, so it runs
                // after the dialog was created. A trial hides the price and formats the text with
                // the billing cycle and then the offer name; a purchase shows the formatted offer
                // price.
                if (isTrial) {
                    confirmationText.setText(String.format(activity.getString(R.string.dialog_confirmation_trial_start_text), offerDetails.getTrialBillingCycle(), offerDetails.getName()));
                    confirmationPrice.setVisibility(View.GONE);
                } else {
                    confirmationText.setText(activity.getString(R.string.dialog_confirmation_text));
                    confirmationPrice.setText(PurchaseManager.getInstance().getFormattedOfferPrice(offerDetails));
                }
            }
        });
    }

    /**
     * Shows a subscription/trial processing.
     *
     * @param isTrial application state/flow of trial
     * @param startPurchase runnable to run once the dialog is shown
     * @param offerDetails the offer details
     */
    public static void showSubscriptionProcessingDialog(final boolean isTrial, final OfferDetails offerDetails,
        final Runnable startPurchase) {
        // Shows a buttonless progress dialog and starts the purchase only once that dialog is
        // visible.
        MobiLog.getLog().d(TAG, "BasePurchaseViewManager, showSubscriptionProcessingDialog()");
        final Handler handler = new Handler(Looper.getMainLooper());
        final Activity activity = BaseActivity.getCurrentActivity();

        String physicalTitle;
        String physicalText;
        // The trial flag selects both the analytics screen name and the title and text resources.
        if (isTrial) {
            Analytics.logPurchaseTransactionScreenName("Trial Processing", offerDetails);
            physicalTitle = activity.getString(R.string.dialog_offer_processing_trial_start_title);
            physicalText = activity.getString(R.string.dialog_offer_processing_trial_start_text);
        } else {
            Analytics.logPurchaseTransactionScreenName("Purchase Processing", offerDetails);
            physicalTitle = activity.getString(R.string.dialog_offer_processing_title);
            physicalText = activity.getString(R.string.dialog_offer_processing_text);
        }
        final String pTitle = physicalTitle;
        final String pText = physicalText;

        final String title = pTitle;
        final String positive = null;
        final String neutral = null;
        final String negative = null;
        final int layoutId = R.layout.dialog_offer_processing;
        // Every key, Back included, is consumed and ignored, so the user cannot leave the
        // processing screen while the purchase runs.
        final DialogInterface.OnKeyListener backListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                return true;
            }
        };
        final AbstractAlert.OnShowListener onShowListener = new AbstractAlert.OnShowListener() {
            @Override
            public void onShow(Dialog dialog) {
                // startPurchase runs from the show callback, so the purchase begins only after the
                // dialog is on screen. If the activity was destroyed the dialog never shows, and
                // startPurchase never runs.
                if (startPurchase != null) {
                    startPurchase.run();
                }
            }
        };
        // With all labels null the frame hides its button row, so no button listener is needed.
        final View view = showOfferDialog(BaseActivity.getCurrentActivity(), null, title, layoutId, positive,
            neutral, negative, backListener, onShowListener);

        final View dialogView = view;
        final TextView processingText = (TextView) dialogView.findViewById(R.id.dialog_offer_processing_text);
        // Posted after the dialog creation on the main looper, so the text is set once the dialog
        // exists.
        handler.post(new Runnable() {
            public void run() {
                processingText.setText(pText);
            }
        });
    }

    /**
     * Shows the confirm-unsubscribe dialog. For a paid subscription it also lists survey reasons
     * as checkboxes whose states are reported to PurchaseManager; for a trial it shows only the
     * stop-trial text.
     */
    public static void showUnsubscribeConfirmation(final boolean isTrial, final OfferDetails offerDetails) {
        MobiLog.getLog().d(TAG, "BasePurchaseViewManager, showUnsubscribeConfirmation()");
        final Handler handler = new Handler(Looper.getMainLooper());
        final Activity activity = BaseActivity.getCurrentActivity();

        Analytics.logPurchaseTransactionScreenName("Unsubscribe Confirmation", offerDetails);

        final AbstractAlert.ButtonListener listener = new AbstractAlert.ButtonListener() {
            @Override
            public void onDialogButtonClicked(int which) {
                switch (which) {
                    // Confirming starts unsubscription; the negative Cancel button and the Back
                    // key both cancel it.
                    case DialogInterface.BUTTON_POSITIVE:
                        PurchaseManager.getInstance().processUnsubscribe();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        PurchaseManager.getInstance().cancelUnsubscribe();
                        break;

                    default:
                        break;
                }
            }
        };

        final String title = activity.getString(R.string.dialog_confirmation_unsubscribe_title);
        final String positive = activity.getString(R.string.dialog_confirmation_unsubscribe_btn);

        final String neutral = null;
        final String negative = activity.getString(R.string.cancel);

        final int layoutId = R.layout.dialog_offer_confirmation;
        final DialogInterface.OnKeyListener backListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    PurchaseManager.getInstance().cancelUnsubscribe();
                }
                return true;
            }
        };
        final AbstractAlert.OnShowListener onShowListener = null;

        // Uses the same confirmation layout as subscribing, which also contains the reason divider
        // and reason container used below.
        final View dialogView = showOfferDialog(BaseActivity.getCurrentActivity(), listener, title, layoutId, positive,
            neutral, negative, backListener, onShowListener);

        final TextView confirmationText = (TextView) dialogView.findViewById(R.id.dialog_offer_confirmation_text);
        final TextView confirmationPrice = (TextView) dialogView.findViewById(R.id.dialog_offer_confirmation_price);
        final View unSubscribeReasonDivider = (View) dialogView.findViewById(R.id.divider_unsubscribe_reason);

        // run on UI thread - Thread-safe activity
        handler.post(new Runnable() {
            public void run() {
                // Paid subscriptions get the unsubscribe text, the divider and the reason survey,
                // and the price is hidden; trials only get the stop-trial text.
                if (!isTrial) {
                    unSubscribeReasonDivider.setVisibility(View.VISIBLE);
                    final String text = PurchaseViewManager.getUnsubscribeDialogText(activity.getResources(), offerDetails);
                    confirmationText.setText(text);
                    confirmationPrice.setVisibility(View.GONE);

                    LinearLayout unsubscribeParentView = (LinearLayout) dialogView.findViewById(R.id.unsubscribe_reason_parent);
                    LayoutInflater inflater = LayoutInflater.from(activity);

                    // One checkbox is inflated per reason, in the iterator's order; an empty
                    // iterator leaves the container empty, but the scroll area is still shown.
                    Iterator<String> reasons = PurchaseManager.getInstance().getSurveyReasonsFromSurveyObject();
                    while (reasons.hasNext()) {
                        String unSubscribeOption = reasons.next();
                        View checkBoxLayout = inflater.inflate(R.layout.unsubscribe_reason_checkbox, null, false);
                        final CheckBox reasonCheckBox = (CheckBox) checkBoxLayout.findViewById(R.id.reasonCheckBox);
                        reasonCheckBox.setText(unSubscribeOption);
                        // The reason text is stored as the tag so the shared listener can report
                        // which option changed.
                        reasonCheckBox.setTag(unSubscribeOption);
                        reasonCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                String selectedItem = buttonView.getTag().toString();
                                // Each check or uncheck is reported straight away with its new
                                // state, so PurchaseManager holds the selection and not these
                                // views.
                                PurchaseManager.getInstance().setSurveySelection(selectedItem, isChecked);
                            }
                        });
                        unsubscribeParentView.addView(reasonCheckBox);
                    }

                    // The reason area is made visible only after every checkbox is added.
                    dialogView.findViewById(R.id.unsubscribe_reason_scroll).setVisibility(View.VISIBLE);
                } else {
                    confirmationText.setText(PurchaseViewManager.getStopTrialDialogText(activity.getResources(), offerDetails));
                    confirmationPrice.setVisibility(View.GONE);
                }
            }
        });
    }

    protected static String getUnsubscribeDialogText(final Resources res, final OfferDetails offerDetails) {
        // Null resources give an empty string instead of failing.
        return res != null ? res.getString(R.string.dialog_confirmation_unsubscribe_text) : "";
    }

    protected static String getStopTrialDialogText(final Resources res, final OfferDetails offerDetails) {
        // Null resources give an empty string, as in getUnsubscribeDialogText.
        return res != null ? res.getString(R.string.dialog_confirmation_trial_stop_text) : "";
    }

    /**
     * Shows an unsubscribe/stop trial processing.
     *
     * @param isTrial application state/flow of trial
     * @param startPurchase runnable to run once the dialog is shown
     * @param offerDetails the offer details
     */
    public static void showUnsubscribeProcessingDialog(final boolean isTrial, final OfferDetails offerDetails,
        final Runnable startPurchase) {
        // Same flow as showSubscriptionProcessingDialog, with unsubscribe or stop-trial titles,
        // texts and analytics names chosen by isTrial.
        MobiLog.getLog().d(TAG, "BasePurchaseViewManager, showUnsubscribeProcessingDialog()");
        final Handler handler = new Handler(Looper.getMainLooper());
        final Activity activity = BaseActivity.getCurrentActivity();

        String physicalTitle;
        String physicalText;
        if (isTrial) {
            Analytics.logPurchaseTransactionScreenName("Stop trial Processing", offerDetails);
            physicalTitle = activity.getString(R.string.dialog_offer_processing_trial_stop_title);
            physicalText = activity.getString(R.string.dialog_offer_processing_trial_stop_text);
        } else {
            Analytics.logPurchaseTransactionScreenName("Unsubscribe Processing", offerDetails);
            physicalTitle = activity.getString(R.string.dialog_offer_processing_unsubscribe_title);
            physicalText = activity.getString(R.string.dialog_offer_processing_unsubscribe_text);
        }
        final String pTitle = physicalTitle;
        final String pText = physicalText;

        final String title = pTitle;
        final String positive = null;
        final String neutral = null;
        final String negative = null;
        final int layoutId = R.layout.dialog_offer_processing;
        // All keys are consumed, so the dialog cannot be left with Back during processing.
        final DialogInterface.OnKeyListener backListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                return true;
            }
        };
        final AbstractAlert.OnShowListener onShowListener = new AbstractAlert.OnShowListener() {
            @Override
            public void onShow(Dialog dialog) {
                // The unsubscribe action starts only after the dialog is visible, and not at all
                // if it never shows.
                if (startPurchase != null) {
                    startPurchase.run();
                }
            }
        };
        final View view = showOfferDialog(BaseActivity.getCurrentActivity(), null, title, layoutId, positive, neutral,
            negative, backListener, onShowListener);

        final View dialogView = view;
        final TextView processingText = (TextView) dialogView.findViewById(R.id.dialog_offer_processing_text);
        // Runs after the posted dialog creation on the main looper, so the text lands in a live
        // dialog.
        handler.post(new Runnable() {
            public void run() {
                processingText.setText(pText);
            }
        });
    }

    /**
     * Shows an error message received from SDK.
     *
     * @param errorStateCode the error state code
     * @param exception the exception from SDK
     * @param isUnSubscriptionError 'true' if that error is about unsubscription attempt
     * @param isTrial application state/flow of trial
     */
    public static void showErrorDialog(final int errorStateCode, final VendingException exception,
        final boolean isUnSubscriptionError, final boolean isTrial) {
        // Picks an alert by state code; most branches call PurchaseManager.finishError when the
        // user dismisses the alert.
        MobiLog.getLog().d(TAG, "BasePurchaseViewManager, showErrorDialog. ErrorStateCode=[{}], Exception=[{}]", errorStateCode, exception);

        // Shared dismiss callback for every branch, so each error ends the flow the same way.
        final ErrorAlert.DefaultErrorListener onErrorDismissed = new ErrorAlert.DefaultErrorListener() {
            public void onUserDismissedError(final ErrorType errorType) {
                PurchaseManager.getInstance().finishError();
            }
        };

        switch (errorStateCode) {
            // State 1 shows the discontinued-offer alert without analytics.
            case 1:
                new ErrorAlert.Builder(ErrorType.DATA_ERROR)
                    .title(R.string.dialog_offer_list_discontinued_title)
                    .message(R.string.dialog_offer_list_discontinued_message)
                    .onErrorDismissed(onErrorDismissed)
                    .noAnalytics()
                    .queue();
                break;
            case 2:
                // State 2 shows a network alert if the device is offline or the SDK reports a
                // network error; otherwise displayCustomError builds the message. The exception is
                // dereferenced here, so it must not be null for this state.
                if (!NetworkManager.isConnected() || exception.getErrorType() == VendingManager.ErrorType.NETWORK_ERROR) {
                    new ErrorAlert.Builder(ErrorType.NETWORK_ERROR)
                        .message(R.string.network_state_error_message_subscription)
                        .onErrorDismissed(onErrorDismissed)
                        .queue();
                } else {
                    displayCustomError(exception, isUnSubscriptionError, onErrorDismissed, isTrial);
                }
                break;
            // State 3 shows a plain alert whose negative button offers to open an offer page.
            case 3:
                final ErrorAlert.DefaultErrorListener pos = onErrorDismissed;
                final VendingException error = exception;
                final AbstractAlert.ButtonListener listener = new AbstractAlert.ButtonListener() {
                    @Override
                    public void onDialogButtonClicked(int which) {
                        // Any button finishes the error flow first; the negative button
                        // additionally navigates.
                        pos.onUserDismissedError(ErrorType.GENERIC_ERROR);
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // The exception's error message is used as the offer id for the
                            // details path in this state.
                            Flow.goTo(BaseActivity.getCurrentActivity(),
                                PathHelper.getOfferDetails(error.getErrorMessage()), null, 39324);
                        }
                    }
                };
                new Alert.Builder()
                    .title(R.string.dialog_ghosted_pack_error_title)
                    .message(R.string.dialog_ghosted_pack_error_text)
                    .negativeButtonText(R.string.dialog_ghosted_pack_see_button)
                    .buttonListener(listener)
                    .queue();
                break;
            // State 0 shows the generic error alert with its default text.
            case 0:
                new ErrorAlert.Builder(ErrorType.GENERIC_ERROR)
                    .onErrorDismissed(onErrorDismissed)
                    .queue();
                break;
            default:
                // Any other code goes to PurchaseViewManager.processCustomError with the same
                // dismiss callback.
                PurchaseViewManager.processCustomError(errorStateCode, exception, onErrorDismissed);
                break;
        }

    }

    /**
     * Builds a subscription error alert from the SDK exception's code and message. For example,
     * code "9001" with no trial-specific message gives the 9001_3 title and text plus a space and
     * the vending_error_code string formatted with "9001". It is shown as a link-enabled custom
     * view, and analytics get "9001" and the exception's message.
     */
    private static void displayCustomError(final VendingException exception, final boolean isUnSubscriptionError,
        final ErrorAlert.DefaultErrorListener listener, final boolean isTrial) {
        final Activity activity = BaseActivity.getCurrentActivity();
        String errTitleText;
        String errMsgText;

        String errorCode = exception.getErrorCode();

        boolean showHyperlink = false;

        String errorAnalyticsType = "Generic subscription error";

        // A code that fails the validity check becomes an empty string, so it matches none of the
        // codes below and adds no code suffix.
        if (!MobiUtil.isValid(errorCode)) {
            errorCode = "";
        }

        // Codes 9002, 9001 and 9003 get their own resource texts and are shown with clickable
        // links; every other code gets the generic failure text.
        if ("9002".equals(errorCode)) {
            errTitleText = activity.getString(R.string.custom_error_9002_title);
            errMsgText = activity.getString(R.string.custom_error_9002_text);
            showHyperlink = true;
        } else if ("9001".equals(errorCode)
            || "9003".equals(errorCode)) {
            errTitleText = activity.getString(R.string.custom_error_9001_3_title);
            errMsgText = activity.getString(R.string.custom_error_9001_3_text);
            showHyperlink = true;
        } else {
            // Generic subscription failure
            errTitleText = activity.getString(isUnSubscriptionError ? R.string.dialog_subscription_cancellation_failure_title
                : R.string.dialog_purchase_failure_title);
            errMsgText = activity.getString(isUnSubscriptionError ? R.string.dialog_subscription_cancellation_failure_text
                : R.string.dialog_purchase_failure_text);

            // A valid SDK message takes precedence: errMsgText is cleared so dialogMsg below uses
            // the exception's own message.
            if (MobiUtil.isValid(exception.getErrorMessage())) {
                errMsgText = null;
            }
        }

        // A result of -1 means no trial-specific message. Any other value is a string resource
        // that replaces both title and text, whatever the error code was.
        int trialErrorMessage = PurchaseViewManager.getFreeTrialSubscriptionError(exception, isTrial);
        if (trialErrorMessage != -1) {
            // Known free-trial errors override the title and message.
            errTitleText = activity.getString(R.string.custom_purchase_error_title);
            errMsgText = activity.getString(trialErrorMessage);
        }

        final String dialogTitle = errTitleText;
        // Falls back to the SDK message when errMsgText was cleared above.
        final String dialogMsg = errMsgText != null ? errMsgText : exception.getErrorMessage();

        // The code suffix is appended only for a valid code with no trial override. For example,
        // code "" or a trial override gives dialogMsg alone.
        final String errorAndCodeMsg = dialogMsg
            + (MobiUtil.isValid(errorCode) && trialErrorMessage == -1 ? " "
            + activity.getString(R.string.vending_error_code, errorCode) : "");

        // Analytics report the code and the SDK message when a code exists; otherwise they report
        // the fixed generic label and the shown message.
        final String errorUserMessage = MobiUtil.isValid(errorCode) ? errorCode : errorAnalyticsType;
        final String errorSystemMessage = MobiUtil.isValid(errorCode) ? exception.getErrorMessage() : dialogMsg;

        // The linked codes use a custom TextView so HTML links in the text can be tapped; the
        // other codes use the standard error alert.
        if (showHyperlink) {
            final TextView msg = new TextView(activity);
            msg.setMovementMethod(LinkMovementMethod.getInstance());
            // The message is parsed as HTML, and LinkMovementMethod makes its anchors clickable.
            msg.setText(Html.fromHtml(errorAndCodeMsg));

            final int padding = activity.getResources()
                .getDimensionPixelSize(R.dimen.dialog_offer_confirmation_padding_TopBottom);
            msg.setPadding(padding, padding, padding, padding);
            // The dismiss listener reports SERVER_ERROR to the shared callback, so this path ends
            // the flow the same way as the ErrorAlert below.
            new Alert.Builder()
                .onDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onUserDismissedError(ErrorType.SERVER_ERROR);
                    }
                })
                .title(errTitleText)
                .customView(msg)
                .queue();
            // Logged directly here because Alert.Builder is not given analytics data, unlike the
            // ErrorAlert branch.
            Analytics.logPurchaseError(errorUserMessage, errorSystemMessage);
        } else {
            // Analytics go through the builder under the error_subscription key with the same user
            // and system messages.
            new ErrorAlert.Builder(ErrorType.SERVER_ERROR)
                .title(dialogTitle)
                .message(errorAndCodeMsg)
                .analytics("error_subscription", errorUserMessage, errorSystemMessage)
                .onErrorDismissed(listener)
                .queue();
        }
    }

    /**
     * Shows the purchase successful/canceled dialog.
     *
     * @param isTrial application state/flow of trial
     * @param trialCycle duration of trial
     * @param isUnsubscribe "true" if the user performed unsubscription
     * @param contentName the content name
     * @param originalTransactionCallback transaction callback
     */
    public static void showPurchaseFlowFinishedDialog(final boolean isTrial, final String trialCycle,
        final boolean isUnsubscribe, final String contentName, final TransactionCallback originalTransactionCallback) {
        // Shows the final success alert for subscribing or unsubscribing, with the content name as
        // title, and calls the original callback when a button is pressed.
        MobiLog.getLog().d(TAG, "BasePurchaseViewManager, showSubscriptionSuccessfulDialog()");
        int successfulMessageId;
        Context ctx = AppManager.getContext();
        String dialogTitle = contentName;
        // The two flags pick one of four message resources: unsubscribed or subscribed, each for
        // trial or package.
        if (isUnsubscribe) {
            if (isTrial) {
                successfulMessageId = R.string.dialog_successfully_unsubscribed_to_trial;
            } else {
                successfulMessageId = R.string.dialog_successfully_unsubscribed_to_package;
            }
        } else {
            if (isTrial) {
                successfulMessageId = R.string.dialog_successfully_subscribed_to_trial;
            } else {
                successfulMessageId = R.string.dialog_successfully_subscribed_to_package;
            }
        }
        // Only a started trial formats the trial cycle after the content name. For example,
        // isTrial true and isUnsubscribe false passes both values; every other combination passes
        // only the content name.
        String dialogText = isTrial && !isUnsubscribe ? ctx.getString(successfulMessageId, contentName, trialCycle)
            : ctx.getString(successfulMessageId, contentName);

        final AbstractAlert.ButtonListener listener = new AbstractAlert.ButtonListener() {
            @Override
            public void onDialogButtonClicked(int which) {
                // A null callback is allowed; the button then only closes the alert.
                if (originalTransactionCallback != null) {
                    originalTransactionCallback.onSuccess();
                }
            }
        };

        new Alert.Builder()
            .title(dialogTitle)
            .message(dialogText)
            .buttonListener(listener)
            .queue();

    }

    /**
     * Shows the offer dialog. The dialog itself is created on the main thread.
     *
     * @param activity the current/top visible activity
     * @param listener the dialog button listener: positive, negative, neutral
     * @param title optional dialog title
     * @param layoutId additional layout to add
     * @param positive positive button label
     * @param neutral neutral button label
     * @param negative negative button label
     * @param backListener the listener to the Androids' back button
     * @param onShowListener the listener to when UI is shown
     * @return the inflated additional layout, or null if none was requested
     */
    public static View showOfferDialog(final Activity activity, final AbstractAlert.ButtonListener listener,
        final String title, final int layoutId, final String positive, final String neutral, final String negative,
        final DialogInterface.OnKeyListener backListener, final AbstractAlert.OnShowListener onShowListener) {
        // Delegates with closeExistingDialog false, so showing this dialog never dismisses the
        // previously tracked one.
        return showOfferDialog(activity, listener, title, layoutId, positive, neutral, negative, backListener,
            onShowListener, false);
    }

    /**
     * Shows the offer dialog. The dialog itself is created on the main thread.
     *
     * @param activity the current/top visible activity
     * @param listener the dialog button listener: positive, negative, neutral
     * @param title optional dialog title
     * @param layoutId additional layout to add
     * @param positive positive button label
     * @param neutral neutral button label
     * @param negative negative button label
     * @param backListener the listener to the Androids' back button
     * @param onShowListener the listener to when UI is shown
     * @param closeExistingDialog set dialog as current one, and close existing (if any)
     * @return the inflated additional layout, or null if none was requested
     */
    public static View showOfferDialog(final Activity activity, final AbstractAlert.ButtonListener listener,
        final String title, final int layoutId, final String positive, final String neutral, final String negative,
        final DialogInterface.OnKeyListener backListener, final AbstractAlert.OnShowListener onShowListener, final boolean closeExistingDialog) {

        // Everything up to the post below runs on the calling thread and only builds detached
        // views, so the returned content view can be used before the dialog exists.
        final LayoutInflater adbInflater = LayoutInflater.from(activity);
        final View dialogLayout = adbInflater.inflate(R.layout.dialog_offers, null);

        TextView adaTitle = (TextView) dialogLayout.findViewById(R.id.dialog_offers_title);
        // A null title hides the title view rather than showing it empty.
        if (title == null) {
            adaTitle.setVisibility(View.GONE);
        } else {
            adaTitle.setText(title);
        }

        View dialogContentView = null;
        // A layoutId of -1 means no extra content, and the method then returns null.
        if (layoutId != -1) {
            dialogContentView = adbInflater.inflate(layoutId, null);
            LinearLayout dialogContainer = (LinearLayout) dialogLayout
                .findViewById(R.id.dialog_offers_container);
            // The content is attached now, which lets callers reach the frame and its buttons
            // through the returned view's getRootView().
            dialogContainer.addView(dialogContentView);
        }

        final Button positiveButton = (Button) dialogLayout.findViewById(R.id.dialog_offers_positive_btn);
        // Each button is shown only when it has a label, and forwards its DialogInterface constant
        // to the listener. With a null listener a labelled button does nothing.
        if (positive != null) {
            positiveButton.setText(positive);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDialogButtonClicked(DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        final Button neutralButton = (Button) dialogLayout.findViewById(R.id.dialog_offers_neutral_btn);
        if (neutral != null) {
            neutralButton.setText(neutral);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDialogButtonClicked(DialogInterface.BUTTON_NEUTRAL);
                    }
                }
            });
        } else {
            neutralButton.setVisibility(View.GONE);
        }

        final Button negativeButton = (Button) dialogLayout.findViewById(R.id.dialog_offers_negative_btn);
        if (negative != null) {
            negativeButton.setText(negative);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDialogButtonClicked(DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        // With no labels at all, the whole button row is hidden as well.
        if (positive == null && neutral == null && negative == null) {
            dialogLayout.findViewById(R.id.dialog_offers_buttons_container).setVisibility(View.GONE);
        }

        // Dialog construction and show are posted to the main looper, so they run after this
        // method has returned, and any runnable a caller posts afterwards to the same looper runs
        // after them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(activity);
                if (backListener != null) {
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(dialogLayout);
                }

                // The key listener and registration are set up at show time, so a dialog that is
                // never shown is never registered as current.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface dialogInterface) {
                        if (backListener != null) {
                            dialog.setOnKeyListener(backListener);
                        } else {
                            // Close activity when back button is pressed
                            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                                    // Without a caller's back handler, Back on key-up finishes the
                                    // activity and dismisses the dialog; all other keys are
                                    // consumed.
                                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                        activity.finish();
                                        dialog.dismiss();
                                    }
                                    return true;
                                }
                            });
                        }

                        // Registration happens before the caller's show listener, so that listener
                        // can dismiss this very dialog through closeCurrentDialog.
                        setCurrentDialog(dialog, closeExistingDialog);
                        if (onShowListener != null) {
                            onShowListener.onShow(dialog);
                        }
                    }
                });

                // Dialog is not dismissed by touching outside of it
                dialog.setCanceledOnTouchOutside(false);
                // A destroyed activity cannot host a window, so the dialog is skipped. Its show
                // listener then never fires, leaving CURRENT_DIALOG and any onShowListener work
                // untouched.
                if (!activity.isDestroyed()) {
                    dialog.show();
                }
            }
        });

        // Returned before the dialog is shown; it is null when layoutId was -1.
        return dialogContentView;
    }
}
