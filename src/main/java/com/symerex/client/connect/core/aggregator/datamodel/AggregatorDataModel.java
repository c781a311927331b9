/*
 * Wraps the aggregator REST calls in RxJava pipelines that reshape each response for its callers.
 * Both tile calls send "no-cache" and share one function. That function fails with a user-facing
 * data error on an empty tile list, and otherwise looks up each tile's name in the client
 * dictionary before emitting the tiles one at a time. Channel listings are reduced to their item
 * list, marketing tiles pass straight through, and shop offers are flattened into RawOffer objects
 * collected into one list.
 */
package com.symerex.client.connect.core.aggregator.datamodel;

import android.content.Context;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.aggregator.rest.AggregatorAPI;
import com.symerex.client.connect.core.aggregator.rest.ChannelListingResponse;
import com.symerex.client.connect.core.aggregator.rest.HomeScreenResponse;
import com.symerex.client.connect.core.aggregator.rest.ShopOfferData;
import com.symerex.client.connect.core.aggregator.rest.ShopOffersResponse;
import com.symerex.client.connect.core.aggregator.rest.Tile;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.vending.offers.RawOffer;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class AggregatorDataModel {
    public static final String TAG = AggregatorDataModel.class.getSimpleName();

    public static final String ATTRIBUTE_TILE_ID = "tile_id";
    //prefix to add to all keys used for looking up stuff from the client dictionary
    private static final String RESOURCE_KEY_PREFIX = "aggregator_";

    private Context mContext;
    private AggregatorAPI mAggregatorAPI;



    /**
     * Every public method delegates to apiObj; the empty-tiles error text is read through
     * AppManager's context, not this one.
     */
    public AggregatorDataModel(Context context, AggregatorAPI apiObj) {
        mAggregatorAPI = apiObj;
        mContext = context;
    }


    /**
     * Call the aggregator API and get tile data. The
     * Observable result of this API call emits individual tile objects
     * instead of the list as provided in the network call.
     *
     * @return An Observable that will emit individual tile objects
     */
    public Observable<HomeScreenResponse.Tiles> getTiles() {
        // The "no-cache" argument goes out as the request's Cache-Control header, through the
        // @Header parameter of the API interface.
        return mAggregatorAPI
                        .getTiles("no-cache")
                        .flatMap(validateAndUpdateTiles());
    }

    /**
     * Same pipeline as getTiles against the v2 featured-screen path, so empty lists and renaming
     * behave identically.
     */
    public Observable<HomeScreenResponse.Tiles> getTilesV2() {
        return mAggregatorAPI
                        .getTilesV2("no-cache")
                        .flatMap(validateAndUpdateTiles());
    }

    /**
     * Used by both tile calls; flatMap turns each response into either an error or a stream with
     * one emission per tile.
     */
    private Func1<HomeScreenResponse, Observable<HomeScreenResponse.Tiles>> validateAndUpdateTiles() {
        return new Func1<HomeScreenResponse, Observable<HomeScreenResponse.Tiles>>() {
            @Override
            public Observable<HomeScreenResponse.Tiles> call(HomeScreenResponse response) {
                // If there are no tiles, create an error containing a user friendly message
                // otherwise convert List<Tiles> to Observable<Tiles>
                Observable<HomeScreenResponse.Tiles> result;
                if (MobiUtil.isEmpty(response.tiles)) {
                    // An empty list becomes an error rather than an empty stream, so subscribers
                    // get onError with a DATA_ERROR SimpleException instead of a plain completion.
                    result = Observable.error(new SimpleException(ErrorType.DATA_ERROR,
                            AppManager.getContext().getString(R.string.no_data_error)));

                } else {
                    for (HomeScreenResponse.Tiles tile : response.tiles) {
                        // Names are overwritten on the response objects before emission, so
                        // subscribers receive the looked-up names.
                        tile.tile_name = getResourceTileName(tile.tile_name);
                    }
                    result = Observable.from(response.tiles);
                }
                return result;
            }
        };
    }

    public Observable<List<Tile>> getChannelListing() {
        // Emits tile_items as one List per response, with no emptiness check, unlike the tile
        // calls.
        return mAggregatorAPI.getChannelListing()
                .map(new Func1<ChannelListingResponse, List<Tile>>() {
                    @Override
                    public List<Tile> call(ChannelListingResponse channelListingResponse) {
                        return channelListingResponse.tile_items;
                    }
                });
    }

    public Observable<HomeScreenResponse.Tiles> getMarketingTiles() {
        // Returned as-is: no empty check and no name lookup.
        return mAggregatorAPI.getMarketingTiles("no-cache");
    }

    private String getResourceTileName(String tileName) {
        // Example: "Top Picks!" is lowercased to "top picks!", each non-alphanumeric character
        // becomes "_" to give "top_picks_", and the key is "aggregator_top_picks_". The original
        // name is the dictionary's fallback, and it is also returned when no dictionary is loaded.
        String resourceKey = RESOURCE_KEY_PREFIX + tileName.toLowerCase().replaceAll("[^A-Za-z0-9]", "_");
        return ClientConfigManager.getInstance().getClientDictionary() != null ? ClientConfigManager.getInstance().getClientDictionary().getString(resourceKey, tileName) : tileName;
    }

    public Observable<List<RawOffer>> getShopOfferDataRaw() {
        // Items are emitted one by one, converted, then gathered by toList into a single list
        // emitted when the source completes; a response with no items yields an empty list.
        return mAggregatorAPI.getShopOffers("no-cache")
                .flatMap(new Func1<ShopOffersResponse, Observable<ShopOfferData>>() {
                    @Override
                    public Observable<ShopOfferData> call(ShopOffersResponse shopOffersResponse) {
                        // emit all items, or none if tile_items is empty
                        return MobiUtil.hasFirstItem(shopOffersResponse.tile_items) ? Observable.from(shopOffersResponse.tile_items) : Observable.empty();
                    }
                })
                .map(new Func1<ShopOfferData, RawOffer>() {
                    @Override
                    public RawOffer call(ShopOfferData shopOfferData) {
                        // Only ref_id, thumbnail_id, thumbnail_format_list and display_position
                        // carry over; ref_type, name, description and offer_type are dropped.
                        return new RawOffer(shopOfferData.ref_id, shopOfferData.thumbnail_id, shopOfferData.thumbnail_format_list, shopOfferData.display_position);
                    }
                })
                .toList();
    }
}
