package com.symerex.client.connect.core.media;

import android.app.Activity;
import android.content.Context;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.location.LocationChecker;
import com.symerex.client.connect.core.login.Login;
import com.symerex.client.connect.core.util.AppUtils;
import com.symerex.client.connect.core.util.SupportedMediaUtil;
import com.symerex.client.connect.core.util.blackout.BlackoutManager;
import com.symerex.client.guide.Channel;
import com.symerex.client.media.MediaManager;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.rest.data.VideoOnDemandData;
import com.symerex.client.vending.VendingManager;

import java.util.List;

import rx.Single;
import rx.SingleSubscriber;

/**
 * Class that provides a mechanism for authenticating/authorizing a user for a piece of live or VOD content.
 */
public class PlaybackAuthenticator {
    private static final String PLAYBACK_DRM_RIGHTS = "play";

    public enum Resolution {
        UNAUTHENTICATED,      // the user is not logged in
        ALLOWED,              // playback is allowed

        // playback is NOT allowed:
        NOT_PURCHASED,        // the user has not purchased the content
        LOCATION,             // the user is not in an authorized location
        DRM_RIGHTS_UNSUPPORTED,      // the device does not support the necessary DRM rights to playback the content
        MEDIA_CLASS_UNSUPPORTED,        // the media class is not supported
        MEDIA_CLASS_UNSUPPORTED_ON_APP_VERSION,        // the media class is not supported by the current app version
        BLACKED_OUT,          // blacked out
        MEDIA_ENGINE_UNINITIALIZED,    // media engine hasn't initialized
        INSUFFICIENT_CONTENT_METADATA // app lacks metadata necessary for restriction checks (e.g. drm rights, media class, ref id etc)
    }

    /**
     * Content metadata is read eagerly at call time, while the checks run only on subscription.
     * The checks run in this order: login, purchase, media engine, content restrictions, then
     * location, and the first failure decides. Each outcome is delivered through onSuccess with a
     * Resolution.
     */
    public Single<Resolution> requestPlaybackPermission(final Activity activity, final ContentData data) {
        final Context context = activity.getApplicationContext();
        final String refId = data.getId();
        final String refType = data.getRefType();
        final List<String> skuIds = data.getSkuIds();
        String mediaClass = null;
        List<String> drmRightsList = null;
        MediaConstants.MEDIA_TYPE mediaType = null;

        // "channel" and "program" (case-insensitive) are live and need non-null channel data. Any
        // other type is treated as VOD, and its vod data must be an OnDemandItem.
        if ("channel".equalsIgnoreCase(refType) || "program".equalsIgnoreCase(refType)) {
            mediaType = MediaConstants.MEDIA_TYPE.LIVE;
            Channel channel = data.getChannelData();
            mediaClass = channel.getMediaClass();
            drmRightsList = channel.getDrmRights();
        } else {
            mediaType = MediaConstants.MEDIA_TYPE.VOD;
            VideoOnDemandData video = ((OnDemandItem) data.getVodData()).getData();
            mediaClass = video.media_class;
            drmRightsList = video.drm_rights;
        }

        // copy into final variables for use in the inner class
        final MediaConstants.MEDIA_TYPE mediaTypeValue = mediaType;
        final String mediaClassValue = mediaClass;
        final List<String> drmRightsValue = drmRightsList;

        return Single.create(new Single.OnSubscribe<Resolution>() {
            @Override
            public void call(final SingleSubscriber<? super Resolution> subscriber) {
                if (!Login.isUserLoggedIn(context)) {
                    subscriber.onSuccess(Resolution.UNAUTHENTICATED);
                } else if (!VendingManager.getInstance().isPurchasedBySkuIds(skuIds)) {
                    subscriber.onSuccess(Resolution.NOT_PURCHASED);
                } else if (!MediaManager.getInstance().isInitialized()) {
                    subscriber.onSuccess(Resolution.MEDIA_ENGINE_UNINITIALIZED);
                } else {
                    final Resolution resolution = checkContentRestrictions(mediaTypeValue, refId, mediaClassValue, drmRightsValue);
                    if (resolution != Resolution.ALLOWED) {
                        subscriber.onSuccess(resolution);
                    } else {
                        // Location is checked last and without UI. The Single completes only when
                        // one of these callbacks fires.
                        LocationChecker.getInstance(context).checkUserLocation(activity, new LocationChecker.LocationCheckCallback() {
                            @Override
                            public void onSuccess() {
                                subscriber.onSuccess(Resolution.ALLOWED);
                            }
                            @Override
                            public void onFailure() {
                                subscriber.onSuccess(Resolution.LOCATION);
                            }
                            @Override
                            public boolean shouldResolveWithUI() {
                                return false; // don't resolve this with UI
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Checks media class support, then the DRM rights, then blackout. Blackout applies only to
     * LIVE content and is looked up by refId.
     */
    public Resolution checkContentRestrictions(MediaConstants.MEDIA_TYPE mediaType, final String refId, String mediaClass,  List<String> drmRights) {
        final Resolution resolution;
        String mMediaClassSupportResponse = SupportedMediaUtil.getInstance().isMediaClassSupported(mediaClass);
        if (mMediaClassSupportResponse != "media class is supported") {
            if (mMediaClassSupportResponse == "media class not supported by Current App Version") {
                resolution = Resolution.MEDIA_CLASS_UNSUPPORTED_ON_APP_VERSION;
            } else {
                resolution = Resolution.MEDIA_CLASS_UNSUPPORTED;
            }
        } else if (!hasDRMRights(drmRights)) {
            resolution = Resolution.DRM_RIGHTS_UNSUPPORTED;
        } else if (mediaType == MediaConstants.MEDIA_TYPE.LIVE && BlackoutManager.getInstance().isChannelBlackedOut(refId)) {
            resolution = Resolution.BLACKED_OUT;
        } else {
            resolution = Resolution.ALLOWED;
        }
        return resolution;
    }

    /**
     * Delegates with the fixed "play" right against the content's DRM rights list.
     */
    public boolean hasDRMRights(List<String> drmRights) {
        return AppUtils.isContentAvailableOnDevice(PLAYBACK_DRM_RIGHTS, drmRights);
    }
}
