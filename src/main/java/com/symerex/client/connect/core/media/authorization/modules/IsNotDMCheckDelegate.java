/*
 * Check that fails when the session's media class, read through
 * MediaClassCheckDelegate.getMediaClass, equals the literal ignoring case, and passes otherwise.
 * The comparison runs only when the returned Observable is subscribed. It offers no resolution.
 */
package com.symerex.client.connect.core.media.authorization.modules;

import com.symerex.client.connect.core.media.data.PlaybackSessionModel;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Second-screen check: Dailymotion content can not be sent to a TV.
 */
public class IsNotDMCheckDelegate implements IAuthorizationCheck {

    private PlaybackSessionModel mPlaybackSessionModel;

    public IsNotDMCheckDelegate(PlaybackSessionModel playbackSessionModel) {
        mPlaybackSessionModel = playbackSessionModel;
    }

    @Override
    public @TYPE int getType() {
        return MULTISCREEN_DM;
    }

    @Override
    public Observable<Boolean> startResolution() {
        return Observable.just(false);
    }

    @Override
    public boolean hasResolution() {
        return false;
    }

    @Override
    public Observable<Boolean> checkValidation() {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Calling equalsIgnoreCase on the literal means a null media class passes instead
                // of throwing. Every case variant of the literal fails.
                return !"dailymotion".equalsIgnoreCase(MediaClassCheckDelegate.getMediaClass(mPlaybackSessionModel));
            }
        });
    }
}
