/*
 * Shows one shop offer and lets the user buy, trial or manage it. The offer id comes from the last
 * segment of the launch URI and may be swapped by ShopABHelper. initLoadData then fetches the
 * Offer from VendingManager, fills the list header and sets the purchase button from the offer's
 * purchase state. It also loads SKU rows through OfferViewModel, whose listener refills mData, the
 * list the adapter shows. Purchase clicks go through login, carrier-auth and location checks
 * before PurchaseManager starts a purchase. Manage clicks open an action sheet whose unsubscribe
 * choice returns through onActivityResult.
 */
package com.symerex.client.connect.mobile.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.DataSectionListener;
import com.symerex.client.connect.core.datasources.SimpleDataSectionListener;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.location.LocationChecker;
import com.symerex.client.connect.core.location.LocationChecker.LocationCheckCallback;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.core.login.Login.AuthType;
import com.symerex.client.connect.core.shop.OfferViewModel;
import com.symerex.client.connect.core.shop.PurchaseManager;
import com.symerex.client.connect.core.shop.ShopABHelper;
import com.symerex.client.connect.core.ui.CustomListView;
import com.symerex.client.connect.core.ui.alert.Alert;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorAlert.DefaultErrorListener;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.connect.mobile.details.DetailsBaseActivity;
import com.symerex.client.connect.mobile.details.OfferDetailsListAdapter;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.vending.Offer;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.constants.VendingConstants;
import com.symerex.client.vending.constants.VendingConstants.PURCHASE_STATE;
import com.symerex.client.vending.offers.OfferDetails;
import com.symerex.client.vending.subscriptions.TransactionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BaseOfferDetailsActivity extends DetailsBaseActivity {

    public static final String TAG = BaseOfferDetailsActivity.class.getSimpleName();

    /**
     * Request code for the unsubscribe screen started by handleUnsubscribe, so onActivityResult
     * can pick out that screen's result.
     */
    private static final int REQUEST_CODE_UNSUBSCRIBE = 39324;

    /**
     * Rows for the list below the header. initLoadData creates it, initData hands it to the
     * adapter through setData, and the section listener refills it in place.
     */
    private List<ContentData> mData;

    private Offer               mOffer;
    /**
     * Reassigned by every getPurchaseState call, so it follows the latest Offer fetched from
     * VendingManager, not only mOffer.
     */
    protected OfferDetails      mOfferDetails;
    private OfferDetailsListAdapter mAdapter;

    /**
     * SKUs of the shown offer, set in initPageWithOffer. When they are missing or invalid,
     * initData loads nothing from vending.
     */
    private List<String>        mSkuIds;
    private TextView            mOfferName;
    private TextView            mOfferDescription;
    protected Button            mPurchaseBtn;
    protected TextView          mStatusText;
    protected TextView          mSmallText;
    protected TextView          mTrialDurationText;
    private LinearLayout        mDetailsContainer;
    private ImageView           mCaretView;
    protected TextView          mOverlayTag;

    /**
     * Null when the intent carries no usable URI; initLoadData then skips loading the page.
     */
    private String              mOfferId;

    /**
     * Created lazily and once, so the view model and later calls share the same listener.
     */
    private DataSectionListener mSectionListener;
    private OfferViewModel      mViewModel;


    // ------------------------------------------------------------
    // LIFE CYCLE
    // ------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offer_details);
        initActionBar();
        initViews();

        // parseUri has to run before the analytics call because it is what sets mOfferId.
        parseUri(getIntent());
        Analytics.fillOfferInfo(mOfferId); // Analytics data
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter exists only after initLoadData, so the null check covers a resume before
        // loading. Notifying redraws rows whose purchase state may have changed while the screen
        // was away.
        if (mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // mViewModel is still null if initLoadData never ran; otherwise its outstanding requests
        // are cancelled before teardown.
        if (mViewModel != null){
            mViewModel.cancelRequests();
        }
        super.onDestroy();
    }

    @Override
    protected void refreshUI(String bcastAction){
        // refreshData re-reads the offer and resets the button and status; the adapter then
        // redraws its rows.
        refreshData();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    // ------------------------------------------------------------
    // DATA
    // ------------------------------------------------------------
    @Override
    protected void parseUri(Intent intent){
        if (intent != null){
            Uri uri = intent.getData();
            if (uri != null){
                MobiLog.getLog().d(TAG, "offer details URI {} ", uri );
                // The last entry of the parsed segment list is taken as the offer id, e.g. [shop,
                // offer, 123] gives 123.
                List<String> offerPath = MobiUtil.parsePathSegments(uri.getPathSegments());
                if (MobiUtil.isValid(offerPath)){
                    String offerID = offerPath.get(offerPath.size() - 1);
                    if (offerID != null) {
                        // The id may be replaced by an alternative from ShopABHelper. Every later
                        // lookup by mOfferId uses the replacement.
                        mOfferId = ShopABHelper.getInstance().getAlternativeOfferIfAvailable(offerID);
                    }
                }
            }
        }
    }


    // ------------------------------------------------------------
    // UI
    // ------------------------------------------------------------
    protected void initViews() {
        mSpinner = (ProgressBar) findViewById(R.id.offer_details_spinner);
        mListView = (CustomListView) findViewById(R.id.details_list);

        // header
        View header = getLayoutInflater().inflate(R.layout.activity_offer_details_header, null);

        // The header is added to the list view, so it scrolls with the rows. Its child views are
        // then found through the header itself.
        mListView.addHeaderView(header);
        mOfferName = (TextView) header.findViewById(R.id.offer_details_name);
        mOfferDescription = (TextView) header.findViewById(R.id.offer_details_description);
        mOverlayTag = (TextView) header.findViewById(R.id.overlay_tag);
        mPurchaseBtn = (Button) header.findViewById(R.id.offer_details_purchase_btn);
        mStatusText = (TextView) header.findViewById(R.id.offer_details_remaining_time);
        mSmallText = (TextView) header.findViewById(R.id.offer_details_right_smaller_text);
        mTrialDurationText = (TextView) header.findViewById(R.id.offer_details_left_text);
        mDetailsContainer = (LinearLayout) header.findViewById(R.id.details_container);
        mCaretView = (ImageView) header.findViewById(R.id.caretView);
    }

    @Override
    protected void initOffsetListenerForOutOfViewCheck(){
        // Stub for overwriting with feature specific offset rules
    }

    /**
     * Needs mOffer and mOfferDetails set, as initPageWithOffer does first. The thumbnail load
     * takes the first thumbnail format, so the offer must have at least one. It sizes the image to
     * the header image's layout params.
     */
    private void initUI() {
        String offerName = mOfferDetails.getName();
        setActionBarTitle(offerName);
        mOfferName.setText(offerName);
        mOfferDescription.setText(mOfferDetails.getDescription());
        // The overlay tag shows only for offers that have been given notice.
        mOverlayTag.setVisibility((mOfferDetails.hasBeenGivenNotice()) ? View.VISIBLE : View.GONE);

        ImageView headerImage = (ImageView)findViewById(R.id.offer_details_thumb);
        ViewGroup.LayoutParams lp = headerImage.getLayoutParams();

        FrescoHelper.loadImage(mOffer.getOfferDetails().getThumbnailId()
                ,mOffer.getOfferDetails().getThumbnailFormats().get(0), lp.width, lp.height, headerImage);
    }

    /**
     * Works once: clicks on the name and caret are turned off, the details container is expanded
     * only if hidden, and the caret is hidden.
     */
    public void onExpandTapClick(View view) {
        mOfferName.setClickable(false);
        mCaretView.setClickable(false);
        if (mDetailsContainer.getVisibility() == View.GONE) {
            UIUtils.expand(mDetailsContainer);
            mCaretView.setVisibility(View.INVISIBLE);
        }
    }

    private void showDialog() {
        String[] options = getResources().getStringArray(R.array.actionsheet_options);
        List<String> actionOptionList = Arrays.asList(options);
        // Arrays.asList is fixed-size and its remove throws UnsupportedOperationException, so the
        // options are copied into an ArrayList before removing.
        final List<String> actionOptions = new ArrayList<>(actionOptionList);
        // The offer is fetched again here, so the state is current. getPurchaseState also
        // refreshes mOfferDetails.
        Offer newOffer = VendingManager.getInstance().getOffer(mOfferId);
        PURCHASE_STATE pState = getPurchaseState(newOffer);
        // Unsubscribe is dropped when the trial or subscription is already canceled.
        if (pState == PURCHASE_STATE.TRIAL_CANCELED || pState == PURCHASE_STATE.MRC_CANCELED) {
            actionOptions.remove(getString(R.string.actionsheet_option_unsubscribe));
        }
        final CharSequence[] actionArr = actionOptions.toArray(new CharSequence[actionOptions.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(actionArr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The tapped title is mapped back to an id instead of using the item index, since
                // the list may have lost its unsubscribe entry. Titles without a matching case do
                // nothing.
                switch (UIUtils.getIdFromTitle(BaseOfferDetailsActivity.this, (String) actionArr[item])) {
                    case R.id.actionsheet_pricing:
                        new Alert.Builder()
                                .title(mOfferDetails.getName())
                                .message(PurchaseManager.getInstance().getFormattedOfferPrice(mOfferDetails, getString(R.string.pricing_message_append_value)))
                                .isCancelable(false)
                                .positiveButtonText(R.string.ok)
                                .show(BaseOfferDetailsActivity.this);
                        break;
                    case R.id.actionsheet_terms:
                        Flow.goTo(BaseOfferDetailsActivity.this, PathHelper.getTerms(), null, -1, null);
                        break;
                    case R.id.actionsheet_unsubscribe:
                        handleUnsubscribe();
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        // A tap outside the sheet dismisses it with no action.
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    protected void handleUnsubscribe(){
        // Started for a result so the unsubscribe screen's outcome comes back to onActivityResult
        // with REQUEST_CODE_UNSUBSCRIBE.
        Flow.goTo(this, PathHelper.getUnsubscribe(), null, REQUEST_CODE_UNSUBSCRIBE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_UNSUBSCRIBE) {
            // Only an OK result from the unsubscribe screen unsubscribes. The trial flag comes
            // from the current state: TRIAL_ACTIVE gives true, any other state such as MRC_ACTIVE
            // gives false.
            if (resultCode == Activity.RESULT_OK) {
                Offer offer = VendingManager.getInstance().getOffer(mOfferId);
                PURCHASE_STATE pState = getPurchaseState(offer);
                boolean isTrial = false;
                if (pState == PURCHASE_STATE.TRIAL_ACTIVE) {
                    isTrial = true;
                }
                PurchaseManager.getInstance().unsubscribe(mOfferDetails, isTrial, null);
            }
        }
    }

    private void initAdapter() {
        // The adapter is given whatever mData refers to at this moment. initData later passes the
        // current list through setData.
        mAdapter = new OfferDetailsListAdapter(this, mData, false);
        mListView.setAdapter(mAdapter);
    }

    /**
     * With a null offer, updateUI falls back to its defaults: an enabled button with empty text,
     * no click listener and a hidden status.
     */
    private void refreshData() {
        Offer offer = VendingManager.getInstance().getOffer(mOfferId);
        updateUI(offer);

        MobiLog.getLog().d(TAG, "OfferDetailsActivity, refreshData(). Offer={}", offer);
    }

    /**
     * Side effect: sets mOfferDetails. Offers PurchaseManager doesn't consider purchasable report
     * NOT_PURCHASABLE whatever state the Offer stores.
     */
    private PURCHASE_STATE getPurchaseState(Offer offer) {
        mOfferDetails = offer.getOfferDetails();
        return PurchaseManager.getInstance().isPurchasable(mOfferDetails)?offer.getPurchaseState():PURCHASE_STATE.NOT_PURCHASABLE;
    }

    /**
     * Each state overrides only some of the defaults declared first; the views are written once,
     * after the switch.
     */
    protected void updateUI(Offer offer) {
        String purchaseText = "";
        String statustext = "";
        boolean purchaseBtnEnabled = true;
        boolean isdurationtextenabled = false;
        int color = R.color.shop_details_package_status;
        int font = Typeface.NORMAL;
        OnClickListener clickListener = null;
        if (offer != null) {
            PURCHASE_STATE pState = getPurchaseState(offer);
            switch (pState) {
                case FREE:
                    purchaseText = getString(R.string.free_package);
                    purchaseBtnEnabled = false;
                    // FREE hides the button outright as well as disabling it.
                    mPurchaseBtn.setVisibility(View.INVISIBLE);
                    break;
                case TRIAL_ACTIVE:
                    purchaseText = getString(R.string.manage);
                    double offerExpiresInDays = offer.getPurchasedDetails().getTrialRemainingDuration();
                    // The remaining trial duration is divided by 86400 and rounded up, so 90000
                    // gives 2 and 86400 gives 1.
                    int numDays = (int)Math.ceil(offerExpiresInDays/86400);
                    mTrialDurationText.setText(numDays + " Days Left in Trial");
                    mTrialDurationText.setTypeface(null, Typeface.ITALIC);
                    isdurationtextenabled = true;
                    statustext = getString(R.string.subscribed);
                    color = R.color.shop_details_package_status_subscribed;
                    font = Typeface.ITALIC;
                    // isSubscribe is false, so a click on this manage button opens the action
                    // sheet instead of purchasing. isTrial is true.
                    clickListener = createPurchaseButtonClickListener(mOfferDetails, false, true, null);
                    break;
                case TRIAL_AVAILABLE:
                    purchaseText = getString(R.string.free_trial);
                    clickListener = createPurchaseButtonClickListener(mOfferDetails, true, true, null);
                    break;
                // A canceled trial disables the button and shows the remaining days in the status
                // text rather than in the trial duration view.
                case TRIAL_CANCELED:
                    purchaseText = getString(R.string.free_trial);
                    purchaseBtnEnabled = false;
                    double offerExpiresIn = offer.getPurchasedDetails().getTrialRemainingDuration();
                    int ndays = (int)Math.ceil(offerExpiresIn/86400);
                    statustext = ndays + " Days Left in Trial";
                    color = R.color.shop_details_package_status_subscribed;
                    font = Typeface.ITALIC;
                    break;
                case MRC_ACTIVE:
                    purchaseText = getString(R.string.manage);
                    clickListener = createPurchaseButtonClickListener(mOfferDetails, false, false, null);
                    statustext = getString(R.string.subscribed);
                    color = R.color.shop_details_package_status_subscribed;
                    font = Typeface.ITALIC;
                    break;
                case MRC_AVAILABLE:
                    purchaseText = PurchaseManager.getInstance().getOfferDetailsPurchaseBtnText(mOfferDetails);
                    clickListener = createPurchaseButtonClickListener(mOfferDetails, true, false, null);
                    break;
                // Shown the same way as FREE.
                case NOT_PURCHASABLE: //nopurchase in list - free package in detail
                    purchaseText = getString(R.string.free_package);
                    purchaseBtnEnabled = false;
                    mPurchaseBtn.setVisibility(View.INVISIBLE);
                    break;
                // Covers states without a case above, such as MRC_CANCELED. It shows the price on
                // a disabled button and the subscription end date as status.
                default:
                    purchaseText = PurchaseManager.getInstance().getFormattedOfferPrice(mOfferDetails);
                    purchaseBtnEnabled = false;
                    statustext = PurchaseManager.getInstance().getSubscriptionEndDate(offer);
                    font = Typeface.ITALIC;
                    color = R.color.shop_details_package_status_subscribed;
                    break;
            }
        }
        mPurchaseBtn.setEnabled(purchaseBtnEnabled);
        mPurchaseBtn.setText(purchaseText);
        // Manage buttons are matched by their text, ignoring case. Resource 0 clears the
        // background, so they draw without the details_btn drawable.
        if (getString(R.string.manage).equalsIgnoreCase(purchaseText)){
            mPurchaseBtn.setBackgroundResource(0);
        } else{
            mPurchaseBtn.setBackgroundResource(R.drawable.details_btn);
        }
        // States that set no listener pass null, which clears a listener left by an earlier state.
        mPurchaseBtn.setOnClickListener(clickListener);
        mStatusText.setText(statustext);
        mStatusText.setTextColor(UIUtils.getColor(this, color));
        mStatusText.setTypeface(null, font);
        // Status text that stays empty hides the view instead of leaving a blank gap.
        mStatusText.setVisibility(statustext.isEmpty() ? View.GONE : View.VISIBLE);

        // The smaller text is never shown by this method, and the trial duration view is shown
        // only for TRIAL_ACTIVE.
        mSmallText.setVisibility(View.GONE);
        mTrialDurationText.setVisibility(isdurationtextenabled?View.VISIBLE:View.GONE);
    }

    /**
     * Builds the purchase button's action with three gates tried in order: logged in, carrier
     * auth, then either purchase or manage. isSubscribe picks purchase versus the action sheet,
     * and isTrial selects the trial flow and error texts.
     */
    protected final OnClickListener createPurchaseButtonClickListener(final OfferDetails offer, final boolean isSubscribe, final boolean isTrial, final TransactionCallback callback) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = BaseOfferDetailsActivity.this;
                // A user who isn't logged in only gets the login sequence; this click doesn't go
                // on to purchase afterwards.
                if (!Login.isUserLoggedIn(activity)) {
                    // User isn't logged in, start a login sequence.
                    Login.forceInteractiveLoginSequence(activity, null);
                } else if (Login.getAuthType(activity) != AuthType.CARRIER){
                    // User is logged in, but the authType is not carrier
                    PurchaseManager purchaseManager = PurchaseManager.getInstance();
                    // The error title and text depend on the subscribe and trial flags, and the
                    // text has the carrier name filled in.
                    new ErrorAlert.Builder(ErrorType.GENERIC_ERROR)
                            .title(purchaseManager.getSecondaryAuthErrorTitle(isSubscribe, isTrial))
                            .message(getString(purchaseManager.getSecondaryAuthErrorText(isSubscribe, isTrial), getString(R.string.carrier_name)))
                            .noAnalytics()
                            .show(activity);
                } else {
                    // User is logged in using a carrier
                    if (isSubscribe) {
                        // The purchase starts only from onSuccess of the location check; a failed
                        // check just logs a warning and nothing is bought.
                        LocationChecker.getInstance(activity.getApplicationContext()).checkUserLocation(activity, new LocationCheckCallback() {
                            @Override
                            public void onSuccess() {
                                PurchaseManager.getInstance().beginPurchase(offer, isTrial, callback);
                            }

                            @Override
                            public void onFailure() {
                                MobiLog.getLog().w(TAG, "Location check failed on shop details page");
                            }

                            @Override
                            public boolean shouldResolveWithUI() {
                                return true;
                            }
                        });
                    } else {
                        showDialog();
                    }
                }
            }
        };
    }


    // ------------------------------------------------------------
    // DATA SECTION
    // ------------------------------------------------------------
    @Override
    protected void initLoadData() {
        // The spinner is hidden again by the section listener or by initData when no vending load
        // is made.
        setSpinnerVisible(true);

        initAdapter();
        mData = new ArrayList<>();
        // The view model reports to the shared listener, which copies its results into mData.
        mViewModel = new OfferViewModel(this, getSectionListener());

        // Without an offer id no offer is looked up and no data is loaded.
        if (mOfferId != null) {
            init();
        }
    }

    // load the page for the current offer id
    private void init() {
        Offer offer = VendingManager.getInstance().getOffer(mOfferId);
        initPageWithOffer(offer);
    }

    private void initPageWithOffer(Offer offer) {
        // An unknown id gets a generic error and no header content.
        if (offer == null) {
            // Show an error if there is no such offer.
            new ErrorAlert.Builder(ErrorType.GENERIC_ERROR).queue();
        } else {
            mOffer = offer;
            mOfferDetails = mOffer.getOfferDetails();
            // A suspended offer the user neither owns nor is trialling counts as discontinued. The
            // header is drawn, but refreshData and initData are skipped, so no button state or
            // rows load.
            if(mOfferDetails.isSuspended() && !mOffer.isPurchased() && !mOffer.isInTrial()) {
                mDataLoaded = true;
                initUI();
                // Show error alert for a 'discontinued' offer.
                new ErrorAlert.Builder(ErrorType.NETWORK_ERROR)
                        .title(R.string.dialog_offer_list_discontinued_title)
                        .message(R.string.dialog_content_error_text)
                        .noAnalytics()
                        .queue();
            } else {
                // Order matters here: SKUs reach the view model before initData starts the load.
                // refreshData sets the button before the rows are requested.
                Analytics.logPurchaseTransactionScreenName("Pack Detail Page", mOfferDetails, mOffer);
                if (mOfferDetails != null) {
                    mSkuIds = mOfferDetails.getSkus();
                }
                mViewModel.setSkuIds(mSkuIds);

                mDataLoaded = true;
                initUI();

                refreshData();
                initData();
                fillOfferInfo(); // Analytics data
            }
        }
    }

    /**
     * onAllSectionsLoaded runs once all sections finish. It hides the spinner, then either queues
     * an error for the Throwable or replaces the rows.
     */
    private DataSectionListener getSectionListener() {
        if (mSectionListener == null) {
            mSectionListener = new SimpleDataSectionListener() {
                @Override
                public void onAllSectionsLoaded(Throwable t) {
                    setSpinnerVisible(false);
                    if (t != null) {
                        new ErrorAlert.Builder(t).queue();
                    } else {
                        // Clearing and refilling keeps the same list object that initData gave the
                        // adapter, so notifyDataSetChanged shows the new rows.
                        mData.clear();
                        mData.addAll(mViewModel.getAllData());
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };
        }
        return mSectionListener;
    }

    @Override
    protected void initData() {
        // Nothing starts while a load is already pending, so repeated calls don't issue duplicate
        // requests.
        if (!mViewModel.isPending()) {
            // MHD offers, compared ignoring case, and offers without valid SKUs get no vending
            // rows. The spinner is hidden here because no listener callback will come.
            if (!MobiUtil.isValid(mSkuIds)
                || VendingConstants.PURCHASE_TYPE.MHD.getValue().equalsIgnoreCase(mOfferDetails.getPurchaseType())) {
                // Invalid or missing SKUs or offer is MHD. Do not to get anything from vending.
                setSpinnerVisible(false);
                mAdapter.setData(null);
            } else {
                mAdapter.setData(mData);
                mViewModel.loadData();
            }
        }
    }


    // ------------------------------------------------------------
    // UTILS
    // ------------------------------------------------------------
    @Override
    public String getScreenName() {
        String screenName = "Shop/Pack Details Page";
        return screenName;
    }

    @Override
    protected List<String> getSkuIds() {
        // Null-safe: returns null before any offer details are loaded.
        return mOfferDetails == null ? null : mOfferDetails.getSkus();
    }

    @Override
    protected DefaultErrorListener getOnErrorListener() {
        // Dismissing an error from this listener finishes the activity.
        return new DefaultErrorListener(){
            @Override
            public void onUserDismissedError(ErrorType type) {
                finish();
            }
        };
    }

    @Override
    public boolean navigateUpTo(Intent upIntent) {
        // Up navigation cancels any purchase in progress, finishes this screen and opens the shop.
        // Returning true reports the navigation as handled.
        PurchaseManager.getInstance().purchaseCancel();
        finish();
        Flow.goTo(this, PathHelper.getShop());
        return true;
    }

    /**
     * Sends analytics for the offer details found by this offer's SKUs. The purchased flag from
     * isPurchasedBySkuIds chooses which details are fetched, and nothing is sent when the result
     * isn't valid.
     */
    private void fillOfferInfo() {
        List<OfferDetails> offerDetails = null;

        List<String> skuIds = getSkuIds();
        if (skuIds != null && !skuIds.isEmpty()) {
            VendingManager mVendingManager = VendingManager.getInstance();
            boolean isPurchased = mVendingManager.isPurchasedBySkuIds(skuIds);
            offerDetails = mVendingManager.getOfferDetailsBySkuIds(skuIds, isPurchased);
        }

        if (MobiUtil.isValid(offerDetails)) {
            Analytics.fillOfferInfo(offerDetails);
        }
    }
}
