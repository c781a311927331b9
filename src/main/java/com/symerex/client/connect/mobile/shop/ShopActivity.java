package com.symerex.client.connect.mobile.shop;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ProgressBar;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.BaseActivity;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.location.LocationChecker;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.core.shop.PurchaseManager;
import com.symerex.client.connect.core.shop.ShopPresenter;
import com.symerex.client.connect.core.shop.ShopPresenterImpl;
import com.symerex.client.connect.core.shop.ShopView;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.NetworkManager;
import com.symerex.client.connect.mobile.BaseMobileActivity;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.vending.Offer;
import com.symerex.client.vending.constants.VendingConstants;

import java.util.List;

/**
 * This is the main activity for the store page.  It is currently used on
 * both phones and tablets.
 *
 */
public class ShopActivity extends BaseMobileActivity implements ShopView {

    private TabLayout mTabLayout;
    private ProgressBar mSpinner;
    private ShopPresenter mShopPresenter;
    private ShopViewPagerAdapter mShopViewPagerAdapter;

    /**
     * The flags below are set before the init calls, so anything those calls read sees the final
     * values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        mShowSearchMenuItem = true;
        // Bound to the main looper, so work posted from refreshUI runs on the UI thread whatever
        // thread calls it.
        mHandler = new Handler(Looper.getMainLooper());
        mHasSideMenu = true;
        mHasBottomContainer = true;

        initActionBar();
        initMenu();
        initViews();

        if (mShopPresenter == null) {
            mShopPresenter = new ShopPresenterImpl(this);
        }

        // make sure the spinner shows up.
        showLoading();

        // Load the data once the startup sequence has completed.
        subscribeToStartupSequence(new BaseActivity.IStartupSequencerCallback() {
            @Override
            public void onCompleted() {

                // ask the presenter to load the data for this screen
                if (mShopPresenter != null) {
                    // onDestroy may have cleared the presenter before startup completes, so it is
                    // checked again here.
                    mShopPresenter.loadData();
                }
            }
        });
    }

    @Override
    protected void refreshUI(String path) {
        // Posting defers the reload to the main thread instead of running it in the caller's
        // stack.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mShopPresenter != null) {
                    mShopPresenter.loadData();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mShopPresenter != null) {
            // The presenter is always detached. The reference is dropped only when the destroy is
            // not part of a configuration change.
            mShopPresenter.onViewDetached();
        }

        if(!isChangingConfigurations()) {
            mShopPresenter = null;
        }

        super.onDestroy();
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setTitle(getString(R.string.shop_activity_name));
        }
    }

    private void initViews() {
        mSpinner = (ProgressBar) findViewById(R.id.shop_spinner);

        ViewPager mViewPager = (ViewPager) findViewById(R.id.shop_view_pager);

        mShopViewPagerAdapter = new ShopViewPagerAdapter(getApplicationContext(), this);
        mViewPager.setAdapter(mShopViewPagerAdapter);

        // Tablets use the bottom tab strip and phones the top one. Tabs are wired only after the
        // pager has its adapter, so titles come from getPageTitle.
        mTabLayout = (TabLayout) findViewById(AppManager.isTablet() ? R.id.tabs_bottom : R.id.tabs);
        mTabLayout.setVisibility(View.VISIBLE);
        mTabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public void onBackPressed() {
        // Close the side menu first if it is open
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected ErrorAlert.DefaultErrorListener getOnErrorListener() {
        return new ErrorAlert.DefaultErrorListener() {
            @Override
            public void onUserDismissedError(ErrorType errorType) {
                // On shop screen if we have an error we close the screen
                ShopActivity.this.finish();
            }
        };
    }

    @Override
    public String getScreenName() {
        return "Shop/Store Page";
    }

    @Override
    public void showLoading() {
        mSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        mSpinner.setVisibility(View.GONE);
    }

    @Override
    public void displayItems(List<Offer> items) {
        // If the tabs were hidden then make them visible since they are no longer empty.
        if (mTabLayout.getVisibility() != View.VISIBLE) {
            mTabLayout.setVisibility(View.VISIBLE);
        }

        // Give the data to the view pager adapter and it will tell the grid adapters.
        mShopViewPagerAdapter.updateWithData(items);
    }

    @Override
    public void showError(Throwable th) {
        // With no throwable the error type depends on connectivity: connected gives SERVER_ERROR,
        // offline gives NETWORK_ERROR.
        if (th != null) {
            // if a throwable exists, then attempt to show this specific error
            new ErrorAlert.Builder(th).queue();
        } else {
            // otherwise show a generic error
            ErrorType errorType = NetworkManager.isConnected() ? ErrorType.SERVER_ERROR : ErrorType.NETWORK_ERROR ;
            new ErrorAlert.Builder(errorType).queue();
        }
    }

    @Override
    public void onItemClicked(Offer offer, boolean isPurchaseButton) {
        if (isPurchaseButton) {
            startPurchaseFlow(offer);
        } else {
            // Take user to details page
            goToDetailsPage(offer);
        }
    }

    /**
     * Starts a purchase for a grid tile. When logged out, this only starts the login sequence and
     * returns; the purchase is not resumed here.
     */
    private void startPurchaseFlow(Offer offer) {
        // Always require user to login if they are not already logged in
        if (!Login.isUserLoggedIn(this)) {
            Login.forceInteractiveLoginSequence(this, null);
            return;
        }

        // Check to see if this is a trial
        boolean isTrial = false;
        PurchaseManager purchaseManager = PurchaseManager.getInstance();
        // isTrial is true only when the offer is purchasable and currently offers a trial.
        if (purchaseManager.isPurchasable(offer.getOfferDetails())) {
            isTrial = offer.getPurchaseState() == VendingConstants.PURCHASE_STATE.TRIAL_AVAILABLE;
        }

        // Tell the user about carrier authentication if they aren't logged in via carrier
        if (Login.getAuthType(this) != Login.AuthType.CARRIER) {
            String errorTitle = getString(purchaseManager.getSecondaryAuthErrorTitle(true, isTrial));
            int errorTextResId = purchaseManager.getSecondaryAuthErrorText(true, isTrial);

            new ErrorAlert.Builder(ErrorType.GENERIC_ERROR)
                    .title(errorTitle)
                    .message(getString(errorTextResId, getString(R.string.carrier_name)))
                    .noAnalytics() // this is not an error.
                    .show(this);
        }

        // The anonymous callback needs a final copy, because isTrial is reassigned above.
        final boolean finalIsTrial = isTrial;
        LocationChecker.LocationCheckCallback locationCallback = new LocationChecker.LocationCheckCallback() {
            @Override
            public void onSuccess() {
                // User is authenticated and is in correct country so start purchase flow
                PurchaseManager.getInstance().beginPurchase(offer.getOfferDetails(), finalIsTrial, null);
            }

            @Override
            public void onFailure() {
                MobiLog.getLog().w(TAG, "Location check failed on shop details page");
            }

            @Override
            public boolean shouldResolveWithUI() {
                return true;
            }
        };

        // Check user's location before continuing with purchase.  This must happen after the user
        // is logged in.
        LocationChecker locationChecker = LocationChecker.getInstance(getApplicationContext());
        locationChecker.checkUserLocation(this, locationCallback);
    }

    private void goToDetailsPage(Offer offer) {
        Flow.goTo(this, PathHelper.getOfferDetails(offer.getOfferDetails().getOfferId()),
                null, 39324);
    }
}
