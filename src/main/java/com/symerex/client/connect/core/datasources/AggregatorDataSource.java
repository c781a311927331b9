/*
 * Turns the aggregator's home-screen tile groups into ContentData rows for two kinds of request.
 * createObservable fetches every tile group and gathers the groups into one list. It then
 * dispatches on the request object. A FEATURED request yields a section header and its tiles for
 * each non-marketing group, passed through TileDetailsTransformer. A GENRE request yields the
 * tiles of the one group whose name matches the genre. Any other request ends in a DATA_ERROR.
 */
package com.symerex.client.connect.core.datasources;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.Constants;
import com.symerex.client.connect.core.aggregator.rest.GenreRequest;
import com.symerex.client.connect.core.aggregator.rest.HomeScreenResponse;
import com.symerex.client.connect.core.aggregator.rest.Tile;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.internal.operators.OperatorToObservableList;

class AggregatorDataSource extends ContentDataSource {

    protected AggregatorDataSource() {
        super(ContentData.Type.AGGREGATOR_LIST);
    }

    @Override
    public boolean requiresAuth() {
        return false;
    }

    @Override
    protected Observable<ContentData> createObservable(final Object requestData) {
        Observable<HomeScreenResponse.Tiles> aggregatorObs;
        // The config flag selects the V2 tile call; otherwise the original getTiles call is used,
        // and both feed the same pipeline below.
        if (ClientConfigManager.getInstance().getBool("CONFIG_OVERRIDE_V2_AGGREGATOR")) {
            aggregatorObs = AppManager.getModels().getAggregator().getTilesV2();
        } else {
            aggregatorObs = AppManager.getModels().getAggregator().getTiles();
        }
        // Every emitted group is collected into one list, so both branches see the whole response
        // before filtering and one request produces one complete result set.
        return aggregatorObs.lift(OperatorToObservableList.<HomeScreenResponse.Tiles>instance())
                .flatMap(new Func1<List<HomeScreenResponse.Tiles>, Observable<ContentData>>() {
                    @Override
                    public Observable<ContentData> call(List<HomeScreenResponse.Tiles> tiles) {
                        // Paging is not supported: the whole set arrives at once, so hasMoreData
                        // is cleared before any row is emitted.
                        setHasMoreData(false);

                        // Requests are told apart by type. A bare HomeChildRequestType must be
                        // FEATURED, while a GenreRequest must carry the GENRE request type; a
                        // GenreRequest of any other type falls through to the error.
                        if (requestData instanceof Constants.HomeChildRequestType &&
                                requestData == Constants.HomeChildRequestType.FEATURED) {
                            return getFeaturedData(tiles);
                        } else if (requestData instanceof GenreRequest &&
                                ((GenreRequest) requestData).getRequestType() ==
                                Constants.HomeChildRequestType.GENRE) {
                            return getGenreData(tiles, (GenreRequest) requestData);
                        }
                        return Observable.error(new
                                SimpleException(ErrorType.DATA_ERROR, "Incorrect request type!"));
                    }
                });
    }

    private Observable<ContentData> getGenreData(List<HomeScreenResponse.Tiles> tiles,
                                                final GenreRequest requestData) {
        // Name matching ignores case, so a genre name "drama" selects a group named "Drama"; only
        // the first matching group is used.
        return Observable.from(tiles)
                .filter(new Func1<HomeScreenResponse.Tiles, Boolean>() {
                    @Override
                    public Boolean call(HomeScreenResponse.Tiles tiles) {
                        return tiles.tile_name.equalsIgnoreCase(requestData.getGenreName());
                    }
                }).firstOrDefault(null)
                .flatMap(new Func1<HomeScreenResponse.Tiles, Observable<Tile>>() {
                    @Override
                    public Observable<Tile> call(HomeScreenResponse.Tiles tiles) {
                        // firstOrDefault emits null when no group matched. That case, and a
                        // matched group with no items, both end the stream with a DATA_ERROR
                        // instead of completing empty.
                        return (tiles != null && !MobiUtil.isEmpty(tiles.tile_items)) ?
                                Observable.from(tiles.tile_items) : Observable.error(new
                                SimpleException(ErrorType.DATA_ERROR, ""));
                    }
                }).map(new Func1<Tile, ContentData>() {
                    @Override
                    public ContentData call(Tile tile) {
                        return new ContentData(tile);
                    }
                });
    }

    private Observable<ContentData> getFeaturedData(List<HomeScreenResponse.Tiles> tiles) {
        // Get featured tiles only
        return Observable.from(tiles)
                .filter(new Func1<HomeScreenResponse.Tiles, Boolean>() {
            @Override
            public Boolean call(HomeScreenResponse.Tiles tiles) {
                // The "Marketing Tiles" comparison is case-sensitive, unlike the genre match.
                // Groups that fail MobiUtil.hasFirstItem are dropped before any header is built
                // for them.
                return !tiles.tile_name.equals("Marketing Tiles") && MobiUtil.hasFirstItem(tiles.tile_items);
            }
        }).flatMap(new Func1<HomeScreenResponse.Tiles, Observable<ContentData>>() {
            @Override
            public Observable<ContentData> call(HomeScreenResponse.Tiles tiles) {
                return convertTilesToContentData(tiles);
            }
        }).lift(OperatorToObservableList.<ContentData>instance())
                .flatMap(new Func1<List<ContentData>, Observable<ContentData>>() {
            @Override
            public Observable<ContentData> call(List<ContentData> contentDataList) {
                // All rows, headers included, are gathered into a single list and handed over
                // read-only to TileDetailsTransformer. The observable it returns becomes the
                // result, so the final rows depend on it.
                return new TileDetailsTransformer().fetchAndUpdateTileDetails
                        (Collections.unmodifiableList(contentDataList));
            }
        });
    }

    /**
     * Each group becomes a SECTION_HEADER row built from its tile_name, followed by one row per
     * tile item in item order; a group of three tiles yields four rows.
     */
    private Observable<ContentData> convertTilesToContentData(HomeScreenResponse.Tiles tiles) {
        List<ContentData> featureTileList = new ArrayList<>();
        featureTileList.add(new ContentData(ContentData.Type.SECTION_HEADER, tiles.tile_name, null, null));

        for (Tile tile : tiles.tile_items) {
            featureTileList.add(new ContentData(tile));
        }

        return Observable.from(featureTileList);
    }

}
