package com.symerex.client.connect.core.shop;

import android.util.Log;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.abtesting.ExperimentModel;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.constants.VendingConstants;
import com.symerex.client.vending.offers.RawOffer;
import com.symerex.client.vending.subscriptions.PurchasedDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Single;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

/**
 * AB Pricing tests helper class.
 * <br/><br/>
 * Offers taking part in an experiment are replaced by their alternative offers,
 * unless the original offer is purchased and not expired.
 * <br/><br/>
 * This class contains mapping of original pack to currently manipulated one.
 * Purchased offers that are related to an offer from the aggregator are shown
 * in place of that offer.
 */
public class ShopABHelper {
    private static final String TAG = "ShopABHelper";
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static ShopABHelper sInstance;

    /**
     * HashMap with mapping of the currently modified packs in form: [original pack id] -> [modified pack id].
     * <br/>
     * The map is filled during the building of final shop tab offers list.
     * It is cleaned up right before the final list is built.
     */
    private Map<String, String> mCurrentMapping = new HashMap<>();

    public static ShopABHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ShopABHelper();
        }
        return sInstance;
    }

    /**
     * Pack id can be modified, if we have A/B price test in progress with current user.
     * @param offerId id that is requested to get occurrence in "currently-manipulating" mapping.
     * @return alternative offer id if it was set, otherwise the passed offer id.
     */
    public String getAlternativeOfferIfAvailable(String offerId) {
        // An id with no recorded replacement is returned unchanged, so callers can always use the
        // result in place of the id they passed.
        String alternative = mCurrentMapping.get(offerId);
        if (alternative == null) {
            alternative = offerId;
        }
        return alternative;
    }

    /**
     * Resolves from the aggregator list of offers id, details of them and purchased info if available.
     * Makes mapping of original packs and their alternatives according to experiments details.
     * @return list of RawOffer representing the final shop offers.
     */
    public Single<List<RawOffer>> requestAndTransformOfferIdsForUser() {
        // First - request aggregator task of building Raw Offers, as we need to request
        // appropriate AB test mapping based on these Raw offers - detect if there is purchased packs. etc...

        return AppManager.getModels().getAggregator().getShopOfferDataRaw()
                .flatMap(new Func1<List<RawOffer>, Observable<List<RawOffer>>>() {
                     @Override
                     public Observable<List<RawOffer>> call(List<RawOffer> aggregatorRawOffers) {

                         // Keyed by offer id; if the aggregator lists the same id twice, the later
                         // offer wins.
                         Map<String, RawOffer> aggregatorRawOffersMap =
                                 convertRawOffersListToMap(aggregatorRawOffers);

                         // Holds only aggregator ids whose experiment value differs from the id
                         // itself, so every value differs from its key.
                         Map<String, String> abTestMappings =
                                 requestABMappings(aggregatorRawOffersMap.keySet());

                         // Collections filled by the vending requests below
                         final Map<String, List<String>> relatedOffersMaps = new HashMap<>();
                         final Map<String, PurchasedDetails> purchasedDetailsMap = new HashMap<>();

                         // Second - request from vending manager details for constructing readyOffers List
                         final VendingManager manager = VendingManager.getInstance();
                         // The list operator waits for both requests to complete, so both maps are
                         // filled by their doOnSuccess before the flatMap runs. The emitted maps
                         // are not read; if either request fails, no list is built.
                         return Single.merge(
                                 manager.requestRelatedOffersSingle(new ArrayList<>(aggregatorRawOffersMap.keySet()))
                                         .doOnSuccess(new Action1<Map<String, List<String>>>() {
                                             @Override
                                             public void call(Map<String, List<String>> relatedOffers) {
                                                 relatedOffersMaps.putAll(relatedOffers);
                                             }
                                         }),
                                 manager.requestPurchasedDetailsSingle()
                                         .doOnSuccess(new Action1<Map<String, PurchasedDetails>>() {
                                             @Override
                                             public void call(Map<String, PurchasedDetails> purchases) {
                                                 purchasedDetailsMap.putAll(purchases);
                                             }
                                         }))
                                 .lift(OperatorToObservableList.<Map<String, ? extends Object>>instance())
                                 .flatMap(new Func1<List<Map<String, ? extends Object>>, Observable<List<RawOffer>>>() {
                                     @Override
                                     public Observable<List<RawOffer>> call(List<Map<String, ? extends Object>> maps) {
                                         // Cleared just before rebuilding so replacements from a
                                         // previous build do not survive. Until the build
                                         // finishes, getAlternativeOfferIfAvailable returns ids
                                         // unchanged.
                                         mCurrentMapping.clear();
                                         return buildFinalRawOffersList(abTestMappings, purchasedDetailsMap,
                                                 aggregatorRawOffersMap, relatedOffersMaps);
                                     }
                                 });
                     }
                 }
                ).subscribeOn(Schedulers.io()).toSingle();
    }

    /**
     * Main logic of showing correct original or alternative offers id to users.
     * <br/><br/>
     * @return list of final offers id, that will replace original offers id in shop list.
     */
    private Observable<List<RawOffer>> buildFinalRawOffersList(Map<String, String> abTestMappings,
                                                               Map<String, PurchasedDetails> purchasedDetailsMap,
                                                               Map<String, RawOffer> aggregatorRawOffersMap,
                                                               Map<String, List<String>> relatedOffersMaps) {
        StringBuilder builder = new StringBuilder();
        builder.append("AB Pricing Test: Original offers from aggregator: ")
                .append(aggregatorRawOffersMap);

        // First - we replace every aggregator offer participating in AB test by its alternative,
        // unless the original offer is purchased and not expired.
        for (String originalOfferId : abTestMappings.keySet()) {

            // No purchase record means a null status. Both that and EXPIRED show the alternative;
            // any other status keeps the original offer.
            PurchasedDetails pack = purchasedDetailsMap.get(originalOfferId);
            VendingConstants.PURCHASED_STATUS status = (pack == null) ? null :
                    VendingConstants.PURCHASED_STATUS.fromString(pack.getStatus());

            if (status == null ||
                    status == VendingConstants.PURCHASED_STATUS.EXPIRED) {
                String alternativeOfferId = abTestMappings.get(originalOfferId);

                // The keys of abTestMappings were taken from this map's key set, so the original
                // entry is looked up by an aggregator id.
                RawOffer originalRawOffer = aggregatorRawOffersMap.get(originalOfferId);

                // The alternative takes over the original's thumbnail and display position, so it
                // appears in the original's slot. The alternative id never equals the original, so
                // the remove below never deletes the entry just added.
                aggregatorRawOffersMap.put(alternativeOfferId, new RawOffer(alternativeOfferId,
                        originalRawOffer.getThumbnailId(), originalRawOffer.getThumbnailFormats(),
                        originalRawOffer.getDisplayPosition()));
                aggregatorRawOffersMap.remove(originalOfferId);
                // Recorded so later lookups of the original id resolve to the alternative.
                mCurrentMapping.put(originalOfferId, alternativeOfferId);
            }
        }

        // A purchased offer that is missing from the aggregator list and is not part of the AB test
        // replaces the first of its related offers found in the aggregator list.
        for (String offerId : purchasedDetailsMap.keySet()) {
            List<String> relatedOffersWithPurchaseId = relatedOffersMaps.get(offerId);

            // Applies only to a purchase not already in the list, with known related offers, where
            // neither it nor any related offer is part of the AB test.
            if (aggregatorRawOffersMap.get(offerId) == null
                    && relatedOffersWithPurchaseId != null
                    && !abTestHasOfferFromRelatedOffers(abTestMappings,
                    offerId, relatedOffersWithPurchaseId)) {

                RawOffer winnerRawOffer = null;

                // The first related offer, in the order the vending response lists them, that is
                // still in the list is the one replaced.
                for (String relatedOfferId : relatedOffersWithPurchaseId) {
                    if (aggregatorRawOffersMap.containsKey(relatedOfferId)) {
                        winnerRawOffer = aggregatorRawOffersMap.get(relatedOfferId);
                        break;
                    }
                }

                if (winnerRawOffer == null) {
                    Log.e(TAG, "AB Pricing Test: " +
                            "Winner offer is not found, while one of the alternatives was purchased! " +
                            "Purchased offer id: " + offerId);
                } else {
                    // Example: purchased "B" has related ["A", "C"] and only "A" is listed. "B" is
                    // added with A's thumbnail and position, "A" is removed, and A->B is recorded.
                    // "B" was absent and "A" was present, so the ids differ and the remove cannot
                    // drop "B".
                    aggregatorRawOffersMap.put(offerId, new RawOffer(offerId,
                            winnerRawOffer.getThumbnailId(), winnerRawOffer.getThumbnailFormats(),
                            winnerRawOffer.getDisplayPosition()));
                    aggregatorRawOffersMap.remove(winnerRawOffer.getOfferId());
                    mCurrentMapping.put(winnerRawOffer.getOfferId(), offerId);
                }
            }
        }


        builder = new StringBuilder();
        builder.append("AB Pricing Test: AB Test mappings: ")
                .append(abTestMappings);


        builder = new StringBuilder();
        builder.append("AB Pricing Test: Related offers: ")
                .append(relatedOffersMaps);


        builder = new StringBuilder();
        builder.append("AB Pricing Test: Purchase details: ")
                .append(purchasedDetailsMap);


        builder = new StringBuilder();
        builder.append("AB Pricing Test: Final modified list of offers: ")
                .append(aggregatorRawOffersMap);


        // Return list of raw offers with necessary data
        return Observable.from(aggregatorRawOffersMap.values())
                .lift(OperatorToObservableList.<RawOffer>instance());
    }


    /**
     * Simple utility method for testing, if AB test mappings contain the given offer
     * or one of its related offers.
     *
     * @return true, if the offer or some of related offers from the list is in the AB test mappings.
     * Returns false in other cases.
     */
    private boolean abTestHasOfferFromRelatedOffers(Map<String,
            String> abTestMappings, String originalOfferId, List<String> relatedOffers) {
        // The purchased id itself is checked first, then each related id in list order.
        if (abTestMappings.containsKey(originalOfferId)) {
            return true;
        } else {
            for (String relatedId : relatedOffers) {
                if (abTestMappings.containsKey(relatedId)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Converts list of RawOffers to map for easy access by ofer id (while doing the adjustments).
     *
     * @param offers source list of raw offers.
     * @return Map, where key is the Pack id.
     */
    private Map<String, RawOffer> convertRawOffersListToMap(List<RawOffer> offers) {
        Map<String, RawOffer> offerMap = new HashMap<>();
        for (RawOffer offer : offers) {
            // A repeated id overwrites the earlier offer.
            offerMap.put(offer.getOfferId(), offer);
        }
        return offerMap;
    }


    /**
     * Method for building valid AB test offerId representing mapping from AB test.
     *
     * @return Map of original offer id to alternative offer id, for offers from aggregator list
     * that have an alternative in the experiment.
     */
    private Map<String, String> requestABMappings(Set<String> aggregatorOfferIds) {
        // The experiment model returns the original id as default value,
        // so only differing values are alternatives.
        ExperimentModel experimentModel = AppManager.getModels().getExperimentModel();
        Map<String, String> resultMapping = new HashMap<>();

        for (String id : aggregatorOfferIds) {
            // The experiment key is "offer_id_" plus the id, for example "offer_id_p1" for "p1".
            // The id itself is the default, so an unchanged value means no alternative.
            String modifiedId = experimentModel.getValue("offer_id_" + id, id);

            if (!modifiedId.equals(id)) {
                resultMapping.put(id, modifiedId);
            }
        }
        return resultMapping;
    }
}
