/*
 * Check that asks AppUtils whether the session's DRM rights, taken through
 * MediaClassCheckDelegate.getDrmRights, allow the "play" right on this device. The work runs only
 * when the returned Observable is subscribed, and the emitted value is the check's result. No
 * resolution is offered: startResolution emits false and hasResolution is false.
 */
package com.symerex.client.connect.core.media.authorization.modules;

import com.symerex.client.connect.core.media.data.PlaybackSessionModel;
import com.symerex.client.connect.core.util.AppUtils;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Refuses content whose DRM rights do not hold the "play" right for this kind of device.
 */
public class DrmCheckDelegate implements IAuthorizationCheck {

    /**
     * The right name passed to AppUtils on every check made by this class.
     */
    private static final String PLAYBACK_DRM_RIGHTS = "play";

    private PlaybackSessionModel mPlaybackSessionModel;

    public DrmCheckDelegate(PlaybackSessionModel playbackSessionModel) {
        mPlaybackSessionModel = playbackSessionModel;
    }

    @Override
    public @TYPE int getType() {
        return DRM_RIGHTS;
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
                return AppUtils.isContentAvailableOnDevice(PLAYBACK_DRM_RIGHTS,
                        MediaClassCheckDelegate.getDrmRights(mPlaybackSessionModel));
            }
        });
    }
}
