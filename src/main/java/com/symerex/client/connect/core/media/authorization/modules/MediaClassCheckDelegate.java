/*
 * Authorization check on the media class of the session's current item, plus two package-level
 * helpers that read that item's media class and DRM rights for the sibling checks. checkValidation
 * asks SupportedMediaUtil for a verdict on the class and maps it to a boolean when subscribed. No
 * resolution is offered.
 */
package com.symerex.client.connect.core.media.authorization.modules;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.media.data.PlaybackSessionModel;
import com.symerex.client.connect.core.util.SupportedMediaUtil;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.rest.data.VideoOnDemandData;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Refuses content whose media class this device's OS can not play, or that is not supported at
 * all (SupportedMediaUtil). A class refused only by the app version passes here and is refused by
 * {@link AppVersionCheckDelegate}.
 */
public class MediaClassCheckDelegate implements IAuthorizationCheck {

    private PlaybackSessionModel mPlaybackSessionModel;

    public MediaClassCheckDelegate(PlaybackSessionModel playbackSessionModel) {
        mPlaybackSessionModel = playbackSessionModel;
    }

    @Override
    public @TYPE int getType() {
        return SUPPORTED_MEDIA_CLASSES;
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
                // The verdict is a string compared against SupportedMediaUtil's constants. Any
                // other value, null included, counts as refused, because the constants are the
                // receivers of equals.
                String support = SupportedMediaUtil.getInstance().isMediaClassSupported(getMediaClass(mPlaybackSessionModel));
                // For example, a verdict of NOT_SUPPORTED_BY_APP_VERSION yields true here, leaving
                // that refusal to the app-version check.
                return SupportedMediaUtil.MEDIA_CLASS_SUPPORTED.equals(support)
                        || SupportedMediaUtil.NOT_SUPPORTED_BY_APP_VERSION.equals(support);
            }
        });
    }

    /**
     * The media class of the session's current item: the channel's for live, the video's otherwise.
     */
    static String getMediaClass(PlaybackSessionModel playbackSessionModel) {
        // The session must already hold a current playing item, since it is dereferenced directly.
        ContentData contentData = playbackSessionModel.getCurrentPlayingItem();
        // Only MEDIA_TYPE.LIVE reads the channel. Every other media type is treated as on-demand,
        // and its VOD data is cast to OnDemandItem.
        if (playbackSessionModel.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE) {
            return contentData.getChannelData().getMediaClass();
        }
        VideoOnDemandData video = ((OnDemandItem) contentData.getVodData()).getData();
        // An OnDemandItem without data yields null, which the callers' equals tests treat as not
        // matching.
        return video != null ? video.media_class : null;
    }

    /**
     * The DRM rights of the session's current item: the channel's for live, the video's otherwise.
     */
    static List<String> getDrmRights(PlaybackSessionModel playbackSessionModel) {
        ContentData contentData = playbackSessionModel.getCurrentPlayingItem();
        if (playbackSessionModel.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE) {
            return contentData.getChannelData().getDrmRights();
        }
        VideoOnDemandData video = ((OnDemandItem) contentData.getVodData()).getData();
        // Same branching as getMediaClass; a null list comes back when the VOD item has no data.
        return video != null ? video.drm_rights : null;
    }
}
