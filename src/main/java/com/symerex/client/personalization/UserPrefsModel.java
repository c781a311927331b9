/*
 * Keeps a per-profile local copy of Recents and Favorites matched to a remote preferences API, and
 * stores recently searched keywords locally only. The Recents and Favorites network operations are
 * lazy Singles that do nothing until subscribed and then run on a two-thread pool through a
 * scheduler wrapping it. Each add or remove first replaces the local table with the server's data,
 * maps a failed replacement to null so the change still goes ahead, sends the change, and mirrors
 * it locally only if the request throws no RetrofitError. Change events go out through
 * PublishSubjects that are created lazily, so only observers subscribed before a change hear of
 * it. Keyword methods post Runnables to the same pool and answer through a listener, while
 * getLastPlayedPosition, isFavorite and destroyAllData read or clear the store on the caller's
 * thread.
 */
package com.symerex.client.personalization;

import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.personalization.db.DataSource;
import com.symerex.client.rest.PrefsAPI;
import com.symerex.client.rest.data.FavoriteList;
import com.symerex.client.rest.data.FavoriteListItem;
import com.symerex.client.rest.data.FavoriteListItemPostData;
import com.symerex.client.rest.data.FavoriteListPostData;
import com.symerex.client.rest.data.MultiRESTStatus;
import com.symerex.client.rest.data.RecentsListItem;
import com.symerex.client.rest.data.RecentsPostData;
import com.symerex.client.rest.data.RecentsResponse;
import com.symerex.client.rest.data.Resource;
import com.symerex.client.util.AuthDelegate;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Scheduler;
import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * A model class which retrieves, persists and updates user Recents and
 * Favorites information with MobiCloud.  Implements the Recents and Favorites
 * features of {@link PrefsDataModel}.
 *
 */
public class UserPrefsModel implements PrefsDataModel {

    /**
     * Observable subject that publishes Recents-change events.
     */
    private PublishSubject<Boolean> mRecentsPublisher;

    /**
     * Observable subject that publishes Favorites-change events.
     */
    private PublishSubject<Boolean> mFavoritesPublisher;

    /**
     * API instance used to send requests to MobiCloud.
     */
    private PrefsAPI mPrefsAPI;

    /**
     * Developer-use-only Logger.
     */
    private final Logger mLogger = LoggerFactory.getLogger(UserPrefsModel.class);

    /**
     * The profile ID for the current user.
     */
    private String mProfileID;

    /**
     * Delegate providing the authentication bearer token.
     */
    private AuthDelegate mAuthDelegate;

    /**
     * Thread pool executor for async dependent requests/network calls.
     */
    private ThreadPoolExecutor mExecutor;

    /**
     * Data store used to persist model state across accesses.
     */
    private DataSource mDataSource;

    /**
     * Scheduler backed by the executor, used to subscribe the model's Singles.
     */
    private Scheduler mScheduler;

    /**
     * The max number of recently searched keywords.
     */
    private static final int MAX_RECENT_ITEMS = 10;

    /**
     * The number of threads the executor has.
     */
    private final int kNumberOfExecutorThreads = 2;

    /**
     * Initializes the model data and other related objects.
     *
     * @param dataSource A DataSource instance for querying the local database.
     * @param profileID The Profile ID on the active MobiCloud instance.
     * @param authDelegate The current Authentication client credentials.
     * @param prefsApi The API used to send preference requests to MobiCloud.
     */
    public UserPrefsModel(DataSource dataSource, String profileID, 
            AuthDelegate authDelegate, PrefsAPI prefsApi) {
        // These checks run only when JVM assertions are enabled; otherwise a null argument is
        // stored as is and fails later, on first use.
        assert(dataSource != null);
        assert(profileID != null);
        assert(authDelegate != null);
        assert(prefsApi != null);

        mProfileID = profileID;
        mAuthDelegate = authDelegate;
        mPrefsAPI = prefsApi;

        mDataSource = dataSource;
        // The executor has to exist before the scheduler can wrap it. Every Single subscribed on
        // mScheduler and every keyword Runnable share its two threads, so at most two operations
        // run at once and the rest wait in the queue.
        mExecutor = initializeThreadPoolExecutor();
        mScheduler = Schedulers.from(mExecutor);
    }

    /**
     * Initializes the Rx Threadpool Executor and prestarts all threads.  Returns
     * an instance of the new ThreadPoolExecutor object with all members
     * assigned.
     *
     * @return The newly-initialized Executor instance.
     */
    private ThreadPoolExecutor initializeThreadPoolExecutor() {
        // Core and maximum size are both two, so the pool never grows. Because the
        // LinkedBlockingQueue has no capacity bound, extra tasks queue instead of being rejected.
        // The zero keep-alive has no effect, since core threads do not time out by default.
        ThreadPoolExecutor ret = new ThreadPoolExecutor(kNumberOfExecutorThreads,
                kNumberOfExecutorThreads,
                0L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
            public Thread newThread(Runnable r) {
                // Every pool thread gets the same name, "Personalization", and the highest thread
                // priority.
                Thread thread = new Thread(r, "Personalization");
                thread.setPriority(Thread.MAX_PRIORITY);
                return thread;
            }
        }
                );

        // Both threads are started at construction, so the first request does not wait for a
        // thread to be created.
        ret.prestartAllCoreThreads();
        return ret;
    }

    /**
     * Wrapper to get the Bearer Authentication value from the current user's
     * Authentication info.
     *
     * @return The Bearer Authentication value.
     */
    private String getAuthBearer() {
        // Called inside each request body rather than when a Single is built, so every request
        // reads the token current at the moment it is sent.
        return mAuthDelegate.getAuthTokenBearer();
    }

    /*****************************************
     * Recents API
     *****************************************/

     /* (non-Javadoc)
     * @see
     * com.symerex.client.personalization.PrefsDataModel#getRecentsObservable()
     */
    @Override
    public synchronized Observable<Boolean> getRecentsObservable() {
        // The method is synchronized so two first calls cannot each create a subject; a replaced
        // subject would leave its subscribers without any further events.
        if (mRecentsPublisher == null) {
            mRecentsPublisher = PublishSubject.create();
        }

        return mRecentsPublisher;
    }

    /**
     * Notifies all subscribers of a Recents change event.
     */
    private void notifyRecentsChanged() {
        // Until getRecentsObservable has been called the subject is null, and the event is
        // dropped, not buffered.
        if (mRecentsPublisher != null) {
            mRecentsPublisher.onNext(true);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.symerex.client.personalization.PrefsDataModel#synchronizeRecents()
     */
    @Override
    public Single<List<RecentsEvent>> synchronizeRecents() {
        // The map step runs only after a successful sync, so subscribers are notified only once
        // the server data is stored. A sync error goes straight to the caller and nothing is
        // published.
        return syncRecentsWithServer()
                .map(new Func1<List<RecentsEvent>, List<RecentsEvent>>() {
                    @Override
                    public List<RecentsEvent> call(List<RecentsEvent> complete) {
                        notifyRecentsChanged();
                        return complete;
                    }
                })
                .subscribeOn(mScheduler);
    }

    /**
     * Replaces the Recents data in the local data store with the completed and
     * in-progress Recents data stored in MobiCloud.
     *
     * @return Single instance that will return the in-progress Recents event
     *         data from the server.
     */
    private Single<List<RecentsEvent>> syncRecentsWithServer() {
        // No scheduler is set here. Each public caller adds subscribeOn(mScheduler); without it
        // the requests would run on whatever thread subscribes.
        return Single.create(new Single.OnSubscribe<List<RecentsEvent>>() {
            @Override
            public void call(SingleSubscriber<? super List<RecentsEvent>> singleSubscriber) {
                try {
                    // Two requests follow. The list fetched with "true" is treated as completed
                    // items below, and the list fetched with "false" as in-progress items.
                    RecentsResponse mobiRecentsComplete = mPrefsAPI.getRecents(
                            mProfileID,
                            getAuthBearer(),
                            "true");
                    RecentsResponse mobiRecentsInProgress = mPrefsAPI.getRecents(
                            mProfileID,
                            getAuthBearer(),
                            "false");

                    // The table is cleared only after both requests have returned, so a
                    // RetrofitError in either request leaves the old local Recents untouched.
                    mDataSource.clearTable("recents");

                    // Mark videos that are completely watched.
                    for (RecentsListItem recentsListItem : mobiRecentsComplete.recentslist_items) {
                        // Setting the position to the duration marks the item as fully watched.
                        // For example, an item with duration 1800 is stored at position 1800,
                        // which is what getLastPlayedPosition then returns for it.
                        recentsListItem.current_stream_position = recentsListItem.duration;
                        RecentsEvent recentsEvent = new RecentsEvent(recentsListItem);
                        mDataSource.insertRecentsEvent(mProfileID, recentsEvent);
                    }

                    // Both lists are stored locally, but only the in-progress events are passed to
                    // the subscriber.
                    List<RecentsEvent> recentsEvents = new ArrayList<>();
                    for (RecentsListItem recentsListItem : mobiRecentsInProgress.recentslist_items) {
                        RecentsEvent recentsEvent = new RecentsEvent(recentsListItem);
                        recentsEvents.add(recentsEvent);
                        mDataSource.insertRecentsEvent(mProfileID, recentsEvent);
                    }

                    mLogger.debug("Synchronized Recents.");
                    singleSubscriber.onSuccess(recentsEvents);

                } catch (RetrofitError error) {
                    mLogger.warn("Failed to synchronize Recents with server. error: {}", error.getMessage());
                    // The error is passed on here. Callers that must go ahead anyway turn it into
                    // a null list with onErrorReturn.
                    singleSubscriber.onError(error);
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * com.symerex.client.personalization.PrefsDataModel#getRecents()
     */
    @Override
    public Single<List<RecentsEvent>> getRecents() {
        // This reads the local store only; it makes no network call and publishes no event.
        return Single.create(new Single.OnSubscribe<List<RecentsEvent>>() {
            @Override
            public void call(SingleSubscriber<? super List<RecentsEvent>> singleSubscriber) {
                singleSubscriber.onSuccess(mDataSource
                        .getAllRecentsEventsByProfileId(mProfileID));
            }
        }).subscribeOn(mScheduler);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.symerex.client.personalization.PrefsDataModel#addRecentEvent(com
     * .symerex.client.ondemand.OnDemandItem, long)
     */
    @Override
    public Single<Boolean> addRecentEvent(OnDemandItem content, final long timeInSeconds) {
        // These defaults matter when content or its data is missing. A length of -1 makes the
        // range check below fail for every position, so the result is false.
        String refId = null;
        String refType = null;
        long contentLengthSeconds = -1;

        if (content != null && content.getData() != null) {
            refId = content.getId();
            refType = content.getData().type;
            contentLengthSeconds = content.getDuration();
        }

        // ret is Single.just(false), with no network call, unless the position lies between 0 and
        // the content length inclusive and both ids are non-empty. For example, 120 of 3600 is
        // sent, while 3700 of 3600, or any position with missing content (length -1), is not.
        Single<Boolean> ret;

        // Only send the request if we have valid data.
        if (timeInSeconds >= 0 && timeInSeconds <= contentLengthSeconds
                && !MobiUtil.isEmpty(refId) && !MobiUtil.isEmpty(refType)) {
            // refId and refType are reassigned above, so they are not effectively final and have
            // to be copied before the anonymous classes can capture them.
            final String finalRefId = refId;
            final String finalRefType = refType;
            final long finalContentLengthSeconds = contentLengthSeconds;
            // Syncing first means the created_time lookup below sees the server's current record
            // for this item.
            ret = syncRecentsWithServer()
                    .onErrorReturn(new Func1<Throwable, List<RecentsEvent>>() {
                        @Override
                        public List<RecentsEvent> call(Throwable throwable) {
                            // A failed sync becomes a null list so the add still proceeds against
                            // whatever the local table holds. The list is never read afterwards.
                            return null;
                        }
                    })
                    .flatMap(new Func1<List<RecentsEvent>, Single<Boolean>>() {
                        @Override
                        public Single<Boolean> call(List<RecentsEvent> recentsEvents) {
                            return Single.create(new Single.OnSubscribe<Boolean>() {
                                @Override
                                public void call(SingleSubscriber<? super Boolean> singleSubscriber) {
                                    RecentsListItem postData = new RecentsListItem();

                                    postData.ref_id = finalRefId;
                                    postData.ref_type = finalRefType;
                                    postData.current_stream_position = timeInSeconds;
                                    postData.duration = finalContentLengthSeconds;

                                    // For an item that is already stored, its original
                                    // created_time is kept, so an update does not reset it. Only
                                    // items not found locally get the current time, in
                                    // milliseconds.
                                    RecentsEvent savedRecentEventItem = mDataSource
                                            .getRecentsEventByRefId(mProfileID, postData.ref_id);
                                    if (savedRecentEventItem != null && savedRecentEventItem.getData() != null) {
                                        postData.created_time = savedRecentEventItem.getData().created_time;
                                    } else {
                                        postData.created_time = System.currentTimeMillis();
                                    }
                                    postData.modified_time = System.currentTimeMillis();

                                    try {
                                        RecentsPostData data
                                                = new RecentsPostData(
                                                postData.ref_id,
                                                postData.ref_type,
                                                postData.duration,
                                                postData.current_stream_position,
                                                postData.created_time,
                                                postData.modified_time);
                                        // The server request comes before the local insert, so the
                                        // local store changes only if the request did not throw.
                                        mPrefsAPI.addRecents(
                                                mProfileID,
                                                getAuthBearer(),
                                                data);
                                        mDataSource.insertRecentsEvent(mProfileID,
                                                new RecentsEvent(postData));
                                        mLogger.debug("Added item refId={} to Recents.", finalRefId);
                                        singleSubscriber.onSuccess(true);
                                        // The change event is published only on this success path.
                                        // A failed request publishes nothing.
                                        notifyRecentsChanged();

                                    } catch (RetrofitError error) {
                                        mLogger.warn("Failed to add Recents item. error: {}", error.getMessage());
                                        // A failure is reported as false rather than as an error.
                                        // Combined with the onErrorReturn above, a RetrofitError
                                        // from either the sync or the post reaches the caller as
                                        // false.
                                        singleSubscriber.onSuccess(false);
                                    }
                                }
                            });
                        }
                    })
                    .subscribeOn(mScheduler);

        } else {
            ret = Single.just(false);
        }

        return ret;
    }

    @Override
    public Single<Boolean> removeRecentsEvent(final String id) {
        // An empty id returns false at once, without any sync or request.
        return MobiUtil.isEmpty(id) ? Single.just(false) :
        syncRecentsWithServer()
                .onErrorReturn(new Func1<Throwable, List<RecentsEvent>>() {
                    @Override
                    public List<RecentsEvent> call(Throwable throwable) {
                        // As in addRecentEvent, a failed sync is turned into null so the removal
                        // is still attempted.
                        return null;
                    }
                })
                .flatMap(new Func1<List<RecentsEvent>, Single<? extends Boolean>>() {
                    @Override
                    public Single<? extends Boolean> call(List<RecentsEvent> recentsEvents) {
                        return Single.create(new Single.OnSubscribe<Boolean>() {
                            @Override
                            public void call(SingleSubscriber<? super Boolean> singleSubscriber) {
                                try {
                                    // The server is called first, so if it throws, the local event
                                    // stays and the result is false.
                                    mPrefsAPI.removeRecents(
                                            mProfileID,
                                            getAuthBearer(),
                                            id);
                                    mDataSource.removeRecentsEvent(mProfileID,
                                            id);
                                    singleSubscriber.onSuccess(true);
                                    notifyRecentsChanged();
                                } catch (RetrofitError error) {
                                    mLogger.warn("Failed to remove Recents item: {} error: {}", id, error.getMessage());
                                    singleSubscriber.onSuccess(false);
                                }
                            }
                        });
                    }
                })
                .subscribeOn(mScheduler);
    }

    /*
     * (non-Javadoc)
     * @see com.symerex.client.personalization.PrefsDataModel#
     * getLastPlayedPosition(java.lang.String)
     */
    @Override
    public long getLastPlayedPosition(String refId) {
        // This reads the local store on the caller's thread, so the result reflects the last sync
        // or add. An unknown refId returns 0, and an item synced as completed returns its full
        // duration.
        long ret = 0;
        RecentsEvent recentsEvent = mDataSource.getRecentsEventByRefId(mProfileID, refId);
        if (recentsEvent != null) {
            ret = recentsEvent.getData().current_stream_position;
        }

        return ret;
    }

    /*****************************************
     * Recent SearchKeywords API
     *****************************************/

    /*
     * (non-Javadoc)
     * @see
     * com.symerex.client.personalization.PrefsDataModel#getRecentlySearchedKeywords
     * (com.symerex.client.personalization.PrefsListenerAdapter)
     */
    @Override
    public void getRecentlySearchedKeywords(final PrefsListenerAdapter listener) {
        // The listener is called on a pool thread, not on the caller's thread, and only after any
        // tasks already queued ahead of it.
        mExecutor.execute(new Runnable() {
            public void run() {
                List<String> keywords = mDataSource.getSearchedKeywords(mProfileID);
                listener.onSearchKeywordQuerySuccess(keywords);
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * com.symerex.client.personalization.PrefsDataModel#addRecentlySearchedKeyword
     * (java.lang.String)
     */
    @Override
    public void addRecentlySearchedKeyword(final String keyword) {
        mExecutor.execute(new Runnable() {
            public void run() {
                // The keyword is inserted first and the store is then trimmed to MAX_RECENT_ITEMS,
                // so adding an eleventh keyword leaves ten stored. No callback reports the
                // outcome.
                mDataSource.insertSearchKeyword(mProfileID, keyword);
                mDataSource.maintainSearchKeywordCount(mProfileID, MAX_RECENT_ITEMS);
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * com.symerex.client.personalization.PrefsDataModel#clearRecentlySearchedKeyword
     * (com.symerex.client.personalization.PrefsListenerAdapter)
     */
    @Override
    public void clearRecentlySearchedKeyword(final PrefsListenerAdapter listener) {
        mExecutor.execute(new Runnable() {
            public void run() {
                // The listener receives the data source's result as is, on a pool thread.
                boolean success = mDataSource.clearSearchedKeywords(mProfileID);
                listener.onSearchKeywordCleared(success);
            }
        });
    }

    /*****************************************
     * Favorites API
     *****************************************/

    @Override
    public synchronized Observable<Boolean> getFavoritesObservable() {
        // The method is synchronized for the same reason as getRecentsObservable.
        if (mFavoritesPublisher == null) {
            mFavoritesPublisher = PublishSubject.create();
        }

        return mFavoritesPublisher;
    }

    /**
     * Notifies all subscribers of a Favorites change event.
     */
    private void notifyFavoritesChanged() {
        // An event raised before any observer has been requested is dropped.
        if (mFavoritesPublisher != null) {
            mFavoritesPublisher.onNext(true);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.symerex.client.personalization.PrefsDataModel#synchronizeFavorites()
     */
    @Override
    public Single<List<FavoriteListItem>> synchronizeFavorites() {
        // Subscribers are notified only after a successful fetch and store. A fetch error reaches
        // the caller unchanged.
        return syncFavoritesWithServer()
                .map(new Func1<List<FavoriteListItem>, List<FavoriteListItem>>() {
                    @Override
                    public List<FavoriteListItem> call(List<FavoriteListItem> complete) {
                        notifyFavoritesChanged();
                        return complete;
                    }
                })
                .subscribeOn(mScheduler);
    }

    /**
     * Replaces the Favorites data in the local data store with the Favorites
     * data stored in MobiCloud.
     *
     * @return The single instance that will return the server Favorites data.
     */
    private Single<List<FavoriteListItem>> syncFavoritesWithServer() {
        final String profileID = mProfileID;

        // Fetching and storing are split. The fetch reports a RetrofitError as onError, so the
        // flatMap that clears and refills the table runs only when the fetch succeeded, and a
        // failed fetch leaves local Favorites intact.
        return Single.create(new Single.OnSubscribe<FavoriteList>() {
            @Override
            public void call(SingleSubscriber<? super FavoriteList> subscriber) {
                try {
                    FavoriteList body = mPrefsAPI.getFavorites(
                            getAuthBearer(),
                            profileID);
                    subscriber.onSuccess(body);
                } catch (RetrofitError error) {
                    subscriber.onError(error);
                }
            }
        }).flatMap(new Func1<FavoriteList, Single<List<FavoriteListItem>>>() {
            @Override
            public Single<List<FavoriteListItem>> call(FavoriteList favoriteList) {
                // The table is emptied and refilled from the server list, and that same server
                // list is emitted.
                mDataSource.clearTable("favorites");

                for (FavoriteListItem favoriteListItem : favoriteList.favoritelist_items) {
                    mDataSource.insertFavoriteItem(profileID, favoriteListItem);
                }
                mLogger.debug("Synchronized Favorites.");
                return Single.just(favoriteList.favoritelist_items);
            }
        });
    }

    @Override
    public Single<List<FavoriteListItem>> getFavorites() {
        // This reads the local store only, on the pool.
        return Single.create(new Single.OnSubscribe<List<FavoriteListItem>>() {
            @Override
            public void call(SingleSubscriber<? super List<FavoriteListItem>> singleSubscriber) {
                List<FavoriteListItem> favoriteItems = mDataSource.getAllFavorites(mProfileID);
                singleSubscriber.onSuccess(favoriteItems);
            }
        }).subscribeOn(mScheduler);
    }

    @Override
    public Single<Boolean> addFavorite(final String refId, final String refType) {
        // An empty refId or refType yields false at once, without any sync or request.
        return !MobiUtil.isEmpty(refId) && !MobiUtil.isEmpty(refType) ?
                syncFavoritesWithServer()
                        .onErrorReturn(new Func1<Throwable, List<FavoriteListItem>>() {
                            @Override
                            public List<FavoriteListItem> call(Throwable throwable) {
                                // A failed sync becomes null so the add is still attempted. The
                                // list argument of the next step is not used.
                                return null;
                            }
                        })
                        .map(new Func1<List<FavoriteListItem>, MultiRESTStatus>() {
                            @Override
                            public MultiRESTStatus call(List<FavoriteListItem> favoritesListItems) {
                                // The POST carries a single item built from the arguments, sent as
                                // a one-element list.
                                FavoriteListPostData favoritesListPostData =
                                        new FavoriteListPostData();
                                FavoriteListItemPostData itemPostData =
                                        new FavoriteListItemPostData();
                                itemPostData.ref_id = refId;
                                itemPostData.ref_type = refType;
                                favoritesListPostData.add(itemPostData);
                                // Null stays the result when the request throws, and the next step
                                // maps it to false.
                                MultiRESTStatus multiRESTStatus = null;
                                try {
                                    multiRESTStatus = mPrefsAPI.addFavorites(
                                            getAuthBearer(),
                                            mProfileID, favoritesListPostData);
                                } catch (RetrofitError ignored) {
                                }
                                return multiRESTStatus;
                            }
                        })
                        .map(new Func1<MultiRESTStatus, Boolean>() {
                            @Override
                            public Boolean call(MultiRESTStatus multiRESTStatus) {
                                // A failed request leaves no status.
                                if (multiRESTStatus != null && MobiUtil.hasFirstItem(multiRESTStatus.statuses)) {
                                    // Only the first status is read, since exactly one item was
                                    // posted. Its resource id becomes the local record's id, which
                                    // removeFavorite later sends to the server to delete it.
                                    Resource r = multiRESTStatus.statuses.get(0).resource;
                                    if (r != null && MobiUtil.isValid(r.id)) {
                                        FavoriteListItem favoriteListItem =
                                                new FavoriteListItem();
                                        favoriteListItem.ref_id = refId;
                                        favoriteListItem.ref_type = refType;
                                        favoriteListItem.id = r.id;
                                        // created_time comes from the local clock. The whole row
                                        // is replaced by the server's copy on the next sync, which
                                        // clears the table first.
                                        favoriteListItem.created_time =
                                                System.currentTimeMillis();
                                        mDataSource.insertFavoriteItem(mProfileID,
                                                favoriteListItem);
                                        notifyFavoritesChanged();
                                        return true;
                                    }
                                }
                                // A missing status, a missing resource or an invalid id all yield
                                // false, with no local insert and no event.
                                return false;
                            }
                        })
                        .subscribeOn(mScheduler) : Single.just(false);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.symerex.client.personalization.PrefsDataModel#removeFavorite(java.lang
     * .String)
     */
    @Override
    public Single<Boolean> removeFavorite(final String refId) {
        // There is no empty-argument check here, so a sync request is made even for an empty
        // refId.
        return syncFavoritesWithServer()
                .onErrorReturn(new Func1<Throwable, List<FavoriteListItem>>() {
                    @Override
                    public List<FavoriteListItem> call(Throwable throwable) {
                        // A failed sync becomes null and the removal uses the existing local
                        // table.
                        return null;
                    }
                })
                .map(new Func1<List<FavoriteListItem>, Boolean>() {
                    @Override
                    public Boolean call(List<FavoriteListItem> favoritesListItems) {
                        // The lookup runs after the sync so it finds the server-assigned item id.
                        // If refId is not found, nothing is sent and the result is still true; for
                        // example, removing an item that was never a favorite returns true without
                        // a request.
                        FavoriteListItem favoriteListItem = mDataSource
                                .getFavoriteItem(mProfileID, refId);
                        Boolean ret;
                        try {
                            if (favoriteListItem != null) {
                                String favoritesListItemId = favoriteListItem.id;
                                // The server deletes by the favorite item's own id, while the
                                // local row is removed by refId.
                                mPrefsAPI.removeFavorites(
                                        getAuthBearer(),
                                        mProfileID, favoritesListItemId);
                                mDataSource.removeFavoriteItem(mProfileID, refId);
                                notifyFavoritesChanged();
                            }
                            ret = true;
                        } catch (RetrofitError ignored) {
                            // false is returned only when the server request throws. In that case
                            // the local row and the observers are left unchanged.
                            ret = false;
                        }

                        return ret;
                    }
                })
                .subscribeOn(mScheduler);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.symerex.client.personalization.PrefsDataModel#isFavorite(java.lang.String)
     */
    @Override
    public boolean isFavorite(String refId) {
        // This is a synchronous local lookup on the caller's thread, so it reflects the last sync,
        // add or remove.
        return (mDataSource.getFavoriteItem(mProfileID, refId) != null);
    }

    // --- General Methods ---------------------------------------------------

    @Override
    public void destroyAllData() {
        // All three tables are cleared on the caller's thread. No change event is published, so
        // observers are not told that Recents or Favorites were emptied.
        mDataSource.clearTable("recents");
        mDataSource.clearTable("search_keywords");
        mDataSource.clearTable("favorites");
    }

}
