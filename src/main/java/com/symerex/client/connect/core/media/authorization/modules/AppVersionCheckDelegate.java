/*
 * Authorization check that passes unless SupportedMediaUtil reports the session's media class as
 * not supported by this app version. It offers no resolution: hasResolution is false and
 * startResolution emits false. The check is deferred, so nothing is read from the model until the
 * returned Observable is subscribed.
 */
package com.symerex.client.connect.core.media.authorization.modules;

import com.symerex.client.connect.core.media.data.PlaybackSessionModel;
import com.symerex.client.connect.core.util.SupportedMediaUtil;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Refuses content whose media class needs a newer version of this app (SupportedMediaUtil).
 */
public class AppVersionCheckDelegate implements IAuthorizationCheck {

    private PlaybackSessionModel mPlaybackSessionModel;

    public AppVersionCheckDelegate(PlaybackSessionModel playbackSessionModel) {
        mPlaybackSessionModel = playbackSessionModel;
    }

    @Override
    public @TYPE int getType() {
        return SUPPORTED_APP_VERSION;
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
                String support = SupportedMediaUtil.getInstance().isMediaClassSupported(
                        MediaClassCheckDelegate.getMediaClass(mPlaybackSessionModel));
                // Only that one answer fails; any other string, including null, passes.
                return !SupportedMediaUtil.NOT_SUPPORTED_BY_APP_VERSION.equals(support);
            }
        });
    }
}
