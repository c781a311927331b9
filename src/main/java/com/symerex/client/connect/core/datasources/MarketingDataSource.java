/*
 * Fetches the home-screen marketing tiles from the aggregator and emits each tile as ContentData,
 * all in a single page.
 */
package com.symerex.client.connect.core.datasources;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.aggregator.rest.HomeScreenResponse;
import com.symerex.client.connect.core.aggregator.rest.Tile;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.ui.alert.SimpleException;
import com.symerex.client.util.MobiUtil;

import rx.Observable;
import rx.functions.Func1;

class MarketingDataSource extends ContentDataSource {

    protected MarketingDataSource() {
        super(ContentData.Type.MARKETING);
    }

    @Override
    public boolean requiresAuth() {
        return false;
    }

    @Override
    protected Observable<ContentData> createObservable(Object requestData) {
        return AppManager.getModels().getAggregator().getMarketingTiles()
                .flatMap(new Func1<HomeScreenResponse.Tiles, Observable<Tile>>() {
                    @Override
                    public Observable<Tile> call(HomeScreenResponse.Tiles tiles) {
                        // All tiles arrive in one response, so there is no next page.
                        setHasMoreData(false);

                        // An empty tile list ends the stream with a DATA_ERROR that carries the
                        // localized no-data message, instead of giving an empty row.
                        return MobiUtil.hasFirstItem(tiles.tile_items) ?
                                Observable.from(tiles.tile_items) :
                                Observable.<Tile>error(new SimpleException(ErrorType.DATA_ERROR,
                                        AppManager.getContext().getString(R.string.no_data_error)));
                    }
                })
                .map(new Func1<Tile, ContentData>() {
                    @Override
                    public ContentData call(Tile tile) {
                        // Each tile becomes one ContentData, in the order the response lists them.
                        return new ContentData(tile);
                    }
                });
    }
}
