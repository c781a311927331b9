/*
 * Plays a Dailymotion on-demand item by loading its embed page into a WebView inflated into the
 * video container. createPlaybackInstance builds VodPlayableParams, then play checks the WebView
 * and media class, formats the embed URL, creates a media log and a DMPlayerStateMachine, and
 * loads the page. The returned DMPlaybackInstance shares that WebView and state machine. Start
 * statistics are then reset and a play event is logged, and media errors become alerts built from
 * the message and code in the error URI.
 */
package com.symerex.client.connect.core.media.playback.dailymotion;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.log.event.media.VideoPlayEvent;
import com.symerex.client.connect.core.media.playback.MobiVodPlayer;
import com.symerex.client.connect.core.media.playback.VodPlayableParams;
import com.symerex.client.connect.core.ui.alert.ErrorAlert;
import com.symerex.client.connect.core.ui.alert.ErrorType;
import com.symerex.client.media.PlaybackInstance;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.media.exceptions.MediaException;
import com.symerex.client.media.log.MediaLog;
import com.symerex.client.ondemand.OnDemandItem;
import com.symerex.client.util.NetworkUtil;
import com.symerex.client.vending.VendingManager;

public class DailyMotionPlayer extends MobiVodPlayer {
    public static final String TAG = DailyMotionPlayer.class.getSimpleName();

    /**
     * Written into the embed URL's fullscreen parameter as the text true or false.
     */
    private boolean mAllowAutomaticNativeFullscreen = true;

    /**
     * Instantiates a Dailymotion player
     *
     * @param activity Android activity
     * @param parent   view to render video
     * @param item     content to play
     */
    public DailyMotionPlayer(Activity activity, ViewGroup parent, OnDemandItem item) {
        super(activity, parent, item);
    }

    // Creates media log
    private MediaLog createMediaLog(String url, MediaConstants.MEDIA_TYPE mediaType) {
        MediaLog mediaLog = new MediaLog();
        mediaLog.setPlayCount(-1);
        mediaLog.setUrl(url);
        mediaLog.setMediaType(mediaType);

        // Set the network type from where video needs to be play.
        NetworkUtil.SymeRexNetworkInfo mobiNwInfo = NetworkUtil.getNetworkInfo(mContext);
        String networkType = mobiNwInfo.subTypeName;
        mediaLog.setNetworkStart(networkType);
        return mediaLog;
    }

    private PlaybackInstance play(WebView webView) throws MediaException {
        // Fails early with a MediaException, which createPlaybackInstance rethrows as a
        // RuntimeException.
        if (webView == null) {
            throw new MediaException("webView is null");
        }
        // Only VOD items whose media class is exactly "dailymotion" are played; the constant-first
        // equals also handles a null class.
        if (mPlayableParams.getMediaType() != MediaConstants.MEDIA_TYPE.VOD
                || !"dailymotion".equals(mPlayableParams.getMediaClass())) {
            throw new MediaException("Not vevo content");
        }
        // With a seek position of 120 the URL ends its start parameter as start=120; controls, end
        // screen, sharing, logo and start-screen info are all switched off.
        String url = String.format("https://www.dailymotion.com/embed/video/%s?html=1&fullscreen=%s&app=%s&api=location&start=%s&controls=false&endscreen-enable=false&sharing-enable=false&ui-logo=false&ui-start_screen_info=false", mPlayableParams.getMediaID(), mAllowAutomaticNativeFullscreen, mContext.getPackageName(), mSeekPosition);
        // Fail if the player URL could not be built
        if (url.isEmpty()) {
            String errMsg = "daily motion player url is not set";
            throw new MediaException(errMsg);
        }
        // Prepare media log
        MediaLog dmMediaLog = createMediaLog(url, mPlayableParams.getMediaType());

        // Create state machine
        DMPlayerStateMachine dailyMotionPlayerSM = new DMPlayerStateMachine(mContext, this, webView);

        // Initialize webView and register event handler
        dailyMotionPlayerSM.initializeWebView();
        // Hook state machine to the callback handler
        dailyMotionPlayerSM.setCallback(this, dmMediaLog, mPlayableParams, url);
        // Trigger the playback
        webView.loadUrl(url);

        // initializeWebView only posts its setup, so when play runs on the main thread, loadUrl is
        // called before the event-intercepting client is installed. The instance shares the
        // WebView and state machine, so its controls and state queries act on this page.
        return new DMPlaybackInstance(mContext, webView, dailyMotionPlayerSM, dmMediaLog);
    }

    @Override
    protected PlaybackInstance createPlaybackInstance(long seekPos) {
        if (mVideoView.getChildCount() > 0) {
            mVideoView.removeAllViews();
        }
        LayoutInflater inflater = LayoutInflater.from(mActivity.getApplicationContext());
        // Reuses the vevo_webview layout and its WebView id to host the Dailymotion page.
        View rootView = inflater.inflate(R.layout.vevo_webview, mVideoView, true);
        WebView vevoWebView = (WebView) rootView.findViewById(R.id.playback_vevo_webView);

        // Create playable params
        mPlayableParams = new VodPlayableParams(mOnDemandItem, mSeekPosition,
                VendingManager.getInstance().getPurchasedSkuId(mOnDemandItem.getData().sku_ids),
                mOnDemandItem.getDuration(),
                getSwitchGroup(MediaConstants.MEDIA_TYPE.VOD, mOnDemandItem.getData().media_aspect_ratio));
        mPlayableParams.setPlaybackStatusListener(this);

        // Create playback instance
        try {
            // The instance is stored in mPlaybackInstance here and also returned.
            mPlaybackInstance = play(vevoWebView);
        } catch (MediaException e) {
            // Rethrown unchecked, so a failed check in play ends createPlaybackInstance with an
            // exception.
            throw new RuntimeException(e);
        }
        // Fill video stats and notify
        fillMediaInfo(mPlaybackInstance.getMediaLog());
        // This private version takes no flags and always reports the play.
        playbackInitiated();
        return mPlaybackInstance;
    }

    private void playbackInitiated() {
        // The start position is recorded as "0" in both Analytics and the log's media stats.
        Analytics.resetMediaStatsInfo();
        Analytics.updateMediaStartTimestamp();
        Analytics.updateMediaStartPosition("0");
        MobiLog.getLog().getMediaStats().VideoStartPosition = "0";
        MobiLog.getLog().getMediaStats().updateMediaStartedTimestamp();
        Analytics.logVideoPlay(mOnDemandItem.getName());
        MobiLog.getLog().handleEvent(new VideoPlayEvent());
    }

    @Override
    protected ErrorAlert.Builder createErrorBuilder(String uriString, long code) {
        // The error URI carries "message" and "code" query parameters
        Uri uri = Uri.parse(uriString);
        // A URI ending in ?message=Expired&code=403 gives title "403" and message "Expired"; a
        // missing parameter comes back null.
        String extra = uri.getQueryParameter("message");
        String errCode = uri.getQueryParameter("code");
        Analytics.logMediaError("error_media", extra, errCode, errCode, extra);
        // noAnalytics is set because the error was already logged to Analytics just above.
        return new ErrorAlert.Builder(ErrorType.MEDIA_ERROR).title(errCode).message(extra).noAnalytics();
    }
}
