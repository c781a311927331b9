/*
 * Check that fails only for live media whose reference id BlackoutManager reports as blacked out.
 * Evaluation waits until the Observable is subscribed, so the model's media type and ref id are
 * read at that moment, not at construction. It offers no resolution: startResolution emits false
 * and hasResolution returns false.
 */
package com.symerex.client.connect.core.media.authorization.modules;

import com.symerex.client.connect.core.media.data.PlaybackSessionModel;
import com.symerex.client.connect.core.util.blackout.BlackoutManager;
import com.symerex.client.media.constants.MediaConstants;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Refuses a live channel that is blacked out for the user. Other media types always pass.
 */
public class BlackoutCheckDelegate implements IAuthorizationCheck {

    private PlaybackSessionModel mPlaybackSessionModel;

    public BlackoutCheckDelegate(PlaybackSessionModel playbackSessionModel) {
        mPlaybackSessionModel = playbackSessionModel;
    }

    @Override
    public @TYPE int getType() {
        return BLACKOUT;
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
                // For any media type other than LIVE the condition short-circuits, so
                // BlackoutManager is never consulted.
                return mPlaybackSessionModel.getMediaType() != MediaConstants.MEDIA_TYPE.LIVE
                        || !BlackoutManager.getInstance().isChannelBlackedOut(mPlaybackSessionModel.getRefId());
            }
        });
    }
}
