/*
 * Singleton facade that joins an offer catalog with the signed-in user's purchases and prepaid
 * billing state. init puts it in anonymous mode, using Offers for the catalog and
 * EmptySubscriptions for purchases. onUserSignInStatusChanged then swaps in RealSubscriptions
 * bound to the secure APIs, so it must come after init. Refresh calls load offers first and then
 * always request purchases; the outcome goes once to a pending InitCallback, or else out as a
 * local broadcast. Query methods build Offer objects on demand from OfferDetails plus
 * PurchasedDetails, while prepaid billing details are fetched on background threads into a static
 * field that the gating methods read.
 */
package com.symerex.client.vending;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.symerex.client.rest.CoreAPI;
import com.symerex.client.rest.CoreAPIv2;
import com.symerex.client.rest.data.PrepaidBillingDetailsData;
import com.symerex.client.rest.data.RelatedOffer;
import com.symerex.client.rest.data.RelatedOfferDetail;
import com.symerex.client.rest.data.RelatedOffersResponse;
import com.symerex.client.rest.data.UpdateAdvancedPaymentPostData;
import com.symerex.client.util.AuthDelegate;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.vending.constants.VendingConstants;
import com.symerex.client.vending.db.VendingDataSource;
import com.symerex.client.vending.error.VendingException;
import com.symerex.client.vending.offers.OfferDetails;
import com.symerex.client.vending.offers.Offers;
import com.symerex.client.vending.offers.RawOffer;
import com.symerex.client.vending.subscriptions.EmptySubscriptions;
import com.symerex.client.vending.subscriptions.GetPurchasesCallback;
import com.symerex.client.vending.subscriptions.PurchasedDetails;
import com.symerex.client.vending.subscriptions.RealSubscriptions;
import com.symerex.client.vending.subscriptions.Subscriptions;
import com.symerex.client.vending.subscriptions.TransactionCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

import rx.Single;
import rx.functions.Func1;

public class VendingManager {
    private final Logger mLogger = LoggerFactory.getLogger(this.getClass());

    /**
     * Created lazily by getInstance; the static fields below are shared by that single instance
     * and keep their values until the next init or sign-in change replaces them.
     */
    private static VendingManager mInstance = null;
    private static Context mAppContext;
    private static Offers mOffers;
    private static Subscriptions mSubscriptions;
    /**
     * Callback waiting for the first refresh outcome; it is set to null after it fires, so every
     * later outcome is delivered as a SUBSCRIPTION_CHANGED broadcast instead.
     */
    private static InitCallback mInitCallback;

    private AuthDelegate mAuthDelegate;
    private CoreAPI mCoreAPI;
    private CoreAPI mSecureCoreAPI;
    private CoreAPIv2 mCoreAPIv2;
    private CoreAPIv2 mSecureCoreAPIv2;

    private boolean mIsAnonymousMode;
    private String mProfileId;
    private boolean mIsPrepaid;
    /**
     * Null until a prepaid fetch succeeds, and reset to null by init, by sign-out and by any
     * failed fetch; every reader treats null as "no billing information".
     */
    private static PrepaidBillingDetailsData mBillingDetails;
    /**
     * Filled only by parseGhostedPacks; init does not clear it, so a value from an earlier init
     * stays when the new JSON is absent or fails to parse.
     */
    private GhostedPacks mGhostedPacks;

    public enum PurchaseStatus {
        PURCHASED, NOT_PURCHASED, WAS_PREPAID
    }

    public enum ErrorType {
        GENERIC_ERROR, NETWORK_ERROR, SERVER_ERROR
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static VendingManager getInstance() {
        if(mInstance == null) {
            mInstance = new VendingManager();
        }
        
        return mInstance;
    }
    

    /**
     * Initializes the VendingLibrary in the Anonymous Mode. 
     */
    public void init(Context iContext, CoreAPI iCoreAPI, CoreAPI iSecureCoreAPI, CoreAPIv2 iCoreAPIv2, CoreAPIv2 iSecureCoreAPIv2,
            String iGhostedPacksJSON, InitCallback iInitCallback, boolean iIsPrepaid) {
        
        // With no core API, init reports to a callback still pending from an earlier call rather
        // than to iInitCallback, and it leaves all existing state as it was.
        if (iCoreAPI == null) {
            if (mInitCallback != null) {
                VendingException e = new VendingException("42", "Core api is null", "");
                mInitCallback.onFailure(e);
                mInitCallback = null;
            }

            return;
        }
        
        // Resets to anonymous mode: no profile, no auth, and empty subscriptions until
        // onUserSignInStatusChanged reports a sign-in.
        mProfileId = null;
        mAuthDelegate = null;
        mIsAnonymousMode = true;
        mAppContext = iContext;
        mCoreAPI = iCoreAPI;
        mSecureCoreAPI = iSecureCoreAPI;
        mCoreAPIv2 = iCoreAPIv2;
        mSecureCoreAPIv2 = iSecureCoreAPIv2;
        mOffers = new Offers(iContext, mCoreAPI);
        mIsPrepaid = iIsPrepaid;
        mSubscriptions = new EmptySubscriptions();
        // init itself loads nothing; the stored callback fires only when a later
        // refreshDataOnSignIn or refreshSubscriptions finishes its purchase request.
        mInitCallback = iInitCallback;

        if (MobiUtil.isValid(iGhostedPacksJSON)) {
            parseGhostedPacks(iGhostedPacksJSON);
        }
        
        mBillingDetails = null;
    }

    /**
     * RealSubscriptions is built from mAppContext and the secure APIs stored by init, so init has
     * to run first. Signing out also drops billing details, so the prepaid gates fall back to
     * their no-details results.
     */
    public void onUserSignInStatusChanged(boolean iIsSignedIn, String iProfileId, AuthDelegate iAuthDelegate) {
        mIsAnonymousMode = !iIsSignedIn;
        mAuthDelegate = iAuthDelegate;
        mProfileId = iProfileId;
            
        if (iIsSignedIn) {
            mSubscriptions = new RealSubscriptions(mAppContext, mSecureCoreAPI, mSecureCoreAPIv2, mProfileId, mAuthDelegate, mIsPrepaid);
        } else {
            mSubscriptions = new EmptySubscriptions();
            mBillingDetails = null;
        }
    }
    
    /**
     * For prepaid, the billing fetch runs first on its own thread and starts the offer refresh
     * from its finally block. The refresh therefore still happens when the fetch fails, and the
     * InitCallback fires from a later step of that chain.
     */
    public void refreshDataOnSignIn(final List<RawOffer> iRawOffers, InitCallback iInitCallback) {
        mInitCallback = iInitCallback;
        
        if (mIsPrepaid) {
            Runnable forceRefreshSubscriptionsRunnable = new Runnable() {
                @Override
                public void run() {
                    forceRefreshSubscriptions(iRawOffers);
                }
            };
            
            updatePrepaidBillingDetails(forceRefreshSubscriptionsRunnable);
        } else {
            forceRefreshSubscriptions(iRawOffers);
        }
    }
    
    /**
     * Uses forceRequestOffers, whereas refreshSubscriptions uses requestOffers; if mOffers is null
     * nothing is requested and a pending InitCallback is never called.
     */
    private void forceRefreshSubscriptions(List<RawOffer> iRawOffers) {
        if (mOffers == null) {
            mLogger.warn("RefreshSubscriptions mOffers is null ");
        } else {
            mOffers.forceRequestOffers(iRawOffers, requestOffersCallback());
        }
    }
    
    /**
     * Updates the offers and then the current subscriptions. When no init callback is pending, the caller
     * is notified through a local broadcast of "com.symerex.vending.SUBSCRIPTION_CHANGED".
     */
    public void refreshSubscriptions(List<RawOffer> iRawOffers) {
        if (mOffers == null) {
            mLogger.warn(" refreshSubscriptions mOffers is null ");
        } else {
            mOffers.requestOffers(iRawOffers, requestOffersCallback());
        }
    }
    
    /**
     * Both outcomes lead to requestPurchased, so a failed offer fetch still refreshes purchases;
     * the error string is dropped.
     */
    private Offers.GetOffersCallback requestOffersCallback() {
        Offers.GetOffersCallback callback = new Offers.GetOffersCallback() {
            @Override
            public void onSuccess() {
                requestPurchased();
            }

            @Override
            public void onFailure(String iError) {
                requestPurchased();
            }
        };
        
        return callback;
    }

    /**
     * True once an init call got past its null-API check; it says nothing about whether offers or
     * purchases have loaded.
     */
    public boolean isInitialized() {
        return mCoreAPI != null && mAppContext != null;
    }
    
    public boolean isAnonymousMode() {
        return mIsAnonymousMode;
    }
    
    /**
     * The fetch runs on a new thread, and iFinishedCallback runs on that thread from finally, even
     * after the return in catch. If mAuthDelegate is null, for example before sign-in, the call
     * throws, the details become null and the callback still runs.
     */
    public void updatePrepaidBillingDetails(final Runnable iFinishedCallback) {
        Thread prepaidBillingDetailsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mBillingDetails = mSecureCoreAPI.getPrepaidBillingDetails(mAuthDelegate.getAuthTokenBearer(), mProfileId);
                }
                catch(Exception e) {
                    mBillingDetails = null;
                    mLogger.warn("VendingManager, updatePrepaidBillingDetails(), Exception! mSecureCoreAPI={}, mAuthDelegate={}, mProfileId={}", 
                            mSecureCoreAPI, mAuthDelegate, mProfileId);
                    return;
                } finally {
                    iFinishedCallback.run();
                }
            }
        });

        prepaidBillingDetailsThread.setName("PrepaidBillingDetailsThread");
        prepaidBillingDetailsThread.start();
    }

    /**
     * Runs on its own thread and calls the callback from that thread; only RetrofitError is turned
     * into a VendingException for onFailure.
     */
    public void cancelAdvancedPayment(final TransactionCallback callback) {
        Thread cancelAdvancedPayment = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    mSecureCoreAPI.updateAdvancedPayments(mAuthDelegate.getAuthTokenBearer(), new UpdateAdvancedPaymentPostData("D"), mProfileId,
                            "default");
                    callback.onSuccess();
                }
                catch(RetrofitError e) {
                    callback.onFailure(new VendingException(e));
                }
            }
        });

        cancelAdvancedPayment.setName("cancelAdvancedPayment");
        cancelAdvancedPayment.start();
    }
    
    /**
     * Uses a default Gson, so JSON keys must match the GhostedPacks field names; on a syntax error
     * only a debug line is logged and mGhostedPacks keeps its previous value.
     */
    private void parseGhostedPacks(String iGhostedPacksJSON) {
        try {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            mGhostedPacks = gson.fromJson(iGhostedPacksJSON, GhostedPacks.class);
        } catch (JsonSyntaxException e) {
            mLogger.debug("Ghosted packs parsing failed!");
        }
    }

    private void requestPurchased() {
        // Trial offers from the current catalog are handed over before the request, so the
        // subscription layer works with the latest catalog.
        mSubscriptions.setTrialOfferDetails(mOffers.getTrialOffers());
        mSubscriptions.requestPurchased(new Subscriptions.GetPurchasedCallback() {

            @Override
            public void onSuccess() {
                // Success and failure both clear the pending callback after one call. Without a
                // pending callback both send the same broadcast, so listeners must re-read state
                // rather than assume success.
                if (mInitCallback != null) {
                    mInitCallback.onSuccess();
                    mInitCallback = null;
                } else {
                    Intent intent = new Intent("com.symerex.vending." + "SUBSCRIPTION_CHANGED");
                    LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure(VendingException iError) {

                if (mInitCallback != null) {
                    mInitCallback.onFailure(iError);
                    mInitCallback = null;
                } else {
                    Intent intent = new Intent("com.symerex.vending." + "SUBSCRIPTION_CHANGED");
                    LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
                }
            }
        });

    }

    /**
     * Updates the list of offers purchased by this app user and passes the purchase details to the callback.
     */
    public void getAllPurchases(final GetPurchasesCallback iCallback) {
        // This path never touches mInitCallback. On success it broadcasts first and then passes
        // the full purchase-details map to iCallback.
        if (mSubscriptions != null) {
            mSubscriptions.requestPurchased(new Subscriptions.GetPurchasedCallback() {

                @Override
                public void onSuccess() {
                    Intent intent = new Intent("com.symerex.vending." + "SUBSCRIPTION_CHANGED");
                    LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

                    iCallback.onSuccess(mSubscriptions.getAllPurchaseDetails());
                }

                @Override
                public void onFailure(VendingException iError) {
                    iCallback.onFailure(iError);
                }
            });
        } else {
            mLogger.warn("VendingLibrary, getAllPurchases: mSubscriptions is null!");
            iCallback.onFailure(new VendingException(VendingManager.ErrorType.GENERIC_ERROR, "mSubscriptions is null!"));
        }
    }

    public Collection<PurchasedDetails> getAllPurchases() {
        // Returns the values of the purchase-details map, or an empty list when no subscriptions
        // object exists yet.
        return mSubscriptions != null ? mSubscriptions.getAllPurchaseDetails().values() : Collections.<PurchasedDetails> emptyList();
    }

    /**
     * Result is keyed by offer id. The catalog map's monitor is held while iterating, and offer
     * ids that getOffer cannot resolve are skipped.
     */
    public HashMap<String, Offer> getOffers() {
        HashMap<String, Offer> offers = new HashMap<String, Offer>();

        Map<String, OfferDetails> offerDetailsMap = getAllOfferDetails();
        if (offerDetailsMap != null) {
            synchronized (offerDetailsMap) {
                Iterator<String> offerIdIT = offerDetailsMap.keySet().iterator();
                String offerId;
                Offer offer;

                while (offerIdIT.hasNext()) {
                    offerId = offerIdIT.next();
                    offer = getOffer(offerId);

                    if (offer != null) {
                        offers.put(offerId, offer);
                    }
                }
            }
        }

        return offers;
    }

    public List<Offer> getSortedOffers() {
        List<Offer> offers = new ArrayList<Offer>();

        Map<String, OfferDetails> offerDetailsMap = getAllOfferDetails();
        if (offerDetailsMap != null) {
            Iterator<String> offerIdIT = offerDetailsMap.keySet().iterator();
            String offerId;
            Offer offer;

            while (offerIdIT.hasNext()) {
                offerId = offerIdIT.next();
                offer = getOffer(offerId);

                if (offer != null) {
                    offers.add(offer);
                }
            }
        }

        // Ascending display position; for example, positions 3, 1 and 2 come out as 1, 2, 3.
        // Collections.sort is stable, so equal positions keep the map's iteration order.
        Collections.sort(offers, new Comparator<Offer>() {
            @Override
            public int compare(Offer lOffer, Offer rOffer) {
                long l = lOffer.getOfferDetails().getDisplayPosition();
                long r = rOffer.getOfferDetails().getDisplayPosition();

                return l < r ? -1 : (l == r ? 0 : 1);
            }
        });

        return offers;
    }

    /**
     * Returns null, not an empty map, when offers are not set up; callers in this class check for
     * null before iterating.
     */
    public Map<String, OfferDetails> getAllOfferDetails() {
        Map<String, OfferDetails> offerDetails = null;
        if (mOffers != null) {
            offerDetails = mOffers.getOfferDetails();
        }
        return offerDetails;
    }

    /**
     * Returns null for a null id or an id missing from the catalog. Otherwise a new Offer is built
     * on each call, with null purchased details and a request time of -1 when no subscriptions
     * object exists.
     */
    public Offer getOffer(String iOfferId) {
        Offer offer = null;
        if (iOfferId != null) {
            OfferDetails offerDetails = null;
            PurchasedDetails purchasedDetails = null;
            long requestPurchasedTime = -1;

            if (mOffers != null) {
                offerDetails = mOffers.getOfferDetailsById(iOfferId);
            }

            if (offerDetails != null) {
                if (mSubscriptions != null) {
                    purchasedDetails = mSubscriptions.getPurchasedDetails(iOfferId);
                    requestPurchasedTime = mSubscriptions.getPurchasedRequestTimeSec();
                }

                offer = new Offer(offerDetails, purchasedDetails, requestPurchasedTime);
            }
        }

        return offer;
    }

    /**
     * Returns the purchase status of the offers that contain the given SkuIds.
     */
    public PurchaseStatus getPurchaseStatusBySkuIds(List<String> iSkus) {
        // Purchased wins over prepaid: if one SKU is purchased and another was prepaid, the result
        // is PURCHASED. The NOT_PURCHASED result means neither lookup found a SKU.
        if(getPurchasedSkuId(iSkus) != null) {
            return PurchaseStatus.PURCHASED;
        } else if(getPrepaidSkuId(iSkus) != null) {                    
            return PurchaseStatus.WAS_PREPAID;
        }
        return PurchaseStatus.NOT_PURCHASED;
    }
    
    /**
     * Check whether the user has purchased a offer that contains the given SkuId.
     */
    public boolean isPurchasedBySkuIds(List<String> iSkus) {
       return getPurchaseStatusBySkuIds(iSkus) == PurchaseStatus.PURCHASED;
    }

    /**
     * Get a free or purchased SkuId.
     * @return null if not purchased.
     */
    public String getPurchasedSkuId(List<String> iSkus) {
        // A free SKU from the catalog is checked first, so free offers count as purchased even in
        // anonymous mode with EmptySubscriptions.
        String rtn = null;
        if (mOffers != null) {
            rtn = mOffers.getFreeSkuId(iSkus);

        }

        if (rtn == null) {
            if (mSubscriptions != null) {
                rtn = mSubscriptions.getPurchasedSkuId(iSkus);
            }
        }

        return rtn;
    }

    /**
     * Get a prepaid SkuId.
     * @return null if not purchased.
     */
    public String getPrepaidSkuId(List<String> iSkus) {
        String rtn = null;
        if (mSubscriptions != null) {
            rtn = mSubscriptions.getPrepaidSkuId(iSkus);
        }

        return rtn;
    }
    
    /**
     * Get list of offers based on a sku 
     * @param iPurchased true: find purchased, false: not purchased
     * @return list will be empty if none found
     */
    public List<OfferDetails> getOfferDetailsBySkuIds(List<String> iSkus, boolean iPurchased) {

        // Keeps catalog offers whose purchased flag equals iPurchased and that
        // checkOfferDetailsContainsSkuIds accepts for iSkus. A null iSkus or a missing catalog
        // gives an empty list.
        List<OfferDetails> oList = new ArrayList<OfferDetails>();
        Map<String, OfferDetails> offerDetailsMap = null;
        if (mOffers != null) {
            offerDetailsMap = mOffers.getOfferDetails();
         }

        if (offerDetailsMap != null && iSkus != null){        
            synchronized (offerDetailsMap){
                Iterator<String> offerIdIT = offerDetailsMap.keySet().iterator();
                String offerId;
                Offer offer;
    
                while (offerIdIT.hasNext()) {
                    offerId = offerIdIT.next();
                    offer = getOffer(offerId);
    
                    if (offer != null && offer.isPurchased() == iPurchased &&
                            mOffers.checkOfferDetailsContainsSkuIds( offer.getOfferDetails(), iSkus)) {
                        oList.add(offer.getOfferDetails());
                    }
                }
            }
        }

        return oList;
    }

    public Single<Map<String, List<String>>> requestRelatedOffersSingle(List<String> offerIds) {
    	// Offer ids are joined into one CSV query value, and the response is mapped to offer id →
    	// related offer ids in response order.
    	return mCoreAPIv2.getRelatedOffers(MobiUtil.listToCSV(offerIds)).
                map(new Func1<RelatedOffersResponse, Map<String, List<String>>>() {
            @Override
            public Map<String, List<String>> call(RelatedOffersResponse iRelatedOffers) {
                // A null response gives an empty map; if the same offer_id appears twice, the
                // later entry replaces the earlier one.
                Map<String, List<String>> offersMap = new HashMap<String, List<String>>();

                if (iRelatedOffers != null) {
                    for (RelatedOffer offer : iRelatedOffers.related_offers) {
                        List<String> relatedOffers = new ArrayList<String>();
                        for (RelatedOfferDetail offerDetail : offer.related_offer_details) {
                            relatedOffers.add(offerDetail.related_offer_id);
                        }

                        offersMap.put(offer.offer_id, relatedOffers);
                    }
                }

                return offersMap;
            }
        }).toSingle();
    }

    /**
     * Requests the purchased details of the user's offers.
     *
     * @return Map of offers containing their respective purchased details
     */
    public Single<Map<String, PurchasedDetails>> requestPurchasedDetailsSingle() {
        // Calls mSubscriptions without the null check the purchase methods use, so it needs init
        // to have run.
        return mSubscriptions.getPurchaseDetailsSingle();
    }

    public void purchase(final String iOfferId, final TransactionCallback iCallback) {
        
        // mSubscriptions is null only before the first successful init; the failure carries no
        // code or type, only the message.
        if (mSubscriptions == null) {
            if (iCallback != null) {
                iCallback.onFailure(new VendingException(null, null, "Vending library not initialized"));
            }

            return;
        }
        mSubscriptions.purchase(iOfferId, iCallback);
    }
    
    public void prepaidPurchase(final String iOfferId, boolean iIsUpsell, final TransactionCallback iCallback) {
        
        if (mSubscriptions == null) {
            if (iCallback != null) {
                iCallback.onFailure(new VendingException(null, null, "Vending library not initialized"));
            }

            return;
        }
        
        // The next billing date is sent only for upsells with billing details loaded; otherwise
        // null is passed. next_mrc_date is read as epoch milliseconds and formatted in the default
        // time zone with a numeric offset.
        String mrcDate = null;
        if (iIsUpsell && mBillingDetails != null) {
            mrcDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ").format(new Date(mBillingDetails.next_mrc_date));
        }
        
        // On success the billing details are re-fetched before iCallback.onSuccess runs, on the
        // billing thread, so callers see post-purchase details. Success is still reported if that
        // re-fetch fails.
        TransactionCallback wrappedCallback = new TransactionCallback() {
            @Override
            public void onSuccess() {
                updatePrepaidBillingDetails(new Runnable() {
                    @Override
                    public void run() {
                        iCallback.onSuccess();
                    }
                });
            }
            
            @Override
            public void onFailure(VendingException iException) {
                iCallback.onFailure(iException);
            }
        };
        
        mSubscriptions.purchase(iOfferId, mrcDate, wrappedCallback);
    }

    /**
     * Cancel a subscription.
     */
    public void cancel(String iOfferId, final TransactionCallback iCallback) {
        if (mSubscriptions == null) {
            if (iCallback != null) {
                iCallback.onFailure(new VendingException(null, null, "Vending library not initialized"));
            }

            return;
        }
        
        TransactionCallback wrappedCallback = new TransactionCallback() {
            @Override
            public void onSuccess() {
                // Only prepaid accounts re-fetch billing details after a cancel; otherwise success
                // is passed straight through on the thread that reported it.
                if (mIsPrepaid) {
                    updatePrepaidBillingDetails(new Runnable() {
                        @Override
                        public void run() {
                            iCallback.onSuccess();
                        }
                    });
                } else {
                    iCallback.onSuccess();
                }
            }
            
            @Override
            public void onFailure(VendingException iException) {
                iCallback.onFailure(iException);
            }
        };

        mSubscriptions.cancel(iOfferId, wrappedCallback);
    }

    /**
     * Finds the first catalog offer whose purchase type matches the MHD value case-insensitively,
     * then reports that offer's purchased flag; returns false when there is no such offer.
     */
    public boolean isMhdOfferPurchased() {
        Map<String, OfferDetails> offerDetailsMap = null;

        String mHdOfferId = null;
        if (mOffers != null) {
            offerDetailsMap = mOffers.getOfferDetails();
        }

        if (offerDetailsMap != null) {
            synchronized (offerDetailsMap) {
                for (OfferDetails details : offerDetailsMap.values()) {
                    if (VendingConstants.PURCHASE_TYPE.MHD.getValue().equalsIgnoreCase(details.getPurchaseType())) {
                        mHdOfferId = details.getOfferId();
                        break;
                    }
                }
            }
        }

        return mHdOfferId != null && getOffer(mHdOfferId).isPurchased();
    }

    public void clearVendingCache(Context iContext) {
        // Clears only the persisted data source; the in-memory offers, subscriptions and billing
        // details in this manager are left unchanged.
        VendingDataSource.getInstance(iContext).destroyAllData();
    }

    /**
     * Maps a new offer id to the id it replaces; returns null when no ghosted packs were parsed or
     * the id has no entry.
     */
    public String getGhostedOffer(String iNewOfferId)
    {
        if (mGhostedPacks != null && mGhostedPacks.replacement_packs != null)
        {
            return mGhostedPacks.replacement_packs.get(iNewOfferId);
        }
        return null;
    }

    /**
     * Related offers are not resolved locally; this always returns an empty list.
     *
     * @param iOfferId Offer ID
     * @return an empty list
     */
    public List<OfferDetails> getRelatedOffers(String iOfferId) {
    	return Collections.emptyList();
    }
    
    /**
     * False whenever billing details are not loaded.
     */
    public boolean hasAdvancedPaymentOption() {
        return mBillingDetails != null && mBillingDetails.is_paid_advance_payment;
    }
    
    /**
     * Returns a boxed Boolean; false when billing details are not loaded.
     */
    public Boolean hasFuturePlanChange() {
        return mBillingDetails != null && mBillingDetails.is_future_plan_change;
    }
    
    /**
     * With no billing details the current date is used, so the result is never null; for example,
     * the ninth of March of some year formats as 03/09/yyyy.
     */
    public String getNextBillingDate() {
        Date date;
        
        if (mBillingDetails != null) {
            date = new Date(mBillingDetails.next_mrc_date);
        } else {
            date = new Date();
        }
        
        return new SimpleDateFormat("MM/dd/yyyy").format(date);
    }
    
    public boolean isShopEnabled() {
        // True when billing details are missing. With details it needs a non-interrupted account,
        // a status of "A", and no future plan change.
        return (mBillingDetails == null) || (!mBillingDetails.interrupted_flag && mBillingDetails.subscriber_status.equals("A") && !hasFuturePlanChange());
    }
    
    public boolean hasPrepaidPack() {
        // With details loaded, not interrupted and status "A", exactly one of this and
        // isShopEnabled is true, chosen by the future-plan-change flag; with no details this is
        // false while the shop stays enabled.
        return mBillingDetails != null && !mBillingDetails.interrupted_flag && mBillingDetails.subscriber_status.equals("A") && hasFuturePlanChange();
    }

    /**
     * Gson target for the ghosted-packs JSON; replacement_packs maps a new offer id to the id it
     * replaces.
     */
    private class GhostedPacks {
        public List<String> ids;
        public HashMap<String, String> replacement_packs;
    }
}
