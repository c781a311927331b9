/*
 * A PrefsDataModel that forwards each call to a current delegate held in mModel. The delegate
 * starts as this instance's own AnonymousPrefsModel. useAuthenticatedProfile can replace it with a
 * UserPrefsModel built from the stored profile id, and useAnonymousProfile puts the anonymous one
 * back. Only addRecentEvent adds logic of its own: it filters by content type before forwarding.
 * Switching the delegate affects later calls only; Singles or Observables already handed out still
 * come from the delegate that made them.
 */
package com.symerex.client.connect.core.personalization;

import android.content.Context;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.login.Authentication;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.personalization.PrefsDataModel;
import com.symerex.client.personalization.PrefsListenerAdapter;
import com.symerex.client.personalization.RecentsEvent;
import com.symerex.client.personalization.UserPrefsModel;
import com.symerex.client.personalization.db.DataSource;
import com.symerex.client.rest.PrefsAPI;
import com.symerex.client.rest.data.FavoriteListItem;

import java.util.List;

import rx.Observable;
import rx.Single;

public class PrefsModelProxy implements PrefsDataModel {

    /**
     * Each proxy owns one anonymous instance. isAuthenticatedModel compares references against it,
     * so the anonymous state must always be restored with this same object.
     */
    private final AnonymousPrefsModel ANONYMOUS_MODEL = new AnonymousPrefsModel();

    private PrefsDataModel mModel = ANONYMOUS_MODEL;

    public boolean useAuthenticatedProfile(Context context) {
        Authentication authentication = new Authentication(context);
        // When a user model is already in place it is kept unchanged, even if the stored profile
        // id has changed, and the method returns true.
        if (!isAuthenticatedModel()) {
            if (authentication.hasProfileId()) {
                String profileId = Authentication.getProfileId();
                // hasProfileId may be true while getProfileId gives null; the proxy then stays
                // anonymous and the method returns false.
                if (profileId != null) {
                    PrefsAPI prefsAPI = AppManager.getModels().getSecureRestConnector().getPrefService(context);
                    DataSource db = new DataSource(context);
                    // The user model gets a fresh DataSource, the profile id, the authentication
                    // and the secure prefs API, in that order.
                    mModel = new UserPrefsModel(db, profileId, authentication, prefsAPI);
                }
            }
        }
        // This is the result after any switch: false when no profile id was available, true
        // otherwise.
        return isAuthenticatedModel();
    }

    public void useAnonymousProfile() {
        // The old delegate is just dropped and destroyAllData is not called on it, so its stored
        // data is not wiped here.
        mModel = ANONYMOUS_MODEL;
    }

    public boolean isAuthenticatedModel() {
        // This checks identity, not equality: any delegate other than the owned anonymous instance
        // counts as authenticated.
        return ANONYMOUS_MODEL != mModel;
    }

    @Override
    public Observable<Boolean> getRecentsObservable() {
        // This returns the delegate's result as is, which is null while anonymous.
        return mModel.getRecentsObservable();
    }

    @Override
    public rx.Single<List<RecentsEvent>> synchronizeRecents() {
        return mModel.synchronizeRecents();
    }

    @Override
    public rx.Single<List<RecentsEvent>> getRecents() {
        return mModel.getRecents();
    }

    @Override
    public rx.Single<Boolean> addRecentEvent(OnDemandItem content, long lastPlayedPosition) {
        rx.Single<Boolean> result;
        // A null content, or a null content type, throws NullPointerException at this switch.
        // Example: a content type other than FEATURE or EPISODE returns false without reaching the
        // delegate, even when a user model is active.
        switch (content.getContentType()) {
            case FEATURE:
            case EPISODE: {
                result = mModel.addRecentEvent(content, lastPlayedPosition);
                break;
            }
            default:
                // Only features and episodes are recorded as recents
                result = rx.Single.<Boolean>just(false);
                break;
        }
        return result;
    }

    @Override
    public rx.Single<Boolean> removeRecentsEvent(String contentId) {
        return mModel.removeRecentsEvent(contentId);
    }

    @Override
    public Observable<Boolean> getFavoritesObservable() {
        return mModel.getFavoritesObservable();
    }

    @Override
    public void destroyAllData() {
        // Only the current delegate's data is destroyed; a user model replaced earlier is not
        // touched.
        mModel.destroyAllData();
    }

    @Override
    public long getLastPlayedPosition(String contentId) {
        return mModel.getLastPlayedPosition(contentId);
    }

    @Override
    public void getRecentlySearchedKeywords(PrefsListenerAdapter listener) {
        mModel.getRecentlySearchedKeywords(listener);
    }

    @Override
    public void addRecentlySearchedKeyword(String keyword) {
        mModel.addRecentlySearchedKeyword(keyword);
    }

    @Override
    public void clearRecentlySearchedKeyword(PrefsListenerAdapter listener) {
        mModel.clearRecentlySearchedKeyword(listener);
    }

    @Override
    public rx.Single<List<FavoriteListItem>> synchronizeFavorites() {
        return mModel.synchronizeFavorites();
    }

    @Override
    public rx.Single<List<FavoriteListItem>> getFavorites() {
        return mModel.getFavorites();
    }

    @Override
    public rx.Single<Boolean> addFavorite(String contentId, String title) {
        return mModel.addFavorite(contentId, title);
    }

    @Override
    public rx.Single<Boolean> removeFavorite(String favoriteId) {
        return mModel.removeFavorite(favoriteId);
    }

    @Override
    public boolean isFavorite(String favoriteId) {
        return mModel.isFavorite(favoriteId);
    }
}
