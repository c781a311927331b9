/*
 * Starts on-demand (VOD) and live playback through a chain of asynchronous steps: login, a
 * location check, a network check, an asset lookup, an optional series or program lookup, a
 * purchase check, and finally navigation to a playback screen. Each step calls the next from its
 * callback. All steps share one singleton's fields: the current channel, program, on-demand item
 * and series, plus a queue of upcoming on-demand ids. Later steps and the public getters read
 * those fields, so they are only meaningful after the lookup for the current item has filled them.
 * Beside that chain, the class fetches and caches seek thumbnails for VOD, builds a playlist of
 * related clips after a clip starts, and formats positions and parent names for display.
 */
package com.symerex.client.connect.core.media;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.datasources.ContentDataFactory;
import com.symerex.client.connect.core.datasources.ContentDataSource;
import com.symerex.client.connect.core.epg.ChannelRequestInfo;
import com.symerex.client.connect.core.epg.EpgData;
import com.symerex.client.connect.core.epg.IEpgDataRequestCallback;
import com.symerex.client.connect.core.flow.Flow;
import com.symerex.client.connect.core.flow.PathHelper;
import com.symerex.client.connect.core.location.LocationChecker;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.core.media.softremote.SoftRemote;
import com.symerex.client.connect.core.media.thumbnails.MediaThumbnails;
import com.symerex.client.connect.core.shop.BasePurchaseManager;
import com.symerex.client.connect.core.shop.PurchaseManager;
import com.symerex.client.connect.core.ui.alert.AbstractAlert;
import com.symerex.client.connect.core.ui.alert.Alert;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.core.util.ControllerManager;
import com.symerex.client.connect.core.util.NetworkManager;
import com.symerex.client.connect.core.util.SupportedMediaUtil;
import com.symerex.client.connect.core.util.UIUtils;
import com.symerex.client.connect.core.util.blackout.BlackoutManager;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.ChannelsResponse;
import com.symerex.client.guide.GuideListener;
import com.symerex.client.guide.GuideListenerAdapter;
import com.symerex.client.guide.Program;
import com.symerex.client.guide.ProgramsRequest;
import com.symerex.client.guide.ProgramsResponse;
import com.symerex.client.guide.TVGuide;
import com.symerex.client.media.MediaManager;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.BaseOnDemandItem;
import com.symerex.client.ondemand.InventoryRequest;
import com.symerex.client.ondemand.OnDemand;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.ondemand.OnDemandResponse;
import com.symerex.client.ondemand.SearchRequest;
import com.symerex.client.ondemand.SeriesItem;
import com.symerex.client.rest.data.VideoOnDemandData;
import com.symerex.client.util.MobiUtil;
import com.symerex.client.util.NetworkType;
import com.symerex.client.util.NetworkUtil;
import com.symerex.client.util.ServerClock;
import com.symerex.client.vending.VendingManager;
import com.symerex.client.vending.offers.OfferDetails;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Completable;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

/**
 * Class: PlaybackManager handles the play and buy functionality for VOD and Live content
 * <p/>
 * ex:
 * PlaybackManager.getInstance().play(this, mMediaType, mId);
 */
public class PlaybackManager {
    /**
     * Tag passed to every MobiLog call in this class.
     */
    public final static String TAG = PlaybackManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and kept for the life of the process, so every field
     * below is shared by all callers.
     */
    private static PlaybackManager mInstance;
    private final PurchaseManager mPurchaseManager;

    /**
     * Bound to the main looper. The purchase callback uses it to post its Toast, so the Toast is
     * shown on the main thread whatever thread the callback runs on.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    /**
     * Thumbnail index from the last thumbnail request, tagged with the content id it was fetched
     * for. getThumbnails compares that id to skip a repeat request, and getLastMediaThumbnail
     * compares it before building a URL.
     */
    private MediaThumbnails mMediaThumbnails;
    /**
     * Last type, id and seek position reported through setMediaPlaybackItem and
     * setMediaPlaybackSeekPosition. getLastMediaThumbnail uses it to choose the thumbnail frame.
     */
    private MediaPlaybackItem mMediaPlaybackItem;

    //for next vod in queue
    private List<String> mPlaylist;
    /**
     * Next on-demand item to play after the current one. It is set only when the user owns it,
     * either from the inventory response or from initPlaylist. It is cleared whenever the queue in
     * mPlaylist is cleared or a new VOD is looked up.
     */
    private OnDemandItem mNextVod;


    /**
     * These four fields describe the item being started. fetchAssetDetails resets all four, the
     * live path fills the channel and program, and the VOD path fills the item and series.
     * checkPurchaseAndPlay reads them for analytics and for the media class.
     */
    private Channel mCurrentPlayingChannel;
    private Program mCurrentPlayingProgram;
    private OnDemandItem mCurrentPlayingVod;
    private SeriesItem mCurrentPlayingSeries;

    /**
     * Runs once, from getInstance. It takes the application-wide context from AppManager and
     * initialises the closed-caption manager with it before any playback is attempted.
     */
    private PlaybackManager() {

        mContext = AppManager.getContext();


        ClosedCaptionManager.getInstance().init(mContext);
        mPurchaseManager = PurchaseManager.getInstance();
        // Starts as an empty list, so hasFirstItem and clear have a list to work on before any
        // playlist is supplied.
        mPlaylist = new ArrayList<>();
    }

    public static PlaybackManager getInstance() {
        if (mInstance == null) {
            mInstance = new PlaybackManager();
        }
        return mInstance;
    }

    /**
     * Drops both the queued next item and every queued id. Because playlist() keeps the caller's
     * list object, clearing here empties that same object.
     */
    public void clearPlaylist(){
        mNextVod = null;
        if(mPlaylist != null)
            mPlaylist.clear();
    }

    /**
     * Plays from the start: the seek position is 0.
     */
    public void play(Activity activity, MediaConstants.MEDIA_TYPE mediaType, final String id) {
        play(activity, mediaType, id, 0);
    }

    /**
     * The id is played first and the list holds the ids that follow it. The old queue is always
     * cleared first. The new list is adopted only when MobiUtil.isValid accepts it, so an invalid
     * list leaves the queue empty.
     */
    public void playlist(Activity activity, MediaConstants.MEDIA_TYPE mediaType, final String id,
                         long seekPosition, List<String> playlist){
        clearPlaylist();
        if(MobiUtil.isValid(playlist)){
            mPlaylist = playlist;
        }
        play(activity, mediaType, id, seekPosition);
    }

    /**
     * The parameters are copied into final locals so the anonymous callbacks can capture them. The
     * asset lookup runs only after login completes and the location check reports success. A
     * failed location check only logs a warning, and nothing plays.
     */
    public void play(Activity activity, MediaConstants.MEDIA_TYPE mediaType, final String id, long seekPosition) {
        final MediaConstants.MEDIA_TYPE mediaType1 = mediaType;
        final long seekPosition2=seekPosition;final Activity activity2=activity;

        Login.performLoginSequence(activity, new Action0() {
            @Override
            public void call() {

                // The checker instance is keyed on the application context, while the activity is
                // passed separately so the checker can show UI.
                LocationChecker.getInstance(activity2.getApplicationContext()).checkUserLocation(activity2,
                        new LocationChecker.LocationCheckCallback() {
                            @Override
                            public void onSuccess() {
                                fetchAssetDetails(activity2, mediaType1, id, seekPosition2);
                            }

                            @Override
                            public void onFailure() {
                                MobiLog.getLog().w(TAG, "Location check failed while trying to play/buy content");
                            }

                            @Override
                            public boolean shouldResolveWithUI() {
                                // Returning true tells the location checker it may resolve the
                                // check with UI rather than fail silently.
                                return true;
                            }
                        });

            }
        });
    }

    /**
     * This is the last step before playback and expects fetchAssetDetails, and for episodes
     * getSeriesDetails, to have filled the current-playing fields. Analytics receive the live pair
     * or the VOD pair depending on the media type. Thumbnails are requested only when the caller
     * is a DetailsVodActivity.
     */
    private void checkPurchaseAndPlay(final Activity activity, final MediaConstants.MEDIA_TYPE mediaType,
                                      final String id, final long seekPosition) {
        if (mediaType == MediaConstants.MEDIA_TYPE.LIVE) {
            Analytics.fillContentInfo(mCurrentPlayingChannel, mCurrentPlayingProgram);
        } else {
            Analytics.fillContentInfo(mCurrentPlayingVod, mCurrentPlayingSeries);
        }

        if(UIUtils.isConcreteActivity(activity, "DetailsVodActivity")) {
            getThumbnails(mediaType, id);
        }

        // Only onPurchased continues toward playback. The error and cancel callbacks below are
        // empty, so on those outcomes nothing further happens in this class.
        mPurchaseManager.playAfterPurchased(id, mediaType,
                new BasePurchaseManager.CheckPurchaseCallback() {
                    @Override
                    public void onPurchased(List<OfferDetails> offerDetails) {
                        // Don't start playback if the app went to the background during the purchase check
                        if(AppManager.isAppBackgrounded()){
                            return;
                        }

                        // check for media client init. If media client is not initialized, don't proceed.
                        if(MediaManager.getInstance().isInitialized()) {
                            // Records the last attempted content id and type in crash reports.
                            Crashlytics.setString("last_played_content_ref_id", id);
                            Crashlytics.setString("last_played_content_ref_type", mediaType.toString());
                            Analytics.fillOfferInfo(offerDetails);
                            Analytics.fillSubscriptionInfo(offerDetails);

                            // For live content, the blackout manager is queried for the channel id
                            // before the blacked-out test. A blacked-out channel shows a
                            // notification instead of starting playback.
                            if (mediaType == MediaConstants.MEDIA_TYPE.LIVE) {
                                BlackoutManager blackoutManager = BlackoutManager.
                                        getInstance();
                                blackoutManager.channelHasPossibleBlackout(id);
                                if (blackoutManager.isChannelBlackedOut(id)) {
                                    blackoutManager.showBlackedOutNotification(null);
                                }
                                else {
                                    // The live path reaches this method only after a channel was
                                    // stored and passed the DRM check, so mCurrentPlayingChannel
                                    // is set here.
                                    startPlayback(activity, mediaType, id,
                                            mCurrentPlayingChannel.getMediaClass(), seekPosition);
                                }
                            }
                            else {
                                // For VOD, the media class comes from the item data that
                                // fetchAssetDetails stored.
                                startPlayback(activity, mediaType, id,
                                        mCurrentPlayingVod.getData().media_class, seekPosition);
                            }
                        }
                        else{
                            // media client still initializing
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, mContext.getString(R.string.toast_playbackmanager_still_initializing),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    // Purchase errors and cancellations are not handled here. No alert is raised
                    // and playback does not start.
                    @Override
                    public void onPurchaseError(String errorMessage) {
                    }

                    @Override
                    public void onPurchaseCanceled(String errorMessage) {
                    }
                });
    }

    /**
     * Does nothing when validateNetwork fails, because that method already queues its own alert.
     * Otherwise all four current-playing fields are reset first, so values from a previous item
     * cannot leak into the analytics or media class of this one.
     */
    private void fetchAssetDetails(final Activity activity, final MediaConstants.MEDIA_TYPE mediaType,
                                   final String id, final long seekPosition) {

        if (validateNetwork()) {
            mCurrentPlayingVod      = null;
            mCurrentPlayingSeries   = null;
            mCurrentPlayingChannel  = null;
            mCurrentPlayingProgram  = null;

            switch (mediaType) {
                case VOD:
                    // The requested id and, when the queue has a head, the queued next id are
                    // fetched in one inventory request. For example, playing "A" with a queue of
                    // ["B","C"] requests ["A","B"].
                    final String id2 = id;

                    final OnDemand mOnDemand = AppManager.getModels().getOnDemand();
                    List<String> inventoryIdList = new ArrayList<String>();
                    inventoryIdList.add(id);

                    mNextVod = null; //clear any previously set "next" vod

                    // get first item from playlist, if available
                    String firstPlaylistId = MobiUtil.hasFirstItem(mPlaylist) ? mPlaylist.get(0) : null;
                    final String nextVodID = firstPlaylistId; //save it as a new variable for the next call
                    if(firstPlaylistId != null){
                        inventoryIdList.add(firstPlaylistId);
                    }

                    InventoryRequest inventoryRequest = new InventoryRequest(inventoryIdList);
                    // The request is subscribed on the io scheduler and no observeOn is applied,
                    // so these callbacks run on the thread that delivers the response. All UI here
                    // goes through queued alerts rather than direct view calls.
                    mOnDemand.getInventories(inventoryRequest)
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                    new Action1<OnDemandResponse>() {
                                        @Override
                                        public void call(OnDemandResponse onDemandResponse) {
                                            // An empty response stops the flow with a generic
                                            // error. Nothing plays and the queue is unchanged.
                                            if (MobiUtil.isEmpty(onDemandResponse.getItems())) {
                                                new ErrorAlert.Builder(ErrorType.GENERIC_ERROR).queue();
                                            } else {
                                                // Each item is cast to OnDemandItem. The requested
                                                // id becomes the current item. The queued id is kept
                                                // as mNextVod only if its SKUs are purchased;
                                                // otherwise the whole queue is cleared, so playback
                                                // stops after the current item.
                                                for (BaseOnDemandItem item : onDemandResponse.getItems()) {
                                                    OnDemandItem odi = (OnDemandItem) item;
                                                    if(odi.getId().equals(id2)){
                                                        mCurrentPlayingVod = odi;
                                                    }
                                                    else if(nextVodID != null && item.getId().equals(nextVodID)){
                                                        if (VendingManager.getInstance().isPurchasedBySkuIds(odi.getData().sku_ids)) {
                                                            //user has purchased next vod, add to queue
                                                            mNextVod = odi;
                                                        } else {
                                                            //user has NOT purchased next, clear the queue
                                                            clearPlaylist();
                                                        }
                                                    }
                                                }

                                                // If no item matched the requested id, a server
                                                // error is queued below and the user stays on the
                                                // current screen.
                                                if (mCurrentPlayingVod != null) {
                                                    //Support for Media Type Checking
                                                    if (mCurrentPlayingVod.getData() != null &&
                                                            !AppUtils.isContentAvailableOnDevice("play",
                                                                    mCurrentPlayingVod.getData().drm_rights)) {

                                                        // The device lacks the DRM rights for this item. On
                                                        // dismissal inside a PlaybackActivity, the flow
                                                        // skips to the next queued id if there is one, or
                                                        // finishes the activity. On any other screen,
                                                        // nothing more happens.
                                                        new ErrorAlert.Builder(ErrorType
                                                                .MEDIA_ERROR).title(R.string
                                                                .playback_unsupported_title_message).message(R.string
                                                                .playback_unsupported_device_error_message)
                                                                .onErrorDismissed(new ErrorAlert.DefaultErrorListener() {
                                                                    @Override
                                                                    public void onUserDismissedError(ErrorType errorType) {
                                                                        if (UIUtils.isConcreteActivity(activity,
                                                                                "PlaybackActivity")) {
                                                                            if (MobiUtil.hasFirstItem(mPlaylist)) {
                                                                                playNextVod(activity);
                                                                            } else {
                                                                                activity.finish();
                                                                            }
                                                                        }
                                                                    }
                                                                }).queue();

                                                    } else {
                                                        // Three specific result strings block playback with
                                                        // a version message. Any other result continues to
                                                        // the content-type checks below.
                                                        String mSupportResponse = SupportedMediaUtil.getInstance().
                                                                isMediaClassSupported(mCurrentPlayingVod.getData().media_class);

                                                        if (mSupportResponse == "media class not supported at all" ||
                                                                mSupportResponse == "media class not supported by OS") {

                                                            SupportedMediaUtil.getInstance().showNotSupportedByOSVersionMessage(activity);

                                                        } else if (mSupportResponse == "media class not supported by Current App Version") {

                                                            SupportedMediaUtil.getInstance().showNotSupportedByAppVersionMessage(activity);

                                                        } else if (mCurrentPlayingVod.getContentType() == OnDemand.ContentType.EPISODE ||
                                                                mCurrentPlayingVod.getContentType() == OnDemand.ContentType.SEGMENT) {

                                                            // Episodes and segments first load their series for
                                                            // the episode number. An episode or segment without
                                                            // a series_id goes no further, so playback does not
                                                            // start for it.
                                                            if (mCurrentPlayingVod.getData() != null && mCurrentPlayingVod.getData().series_id != null) {
                                                                //for episode VOD, fetch series details for episode number
                                                                getSeriesDetails(activity, mediaType, id, seekPosition);
                                                            }
                                                        } else {
                                                            // Every other content type goes straight to the
                                                            // purchase check, with mCurrentPlayingSeries left
                                                            // null.
                                                            checkPurchaseAndPlay(activity, mediaType, id, seekPosition);
                                                        }
                                                    }
                                                } else {
                                                    // requested VOD missing from the response
                                                    MobiLog.getLog().d(TAG, "OnDemandItem mCurrentPlayingVod is null");

                                                    new ErrorAlert.Builder(ErrorType.SERVER_ERROR)
                                                            .onErrorDismissed(new ErrorAlert.DefaultErrorListener() {
                                                                @Override
                                                                public void onUserDismissedError(ErrorType errorType) {
                                                                    // stay on current screen, just show error
                                                                }
                                                            }).queue();
                                                }
                                            }
                                        }
                                    },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            // A failed inventory request queues an alert built
                                            // from the throwable itself.
                                            new ErrorAlert.Builder(throwable).queue();
                                        }
                                    }
                            );
                    break;

                // For live content, the channel is requested by id from the EPG data, and the
                // callbacks below drive the rest of the flow.
                case LIVE:
                    ChannelRequestInfo requestInfo = new ChannelRequestInfo(ChannelRequestInfo.RequestType.CHANNEL_ID, id,
                            new IEpgDataRequestCallback() {
                                @Override
                                public void onEpgDataRequestSuccess(ChannelsResponse response) {
                                    if (response != null && MobiUtil.hasFirstItem(response.getChannels())) {
                                        // Only the first returned channel is used. An empty or
                                        // null response ends the flow without an alert.
                                        mCurrentPlayingChannel = response.getChannels().get(0);
                                        // The channel lacks the DRM rights for this device.
                                        // Dismissing the alert does nothing further, so playback
                                        // does not start.
                                        if (mCurrentPlayingChannel != null && !AppUtils.isContentAvailableOnDevice("play",
                                                mCurrentPlayingChannel.getDrmRights())) {
                                            new ErrorAlert.Builder(ErrorType.MEDIA_ERROR).title(R.string.playback_unsupported_title_message).message(R.string
                                                    .playback_unsupported_device_error_message).onErrorDismissed(new ErrorAlert.DefaultErrorListener() {
                                                @Override
                                                public void onUserDismissedError(ErrorType errorType) {

                                                }
                                            }).queue();
                                        } else {
                                            // The current program is optional. On success, the
                                            // first program of the first non-empty list is stored.
                                            // On failure, the purchase check still runs with the
                                            // program left null.
                                            getNextAvailableProgram(new GuideListenerAdapter() {

                                                @Override
                                                public void onProgramRequestSuccess(ProgramsResponse response) {
                                                    for (List<Program> programList : response.getPrograms()) {
                                                        if (MobiUtil.hasFirstItem(programList)) {
                                                            mCurrentPlayingProgram = programList.get(0);
                                                            break;
                                                        }
                                                    }
                                                    checkPurchaseAndPlay(activity, mediaType, id, seekPosition);
                                                }

                                                @Override
                                                public void onProgramRequestFailure(ProgramsResponse response) {
                                                    // program request failed, still okay to try playback with Program value null
                                                    checkPurchaseAndPlay(activity, mediaType, id, seekPosition);
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onEpgDataRequestDataFailure(ChannelsResponse response) {
                                    // Data and server failures raise different alerts; the server
                                    // failure carries the generic server message.
                                    new ErrorAlert.Builder(ErrorType.DATA_ERROR).queue();
                                }

                                @Override
                                public void onEpgDataRequestServerFailure(ChannelsResponse response) {
                                    new ErrorAlert.Builder(ErrorType.SERVER_ERROR).message(R.string.generic_server_error).queue();
                                }
                            }
                    );
                    // The callbacks are attached to requestInfo before the request is sent.
                    EpgData.getInstance().getChannel(requestInfo);
                    break;
            }
        }
    }


    // get series item details
    private void getSeriesDetails(final Activity activity, final MediaConstants.MEDIA_TYPE mediaType,
                                  final String id, final long seekPosition){

        // This requires mCurrentPlayingVod and its series_id to be non-null; fetchAssetDetails
        // checks both before calling. It runs on a new thread. Success and failure both continue
        // to the purchase check, and the series is stored only when the response has a first item.
        AppManager.getModels().getOnDemand().getSeries(mCurrentPlayingVod.getData().series_id)
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Action1<OnDemandResponse>() {
                    @Override
                    public void call(OnDemandResponse onDemandResponse) {
                        if (onDemandResponse != null && MobiUtil.hasFirstItem(onDemandResponse.getItems())) {
                            mCurrentPlayingSeries = (SeriesItem) onDemandResponse.getItems().get(0);
                        }
                        checkPurchaseAndPlay(activity, mediaType, id, seekPosition);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // series details request failure:: still okay to try playback
                        checkPurchaseAndPlay(activity, mediaType, id, seekPosition);
                    }
                });
    }


    /**
     * Runs only for VOD items whose data is loaded. A cached index whose id matches
     * case-insensitively, for example "abc" against "ABC", means no request is made.
     */
    private void getThumbnails(final MediaConstants.MEDIA_TYPE mediaType, final String id) {
        //do not fetch thumbnails if we already have for this item
        if(mMediaThumbnails != null
                && id != null
                && id.equalsIgnoreCase(mMediaThumbnails.getId())){
            return;
        }

        if(mCurrentPlayingVod != null
                && mCurrentPlayingVod.getData() != null
                && mediaType == MediaConstants.MEDIA_TYPE.VOD) {
            final VideoOnDemandData vodData = mCurrentPlayingVod.getData();
            // request thumbnails
            Completable.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // The whole body runs inside the Completable on the io scheduler, so the
                    // blocking execute() call stays off the calling thread.
                    OkHttpClient okHttpClient = AppManager.getModels().getRestConnector().getHttpClient(mContext);

                    // The braced placeholders are filled from the map built below: the media id,
                    // the first SKU, and the fixed quality "150_T".
                    String vodThumbnailsTemplate = "http://" + AppUtils.getMediaServerHost(mediaType) +
                                    "/mm/fmp4/vod/{mediaId}/{sku}/thumbnails/{quality}/thumbnails.json";

                    Map<String, String> valueMap = new HashMap<>();
                    valueMap.put("mediaId", vodData.media_id);
                    // An empty sku_ids list throws here. The exception goes to doOnError and is
                    // then swallowed by onErrorComplete, so the cache is left as it was.
                    valueMap.put("sku", vodData.sku_ids.get(0));
                    valueMap.put("quality", "150_T");
                    String urlString = AppUtils.formatMobiUrl(vodThumbnailsTemplate, valueMap);

                    MobiLog.getLog().d(TAG, "making request for thumbnailList:" + urlString);

                    Request request = new Request.Builder().url(urlString).build();
                    Response response = okHttpClient.newCall(request).execute();
                    Gson gson = new Gson();
                    // The parsed index replaces the cached one even when parsing yields null,
                    // which discards the previous cache.
                    mMediaThumbnails = gson.fromJson(response.body().string(), MediaThumbnails.class);
                    if(mMediaThumbnails != null){
                        mMediaThumbnails.setMediaId(vodData.media_id);
                        // Tagging the index with the media id, SKU and requested id lets later
                        // calls match it and rebuild frame URLs without the VOD data.
                        mMediaThumbnails.setSkuId(MobiUtil.hasFirstItem(vodData.sku_ids) ? vodData.sku_ids.get(0) : "");
                        mMediaThumbnails.setId(id);
                    }
                    return true;
                }
            }).subscribeOn(Schedulers.io())
            .doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    MobiLog.getLog().w(TAG, "exception while making thumbnail request: {}", throwable.toString());
                }
            })
            .onErrorComplete()
            .subscribe();
        }
    }

    /**
     * Requests programs for the current channel from the server clock's "now" to three hours later
     * (3*60*60*1000 = 10,800,000 ms). If no channel is stored, no request is made and the listener
     * is never called.
     */
    public void getNextAvailableProgram(GuideListener guideListener) {
        TVGuide tvGuide = AppManager.getModels().getTVGuide();

        if (mCurrentPlayingChannel != null) {
            ArrayList<Channel> channelList = new ArrayList<>(1);
            channelList.add(mCurrentPlayingChannel);

            long startTimeInMS = ServerClock.getInstance().getCurrentServerTimeMillis();
            long endTimeInMS = startTimeInMS + (3 * 60 * 60 * 1000);

            Date startTime = new Date(startTimeInMS);
            Date endTime = new Date(endTimeInMS);

            ProgramsRequest programsRequest = new ProgramsRequest(startTime, endTime, channelList);
            tvGuide.getPrograms(programsRequest, guideListener);
        }
    }

    /**
     * These getters return whatever the last lookup stored. A value may be null while requests are
     * still pending, or because the other media type was played.
     */
    public OnDemandItem getCurrentPlayingVod() {
        return mCurrentPlayingVod;
    }

    public SeriesItem getCurrentPlayingSeries() {
        return mCurrentPlayingSeries;
    }

    /**
     * Set only when the queued next item is owned by the user, from either the inventory response
     * or initPlaylist.
     */
    public OnDemandItem getNextVod(){
        return mNextVod;
    }

    public Channel getCurrentPlayingChannel() {
        return mCurrentPlayingChannel;
    }

    public Program getCurrentPlayingProgram() {
        return mCurrentPlayingProgram;
    }

    /**
     * Does nothing when the queue is empty. Otherwise the head id is removed and played from
     * position 0 through the full play flow, including login and the location check. The next and
     * current items are cleared first, so stale values are not read meanwhile.
     */
    public void playNextVod(Activity activity){
        if(MobiUtil.hasFirstItem(mPlaylist)){
            mNextVod = null;
            mCurrentPlayingVod = null;
            String nextVodId = mPlaylist.remove(0);
            play(activity, MediaConstants.MEDIA_TYPE.VOD, nextVodId);
        }
    }

    /**
     * While a soft remote device is connected, only VEVO and "dailymotion" content are handled
     * here, each with an alert that stops the remote. Other media classes start no local playback
     * screen on this path.
     */
    private void startPlayback(final Activity activity, MediaConstants.MEDIA_TYPE mediaType, String id,
                               String mediaClass, long seekPosition) {
        if (ControllerManager.getInstance().isDeviceConnected()) {  //If Soft Remote is in use
            if (MediaConstants.MEDIA_CLASS.VEVO.toString().equals(mediaClass)) {
                new Alert.Builder()
                        .title(R.string.vevo_unsupported_on_tv_title)
                        .message(R.string.vevo_unsupported_on_tv_message)
                        .isCancelable(false)
                        .buttonListener(new AbstractAlert.ButtonListener() {
                            @Override
                            public void onDialogButtonClicked(int which) {
                                SoftRemote.getInstance().stop(null);
                            }
                        })
                        .show(activity);
                return;
            }

            if ("dailymotion".equals(mediaClass)) {
                new Alert.Builder()
                        .title(R.string.dailymotion_unsupported_on_tv_title)
                        .message(R.string.dailymotion_unsupported_on_tv_message)
                        .isCancelable(false)
                        .buttonListener(new AbstractAlert.ButtonListener() {
                            @Override
                            public void onDialogButtonClicked(int which) {
                                SoftRemote.getInstance().stop(null);

                            }
                        })
                        .show(activity);
                return;
            }


        } else if (validateNetwork()) {
            // VEVO needs API level 18 or higher. On older versions, an alert blocks playback, and
            // its button finishes the activity when it is a PlaybackActivity.
            if (MediaConstants.MEDIA_CLASS.VEVO.toString().equals(mediaClass) && Build.VERSION.SDK_INT < 18) {
                new Alert.Builder()
                        .title(R.string.vevo_unsupported_title)
                        .message(R.string.vevo_unsupported_message)
                        .isCancelable(false)
                        .buttonListener(new AbstractAlert.ButtonListener() {
                            @Override
                            public void onDialogButtonClicked(int which) {
                                if (UIUtils.isConcreteActivity(activity, "PlaybackActivity")) {
                                    activity.finish();
                                }
                            }
                        })
                        .show(activity);
                return;
            }

            // TV devices and other devices open the same playback path with different navigation
            // arguments.
            if (AppManager.isTVDevice()) {
                Flow.goTo(activity, PathHelper.getPlayback(mediaType, mediaClass, id, seekPosition), new int[]{536870912});
            } else {
                Flow.goTo(activity, PathHelper.getPlayback(mediaType, mediaClass, id, seekPosition), null, 39323);
            }

            //close previous screens
            if (UIUtils.isConcreteActivity(activity, "PlaybackActivity")) {
                activity.finish();
            }
        }

        //as soon as a clip plays, try to grab a NEW playlist of clips
        if(mCurrentPlayingVod != null
                && mCurrentPlayingVod.getContentType() == OnDemand.ContentType.CLIP
                && MobiUtil.isEmpty(mPlaylist)){
            fetchPlaylist();
        }
    }

    /**
     * Returns false, and queues an alert, when there is no connection or the network type is 2G or
     * UNKNOWN. It is checked both before the lookup and again just before navigation.
     */
    private boolean validateNetwork() {
        boolean validNetwork = true;
        if (NetworkManager.isConnected()) {

            if (NetworkUtil.getNetworkInfo(mContext).networkType == NetworkType._2G ||
                    NetworkUtil.getNetworkInfo(mContext).networkType == NetworkType.UNKNOWN) {
                validNetwork = false;
                new ErrorAlert.Builder(ErrorType.NETWORK_ERROR).title(R.string.insufficient_network_title).message(R.string
                        .insufficient_network_error).button(R.string.close).noAnalytics().queue();
            }
        } else {
            validNetwork = false;
            new ErrorAlert.Builder(ErrorType.NETWORK_ERROR).title(R.string.network_error_title).message(R.string
                    .network_state_error_message_launch).noAnalytics().queue();
        }

        return validNetwork;
    }

    /**
     * Clips and features are labelled with their network name. Anything else uses the series name
     * when a series is given. An empty string is returned otherwise, or when the chosen value
     * fails MobiUtil.isValid.
     */
    public String getVodParent(OnDemandItem vodItem, SeriesItem seriesItem) {
        String vodParent = "";

        if(vodItem != null && (vodItem.getContentType() == OnDemand.ContentType.CLIP ||
                vodItem.getContentType() == OnDemand.ContentType.FEATURE)) {
            if(MobiUtil.isValid(vodItem.getData().network)) {
                vodParent = vodItem.getData().network;
            }
        } else if(seriesItem != null) {
            if(MobiUtil.isValid(seriesItem.getName())) {
                vodParent = seriesItem.getName();
            }
        }
        return vodParent;
    }

    /**
     * Formats seconds into traditional hour:min:sec string format
     * @param seconds: position to be converted
     * @return the formatted position
     */
    public String formatVodPosition(long seconds) {
        // For example, 3725 seconds gives hrs 1, min 2, sec 5, formatted as "1:02:05". 125 seconds
        // gives "2:05", because hours are shown only when greater than zero.
        int sec = (int) (seconds % 60);
        int min = (int) ((seconds/60) % 60);
        int hrs = (int) (seconds/3600);

        String strPos = "";
        if (hrs > 0) {
            strPos = String.format("%d:%02d:%02d", hrs, min, sec);
        } else {
            strPos = String.format("%d:%02d", min, sec);
        }
        return strPos;
    }


    /**
     * We set and update media playback item here so we can use it for future thumbnails.
     * @param mediaType
     * @param id
     * @param seekPosition
     */
    public void setMediaPlaybackItem(MediaConstants.MEDIA_TYPE mediaType, String id, long seekPosition) {
        // The existing object is updated in place, so any holder of the same reference sees the
        // new values.
        if(mMediaPlaybackItem != null){
            mMediaPlaybackItem.id = id;
            mMediaPlaybackItem.mediaType = mediaType;
            mMediaPlaybackItem.seekPosition = seekPosition;
        } else {
            mMediaPlaybackItem = new MediaPlaybackItem(mediaType, id, seekPosition);
        }
    }

    /**
     * We update just the seek position here.
     * @param seekPosition
     */
    public void setMediaPlaybackSeekPosition(long seekPosition) {
        // Does nothing until setMediaPlaybackItem has been called at least once.
        if (mMediaPlaybackItem != null) {
            mMediaPlaybackItem.seekPosition = seekPosition;
        }
    }

    /**
     * Returns null unless both the playback item and the thumbnail index belong to the given id,
     * compared case-insensitively. The frame file is picked from the seek position, cast to int,
     * through getFileNameByTime.
     */
    public String getLastMediaThumbnail(String id) {
        String url = null;
        if( mMediaPlaybackItem != null
                && mMediaThumbnails != null
                && id != null
                && id.equalsIgnoreCase(mMediaPlaybackItem.id)
                && id.equalsIgnoreCase(mMediaThumbnails.getId())) {

            String urlTemplate = "http://" + AppUtils.getMediaServerHost(mMediaPlaybackItem.mediaType) +
                    "/mm/fmp4/vod/{mediaId}/{sku}/thumbnails/{quality}/{file}";

            // Get the url for thumbnail
            Map<String, String> valueMap = new HashMap<>();
            valueMap.put("mediaId", mMediaThumbnails.getMediaId());
            valueMap.put("sku", mMediaThumbnails.getSkuId());
            valueMap.put("quality", "150_T");
            valueMap.put("file", mMediaThumbnails.getFileNameByTime((int) mMediaPlaybackItem.seekPosition));
            url = AppUtils.formatMobiUrl(urlTemplate, valueMap);
        }
        return url;
    }

    /**
     * The guard repeats the caller's checks, so only a clip with no valid queue triggers a
     * request. Related clips are requested for the current clip's id with range arguments 0 and
     * 10. All emitted results are collected into one list, which is delivered on the main thread.
     */
    private void fetchPlaylist(){
        if (mCurrentPlayingVod != null &&
                !MobiUtil.isValid(mPlaylist) &&
                mCurrentPlayingVod.getContentType() == OnDemand.ContentType.CLIP) {

            ContentDataSource relatedDataSource = ContentDataFactory.createSource(ContentData.Type.RELATED_CONTENT);
            SearchRequest.Builder builder1 = ((SearchRequest.Builder) relatedDataSource.createRequestData())
                    .refId(mCurrentPlayingVod.getId())
                    .ofType(SearchRequest.MediaType.VOD)
                    .ofRecommendationType(SearchRequest.RecommendationType.CLIP)
                    .inRange(0, 10);

            relatedDataSource.getData(builder1.build())
                    .lift(OperatorToObservableList.<ContentData>instance())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Action1<List<ContentData>>() {
                                @Override
                                public void call(List<ContentData> contentDataList) {
                                    initPlaylist(contentDataList);
                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    MobiLog.getLog().e(TAG, throwable.getMessage());
                                }
                            });
        }
    }

    /**
     * An empty result leaves everything unchanged. The first result decides the outcome: if the
     * user owns it, it becomes mNextVod; if it is not owned, the queue is cleared.
     */
    private void initPlaylist(List<ContentData> contentDataList){
        if(!MobiUtil.isEmpty(contentDataList)){
            final ContentData nextVod = contentDataList.get(0);
            if(nextVod != null && VendingManager.getInstance().isPurchasedBySkuIds(nextVod.getSkuIds())){
                mNextVod = (OnDemandItem)nextVod.getVodData();
                // Observable.from over a list with no scheduler runs synchronously, so the queue
                // is replaced before initPlaylist returns. The ids of all non-null results are
                // kept, including the first one, so the queue head is the same item as mNextVod.
                Observable.from(contentDataList).filter(new Func1<ContentData, Boolean>() {
                    @Override
                    public Boolean call(ContentData contentData) {
                        return contentData != null;
                    }
                }).map(new Func1<ContentData, String>() {
                    @Override
                    public String call(ContentData contentData) {
                        return contentData.getId();
                    }
                }).lift(OperatorToObservableList.<String>instance()).subscribe(
                        new Action1<List<String>>() {
                            @Override
                            public void call(List<String> playListIds) {
                                // If every entry was null, the list is empty and the previous
                                // queue is kept.
                                if(MobiUtil.isValid(playListIds)) {
                                    mPlaylist = playListIds;
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                MobiLog.getLog().e(TAG, throwable.getMessage());
                            }
                        });
            }else{
                clearPlaylist();
            }
        }
    }
}
