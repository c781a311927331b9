/*
 * Builds the ordered chain of playback authorization checks for a session.
 * getAuthenticationCompletable stores whether resolution is allowed, wraps each check delegate
 * with verify and concatenates them, so checks subscribe one at a time in the listed order and the
 * first error ends the chain. verify turns a delegate's boolean into completion, a resolution
 * attempt, or a PlaybackException carrying the delegate's type. The flag is a field read when a
 * check emits, so calling getAuthenticationCompletable again on the same instance changes it for
 * chains already built.
 */
package com.symerex.client.connect.core.media.authorization;

import android.app.Activity;

import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.media.authorization.modules.AppVersionCheckDelegate;
import com.symerex.client.connect.core.media.authorization.modules.BlackoutCheckDelegate;
import com.symerex.client.connect.core.media.authorization.modules.DrmCheckDelegate;
import com.symerex.client.connect.core.media.authorization.modules.IAuthorizationCheck;
import com.symerex.client.connect.core.media.authorization.modules.LocationCheckDelegate;
import com.symerex.client.connect.core.media.authorization.modules.LoginCheckDelegate;
import com.symerex.client.connect.core.media.authorization.modules.MediaClassCheckDelegate;
import com.symerex.client.connect.core.media.authorization.modules.MediaLibraryCheckDelegate;
import com.symerex.client.connect.core.media.authorization.modules.NetworkCheckDelegate;
import com.symerex.client.connect.core.media.authorization.modules.PurchaseCheckDelegate;
import com.symerex.client.connect.core.media.authorization.modules.VevoOSVersionCheckDelegate;
import com.symerex.client.connect.core.media.data.PlaybackSessionModel;
import com.symerex.client.vending.offers.OfferDetails;

import java.util.List;

import rx.Completable;
import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;

public class PlaybackAuthenticator {

    private static String TAG = PlaybackAuthenticator.class.getSimpleName();

    private List<OfferDetails> mOfferDetails;
    /**
     * Shared by every verify wrapper and read at the moment a check reports invalid, not when the
     * wrapper is built.
     */
    private boolean mShouldCheckResolution;

    public Completable getAuthenticationCompletable(Activity activity, PlaybackSessionModel playbackSessionModel, boolean shouldCheckForResolution){
        // Set before the chain is returned, so the wrappers created below see this value when
        // their checks later emit.
        mShouldCheckResolution = shouldCheckForResolution;

        // Each check starts only after the previous one completes. For example, if the network
        // check fails, the DRM check and every later check are never subscribed.
        return Completable.concat(
                verify(new LoginCheckDelegate(activity)),
                verify(new LocationCheckDelegate(activity)),
                verify(new NetworkCheckDelegate(activity.getApplicationContext())),
                verify(new DrmCheckDelegate(playbackSessionModel)),
                verify(new MediaClassCheckDelegate(playbackSessionModel)),
                verify(new AppVersionCheckDelegate(playbackSessionModel)),
                verify(new PurchaseCheckDelegate(playbackSessionModel)),
                verify(new MediaLibraryCheckDelegate(playbackSessionModel)),
                verify(new BlackoutCheckDelegate(playbackSessionModel)),
                verify(new VevoOSVersionCheckDelegate(playbackSessionModel))
        );
    }

    /**
     * Wrapper function to take the {@link IAuthorizationCheck} delegate objects used for specific
     * validation checks and wrap them together with {@link Completable} methods.  Calling this
     * should make passing objects to a {@link Completable#concat(Completable...)} chain, etc
     * easier.
     *
     * @param delegate an object of the implementing type of {@link IAuthorizationCheck}
     * @return A {@link Completable} object wrapping the checkValidation() result
     */
    protected Completable verify(final IAuthorizationCheck delegate){
        // Only completion and errors matter here: fromObservable ignores emitted values. That is
        // why a resolution must signal failure as an error, as LoginCheckDelegate does for a
        // failed login.
        Completable completable = Completable.fromObservable(
                delegate.checkValidation()
                        .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                            @Override
                            public Observable<Boolean> call(Boolean isValid) {
                                // For example, a purchase check returning false with resolution
                                // enabled runs the purchase flow; with resolution disabled it
                                // fails at once with type PURCHASE.
                                return isValid? Observable.just(true) : (mShouldCheckResolution && delegate.hasResolution() ? delegate.startResolution() : Observable.error(new PlaybackException(delegate.getType())));
                            }
                        })
        );

        final Action0 logSuccess = new Action0() {
            @Override
            public void call() {
                MobiLog.getLog().d(TAG, delegate.getClass().getSimpleName() + " completed successfully.");
            }
        };

        // Success is logged only when the check actually completes. Errors are logged below and
        // still propagate to the caller.
        completable = completable.doOnCompleted(logSuccess)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Both lines name the delegate class so the log shows which check in the
                        // concatenated chain failed.
                        MobiLog.getLog().d(TAG, delegate.getClass().getSimpleName() + " Error occurred");
                        MobiLog.getLog().d(TAG, delegate.getClass().getSimpleName() + " Message is: " + throwable.getMessage());
                    }
                });

        return completable;
    }
}
