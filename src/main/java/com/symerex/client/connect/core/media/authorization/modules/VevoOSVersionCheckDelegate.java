/*
 * Authorization check combining the platform API level with the current item's media class, which
 * it reads via MediaClassCheckDelegate.getMediaClass when subscribed. It offers no resolution.
 */
package com.symerex.client.connect.core.media.authorization.modules;

import android.os.Build;

import com.symerex.client.connect.core.media.data.PlaybackSessionModel;
import com.symerex.client.media.constants.MediaConstants;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Refuses VEVO content below API level 18 (JELLY_BEAN_MR2), as PlaybackManager.startPlayback does.
 */
public class VevoOSVersionCheckDelegate implements IAuthorizationCheck {

    private PlaybackSessionModel mPlaybackSessionModel;

    public VevoOSVersionCheckDelegate(PlaybackSessionModel playbackSessionModel) {
        mPlaybackSessionModel = playbackSessionModel;
    }

    @Override
    public @TYPE int getType() {
        return SUPPORTED_OS_VERSION_VEVO;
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
                // The API level is tested first, so on API 18 and above the media class is never
                // read. Example: API 17 with class MEDIA_CLASS.VEVO gives false, while API 17 with
                // any other class or a null class gives true.
                return Build.VERSION.SDK_INT >= 18 || !MediaConstants.MEDIA_CLASS.VEVO.toString()
                        .equals(MediaClassCheckDelegate.getMediaClass(mPlaybackSessionModel));
            }
        });
    }
}
