/*
 * A PrefsDataModel that keeps no data: reads give empty lists, adds and removes report false, and
 * lookups report nothing found. Listener-based methods call their listener at once, on the
 * caller's thread, with an empty or false result. Nothing is written, so later reads stay empty
 * however many adds come before them.
 */
package com.symerex.client.connect.core.personalization;

import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.personalization.PrefsDataModel;
import com.symerex.client.personalization.PrefsListenerAdapter;
import com.symerex.client.personalization.RecentsEvent;
import com.symerex.client.rest.data.FavoriteListItem;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Single;

public class AnonymousPrefsModel implements PrefsDataModel {
    @Override
    public Observable<Boolean> getRecentsObservable() {
        // No observable is built here: the result is null, so a caller gets nothing to subscribe
        // to.
        return null;
    }

    @Override
    public rx.Single<List<RecentsEvent>> synchronizeRecents() {
        return rx.Single.just(Collections.<RecentsEvent>emptyList());
    }

    @Override
    public rx.Single<List<RecentsEvent>> getRecents() {
        return rx.Single.just(Collections.<RecentsEvent>emptyList());
    }

    @Override
    public rx.Single<Boolean> addRecentEvent(OnDemandItem content, long lastPlayedPosition) {
        // The event is dropped and false is returned, so a later getRecents still yields an empty
        // list.
        return rx.Single.just(false);
    }

    @Override
    public rx.Single<Boolean> removeRecentsEvent(String contentId) {
        return rx.Single.just(false);
    }

    @Override
    public Observable<Boolean> getFavoritesObservable() {
        return null;
    }

    @Override
    public void destroyAllData() {

    }

    @Override
    public long getLastPlayedPosition(String contentId) {
        // Positions are never stored, so every content id reports 0.
        return 0;
    }

    @Override
    public void getRecentlySearchedKeywords(PrefsListenerAdapter listener) {
        // The listener is called before this method returns, and a null listener would throw
        // NullPointerException.
        listener.onSearchKeywordQuerySuccess(Collections.<String>emptyList());
    }

    @Override
    public void addRecentlySearchedKeyword(String keyword) {

    }

    @Override
    public void clearRecentlySearchedKeyword(PrefsListenerAdapter listener) {
        // The listener gets false because there was never a keyword list to clear.
        listener.onSearchKeywordCleared(false);
    }

    @Override
    public rx.Single<List<FavoriteListItem>> synchronizeFavorites() {
        return rx.Single.just(Collections.<FavoriteListItem>emptyList());
    }

    @Override
    public rx.Single<List<FavoriteListItem>> getFavorites() {
        return rx.Single.just(Collections.<FavoriteListItem>emptyList());
    }

    @Override
    public rx.Single<Boolean> addFavorite(String contentId, String title) {
        // Nothing is stored, so isFavorite stays false for this id afterwards.
        return rx.Single.just(false);
    }

    @Override
    public rx.Single<Boolean> removeFavorite(String favoriteId) {
        return rx.Single.just(false);
    }

    @Override
    public boolean isFavorite(String favoriteId) {
        // No favourites exist, so this returns false for any id, null included.
        return false;
    }
}
