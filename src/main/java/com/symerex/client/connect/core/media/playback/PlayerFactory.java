/*
 * Picks and builds a player for a playback session: LIVE sessions get a live player for the
 * current channel and program, and every other media type gets a VOD player chosen by the item's
 * media class. A null session yields null.
 */
package com.symerex.client.connect.core.media.playback;

import android.app.Activity;
import android.view.ViewGroup;

import com.symerex.client.connect.core.media.data.PlaybackSessionModel;
import com.symerex.client.connect.core.media.playback.dailymotion.DailyMotionPlayer;
import com.symerex.client.guide.Channel;
import com.symerex.client.guide.Program;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.ondemand.OnDemandItem;

/**
 * <p>
 * This Factory will return a new player based on the type of source we are streaming.
 *
 */
public class PlayerFactory {
    public static BasePlayer createPlayer(Activity activity, ViewGroup video_view, PlaybackSessionModel playbackSessionModel) {
        BasePlayer newPlayer = null;

        if (playbackSessionModel != null) {
            if (playbackSessionModel.getMediaType() == MediaConstants.MEDIA_TYPE.LIVE) {
                newPlayer = createLivePlayer(activity, video_view, playbackSessionModel);
            } else {
                newPlayer = createVodPlayer(activity, video_view, playbackSessionModel);
            }
        }

        return newPlayer;
    }

    private static BasePlayer createVodPlayer(Activity activity, ViewGroup video_view, PlaybackSessionModel playbackSessionModel) {
        // Starts as an empty string, so an item without a data block falls through to the generic
        // VOD player.
        String mediaClass = "";
        OnDemandItem onDemandItem = (OnDemandItem)playbackSessionModel.getCurrentPlayingItem().getVodData();

        if (onDemandItem.getData() != null) {
            mediaClass = onDemandItem.getData().media_class;
        }

        BasePlayer player;
        // VEVO is compared with the constant's string exactly, while dailymotion is compared
        // ignoring case, so a media class of DailyMotion picks DailyMotionPlayer.
        if (MediaConstants.MEDIA_CLASS.VEVO.toString().equals(mediaClass)){
            player = new VevoPlayer(activity, video_view, onDemandItem);
        } else if ("dailymotion".equalsIgnoreCase(mediaClass)) {
            player = new DailyMotionPlayer(activity, video_view, onDemandItem);
        } else {
            player = new MobiVodPlayer(activity, video_view, onDemandItem);
        }

        return player;
    }

    private static BasePlayer createLivePlayer(Activity activity, ViewGroup video_view, PlaybackSessionModel playbackSessionModel) {
        // No VOD data is read here; the channel comes from the current item and the program from
        // the session.
        Channel channelItem = playbackSessionModel.getCurrentPlayingItem().getChannelData();
        Program programItem = playbackSessionModel.getPlayingProgramItem();

        return new MobiLivePlayer(activity, video_view, channelItem, programItem);
    }
}
