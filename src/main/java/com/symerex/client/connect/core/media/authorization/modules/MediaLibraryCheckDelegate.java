/*
 * Authorization check that passes only while MediaManager reports itself initialized. The flag is
 * read when the returned Observable is subscribed, not when it is built. There is no resolution,
 * so a refusal is final.
 */
package com.symerex.client.connect.core.media.authorization.modules;

import com.symerex.client.connect.core.media.data.PlaybackSessionModel;
import com.symerex.client.media.MediaManager;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Refuses playback while the media library is not initialized (it is initialized after login).
 */
public class MediaLibraryCheckDelegate implements IAuthorizationCheck {

    private PlaybackSessionModel mPlaybackSessionModel;

    public MediaLibraryCheckDelegate(PlaybackSessionModel playbackSessionModel) {
        mPlaybackSessionModel = playbackSessionModel;
    }

    @Override
    public @TYPE int getType() {
        return MEDIA_LIBRARY;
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
        // Read on subscription, so a library initialized by an earlier login resolution counts.
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // MediaManager's flag is emitted unchanged as the check's single value, and no
                // state of the session is consulted.
                return MediaManager.getInstance().isInitialized();
            }
        });
    }
}
