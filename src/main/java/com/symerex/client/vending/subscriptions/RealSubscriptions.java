package com.symerex.client.vending.subscriptions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.symerex.client.rest.CoreAPI;
import com.symerex.client.rest.CoreAPIv2;
import com.symerex.client.rest.data.CancelPostData;
import com.symerex.client.rest.data.DefaultConstants;
import com.symerex.client.rest.data.OfferData;
import com.symerex.client.rest.data.PurchasePostData;
import com.symerex.client.rest.data.PurchaseResponse;
import com.symerex.client.rest.data.PurchasedData;
import com.symerex.client.rest.data.PurchasedResponse;
import com.symerex.client.util.AuthDelegate;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.ServerClock;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.constants.VendingConstants;
import com.symerex.client.vending.db.VendingDataSource;
import com.symerex.client.vending.error.VendingException;
import com.symerex.client.vending.offers.OfferDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Single;
import rx.functions.Func1;
import rx.internal.operators.OperatorToObservableList;

/**
 * Tracks user subscription state. {@link #requestPurchased} must be called prior to making any other getter calls,
 * since thats what gets the information from the server.
 * 
 */
public class RealSubscriptions implements Subscriptions {

	private final Logger mLogger = LoggerFactory.getLogger(RealSubscriptions.class);
	// Server time in seconds of the last requestPurchased call.
	private long mGetPurchasedRequestTimeSec;
	// Details of the trial offers
	private List<OfferDetails> mTrialOfferDetails;
	private Context mContext;
	private CoreAPI mSecureCoreAPI;
	private CoreAPIv2 mSecureCoreAPIv2;
	private VendingDataSource mVendingDb;
	private String mProfileId;
	private boolean mIsPrepaid;
	private AuthDelegate mAuthDelegate;

	// Given the offer ID, get PurchaseDetails objects (current pay and in trial purchases)
	private HashMap<String, PurchasedDetails> mPurchasedDetailsMap;
	// List of skuIds of purchased offers
	List<String> mPurchasedSkuIds;
	// List of skuIds of pre-paid/scheduled for purchase offers
	List<String> mPrepaidSkuIds;
	// Map of expired trial purchased data
	private Map<String, PurchasedDetails> mExpiredTrialPurchasedDetailsMap;

	public RealSubscriptions(Context context, CoreAPI secureCoreAPI, CoreAPIv2 secureCoreAPIv2, String profileId,
			AuthDelegate authDelegate, boolean isPrepaid) {
		mContext = context;
		mSecureCoreAPI = secureCoreAPI;
		mSecureCoreAPIv2 = secureCoreAPIv2;
		mVendingDb = VendingDataSource.getInstance(context);
		mProfileId = profileId;
		mAuthDelegate = authDelegate;
		mIsPrepaid = isPrepaid;
		mPurchasedDetailsMap = new HashMap<>();
		mPurchasedSkuIds = new ArrayList<>();
		mPrepaidSkuIds = new ArrayList<>();
		mExpiredTrialPurchasedDetailsMap = new HashMap<>();
	}

	@Override
	public void setTrialOfferDetails(List<OfferDetails> trialOfferDetails) {
		mTrialOfferDetails = trialOfferDetails;
	}

	/**
	 * Kick off a background thread to get purchased info. Must be called prior to
	 * the other getters, otherwise the user is not considered as a subscriber.
	 * Notify the caller when coreapi call getPurchsed is finished
	 */
	@Override
	public void requestPurchased(final GetPurchasedCallback callback) {

		// Unix time in seconds
		mGetPurchasedRequestTimeSec = ServerClock.getInstance().getCurrentServerTimeMillis() / 1000;
		Thread requestPurchasedThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String scheduledPurchases = null;
				List<PurchasedData> listPurchased = null;
				RetrofitError requestPurchasedError = null;

				if (mIsPrepaid) {
					scheduledPurchases = VendingConstants.SCHEDULED_PURCHASES.INCLUDE.getValue();
				}
				// The stored CONTENT rows are read before the network call, so if the call fails
				// the maps are rebuilt from the last stored rows instead of being left empty.
				listPurchased = mVendingDb.getPurchases(VendingConstants.PURCHASE_TABLE.CONTENT.getValue());
				try {
					String purchaseType = VendingConstants.PURCHASE_TYPE.CONTENT.getValue();
					// get all non-expired CONTENT purchases
					PurchasedResponse purchased = mSecureCoreAPI.getPurchased(mAuthDelegate.getAuthTokenBearer(),
							mProfileId, purchaseType, null, null, scheduledPurchases);
					mLogger.info("got purchased offers");
					if (purchased != null && purchased.purchase_infos != null) {
						if (MobiUtil.isValid(listPurchased)) {
							mLogger.info("remove existing CONTENT purchases from db");
							// Old rows are removed only when some exist. The server list then
							// replaces them entirely, so an empty server list leaves the CONTENT
							// table and the purchased state empty.
							mVendingDb.removePurchases(VendingConstants.PURCHASE_TABLE.CONTENT.getValue());
						}
						listPurchased = purchased.purchase_infos;
						mVendingDb.insertPurchases(VendingConstants.PURCHASE_TABLE.CONTENT.toString(), listPurchased);
					}
				} catch (RetrofitError retrofitError) {
					// TODO: Bail out, or keep going?
					requestPurchasedError = retrofitError;
					mLogger.error("error getting CONTENT purchases: {}", retrofitError.getMessage());
				}
				// reset all purchased materials
				mPurchasedDetailsMap.clear();
				mPurchasedSkuIds.clear();
				mPrepaidSkuIds.clear();
				mExpiredTrialPurchasedDetailsMap.clear();
				// parse data in live and expired tables to create list of purchased offers/sku_ids
				if (MobiUtil.isValid(listPurchased)) {
					for (PurchasedData purchasedData : listPurchased) {
						mapPurchasedData(purchasedData);
					}
				}
				// check for MHD purchases only if they exist otherwise there is no call to v2/purchases
				// to save a network call and an empty response
				if (hasMhdOffer()) {
					// since we are doing network calls, the db may change while we are doing this,
					// copy the data out of the db, and work with the copy while the loop is running
					String PURCHASE_TYPE_MHD = VendingConstants.PURCHASE_TYPE.MHD.getValue();
					String PURCHASE_TABLE_MHD = VendingConstants.PURCHASE_TABLE.MHD.getValue();
					List<PurchasedData> mhdPurchasedData = mVendingDb.getPurchases(PURCHASE_TABLE_MHD);
					try {
						PurchasedResponse purchased = mSecureCoreAPI.getPurchased(mAuthDelegate.getAuthTokenBearer(),
								mProfileId, PURCHASE_TYPE_MHD, null, null, scheduledPurchases);
						if (purchased != null && purchased.purchase_infos != null) {
							if (mhdPurchasedData != null && !mhdPurchasedData.isEmpty()) {
								mLogger.info("remove existing MHD purchases from db");
								mVendingDb.removePurchases(PURCHASE_TABLE_MHD);
							}
							mVendingDb.insertPurchases(PURCHASE_TABLE_MHD, purchased.purchase_infos);

							// copy again the data from the db
							mhdPurchasedData = mVendingDb.getPurchases(PURCHASE_TABLE_MHD);
						}
					} catch (RetrofitError retrofitError) {
						requestPurchasedError = retrofitError;
						mLogger.error("error getting MHD purchases: {}", retrofitError.getMessage());
					}
					if (mhdPurchasedData != null) {
						for (PurchasedData purchasedMhdData : mhdPurchasedData) {
							PurchasedDetails purchasedDetails = new PurchasedDetails(purchasedMhdData);
							// for MHD purchased data, map its package offer id to purchase details
							OfferData offerData = mVendingDb.getOfferDetailsForId(purchasedDetails.getOfferId());
							
							String packageId = null;
							if (offerData != null) {
								packageId = offerData.getExtendedProperty("primary_offer");
							}
							// MHD entries are added after CONTENT entries. Where both resolve to
							// the same primary offer key, the MHD details replace the CONTENT
							// details.
							mPurchasedDetailsMap.put(MobiUtil.isValid(packageId) ? packageId : purchasedDetails
									.getOfferId(), purchasedDetails);
						}
					}
				}

				if (hasTrialOffer()) {
					// First, get all expired trials if any. They have status as expired
					List<PurchasedData> listExpiredPurchased = mVendingDb
							.getPurchases(VendingConstants.PURCHASE_TABLE.EXPIRED_TRIAL.getValue());
					try {
						String purchaseType = VendingConstants.PURCHASE_TYPE.CONTENT.getValue();
						PurchasedResponse purchased = mSecureCoreAPI.getPurchased(mAuthDelegate.getAuthTokenBearer(),
								mProfileId, purchaseType, getTrialOfferIds(),
								VendingConstants.EXPIRED_PURCHASES.INCLUDE.getValue(), scheduledPurchases);
						mLogger.info("got expired trial offers");
						if (purchased != null && purchased.purchase_infos != null) {
							if (listExpiredPurchased != null && !listExpiredPurchased.isEmpty()) {
								// make sure we have the latest version of expired trials from server
								mLogger.info("remove existing EXPIRED TRIAL purchases from db");
								mVendingDb.removePurchases(VendingConstants.PURCHASE_TABLE.EXPIRED_TRIAL.getValue());
							}
							mVendingDb.insertPurchases(VendingConstants.PURCHASE_TABLE.EXPIRED_TRIAL.toString(),
									purchased.purchase_infos);
							listExpiredPurchased = purchased.purchase_infos;
						}
					} catch (RetrofitError retrofitError) {
						requestPurchasedError = retrofitError;
						mLogger.error("error getting expired trial purchases: {}", retrofitError.getMessage());
					}
					if (listExpiredPurchased != null) {
						for (PurchasedData purchasedData : listExpiredPurchased) {
							// Only rows whose status is EXPIRED go into the expired trial map.
							// Trials that are still live arrive through the CONTENT call and are
							// already in mPurchasedDetailsMap.
							if (VendingConstants.PURCHASED_STATUS.EXPIRED.getValue().equalsIgnoreCase(purchasedData.status)) {
								PurchasedDetails purchasedDetails = new PurchasedDetails(purchasedData);
								mExpiredTrialPurchasedDetailsMap
										.put(purchasedDetails.getOfferId(), purchasedDetails);
							}
						}
					}
				}
				if (callback != null) {
					// Each of the three calls can fail independently, and the last error seen is
					// reported. Even on failure the maps have still been rebuilt from whatever the
					// database held.
					if (requestPurchasedError != null) {
						callback.onFailure(new VendingException(requestPurchasedError));
					} else {
						callback.onSuccess();
					}
				}
			}
		});
		requestPurchasedThread.setName("GetPurchasedOffersThread");
		requestPurchasedThread.start();
	}

	/**
	 * Builds the in-memory state for one purchase. The details are keyed by the offer's
	 * "primary_offer" property when it is set, otherwise by its own offer id. Their skus are added
	 * to the purchased list for ACTIVE or CANCELED and to the prepaid list for SCHEDULED. Any
	 * other status is recorded only in the details map.
	 */
	private void mapPurchasedData(PurchasedData purchasedData) {
		PurchasedDetails purchasedDetails = new PurchasedDetails(purchasedData);
		String offerId = purchasedDetails.getOfferId();
		// for Non-MHD purchased data, map its offer id to purchase details
		OfferData offerData = mVendingDb.getOfferDetailsForId(offerId);
		String packageId = null;
		if (offerData != null) {
			packageId = offerData.getExtendedProperty("primary_offer");
		}
		// Carry over has_trial from the details already mapped for the same primary offer.
		if (purchasedData.has_trial != true) {
			PurchasedDetails details = mPurchasedDetailsMap.get(packageId);
			if (details != null) {
				purchasedData.has_trial = details.getHasTrial();
			}
		}
		mPurchasedDetailsMap.put(MobiUtil.isValid(packageId) ? packageId : purchasedDetails.getOfferId(),
				purchasedDetails);
		// add purchased offers for each skuId of this purchased offer
		boolean inPurchaseTable = false;
		boolean inScheduledPurchaseTable = false;
		String status = purchasedDetails.getStatus();
		if (status.equalsIgnoreCase(VendingConstants.PURCHASED_STATUS.ACTIVE.getValue())
				|| status.equalsIgnoreCase(VendingConstants.PURCHASED_STATUS.CANCELED.getValue())) {
			inPurchaseTable = true;
		}

		if (status.equalsIgnoreCase(VendingConstants.PURCHASED_STATUS.SCHEDULED.getValue())) {
			inScheduledPurchaseTable = true;
		}
		List<String> purchasedSkuIds = purchasedDetails.getSkuIds();
		if (inPurchaseTable || inScheduledPurchaseTable) {
			if (MobiUtil.hasFirstItem(purchasedSkuIds)) {
				for (String skuId : purchasedSkuIds) {
					if (inPurchaseTable) {
						// Sku lists stay free of duplicates even when several purchases share a
						// sku.
						if (!mPurchasedSkuIds.contains(skuId)) {
							mPurchasedSkuIds.add(skuId);
						}
					} else {
						if (!mPrepaidSkuIds.contains(skuId)) {
							mPrepaidSkuIds.add(skuId);
						}
					}
				}
			}
		}
	}

	/**
	 * When an offer is cancelled, we manually set the status of its purchased details as
	 * cancelled, rather than waiting for the client to do a call to v2/purchase and refresh the data. This is better
	 * for the UI, so the user does not have to wait for the server calls, that take longer than the cancel call.
	 * 
	 * @param offerId the ID of the cancelled offer
	 */
	private void updateCancelledPurchaseData(String offerId) {
		// Only an entry stored under this exact offer id is marked. Entries keyed by their primary
		// offer are not found through a component offer id.
		PurchasedDetails purchases = mPurchasedDetailsMap.get(offerId);
		if (purchases != null) {
			purchases.markAsCancelled();
		}
	}

	/**
	 * Joins the trial offer ids with commas, for example "t1" and "t2" become "t1,t2". Returns
	 * null when no trial list was set.
	 */
	private String getTrialOfferIds() {
		String offerIds = null;
		if (mTrialOfferDetails != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mTrialOfferDetails.size(); ++i) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(mTrialOfferDetails.get(i).getOfferId());
			}
			offerIds = sb.toString();
		}
		return offerIds;
	}

	private boolean hasTrialOffer() {
		return MobiUtil.isValid(mTrialOfferDetails);
	}

	/**
	 * @return map of {offerId:PurchasedDetails} including live and expired purchases
	 */
	@Override
	public HashMap<String, PurchasedDetails> getAllPurchaseDetails() {
		// This returns the live map itself. It is cleared and refilled on every refresh, and it
		// does not contain the expired trial entries.
		return mPurchasedDetailsMap;
	}

	/**
	 * @return A Single for a map of {offerId:PurchasedDetails} fetched from the server
	 */
	@Override
	public Single<Map<String, PurchasedDetails>> getPurchaseDetailsSingle() {
		// Returns an empty map without any network call when no token or profile is available.
		if (mAuthDelegate.getAuthTokenBearer() == null || mProfileId == null) {
			return Single.just(Collections.<String, PurchasedDetails> emptyMap());
		}
		Observable<PurchasedResponse> contentSingle = getContentSingle();
		Observable<PurchasedResponse> mhdSingle = getMhdSingle();
		Observable<PurchasedResponse> expiredTrialSingle = getExpiredTrialSingle();

		// concat subscribes to the sources one after another, so responses arrive in CONTENT, MHD,
		// expired trial order.
		Observable<PurchasedResponse> merged = Observable.concat(contentSingle, mhdSingle, expiredTrialSingle);

		Observable<Map<String, PurchasedDetails>> map = merged.filter(new Func1<PurchasedResponse, Boolean>() {
			@Override
			public Boolean call(PurchasedResponse purchasedResponse) {
				// A null response is dropped instead of failing the whole result.
				return purchasedResponse != null;
			}
		}).lift(OperatorToObservableList.<PurchasedResponse> instance())
				.switchIfEmpty(Observable.just(Collections.<PurchasedResponse> emptyList()))
				.map(new Func1<List<PurchasedResponse>, Map<String, PurchasedDetails>>() {
					@Override
					public Map<String, PurchasedDetails> call(List<PurchasedResponse> pds) {
						Map<String, PurchasedDetails> purchasedDetailsMap = new HashMap<>();
						for (PurchasedResponse purchasedResponse : pds) {
							for (PurchasedData purchaseInfo : purchasedResponse.purchase_infos) {
								purchasedDetailsMap.put(purchaseInfo.offer_id, new PurchasedDetails(purchaseInfo));
							}
						}
						return purchasedDetailsMap;
					}
				});
		return map.toSingle();
	}

	private Observable<PurchasedResponse> getContentSingle() {
		String scheduledPurchases = null;

		if (mIsPrepaid) {
			scheduledPurchases = VendingConstants.SCHEDULED_PURCHASES.INCLUDE.getValue();
		}

		return mSecureCoreAPIv2.getPurchased(mAuthDelegate.getAuthTokenBearer(), mProfileId,
				VendingConstants.PURCHASE_TYPE.CONTENT.getValue(), null, null, scheduledPurchases);
	}

	private Observable<PurchasedResponse> getMhdSingle() {
		// No MHD offer in the catalog means no MHD request, and the empty source contributes
		// nothing to the list.
		if (!hasMhdOffer()) {
			return Observable.empty();
		}
		String scheduledPurchases = null;

		if (mIsPrepaid) {
			scheduledPurchases = VendingConstants.SCHEDULED_PURCHASES.INCLUDE.getValue();
		}

		String mhdPurchaseType = VendingConstants.PURCHASE_TYPE.MHD.getValue();
		return mSecureCoreAPIv2.getPurchased(mAuthDelegate.getAuthTokenBearer(), mProfileId,
				VendingConstants.PURCHASE_TYPE.MHD.getValue(), null, null, scheduledPurchases);

	}

	private Observable<PurchasedResponse> getExpiredTrialSingle() {
		// Without trial offers the expired trial request is skipped.
		if (!hasTrialOffer()) {
			return Observable.empty();
		}
		String scheduledPurchases = null;

		if (mIsPrepaid) {
			scheduledPurchases = VendingConstants.SCHEDULED_PURCHASES.INCLUDE.getValue();
		}

		return mSecureCoreAPIv2.getPurchased(mAuthDelegate.getAuthTokenBearer(), mProfileId,
				VendingConstants.PURCHASE_TYPE.CONTENT.getValue(), getTrialOfferIds(),
				VendingConstants.EXPIRED_PURCHASES.INCLUDE.getValue(), scheduledPurchases);
	}

	/**
	 * Return the purchase details associated with offerId
	 * 
	 * @param offerId
	 * @return Null if offerId is empty, invalid, or not in the purchased list. The PurchaseDetails object otherwise. If
	 *         offerId is for an active or cancelled subscription, subscription details will be returned.
	 */
	@Override
	public PurchasedDetails getPurchasedDetails(String offerId) {
		PurchasedDetails purchasedDetails = null;

		if (MobiUtil.isValid(offerId)) {
			// Live purchases take precedence over expired trials under the same key. Keys may be
			// primary offer ids, as set by mapPurchasedData.
			if (mPurchasedDetailsMap.containsKey(offerId)) {
				purchasedDetails = mPurchasedDetailsMap.get(offerId);
			} else {
				// For expired trials, look up the offerId in the expired trial map
				if (mExpiredTrialPurchasedDetailsMap.containsKey(offerId)) {
					purchasedDetails = mExpiredTrialPurchasedDetailsMap.get(offerId);
				}
			}
		}
		return purchasedDetails;
	}

	/**
	 * Get the first skuId, if any, that has a current subscription
	 * 
	 * @param skuIds A List of skuIds whose subscription status to check
	 * @return If empty or null is passed in, null is returned, if not empty and none of the skuIds are in the active or
	 *         cancelled subscriptions, null is returned, otherwise the first skuId found to be active or cancelled is
	 *         returned
	 */
	@Override
	public String getPurchasedSkuId(List<String> skuIds) {
		// Matching is exact and case-sensitive. The result follows the order of the caller's list,
		// not the order of purchases.
		if (MobiUtil.isEmpty(mPurchasedSkuIds) || MobiUtil.isEmpty(skuIds)) {
			return null;
		}
		for (String skuId : skuIds) {
			if (mPurchasedSkuIds.contains(skuId)) {
				return skuId;
			}
		}
		return null;
	}

	/**
	 * Get the first skuId, if any, that is pre-paid/scheduled for purchase
	 * 
	 * @param skuIds A List of skuIds whose subscription status to check
	 * @return If empty or null is passed in, null is returned, if not empty and none of the skuIds are in the
	 *         scheduled subscriptions, null is returned, otherwise the first skuId found to be scheduled is returned
	 */
	@Override
	public String getPrepaidSkuId(List<String> skuIds) {
		// Same rule as getPurchasedSkuId, applied to the scheduled/prepaid skus.
		if (MobiUtil.isEmpty(mPrepaidSkuIds) || MobiUtil.isEmpty(skuIds)) {
			return null;
		}
		for (String skuId : skuIds) {
			if (mPrepaidSkuIds.contains(skuId)) {
				return skuId;
			}
		}
		return null;
	}

	/**
	 * Get the list of offer Ids that have the indicated sKu ID
	 * 
	 * @param skuId A skuId whose subscription status to find
	 * @return If an invalid or null is passed in, an empty list is returned, otherwise the list of offerIds with the
	 *         indicated skuId are returned, or an empty list if no subscription exist with that skuId
	 */
	@Override
	public List<String> getPurchasedOfferIds(String skuId) {
		List<String> purchasedOffers = new ArrayList<>();

		for (PurchasedDetails purchases : mPurchasedDetailsMap.values()) {
			List<String> skuIds = purchases.getSkuIds();
			for (String s : skuIds) {
				// The comparison here ignores case, unlike getPurchasedSkuId. A null skuId never
				// matches and yields an empty list.
				if (s.equalsIgnoreCase(skuId)) { // match found in purchased skus
					// The offer id comes from the details, not from the map key, so it can differ
					// from the primary offer key used there.
					purchasedOffers.add(purchases.getOfferId());
					break;
				}
			}
		}
		return purchasedOffers;
	}

	@Override
	public void purchase(String offerId, TransactionCallback callback) {
		purchase(offerId, null, callback);
	}

	/**
	 * Initiate a network call via a separate thread to purchase the item identified by offerId
	 * 
	 * @param offerId The id of the offer to be purchased
	 * @param mrcDate schedule date
	 * @param callback Notify the caller with result of failure or success
	 */
	@Override
	public void purchase(final String offerId, final String mrcDate, final TransactionCallback callback) {
		// A null offerId fails synchronously on the caller's thread, and no thread is started.
		if (offerId == null) {
			if (callback != null) {
				callback.onFailure(new VendingException(null, null, "Null offerId parameter"));
			}
		} else {
			Thread requestPurchaseThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Refresh the purchased table first
						requestPurchased(new GetPurchasedCallback() {
							@Override
							public void onSuccess() {
								mLogger.info("refreshed purchased offers before purchasing offer: now start purchasing");
								try {
									PurchaseResponse purchaseResp = mSecureCoreAPI.purchase(mAuthDelegate
											.getAuthTokenBearer(), new PurchasePostData(offerId, mrcDate), mProfileId,
											"default");
									mLogger.info("purchased offer {}, getting purchased", offerId);
									// A non-empty mrcDate produces a SCHEDULED status.
									// mapPurchasedData then files the offer's skus under prepaid
									// rather than purchased.
									PurchasedData purchasedData = convertPurchaseResponse(purchaseResp, mrcDate,
											offerId);
									if (purchasedData != null) {
										// The in-memory maps are updated right away, so getters
										// reflect the new purchase without waiting for another
										// refresh.
										addPurchaseData(purchasedData, offerId);
										
										// Notify the subscribing applications that subscription state changed.
										Intent intent = new Intent("com.symerex.vending.SUBSCRIPTION_CHANGED");
										LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
										
										if(callback != null){
											callback.onSuccess();
										}
									}
								} catch (RetrofitError retrofitError) {
									if (callback != null) {
										callback.onFailure(new VendingException(retrofitError));
									}
									mLogger.error("error purchasing offer: {}", retrofitError.getMessage());
								}
							}

							@Override
							public void onFailure(VendingException exception) {
								mLogger.warn("Unable to refresh purchased table before purchasing offer: {}", exception != null ? exception.getErrorMessage() : "");
								// Notify the subscribing applications that subscription state changed.
								Intent intent = new Intent("com.symerex.vending.SUBSCRIPTION_CHANGED");
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
								
								if(callback != null){
									callback.onFailure(exception);
								}
							}
						});
					} catch (RetrofitError retrofitError) {
						if (callback != null) {
							callback.onFailure(new VendingException(retrofitError));
						}
						mLogger.error("error purchasing offer: {}", retrofitError.getMessage());
					}
				}
			});
			requestPurchaseThread.setName("PurchaseOfferThread");
			requestPurchaseThread.start();
		}
	}

	/**
	 * Initiate a network call via a separate thread to cancel the item identified by offerId
	 * 
	 * @param offerId The id of the offer to be cancelled
	 * @param callback Notify the caller with result of failure or success
	*/
	@Override
	public void cancel(final String offerId, final TransactionCallback callback) {
		if (offerId == null) {
			if (callback != null) {
				callback.onFailure(new VendingException(null, null, "Null offerId parameter"));
			}
		} else {
			Thread requestCancelThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Refresh the purchased table first
						requestPurchased(new GetPurchasedCallback() {
							@Override
							public void onSuccess() {
								mLogger.info("refreshed purchased offers before cancelling offer");
								try {
									mSecureCoreAPI.cancel(mAuthDelegate.getAuthTokenBearer(), new CancelPostData(
											offerId), mProfileId, "default");
									mLogger.info("cancelled offer {}, getting purchased", offerId);
									// The database rows for the offer are deleted, but its
									// in-memory details are kept and marked cancelled. A CANCELED
									// status still counts as purchased in mPurchasedSkuIds.
									removePurchaseData(offerId);
									updateCancelledPurchaseData(offerId);
									// Notify the subscribing applications that subscription state changed.
									Intent intent = new Intent("com.symerex.vending.SUBSCRIPTION_CHANGED");
									LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
									
									if (callback != null) {
										callback.onSuccess();
									}

								} catch (RetrofitError retrofitError) {
									mLogger.error("error cancelling offer: {}", retrofitError.getMessage());
									if (callback != null) {
										callback.onFailure(new VendingException(retrofitError));
									}
								}
							}

							@Override
							public void onFailure(VendingException exception) {
								mLogger.warn("Unable to refresh purchased table before cancelling offer: {}", exception != null ? exception.getErrorMessage() : "");
								// Notify the subscribing applications that subscription state changed.
								Intent intent = new Intent("com.symerex.vending.SUBSCRIPTION_CHANGED");
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
								
								if (callback != null) {
									callback.onFailure(exception);
								}
							}
						});
					} catch (RetrofitError retrofitError) {
						mLogger.error("error cancelling offer: {}", retrofitError.getMessage());
						if (callback != null) {
							callback.onFailure(new VendingException(retrofitError));
						}
					}
				}
			});
			requestCancelThread.setName("CancelOfferThread");
			requestCancelThread.start();
		}
	}

	/**
	 * Returns the time in seconds of when getPurchased was called to refresh subscription status.
	 * 
	 * @return time in second of the last request
	 */
	@Override
	public long getPurchasedRequestTimeSec() {
		return mGetPurchasedRequestTimeSec;
	}

	/**
	 * Reads the shared VendingManager offer catalog. With no catalog loaded this returns false,
	 * and the MHD request is skipped.
	 */
	private boolean hasMhdOffer() {
		boolean hasMhdOffer = false;
		Map<String, OfferDetails> offerList = VendingManager.getInstance().getAllOfferDetails();
		if (offerList == null || offerList.size() == 0) {
			return hasMhdOffer;
		}

		String purchasedType = VendingConstants.PURCHASE_TYPE.MHD.getValue();
		for (OfferDetails offerDetails : offerList.values()) {
			if (purchasedType.equals(offerDetails.getPurchaseType())) {
				hasMhdOffer = true;
				break;
			}
		}
		return hasMhdOffer;
	}

	/**
	 * Check whether the given offer is a package offer for MHD.
	 * 
	 * @param offerId the package offer ID
	 * @return true if the given offerId is a package offer of type MHD
	 */
	private boolean isMhdOffer(String offerId) {
		boolean returnMhd = false;
		Map<String, OfferDetails> offerList = VendingManager.getInstance().getAllOfferDetails();
		if (offerList == null || offerList.size() == 0) {
			return returnMhd;
		}

		String purchaseType = VendingConstants.PURCHASE_TYPE.MHD.getValue();
		// Only a direct catalog entry for this offer id is checked. An offer missing from the
		// catalog is treated as non-MHD and stored in the CONTENT table.
		OfferDetails details = offerList.get(offerId);
		if (details != null && purchaseType.equals(details.getPurchaseType())) {
			returnMhd = true;
		}
		return returnMhd;
	}

	/**
	 * Create a PurchasedData entity based on purchaseResponse
	 * 
	 * @param purchaseResponse The PurchaseResponse from V.2.0 purchase
	 * @param mrcStartTime Start time in seconds of schedule purchases
	 * @param offerId offer_id of purchased offer
	 * @return PurchasedData
	 */
	private PurchasedData convertPurchaseResponse(PurchaseResponse purchaseResponse, String mrcStartTime, String offerId) {
		PurchasedData purchasedData = null;

		if (purchaseResponse == null) {
			return purchasedData;
		}

		purchasedData = new PurchasedData();
		// The response id must be numeric for Long.parseLong.
		purchasedData.id = Long.parseLong(purchaseResponse.id);
		purchasedData.type = purchaseResponse.type;
		purchasedData.status = MobiUtil.isValid(mrcStartTime) ? VendingConstants.PURCHASED_STATUS.SCHEDULED.getValue() : VendingConstants.PURCHASED_STATUS.ACTIVE.getValue();
		purchasedData.offer_id = offerId;
		List<OfferData> offerDataList = mVendingDb.getOfferData(offerId);
		if (MobiUtil.isValid(offerDataList)) {
			// Skus accumulate across all offer rows, while offer_type and has_trial end up taken
			// from the last row.
			for (OfferData offerData : offerDataList) {
				purchasedData.sku_ids.addAll(offerData.sku);
				purchasedData.offer_type = offerData.offer_type;
				if (MobiUtil.isValid(offerData.billing.trial_info.trial_type)) {
					purchasedData.has_trial = true;
				} else {
					purchasedData.has_trial = false;
				}
			}
		} else { // no offer info is available
			purchasedData.sku_ids = new ArrayList<>();
			purchasedData.offer_type = "";
			purchasedData.has_trial = false;
		}
		purchasedData.created_time = purchaseResponse.created_time;
		// The duration and time fields are not in the purchase response. They hold the default
		// value until the next refresh replaces this row with server data.
		purchasedData.remaining_duration = DefaultConstants.LONG_VALUE;
		purchasedData.trial_remaining_duration = DefaultConstants.LONG_VALUE;
		purchasedData.trial_start_time = DefaultConstants.LONG_VALUE;
		purchasedData.trial_end_time = DefaultConstants.LONG_VALUE;
		purchasedData.scheduled_start_time = DefaultConstants.LONG_VALUE;
		return purchasedData;
	}

	/**
	 * Add purchasedData into the local db
	 * 
	 * @param purchasedData The object should be persisted
	 * @param offerId The offer_id from which purchasedData is generated
	 */
	private void addPurchaseData(PurchasedData purchasedData, String offerId) {
		String purchaseTable = VendingConstants.PURCHASE_TABLE.CONTENT.getValue();
		String purchaseTableMhd = VendingConstants.PURCHASE_TABLE.MHD.getValue();
		// The purchase is mapped into memory before it is persisted. The table is chosen by
		// catalog purchase type: MHD offers go to the MHD table, all others to CONTENT.
		mapPurchasedData(purchasedData);
		String purchaseType = isMhdOffer(offerId) ? purchaseTableMhd : purchaseTable;
		mVendingDb.insertPurchase(purchaseType, purchasedData);
	}

	/**
	 * Remove the offer data from all locations it may be stored
	 * 
	 * @param offerId The offerId which should be removed from local cache
	 */
	private void removePurchaseData(String offerId) {
		mVendingDb.removePurchaseDataByOfferId(offerId);
	}
}
