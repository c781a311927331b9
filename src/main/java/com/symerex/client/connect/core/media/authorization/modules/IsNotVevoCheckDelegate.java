/*
 * Authorization check that passes unless the session's current item has the media class
 * MEDIA_CLASS.VEVO. The class is read through MediaClassCheckDelegate.getMediaClass when the
 * Observable is subscribed. No resolution is offered, so a refusal is final.
 */
package com.symerex.client.connect.core.media.authorization.modules;

import com.symerex.client.connect.core.media.data.PlaybackSessionModel;
import com.symerex.client.media.constants.MediaConstants;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Second-screen check: VEVO content can not be sent to a TV.
 */
public class IsNotVevoCheckDelegate implements IAuthorizationCheck {

    private PlaybackSessionModel mPlaybackSessionModel;

    public IsNotVevoCheckDelegate(PlaybackSessionModel playbackSessionModel) {
        mPlaybackSessionModel = playbackSessionModel;
    }

    @Override
    public @TYPE int getType() {
        return MULTISCREEN_VEVO;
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
                // The constant is the receiver of equals, so a null media class, such as a VOD
                // item without data, passes. Only an exact match of MEDIA_CLASS.VEVO's string
                // refuses.
                return !MediaConstants.MEDIA_CLASS.VEVO.toString()
                        .equals(MediaClassCheckDelegate.getMediaClass(mPlaybackSessionModel));
            }
        });
    }
}
