package com.symerex.client.connect.core.shop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.util.FrescoHelper;
import com.symerex.client.vending.Offer;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.constants.VendingConstants;
import com.symerex.client.vending.offers.OfferDetails;

import java.util.List;

/**
 * ListAdapter implementation used to populate the offer list shown in the offers dialog.
 * This view presents a list of offer tiles that can be interacted with.
 */
public class DialogOffersListAdapter extends BaseAdapter {
  public static final String TAG = DialogOffersListAdapter.class.getSimpleName();

  private Context mContext;
  private VendingManager mVendingManager;
  private PurchaseManager mPurchaseManager;
  private List<Offer> mStoreList;

  /**
   * Constructor of DialogOffersListAdapter.
   *
   * @param context Context
   * @param storeList which is set in the adapter.
   */
  public DialogOffersListAdapter(final Context context, List<Offer> storeList) {
    mContext = context;
    mStoreList = storeList;
    mVendingManager = VendingManager.getInstance();
    mPurchaseManager = PurchaseManager.getInstance();
  }

  /**
   * Returns the total number of package items in the list.
   */
  @Override
  public int getCount() {
    // A null list counts as zero rows, so the list shows nothing. getItem is only asked for
    // positions below this count.
    return (mStoreList == null) ? 0 : mStoreList.size();
  }

  /**
   * Returns the specified item object at a particular position.
   */
  @Override
  public Offer getItem(int position) {
    return mStoreList.get(position);
  }

  /**
   * Gets the row id for each item.
   */
  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Gets View at a particular position of ListView.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final ViewHolder viewHolder;

    // A null convertView means no row is being recycled. The cell is inflated and its child views
    // are cached in a ViewHolder stored as the tag, so reused rows skip findViewById.
    if (convertView == null) {
      viewHolder = new ViewHolder();
      // With a null parent, the layout_* attributes on the cell's root are not turned into layout
      // params.
      convertView =
          LayoutInflater.from(mContext).inflate(R.layout.dialog_offer_list_cell, null);
      viewHolder.mSubscribeButton = (Button) convertView.findViewById(R.id
          .dialog_offer_list_cell_btnSubscribe);
      viewHolder.mDetailButton = (Button) convertView.findViewById(R.id
          .dialog_offer_list_cell_btnDetail);
      viewHolder.mImage = (ImageView) convertView.findViewById(R.id
          .dialog_offer_list_cell_package_image);
      viewHolder.mOverlayTag = (TextView) convertView.findViewById(R.id.overlay_tag);
      viewHolder.mImage.setDrawingCacheEnabled(false);

      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    //If the store list has package details then set them.
    if (mStoreList != null) {
      final Offer offer = getItem(position);
      final OfferDetails offerDetails = offer.getOfferDetails();
      // An offer without details leaves the row's views and listeners as they were when inflated
      // or last bound.
      if (offerDetails != null) {
        viewHolder.mOverlayTag.setVisibility(offerDetails.hasBeenGivenNotice() ?
            View.VISIBLE : View.GONE);

        // The listener below captures this value. It picks both the button label and whether the
        // tap starts a trial or a subscription.
        boolean isTrialAvailable = offer.getPurchaseState() ==
            VendingConstants.PURCHASE_STATE.TRIAL_AVAILABLE;

        // Set package images
        initImageView(viewHolder.mImage, offer);

        // Set package details like transaction subscribe button, cost,
        // length and detail button
        if(PurchaseManager.getInstance().isPurchasable(offerDetails)) {
          // A recycled cell may have had the button hidden.
          viewHolder.mSubscribeButton.setVisibility(View.VISIBLE);
          viewHolder.mSubscribeButton.setText( isTrialAvailable ?
              mContext.getString(R.string.free_trial) :
              mPurchaseManager.getOfferDialogFormattedPrice(offerDetails));
          // The listener is replaced on every bind, so a recycled row never acts on the offer it
          // showed before.
          viewHolder.mSubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              PurchaseManager.getInstance().subscribeOrStartTrial( isTrialAvailable, offerDetails);
            }
          });
        } else {
          // Hide the button if the offer isn't purchasable.
          viewHolder.mSubscribeButton.setVisibility(View.GONE);
        }

        // The detail button and the whole row share this listener, so tapping either does the same
        // thing.
        View.OnClickListener showDetailsOnClickListener = new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            mPurchaseManager.pauseSubscriptionAttempt(offerDetails.getOfferId(),
                39324);
          }
        };

        viewHolder.mDetailButton.setOnClickListener(showDetailsOnClickListener);

        convertView.setOnClickListener(showDetailsOnClickListener);

      }
    }
    return convertView;
  }

  /**
   * Loads the offer thumbnail into the offer cell image.
   *
   * @param imageView to which image has to be set.
   * @param offer    Offer object of a particular offer.
   */
  private void initImageView(
      ImageView imageView, Offer offer) {
    // If the layout uses match_parent or wrap_content, these values are the negative constants,
    // not pixel sizes.
    ViewGroup.LayoutParams params = imageView.getLayoutParams();
    // Only the first thumbnail format is used. An empty format list throws
    // IndexOutOfBoundsException here.
    FrescoHelper.loadImage(offer.getOfferDetails().getThumbnailId(),
                           (String) offer.getOfferDetails().getThumbnailFormats().get(0),
                           params.width,
                           params.height,
                           imageView);
  }

  // View holder class for offer list
  private class ViewHolder {
    ImageView mImage;
    Button mSubscribeButton, mDetailButton;
    TextView mOverlayTag;
  }
}
