/*
 * Binds a list of offers to the cells of a shop grid. Each bind picks a price or status line and
 * button text from the offer's purchase state, sets the description, loads the thumbnail, and
 * reattaches click listeners. Taps go back to the ShopView through onItemClicked: true for the
 * purchase button, false for the image or description area. The adapter reads the list it was
 * given directly, so an owner such as ShopViewPagerAdapter updates that list in place and then
 * notifies.
 */
package com.symerex.client.connect.mobile.shop;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.connect.core.shop.PurchaseManager;
import com.symerex.client.connect.core.shop.ShopView;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.vending.Offer;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.constants.VendingConstants;
import com.symerex.client.vending.offers.OfferDetails;

import java.util.List;

/**
 * This class is used to populate the grid that shows shop packages.
 */
public class ShopRecyclerAdapter extends RecyclerView.Adapter<ShopRecyclerAdapter.ShopViewHolder> {
    public static final String TAG = ShopRecyclerAdapter.class.getSimpleName();

    private Context mContext;
    private VendingManager mVendingManager;
    private PurchaseManager mPurchaseManager;
    private List<Offer> mShopOffers;
    private ShopView mShopView;

    /**
     * The list is kept as given, not copied. It must not be null, since getItemCount calls size,
     * and edits the owner makes to it show after a notify.
     */
    public ShopRecyclerAdapter(Context context, ShopView shopView, List<Offer> offers) {
        mContext = context;
        mVendingManager = VendingManager.getInstance();
        mPurchaseManager = PurchaseManager.getInstance();
        mShopOffers = offers;
        mShopView = shopView;
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.activity_shop_cell, null);
        return new ShopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ShopViewHolder holder, int position) {
        // Skips positions past the list's end. A null entry leaves the recycled tile showing
        // whatever it was last bound to.
        if (mShopOffers.size() > position) {
            Offer offer = mShopOffers.get(position);
            if (offer != null) {
                updateTile(holder, offer);

                // Fetch the image for this package.
                initImageView(holder.mImage, offer.getOfferDetails().getThumbnailId());
            }
        }
    }

    @Override
    public int getItemCount() {
        return mShopOffers.size();
    }

    /**
     * Looks up each cell's views once when the cell is inflated, so binding only sets values.
     */
    class ShopViewHolder extends RecyclerView.ViewHolder {

        ImageView mImage;
        TextView mPrice;
        TextView mDescription;
        ViewGroup mDescriptionArea;
        TextView mPurchaseButton;
        TextView mOverlayTag;

        ShopViewHolder(View view) {
            super(view);
            mImage = (ImageView) view.findViewById(R.id.shop_package_image);
            mPrice = (TextView) view.findViewById(R.id.shop_package_price);
            mDescription = (TextView) view.findViewById(R.id.shop_package_description);
            mDescriptionArea = (ViewGroup) view.findViewById(R.id.shop_package_description_area);
            mPurchaseButton = (TextView)view.findViewById(R.id.shop_package_purchase_btn);
            mOverlayTag = (TextView) view.findViewById(R.id.overlay_tag);
        }
    }

    /**
     * Button text starts as the subscribed string, and only MRC_AVAILABLE and TRIAL_AVAILABLE
     * replace it. Every other state keeps it, so the equality check below disables the button.
     */
    private void updateTile(ShopViewHolder holder, final Offer offer) {
        String purchaseText;
        purchaseText = mContext.getString(R.string.subscribed);
        String priceDescriptionText;

        final OfferDetails offerDetails = offer.getOfferDetails();

        // The overlay tag shows only for offers whose details report that notice has been given.
        holder.mOverlayTag.setVisibility(offerDetails.hasBeenGivenNotice() ? View.VISIBLE : View.GONE);

        VendingConstants.PURCHASE_STATE purchaseState;

        // Same gating as the details screen: details that PurchaseManager rejects are drawn as
        // NOT_PURCHASABLE, whatever the offer's own state.
        if (PurchaseManager.getInstance().isPurchasable(offer.getOfferDetails())) {
            purchaseState = offer.getPurchaseState();
        } else {
            purchaseState = VendingConstants.PURCHASE_STATE.NOT_PURCHASABLE;
        }

        switch (purchaseState) {
            case FREE:
                priceDescriptionText = mContext.getString(R.string.free_package);
                break;
            case MRC_AVAILABLE:
                priceDescriptionText = mPurchaseManager.getShopFormattedPrice(offerDetails);
                purchaseText = mContext.getString(R.string.subscribe);
                break;
            case TRIAL_AVAILABLE:
                priceDescriptionText = mPurchaseManager.getShopTrialDescription(offerDetails);
                purchaseText = mContext.getString(R.string.free_trial);
                break;
            case MRC_CANCELED:
                priceDescriptionText = PurchaseManager.getInstance().getSubscriptionEndDate(offer);
                break;
            case TRIAL_CANCELED:
                // Remaining duration is divided by 86,400 and rounded up: 100,000 gives 2 days,
                // and 0 gives 0.
                int trialRemainingInDays = (int) Math.ceil(offer.getPurchasedDetails().getTrialRemainingDuration() / (double) (24 * 60 * 60));
                priceDescriptionText = String.format(mContext.getString(R.string.day_free_trial_left), trialRemainingInDays);
                break;
            case TRIAL_ACTIVE:
                int remainingInDays = (int) Math.ceil(offer.getPurchasedDetails().getTrialRemainingDuration() / (double) (24 * 60 * 60));
                priceDescriptionText = String.format(mContext.getString(R.string.day_free_trial_left), remainingInDays);
                break;
            case PREPAID:
                // The date comes from VendingManager, not from this offer.
                priceDescriptionText = mContext.getString(R.string.content_accessible_on, mVendingManager.getNextBillingDate());
                break;
            case NOT_PURCHASABLE:
                // No price line; the button still reads as subscribed and is disabled.
                priceDescriptionText = "";
                break;
            default:
                // States not listed above, such as MRC_ACTIVE, show the formatted price beside the
                // disabled subscribed button.
                priceDescriptionText = mPurchaseManager.getShopFormattedPrice(offerDetails);
                break;
        }
        holder.mPrice.setText(priceDescriptionText);

        holder.mDescription.setText(offerDetails.getDescription());

        holder.mPurchaseButton.setText(offerDetails.getDescription());

        // change the text for the purchase button
        holder.mPurchaseButton.setText(purchaseText);

        // for subscribed state, change the enabling of the purchase button to false
        holder.mPurchaseButton.setEnabled(!(purchaseText.equals(mContext.getString(R.string.subscribed))));

        // set the click listeners
        holder.mPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners are replaced on every bind, so a recycled tile reports the offer it
                // now shows. ShopActivity starts the purchase flow on true.
                mShopView.onItemClicked(offer, true);
            }
        });
        holder.mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image and the description area both report false, so either one opens the
                // offer's details in ShopActivity.
                mShopView.onItemClicked(offer, false);
            }
        });
        holder.mDescriptionArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShopView.onItemClicked(offer, false);
            }
        });
    }

    /**
     * Uses the image view's own layout size when positive. MATCH_PARENT, WRAP_CONTENT or 0 fall
     * back to the tile integers, so a width of -1 requests shop_tile_width.
     */
    private void initImageView(ImageView imageView, String thumbnailId) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        int width;
        int height;
        if (params.width > 0) {
            width = params.width;
        } else {
            width = mContext.getResources().getInteger(R.integer.shop_tile_width);
        }
        if (params.height > 0) {
            height = params.height;
        } else {
            height = mContext.getResources().getInteger(R.integer.shop_tile_height);
        }

        FrescoHelper.loadImage(thumbnailId, "PNG", width, height, imageView);
    }
}
