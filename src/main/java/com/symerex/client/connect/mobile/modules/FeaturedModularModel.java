/*
 * Builds the ordered list of home-screen modules from aggregator tile responses and app-side data
 * sources, then reports completion to a DataSectionListener. loadData runs fetchModules, which
 * takes either the V2 tiles or the legacy tiles reshaped by fudgeTileListResponse, drops groups
 * with neither items nor a query, and splits the rest into aggregator sections and app-source
 * sections, each tagged with its original position. The two kinds load at the same time on new
 * threads and are merged. loadData then sorts them back by position, keeps modules with valid data
 * and hands the list over on the main thread, where getModules can read it. mModuleSubscription
 * and mSourceModel track the running work so that isPending and cancelRequests can see and stop
 * it.
 */
package com.symerex.client.connect.mobile.modules;

import android.content.Context;

import com.symerex.client.connect.core.aggregator.datamodel.AggregatorDataModel;
import com.symerex.client.connect.core.aggregator.rest.ExtendedMetadata;
import com.symerex.client.connect.core.aggregator.rest.HomeScreenResponse;
import com.symerex.client.connect.core.aggregator.rest.Tile;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.datasources.DataSection;
import com.symerex.client.connect.core.datasources.DataSectionListener;
import com.symerex.client.connect.core.datasources.DataSectionModel;
import com.symerex.client.connect.core.datasources.TileDetailsTransformer;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.core.util.ClientConfigManager;
import com.symerex.client.connect.mobile.R;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

public class FeaturedModularModel implements ModularModel {
    private final String TAG = FeaturedModularModel.class.getName();

    private final MobiLog mLog = MobiLog.getLog();
    private final Context mContext;
    private final AggregatorDataModel mAggregatorDataModel;
    private final ModuleDataSourceMapper mSourceMapper;
    private final ModuleMapper mModuleMapper;

    /**
     * Non-null while a load is running. It is set by loadData, cleared on success or error, and
     * read by isPending and cancelRequests.
     */
    private Subscription mModuleSubscription;
    private DataSectionListener mListener;
    /**
     * Starts empty, so getModules returns an empty list before the first load finishes. It is
     * replaced as a whole on success and left unchanged on error.
     */
    private List<ModuleData> mModules;
    /**
     * Created only when the app-source branch is subscribed, so that cancelRequests can reach it
     * mid-load. It is cleared after a successful load.
     */
    private AppSourceModel mSourceModel;

    public FeaturedModularModel(AggregatorDataModel dataModel, Context context, DataSectionListener listener) {
        mAggregatorDataModel = dataModel;
        // Only the application context is kept, because the model outlives any single screen and
        // also passes this context to AppSourceModel and Login.
        mContext = context.getApplicationContext();
        mListener = listener;
        mModules = new ArrayList<>();
        mModuleMapper = new ModuleMapper();
        mSourceMapper = new ModuleDataSourceMapper();
    }

    @Override
    public void loadData() {
        mLog.d(TAG, "Loading Modules...");
        mModuleSubscription = fetchModules()
                .subscribeOn(Schedulers.io()) // download/process on io thread
            .toSortedList(new Func2<ModuleSection, ModuleSection, Integer>() {
                @Override
                public Integer call(ModuleSection es1, ModuleSection es2) {
                    return es1.getDisplayPosition() - es2.getDisplayPosition();
                }
            })
            .flatMap(new Func1<List<? extends ModuleSection>, Observable<? extends ModuleSection>>() {
                @Override
                public Observable<? extends ModuleSection> call(List<? extends ModuleSection> sections) {
                    // The sorted list is split back into single sections so each one can be mapped
                    // and filtered.
                    return Observable.from(sections);
                }
            })
            .map(new Func1<ModuleSection, ModuleData>() {
                @Override
                public ModuleData call(ModuleSection section) {
                    return section.getModuleData();
                }
            }).filter(new Func1<ModuleData, Boolean>() {
                @Override
                public Boolean call(ModuleData data) {
                    // A section whose ModuleData is null, or whose data MobiUtil.isValid rejects,
                    // is dropped here and never reaches getModules.
                    return data != null && MobiUtil.isValid(data.getData());
                }
            }).lift(OperatorToObservableList.<ModuleData>instance())
                .toSingle().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<List<ModuleData>>() {
                    @Override
                    public void onSuccess(List<ModuleData> modules) {
                        mModules = modules;
                        mLog.d(TAG, "Completed Module Loading.");
                        if (mListener != null) {
                            // A null argument tells the listener that loading succeeded.
                            mListener.onAllSectionsLoaded(null);
                        }
                        // The app-source model has finished, so the reference is dropped and a
                        // later cancelRequests does not call into it.
                        mSourceModel = null;
                        mModuleSubscription = null;
                    }

                    @Override
                    public void onError(Throwable error) {
                        mLog.e(TAG, "ERROR while loading Modules.");
                        if (mListener != null) {
                            mListener.onAllSectionsLoaded(error);
                        }
                        // mModules keeps its previous contents after a failure, so getModules
                        // still returns the last successful list.
                        mModuleSubscription = null;
                    }
                });
    }

    /**
     * Fetches the modules in the content stream.
     * @return Observable<ModuleSection>
     */
    private Observable<ModuleSection> fetchModules() {
        Observable<HomeScreenResponse.Tiles> response;
        // The V2 endpoint's tiles are used as they are. The legacy tiles are first gathered into
        // one list so fudgeTileListResponse can reorder them and insert synthetic groups, and are
        // then emitted one by one again.
        if (ClientConfigManager.getInstance().getBool("CONFIG_OVERRIDE_V2_AGGREGATOR")) {
            response = mAggregatorDataModel.getTilesV2();
        } else {
           response = mAggregatorDataModel.getTiles()
                .lift(OperatorToObservableList.<HomeScreenResponse.Tiles>instance())
                .flatMap(new Func1<List<HomeScreenResponse.Tiles>, Observable<HomeScreenResponse.Tiles>>() {
                    @Override
                    public Observable<HomeScreenResponse.Tiles> call(List<HomeScreenResponse.Tiles> tilesList) {
                        return Observable.from(fudgeTileListResponse(tilesList));
                    }
                });
        }

        return response.filter(new Func1<HomeScreenResponse.Tiles, Boolean>() {
            @Override
            public Boolean call(HomeScreenResponse.Tiles tiles) {
                // A group is kept if it has items or a query. Synthetic groups from createTiles
                // have no items but carry the query "app:", so they pass.
                return MobiUtil.isValid(tiles.tile_items) || MobiUtil.isValid(tiles.tile_query);
            }
        }).lift(OperatorToObservableList.<HomeScreenResponse.Tiles>instance())
                .flatMap(new Func1<List<HomeScreenResponse.Tiles>, Observable<? extends ModuleSection>>() {
                    @Override
                    public Observable<? extends ModuleSection> call(List<HomeScreenResponse.Tiles> tilesList) {
                        // Every kept group uses up one position in emitted order, including
                        // app-source groups that are later skipped because no data source maps. A
                        // gap such as 0, 2 is harmless because positions are only compared during
                        // sorting.
                        int position = 0;
                        List<AggregatorSection> aggSections = new ArrayList<>();
                        List<AppSourceSection> srcSections = new ArrayList<>();
                        for (HomeScreenResponse.Tiles tiles : tilesList) {
                            if (isAppDataSource(tiles)){
                                String listId = findListId(tiles);
                                int[] templates = extractTemplates(tiles);
                                String query = tiles.tile_query;
                                // If the mapper returns no container or no data source, the group
                                // is dropped without an error.
                                DataSourceContainer dsc = mSourceMapper.mapToDataSource("", listId, query);
                                if (dsc != null && dsc.getDataSource() != null) {
                                    // The ModuleData starts with an empty list.
                                    // AppSourceSection.onDataReceived fills it once its source has
                                    // loaded.
                                    ModuleData data = new ModuleData(tiles.tile_name, listId, query, new ArrayList<ContentData>(), templates[0], templates[1]);
                                    AppSourceSection section = new AppSourceSection(dsc.getDataSource(), dsc.getRequestData(), position, data);
                                    srcSections.add(section);
                                }
                            } else {
                                aggSections.add(new AggregatorSection(position, tiles));
                            }
                            position++;
                        }
                        // Each branch is subscribed on its own new thread, so both load in
                        // parallel. An error from either branch ends the merge and reaches onError
                        // in loadData.
                        return Observable.merge(
                                wrapAndEnhanceAggregatorSections(aggSections).subscribeOn(Schedulers.newThread()),
                                loadAppDataSources(srcSections)
                                        .flatMap(new Func1<List<ModuleSection>, Observable<ModuleSection>>() {
                                            @Override
                                            public Observable<ModuleSection> call(List<ModuleSection> sections) {
                                                return Observable.from(sections);
                                            }
                                        }).subscribeOn(Schedulers.newThread()));
                    }
                });
    }

    /**
     * Thread pool will pickup a wrapped version of the aggregator sections and modify them to include their respective module data.
     * This will execute in parallel with the App based data sources.
     */
    private Observable<? extends ModuleSection> wrapAndEnhanceAggregatorSections(final List<AggregatorSection> sections) {
        Observable<? extends ModuleSection> retObject;
        // An empty list gives an empty Observable, so this side of the merge completes at once.
        if (MobiUtil.isEmpty(sections)) {
            retObject = Observable.empty();
        } else {
            // The same ContentData objects go into entireList and into each section's ModuleData.
            // Details can then be fetched with one call over all sections, and whatever that call
            // changes on these objects is visible through the sections.
            List<ContentData> entireList = new ArrayList<>();
            for (AggregatorSection section : sections) {
                HomeScreenResponse.Tiles tiles = section.getTileList();
                List<ContentData> listData = new ArrayList<>();
                for (Tile tile : tiles.tile_items) {
                    ContentData cData = new ContentData(tile);
                    listData.add(cData);
                }
                // Collecting the entire tile list into one
                entireList.addAll(listData);
                String tileId = findListId(tiles);
                int[] templates = extractTemplates(tiles);
                ModuleData data = new ModuleData(tiles.tile_name, tileId, tiles.tile_query, listData, templates[0], templates[1]);
                section.setModuleData(data);
            }
            // Enhancement/Overhead of the response can now take place.
            retObject = new TileDetailsTransformer()
                    .fetchAndUpdateTileDetails(Collections.unmodifiableList(entireList))
                    .lift(OperatorToObservableList.<ContentData>instance())
                    .flatMap(new Func1<List<ContentData>, Observable<AggregatorSection>>() {
                        @Override
                        public Observable<AggregatorSection> call(List<ContentData> contentDatas) {
                            // Module data will have been modified/enhanced so we return them all at this point.
                            return Observable.from(sections);
                        }
                    });
        }
        return retObject;
    }

    /**
     * Thread pool will pick up a wrapped version of the AppDataSource sections, load their data and map them back to the original sections.
     * This will execute in parallel with the Aggregator data sources.
     * @param unfetchedList List of the AppSource sections
     * @return Observable of the loaded list
     */
    private Observable<List<ModuleSection>> loadAppDataSources(final List<AppSourceSection> unfetchedList) {
        Observable<List<ModuleSection>> retObject;
        if (MobiUtil.isEmpty(unfetchedList)) {
            retObject = Observable.empty();
        } else {
            // Observable.create delays building AppSourceModel until subscription, so it runs on
            // the new thread assigned in fetchModules and not when the Observable is built.
            retObject = Observable.create(new Observable.OnSubscribe<List<ModuleSection>>() {
                @Override
                public void call(final Subscriber<? super List<ModuleSection>> subscriber) {
                    mLog.d(TAG, "Loading App Data sources.........");
                    mSourceModel = new AppSourceModel(unfetchedList, mContext, new DataSectionListener() {
                        @Override
                        public void onSectionLoaded(ContentData.Type type) {
                            mLog.d(TAG, "Loaded from Data Source of type:" + type);
                        }

                        @Override
                        public void onSectionFailed(ContentData.Type type, Throwable throwable) {
                            mLog.e(TAG, "Failed to load from Data Source of type:" + type + " with error: " + throwable);
                        }

                        @Override
                        public void onAllSectionsLoaded(Throwable error) {
                            MobiLog.getLog().d(TAG, "App Data Sources Loaded! SourceModule:" + String.valueOf(mSourceModel));
                            // This subscriber could have gone away as well before the error or the source module.
                            if (!subscriber.isUnsubscribed() && mSourceModel != null) {
                                if (error != null) {
                                    subscriber.onError(error);
                                } else {
                                    // These are the same AppSourceSection objects passed in, with
                                    // their ModuleData filled by onDataReceived. They are copied
                                    // into a List<ModuleSection> because Java generic lists are
                                    // invariant.
                                    List<AppSourceSection> sections = mSourceModel.getSourceSections();
                                    List<ModuleSection> retValue = new ArrayList<>(sections.size());
                                    retValue.addAll(sections);
                                    subscriber.onNext(retValue);
                                    subscriber.onCompleted();
                                }
                            }
                        }
                    });
                    // Starts loading every section. The listener above fires once all of them have
                    // loaded or failed.
                    mSourceModel.loadData();
                }
            });
        }
        return retObject;
    }

    /**
     * Checks if this module wants to load data from an app source instead of the aggregator.
     * @param tiles Tile information
     * @return true if this module is wishing to load data sources from the app
     */
    private boolean isAppDataSource(HomeScreenResponse.Tiles tiles) {
        // All of the following are required: a non-empty tile_id metadata value, a query beginning
        // with "app:", and no tile items. The groups made by createTiles meet all three. A
        // Marketing Tiles group, whose metadata has been replaced without a tile_id, does not.
        return MobiUtil.isValid(findListId(tiles)) && tiles.tile_query != null && tiles.tile_query.startsWith("app:") && MobiUtil.isEmpty(tiles.tile_items);
    }

    /**
     * Looks for the id for a tile list in the Meta Data.
     * @param tiles Tiles information
     * @return List id
     */
    private String findListId(HomeScreenResponse.Tiles tiles) {
        // A group without tile_id metadata gets an empty id, which isAppDataSource treats as not
        // an app source.
        ExtendedMetadata data = findExtendedMetadata("tile_id", tiles);
        return data != null ? data.field_value : "";
    }

    @Override
    public List<ModuleData> getModules() {
        return mModules;
    }

    @Override
    public boolean isPending() {
        // True only between loadData and its success or error callback, and false once
        // cancelRequests has unsubscribed.
        return mModuleSubscription != null && !mModuleSubscription.isUnsubscribed();
    }

    /**
     * Cancels all requests that depend on the aggregator mapping.
     */
    @Override
    public void cancelRequests() {
        // Unsubscribing stops the whole loadData chain. The app-source model is cancelled
        // separately because its own requests run outside that chain. The fields are not cleared
        // here, but isPending still turns false through isUnsubscribed.
        if (mModuleSubscription != null) {
            mModuleSubscription.unsubscribe();
        }
        if (mSourceModel != null) {
            mSourceModel.cancelRequests();
        }
    }

    /**
     * Takes the aggregator metadata and returns the template type and item data.
     * @param tiles Tiles information
     * @return int[] of [0] = module info [1] = item info
     */
    private int[] extractTemplates(HomeScreenResponse.Tiles tiles) {
        // Only the first "template" entry is read. Its comma-separated value goes to ModuleMapper,
        // which picks the first supported template, and the item type is then derived from that
        // module type. A group with no "template" entry keeps the default of 3. For example, a
        // createTiles group with "landscape_brief" passes the list ["landscape_brief"] to the
        // mapper.
        int mType = 3; // Default module type
        ExtendedMetadata metaData;
        for (ExtendedMetadata aMetaData : tiles.extended_metadata_attributes) {
            metaData = aMetaData;
            if("template".equals(metaData.field_name)){
                List<String> uiTemplates = MobiUtil.CSVToList(metaData.field_value);
                mType = mModuleMapper.findFirstSupportedModuleTemplateOrDefault(uiTemplates);
                break;
            }
        }
        int mItemType = mModuleMapper.mapModuleTypeToItemType(mType);
        return new int[]{mType, mItemType};
    }

    /**
     * Builds the stream of sections shown on the screen: the app sources, the aggregator
     * tiles (with the "Marketing Tiles" moved to the front) and the live programs last.
     * @param tileList List<HomeScreenResponse.Tiles>
     * @return List<HomeScreenResponse.Tiles>
     */
    private List<HomeScreenResponse.Tiles> fudgeTileListResponse(List<HomeScreenResponse.Tiles> tileList){
        // Marketing Tiles groups are inserted at index 0, so they end up ahead of the three app
        // sources, not after them. With one such group among aggregator groups X and Y, the order
        // is: Marketing, resume_watching, recommendations, clip_recommendations, X, Y,
        // live_programs. If several groups match, the last one is placed first.
        List<HomeScreenResponse.Tiles> streams = new ArrayList<>();

        // App Sources first
        streams.add(createTiles(mContext.getString(R.string.section_two_title), "resume_watching",
                "landscape_brief"));
        streams.add(createTiles(mContext.getString(R.string.section_three_title), "recommendations",
                "poster_brief"));
        streams.add(createTiles(mContext.getString(R.string.section_recommended_clips), "clip_recommendations",
                "landscape_brief"));

        // Then the Marketing Tiles
        for(HomeScreenResponse.Tiles tiles : tileList){
            if("Marketing Tiles".equalsIgnoreCase(tiles.tile_name)){
                final List<ExtendedMetadata> metadata = new ArrayList<>(2);
                metadata.add(createMetaData("template", "landscape_horizontal_snap"));
                metadata.add(createMetaData("item_template", "landscape_grid"));
                // Replacing the metadata list removes any tile_id, so the group always goes
                // through the aggregator path with the given templates.
                tiles.extended_metadata_attributes = metadata;
                streams.add(0, tiles); // Insert at the very beginning
            } else {
                streams.add(tiles); // Everything else in the manner provided by the Aggregator
            }
        }

        // Live programs are added last
        streams.add(createTiles(mContext.getString(R.string.section_live_programs),
                "live_programs", "landscape_brief"));

        return streams;
    }

    /**
     * Creates Section data that is "inserted" into the stream after the Tiles request has been populated.
     * @param name String
     * @param id String
     * @param template String
     * @return HomeScreenResponse.Tiles
     */
    private HomeScreenResponse.Tiles createTiles(String name, String id, String template){
        HomeScreenResponse.Tiles tiles = new HomeScreenResponse.Tiles();
        tiles.tile_name = name;
        // The "app:" query together with the tile_id entry makes isAppDataSource true even though
        // there are no tile items.
        tiles.tile_query = "app:";
        final List<ExtendedMetadata> metadata = new ArrayList<>(3);
        metadata.add(createMetaData("tile_id", id));
        metadata.add(createMetaData("template", template));
        // extractTemplates reads only the "template" entry. The item type comes from ModuleMapper,
        // not from this value.
        metadata.add(createMetaData("item_template", template));
        tiles.extended_metadata_attributes = metadata;
        return tiles;
    }

    /**
     * Creates meta data
     * @param name String
     * @param value String
     * @return ExtendedMetadata
     */
    private ExtendedMetadata createMetaData(String name, String value){
        ExtendedMetadata data = new ExtendedMetadata();
        data.field_name = name;
        data.field_value = value;
        return data;
    }

    private ExtendedMetadata findExtendedMetadata(String name, HomeScreenResponse.Tiles tiles){
        ExtendedMetadata field = null;
        for (ExtendedMetadata data : tiles.extended_metadata_attributes) {
            // Names are compared without regard to case, and the first matching entry wins.
            if (name.toLowerCase().equals(data.field_name.toLowerCase())) {
                field = data;
                break;
            }
        }
        return field;
    }

    /**
     * Shallow view of both types of sections
     */
    private interface ModuleSection {
        int getDisplayPosition();
        ModuleData getModuleData();
    }

    /**
     * Wraps a section from the aggregator and adds the tile data and the position information.
     */
    private class AggregatorSection implements ModuleSection{
        /**
         * Stays null until wrapAndEnhanceAggregatorSections sets it.
         */
        private ModuleData mModuleData;
        private HomeScreenResponse.Tiles mTileList;
        private int mDisplayPosition;

        AggregatorSection(int position, HomeScreenResponse.Tiles tiles) {
            mDisplayPosition = position;
            mTileList = tiles;
        }

        public HomeScreenResponse.Tiles getTileList(){
            return mTileList;
        }

        public void setModuleData(ModuleData data) {
            mModuleData = data;
        }

        @Override
        public ModuleData getModuleData() {
            return mModuleData;
        }

        @Override
        public int getDisplayPosition() {
            return mDisplayPosition;
        }
    }

    /**
     * Wraps a data source section containing the display position
     */
    private class AppSourceSection extends DataSection implements ModuleSection{
        private ModuleData mModuleData;
        private int mPosition;

        protected AppSourceSection(ContentDataSource source, Object requestData, int position, ModuleData data) {
            super(source);
            // Stores the request data from the DataSourceContainer in the field inherited from
            // DataSection.
            mRequestData = requestData;
            mModuleData = data;
            mPosition = position;
        }

        @Override
        protected void onErrorOccurred(Throwable error) {

        }

        /**
         * Checks for authenticated content and decides to hide the section if the user is not logged-in.
         * @return Observable<DataSection>
         */
        @Override
        public Observable<DataSection> getData() {
            // Disabled if it needs auth and the user has not logged in.
            if (mContentSource.requiresAuth() && !Login.isUserLoggedIn(mContext)) {
                setEnabled(false);
            }
            return super.getData();
        }

        @Override
        protected void onDataReceived() {
            // Copies the loaded content into the ModuleData that fetchModules created with an
            // empty list. This is what lets the filter in loadData keep the section.
            mModuleData.setData(mContentData);
        }

        @Override
        public ModuleData getModuleData() {
            return mModuleData;
        }

        @Override
        public int getDisplayPosition() {
            return mPosition;
        }
    }

    /**
     * Underlying Model that is a container of DataSections. The sections are added on construction.
     */
    private class AppSourceModel extends DataSectionModel{

        protected AppSourceModel(List<AppSourceSection> sections, Context context, DataSectionListener listener) {
            super(context, listener);
            // Sections are added in the order fetchModules built them, which follows their display
            // positions.
            for (AppSourceSection section: sections) {
                addSection(section);
            }
        }

        public List<AppSourceSection> getSourceSections(){
            List<DataSection> sections = getSections();
            List<AppSourceSection> srcSections = new ArrayList<>();
            for (DataSection sec : sections) {
                // The cast relies on the constructor having added only AppSourceSection instances.
                srcSections.add((AppSourceSection) sec);
            }
            return srcSections;
        }
    }
}
