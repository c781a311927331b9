/*
 * Authorization check of the user's location, backed by the LocationChecker singleton.
 * checkValidation and startResolution build the same deferred Observable through checkLocation and
 * differ only in whether LocationChecker may show UI. The silent check reports a refusal as false,
 * while the resolution reports it as a LOCATION PlaybackException. Each subscription posts a fresh
 * check to the main looper and finishes the stream from LocationChecker's callback.
 */
package com.symerex.client.connect.core.media.authorization.modules;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.symerex.client.connect.core.location.LocationChecker;
import com.symerex.client.connect.core.media.authorization.PlaybackException;

import rx.Observable;
import rx.Subscriber;

public class LocationCheckDelegate implements IAuthorizationCheck {

    private Activity mActivity;

    public LocationCheckDelegate(Activity activity) {
        mActivity = activity;
    }

    @Override
    public @TYPE int getType() {
        return LOCATION;
    }

    @Override
    public Observable<Boolean> startResolution() {
        // The same check, this time letting LocationChecker ask the user (permission, location
        // settings). It fails with a LOCATION PlaybackException when the user is still refused.
        return checkLocation(true);
    }

    @Override
    public boolean hasResolution() {
        return true;
    }

    @Override
    public Observable<Boolean> checkValidation() {
        // Runs on subscription, after the login check has completed, and without UI.
        return checkLocation(false);
    }

    /**
     * Observable.create runs its body on every subscription, so each subscriber triggers its own
     * location check and nothing is cached between checks.
     */
    private Observable<Boolean> checkLocation(final boolean withUI) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                // The chain is subscribed on a background thread; the location check (and any UI
                // it shows) runs on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The singleton is obtained with the application context, while the
                        // activity itself is passed to checkUserLocation.
                        LocationChecker.getInstance(mActivity.getApplicationContext())
                                .checkUserLocation(mActivity, new LocationChecker.LocationCheckCallback() {
                                    @Override
                                    public void onSuccess() {
                                        subscriber.onNext(true);
                                        subscriber.onCompleted();
                                    }

                                    @Override
                                    public void onFailure() {
                                        // With UI the user has already been asked, so a failure
                                        // ends the stream with an error carrying this check's
                                        // type. Without UI it emits false, leaving the caller free
                                        // to start the resolution.
                                        if (withUI) {
                                            subscriber.onError(new PlaybackException(getType()));
                                        } else {
                                            subscriber.onNext(false);
                                            subscriber.onCompleted();
                                        }
                                    }

                                    @Override
                                    public boolean shouldResolveWithUI() {
                                        // Tells LocationChecker whether it may prompt the user;
                                        // the same flag chooses between error and false in
                                        // onFailure.
                                        return withUI;
                                    }
                                });
                    }
                });
            }
        });
    }
}
