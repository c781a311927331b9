/*
 * Turns a list of raw offers into OfferDetails. Offers come from the local vending database while
 * a stored OFFERDETAILS response record is unexpired; otherwise they are fetched from the server
 * through CoreAPI. The fetch runs on a background thread. A successful response gets an expiry
 * worked out from its Date and Cache-Control headers and is stored, then parsed on a second thread
 * that merges raw-offer display fields, replaces the stored offers and rebuilds the in-memory
 * maps. Either path ends in one call to the callback registered by requestOffers, which is then
 * cleared, so each request must pass its own callback.
 */
package com.symerex.client.vending.offers;

import android.content.Context;

import com.google.gson.Gson;
import com.symerex.client.rest.CoreAPI;
import com.symerex.client.rest.data.OfferData;
import com.symerex.client.rest.data.OfferDetailsResponse;
import com.symerex.client.rest.data.OfferIdsResponse;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.ServerClock;
import com.symerex.client.vending.constants.VendingConstants;
import com.symerex.client.vending.db.VendingDataSource;
import com.symerex.client.vending.response.ResponseData;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;

/**
 * Offers class retrieves and stores all offer information specific to an offer fetched via the offers
 * API
 *
 */
public class Offers {
    private final Logger mLogger = LoggerFactory.getLogger(Offers.class);

    private CoreAPI mCoreAPI;

    /**
     * Holds the stored offers and the OFFERDETAILS expiry record used to decide between database
     * and server.
     */
    private VendingDataSource mVendingDb;

    /**
     * Guards the rebuild of mOfferDetails and the read in getOfferDetails.
     */
    private final Object lock = new Object();

    /**
     * Makes constructors run one at a time, so the data source is opened and assigned by one
     * constructor at a time.
     */
    private final Object objectCreationLock = new Object();

    /**
     * Maps the SKU id to free offer status.
     */
    private HashMap<String, Boolean> mSkuIdsInFreeOffers;

    /**
     * Maps the offer id to OfferDetails.
     */
    private HashMap<String, OfferDetails> mOfferDetails;

    /**
     * The registered callback that Vending Manager passes to be notified when data is available.
     */
    private GetOffersCallback mGetOffersCallback;

    /**
     * Identify the trigger to requestOfferDetails from server
     */
    private boolean triggerServerOfferDetailsRequest = false;

    /**
     * Callback interface types that are notified when the requested database entries are
     * available.
     */
    public interface GetOffersCallback {
        /**
         * onSuccess fires after the maps have been rebuilt; onFailure receives the same message
         * that was logged.
         */
        public void onSuccess();
        public void onFailure(String message);
    }

    /**
     * A SQLException while opening is only logged; the data source is still assigned and
     * construction completes.
     */
    public Offers(Context mAppContext, CoreAPI coreAPI) {
        synchronized (objectCreationLock) {
            /*
             * open vendingDataSource
             */
            try {
                VendingDataSource.getInstance(mAppContext).open();
            } catch (SQLException e) {
                mLogger.error("error opening vendingDataSource: {}", e.getMessage());
            }
            mVendingDb = VendingDataSource.getInstance(mAppContext);
            mCoreAPI = coreAPI;
        }
    }

    /**
     * Clears the cached response data and requests all the offers represented in the list.
     * The callback is notified of success or failure once the request is complete.
     *
     * @param rawOffers       the list of raw offers that you want resolved.
     * @param callback the callback that is called when the request to get the offers is complete.
     */
    public void forceRequestOffers(final List<RawOffer> rawOffers,
                                    final GetOffersCallback callback) {

        // Removing the stored response records drops the OFFERDETAILS expiry record, so the
        // request that follows goes to the server and not the database.
        if (mVendingDb != null) {
            mVendingDb.removeResponseData();
        }
        requestOffers(rawOffers, callback);
    }

    public void requestOffers(final List<RawOffer> rawOffers,
                              final GetOffersCallback callback) {
        // Replaces any earlier callback, so a request still running will report to this one
        // instead.
        mGetOffersCallback = callback;
        // The map is created once and then reused; updateFreeOffersSkuIds clears and refills it
        // rather than replacing it.
        if(null == mOfferDetails) {
            mOfferDetails = new HashMap<String, OfferDetails>();
        }

        // Setting the trigger here means the decision below depends only on the stored expiry
        // record.
        triggerServerOfferDetailsRequest = true;
        requestOfferDetails(rawOffers);

    }

    /**
     * Returns the live map, not a copy, so holders see later rebuilds; it is null until
     * requestOffers has run.
     */
    public Map<String, OfferDetails> getOfferDetails() {
        synchronized(lock) {
            return mOfferDetails;
        }
    }

    public OfferDetails getOfferDetailsById(String id) {
        return mOfferDetails == null ? null : mOfferDetails.get(id);
    }

    private void requestOfferDetails(final List<RawOffer> rawOffers) {
        // An empty list fails at once on the caller's thread and starts no background work.
        if (MobiUtil.isEmpty(rawOffers)) {
            onCallbackFailure("No offer IDs found");
        } else {
            Thread requestDetailsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int size;
                    /* concatenate all the ids of the offers in offerIDs */
                    size = rawOffers.size();
                    // Joins the ids with commas, so offers a, b and c become a,b,c for the single
                    // details call.
                    final StringBuilder stringBuilder = new StringBuilder();

                    for (int i = 0; i < size; i++) {
                        stringBuilder.append(rawOffers.get(i).getOfferId());
                        if (i < size - 1)
                            stringBuilder.append(",");
                    }
                    try {
                        ResponseData responseDBData = mVendingDb.getResponseData("OFFERDETAILS");

                        long currentTime = ServerClock.getInstance().getCurrentServerTimeMillis();
                        // Goes to the server when no expiry record exists or server time has
                        // passed it; otherwise the offers for these raw offers are read from the
                        // database.
                        if (triggerServerOfferDetailsRequest &&(responseDBData == null || currentTime > responseDBData.getExpirationTime())) {
                            final Response response = mCoreAPI.getOfferDetails(stringBuilder.toString());
                            if (response != null) {
                                ResponseData responseDBData1 = new ResponseData();
                                // The expiry record is written before parsing, so a later request
                                // within max-age takes the database path.
                                responseDBData1.setExpirationTime(getRequestExpiration(response));
                                responseDBData1.setResponseType("OFFERDETAILS");

                                // Parsing goes ahead whether or not the record was stored; the
                                // outcome only changes the log line.
                                if (mVendingDb.insertResponseData(responseDBData1)) {
                                    setOfferDBDetailsAndUpdateFreeSkus(response, stringBuilder, rawOffers);
                                } else {
                                    mLogger.info("Couldn't persist Response type into RESPONSE DB still setting offerDetails");
                                    setOfferDBDetailsAndUpdateFreeSkus(response, stringBuilder, rawOffers);
                                }
                            } else {
                                onCallbackFailure("got offer details Response came null for offer ids " + stringBuilder.toString());
                            }
                        } else {
                            List<OfferData> offerCachedData = mVendingDb.getOfferData(rawOffers);
                            mLogger.info("got offer details from DB for {}", stringBuilder.toString());
                            // If the database has no rows for these offers, this ends in a failure
                            // callback.
                            updateFreeOffersSkuIds(offerCachedData);
                        }
                    } catch (RetrofitError re) {
                        // Network and HTTP failures of the details call end up here as a failure
                        // callback.
                        onCallbackFailure("error Retrofit" + re.getMessage());
                    }
                }
            });
            requestDetailsThread.setName("RequestOfferDetailsThread");
            requestDetailsThread.start();
        }
    }

    /**
     * Gets a list of the Trial OfferDetails objects.
     * <p/>
     * Returns the trial offers that are currently in the mOfferDetails map.  In order to make sure
     * you get all of the trial offers on the server, call requestOffers() prior to getTrialOffers().
     * The completion callback to requestOffers() guarantees that the mOfferDetails map is populated
     * with all offers currently on the server.
     * <p/>
     * Returns an empty list if there are no trial offers, but never returns null.
     *
     * @return the list of trial offers.
     */
    public List<OfferDetails> getTrialOffers() {
        // Keeps each offer whose trial type matches the OPT_OUT or OPT_IN value, ignoring case.
        List<OfferDetails> trialOfferList = new ArrayList<OfferDetails>();
        if (null != mOfferDetails) {
            // Iteration holds the map's own monitor.
            synchronized (mOfferDetails) {
                for (OfferDetails offerDetails : mOfferDetails.values()) {
                    String trialType = offerDetails.getTrialType();
                    if (VendingConstants.TRIAL_TYPE.OPT_OUT.getValue().equalsIgnoreCase(trialType)
                            || VendingConstants.TRIAL_TYPE.OPT_IN.getValue().equalsIgnoreCase(trialType)) {
                        trialOfferList.add(offerDetails);
                    }
                }
            }
        } else {
            mLogger.warn("VENDING MANAGER: mOfferDetails is null; cannot get trial offers.");
        }
        return trialOfferList;
    }

    /**
     * Parses an offer-id list response. It returns an empty list when the body has no ids or fails
     * to convert, and sets the server trigger again only when conversion succeeds.
     */
    private List<String> getOfferIdsFromServer(Response response, String purchaseType) {
        List<String> purchaseTypeOfferIds = new ArrayList<String>();
        GsonConverter gsonConverter = new GsonConverter(new Gson());
        try {
            final OfferIdsResponse offerIDResponse = (OfferIdsResponse) gsonConverter.fromBody(response.getBody(),
                    OfferIdsResponse.class);
            if (offerIDResponse != null && offerIDResponse.offer_ids != null && offerIDResponse.offer_ids.size() > 0) {
                purchaseTypeOfferIds = offerIDResponse.offer_ids;
                mLogger.info("got " + purchaseType + " offer ids, total={}, ids={}", offerIDResponse.total, purchaseTypeOfferIds.toString());
            } else {
                mLogger.info("empty offer ids returned for offer/purchase type" +  purchaseType);
            }
            triggerServerOfferDetailsRequest = true;
        } catch (ConversionException ce) {
            mLogger.error("error casting" + ce.getMessage());
        }
        return purchaseTypeOfferIds;
    }

    /**
     * Gets the first skuId in the list that belongs to a free offer.
     *
     * @return the free skuId, or null if there is none.
     */
    public String getFreeSkuId(List<String> skuIds) {
        String skuId = null;

        // Walks the SKUs in the caller's order and returns the first one present as a key in the
        // free map, whatever its value. For example, SKUs x and y with only y free return y.
        // Returns null before any offers have loaded.
        if (null != mSkuIdsInFreeOffers && null != skuIds &&skuIds.size() !=0) {
            Iterator<String> iterator = skuIds.iterator();
            while (iterator.hasNext()) {
                skuId = iterator.next();
                if (null != mSkuIdsInFreeOffers.get(skuId)) {
                    return skuId;
                }
            }
        }
        return null;
    }
    /**
     * check OfferDetails contains skuIds
     *
     * @return true/false
     */
    public boolean checkOfferDetailsContainsSkuIds(OfferDetails details, List<String> skuIds) {
        // Returns true on the first SKU the offer lists; the offer's own SKU list must be
        // non-null.
        if ((details != null) && (skuIds != null)) {
            Iterator<String> iterator = skuIds.iterator();
            while (iterator.hasNext()) {
                if(details.getSkus().contains(iterator.next())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null or empty input leaves both maps untouched and reports failure.
     */
    private void updateFreeOffersSkuIds(List<OfferData> offerData) {
        if (offerData != null && offerData.isEmpty() == false) {
            // A fresh map drops SKUs of offers that are no longer loaded.
            mSkuIdsInFreeOffers = new HashMap<String, Boolean>();
            synchronized (lock) {
                // Relies on requestOffers having created the map; an offer id that appears twice
                // keeps the later entry.
                mOfferDetails.clear();
                for (OfferData offer : offerData) {
                    OfferDetails offerDbDetails = new OfferDetails(offer);
                    mOfferDetails.put(offerDbDetails.getOfferId(), offerDbDetails);

                    // Only FREE offers add SKUs, each mapped to true.
                    if (VendingConstants.OFFER_TYPE.FREE.getValue().equalsIgnoreCase(offerDbDetails.getOfferType())) {
                        List<String> skuIds = offerDbDetails.getSkus();

                        if (null != skuIds) {
                            for (String skuId : skuIds) {
                                mSkuIdsInFreeOffers.put(skuId, true);
                            }
                        }
                    }
                    mLogger.debug("got new offer details from Database {}={}", offerDbDetails.getOfferType(),
                            offer.offer_id);
                }
            }
            onCallbackSuccess();
        } else {
            onCallbackFailure("No offers found in database!");
        }
    }

    /**
     * Expiry is the Date header time plus max-age in milliseconds. For example, with Cache-Control
     * "public, max-age=300", the value is split on comma-space, max-age=300 is picked and split on
     * the equals sign, and 300 becomes 300000 ms added to the Date time. A value containing
     * no-store adds nothing, and a missing or unparseable Date header adds 0.
     */
    private long getRequestExpiration(Response response) {
        long responseTimeStamp = 0, max_age = 0;
        Date currDate = null;
        for (Header header : response.getHeaders()) {
            if (header.getName() != null && header.getName().equalsIgnoreCase("date")) {
                try {
                    // Locale.ENGLISH keeps day and month names parseable whatever the device
                    // locale is.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMMyyyy kk:mm:ss z", Locale.ENGLISH);
                    currDate = sdf.parse(header.getValue());
                } catch (ParseException pe) {
                    mLogger.error(pe.getMessage());
                }
                if (currDate != null) {
                    responseTimeStamp = currDate.getTime();
                    mLogger.info("Date header Name={}, header value={}", header.getName(), responseTimeStamp);
                } else {
                    mLogger.info(" Date header Null={}, header value={}", header.getName(), header.getValue());
                }
            }
            if (header.getName() != null && header.getName().equalsIgnoreCase("cache-control")) {
                String headerValue = header.getValue();
                if (!headerValue.contains("no-store")) {
                    if (headerValue.contains(",")) {
                        String[] allHeaders = headerValue.split(", ");
                        for (String val : allHeaders) {
                            if (val.contains("max-age")) {
                                headerValue = val;
                                break;
                            }
                        }
                    }
                    String[] cacheControlValue = headerValue.split("=");
                    // Needs a max-age key with a value; any other key, or a value that is not
                    // numeric, leaves max_age at 0.
                    if (cacheControlValue[0] != null && cacheControlValue[0].equalsIgnoreCase("max-age") && cacheControlValue.length > 1) {
                        if (cacheControlValue[1] != null) {
                            try {
                                max_age = Long.parseLong(cacheControlValue[1]) * 1000;
                            } catch (NumberFormatException e) {
                                mLogger.info("NumberFormatException parsing max-age to long: {}, errMsg={}", cacheControlValue[1], e.getMessage());
                            }
                        }
                    }
                    mLogger.info("MAX-AGE header Name={}, header value={}", header.getName(), max_age);
                }
            }
        }
        // With no Date header this is max_age alone, an instant near the epoch, so the record
        // reads as expired on the next check.
        return responseTimeStamp + max_age;
    }

    /**
     * A null body is only logged; this path calls neither callback.
     */
    private void setOfferDBDetailsAndUpdateFreeSkus(final Response response, final StringBuilder stringBuilder, final List<RawOffer> rawOffers) {
        if(response.getBody() == null) {
            mLogger.warn("The body of response is null");
        } else {
            Thread setOfferDBDetailsAndUpdateFreeSkusThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    GsonConverter gsonConverter = new GsonConverter(new Gson());
                    try {
                        final OfferDetailsResponse offerDetailsResponse = (OfferDetailsResponse) gsonConverter.fromBody(response.getBody(),
                                OfferDetailsResponse.class);
                        mLogger.info("got offer details for {}", stringBuilder.toString());
                        // Cleared as soon as conversion succeeds, before the offer list is
                        // checked.
                        triggerServerOfferDetailsRequest = false;
                        List<OfferData> offerDetails = null;
                        if (offerDetailsResponse != null) {
                            offerDetails = offerDetailsResponse.offers;
                        }

                        // Each offer takes its thumbnail id, formats and display position from the
                        // first raw offer with the same id; offers with no match keep the server
                        // values. offer_id must be non-null.
                        if (MobiUtil.hasFirstItem(offerDetails)) {
                            // Copy the thumbnail and display position from the matching raw offer
                            // into each offer detail.
                            for (OfferData offerData : offerDetails) {
                                for (RawOffer rawOffer : rawOffers) {
                                    if (offerData.offer_id.equals(rawOffer.getOfferId())) {
                                        offerData.thumbnail_id = rawOffer.getThumbnailId();
                                        offerData.thumbnail_format_list = rawOffer.getThumbnailFormats();
                                        offerData.display_position = rawOffer.getDisplayPosition();
                                        break;
                                    }
                                }
                            }

                            // All stored offers are removed before inserting, so the table then
                            // holds only this response's offers.
                            List<OfferData> offerDBDetails = mVendingDb.getAllOfferData();
                            if (offerDBDetails != null && offerDBDetails.isEmpty() == false) {
                                mVendingDb.removeAllOfferData();
                            }
                            // After a successful insert the maps are built from the stored rows
                            // for the requested raw offers; otherwise they are built from the
                            // parsed list directly.
                            if (mVendingDb.insertOffers(offerDetails)) {
                                List<OfferData> offerDbData = mVendingDb.getOfferData(rawOffers);
                                updateFreeOffersSkuIds(offerDbData);
                            } else {
                                updateFreeOffersSkuIds(offerDetails);
                            }
                        } else {
                            // Reached when the response has no offers list or the list fails the
                            // check.
                            onCallbackFailure("The value of offerdetails response was either null or inconsistent");
                        }
                    } catch (ConversionException ce) {
                        onCallbackFailure("error casting" + ce.getMessage());
                    }
                }
            });
            setOfferDBDetailsAndUpdateFreeSkusThread.setName("SetOfferDBDetailsAndUpdateFreeSkusThread");
            setOfferDBDetailsAndUpdateFreeSkusThread.start();
        }
    }

    /* Methods for calling the callbacks.  */
    private void onCallbackSuccess() {
        // Each callback fires at most once: it is cleared after firing so a later result cannot
        // reach it.
        if (null != mGetOffersCallback) {
            mGetOffersCallback.onSuccess();
        }
        // null it out so that it cannot be used later
        mGetOffersCallback = null;
    }

    /**
     * The message is always logged, even when no callback is registered.
     */
    private void onCallbackFailure(String errorMsg) {
        mLogger.error(errorMsg);
        if (null != mGetOffersCallback) {
            mGetOffersCallback.onFailure(errorMsg);
        }
        // null it out so that it cannot be used later
        mGetOffersCallback = null;
    }
}
