package com.symerex.client.personalization;

import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.rest.data.FavoriteListItem;

import java.util.List;

import rx.Observable;
import rx.Single;

/**
 * Recents and Favorites calls return Singles that do nothing until subscribed. The search keyword
 * calls return at once and report back through the listener. getLastPlayedPosition and isFavorite
 * answer at once from the local store. In UserPrefsModel the change observables only ever emit
 * true.
 */
public interface PrefsDataModel {
    /**
     * Valid error types to indicate what type of error may have occurred when
     * using the Personalization data model.
     *
     */
    enum ErrorType {
        /**
         * Indicates success, not an error.
         */
        SUCCESS,

        /**
         * Generic error which may or may not be network-related.
         */
        GENERIC_ERROR,

        /**
         * Error was network-related.
         */
        NETWORK_ERROR,

        /**
         * Error was server-related.
         */
        SERVER_ERROR
    }

    /**
     * Returns an Observable that will notify subscribers when the Recents data is
     * mutated.
     *
     * @return The Observable instance.
     */
    Observable<Boolean> getRecentsObservable();

    /**
     * Performs a synchronization operation against MobiCloud to ensure that the
     * local and remote Recents data is synchronized.
     * <br>
     * Notifies subscribers of {@link #getRecentsObservable()} on success.
     *
     * @return The Single instance that will return the synchronized in-progress
     *         Recents data.
     */
    Single<List<RecentsEvent>> synchronizeRecents();

    /**
     * Returns the Recents data from the local data store.
     *
     * @return the Single instance that will return the Recents data.
     */
    Single<List<RecentsEvent>> getRecents();

    /**
     * Adds a Recents item to the local data store and MobiCloud.
     *
     * @param content The content item for which to save Recents data.
     * @param position The current playback position in seconds.
     * @return The Single instance that will return the result of the operation.
     */
    Single<Boolean> addRecentEvent(OnDemandItem content, long position);

    /**
     * Removes a Recents item from the local data store and MobiCloud.
     *
     * @param refId The Internal Refence ID of the Recents item to remove.
     * @return The Single instance that will return the result of the operation.
     */
    Single<Boolean> removeRecentsEvent(String refId);

    /**
     * Retrieves the last playing position for the specified content.
     *
     * @param refId The Internal SymeRex id string of the content item to search
     *        for in the Recents table.
     * @return The position in seconds of the last play event for the specified
     *         content id, also returns 0 if no last play event exists.
     */
    long getLastPlayedPosition(String refId);

    /**
     * Returns an Observable which notifies its subscribers when a Favorites
     * change event has occurred.
     *
     * @return The Observable.
     */
    Observable<Boolean> getFavoritesObservable();

    /**
     * Synchronizes Favorites server-state changes with the local persistence
     * store, and propagates the synchronize event results to subscribers.
     *
     * @return The Single instance that will be notified with the Favorites result.
     */
    Single<List<FavoriteListItem>> synchronizeFavorites();

    /**
     * Returns a Single instance that will contain the list of all Favorites
     * for the current user from the local data store.
     *
     * @return The Single.
     */
    Single<List<FavoriteListItem>> getFavorites();

    /**
     * Adds a Favorite item with the specified refId to the users account on the
     * server. The data model is synchronized with the server before the request
     * is sent, and the new item is stored locally on success.
     *
     * @param refId The refId to use for the Favorite item POST request.
     * @param refType The type of reference item to be favorited.
     * @return The Single instance that will be notified with the results of the
     *         operation.
     */
    Single<Boolean> addFavorite(String refId, String refType);

    /**
     * Removes a Favorite item with the specified refId from the users account on
     * the server. The data model is synchronized with the server before the
     * request is sent, and the item is removed locally on success.
     *
     * @param refId The refId of the Favorite item to remove.
     * @return The Single instance that will be notified with the results of the
     *         operation.
     */
    Single<Boolean> removeFavorite(String refId);

    /**
     * Returns whether the specified refId is already a Favorite, based on the
     * local data store's Favorites record.
     *
     * @param refId The refId to check.
     * @return true if the specified refId is already a Favorite, false otherwise.
     */
    boolean isFavorite(String refId);

    /**
     * Returns all recently used keywords from the user profile.
     *
     * @param listener Callback object to notify on completion.
     */
    void getRecentlySearchedKeywords(PrefsListenerAdapter listener);

    /**
     * Adds a keyword to the recently searched keywords of the user profile.
     *
     * @param keyword Keyword used in the search.
     */
    void addRecentlySearchedKeyword(String keyword);

    /**
     * Removes all recently searched keywords from the user profile.
     *
     * @param listener Callback object to notify on completion.
     */
    void clearRecentlySearchedKeyword(PrefsListenerAdapter listener);

    /**
     * Removes all Recents, search keyword and Favorites data from the local
     * data store.
     */
    void destroyAllData();

}
