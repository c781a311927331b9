/*
 * Details section adapter for series and clip screens. When a PlaylistListener was given, a tile's
 * play action sends the chosen item and the playlist createPlaylist builds from its id and holder
 * type to the listener; without one, playback goes through DetailsSectionAdapter's own path.
 */
package com.symerex.client.connect.mobile.tablet;

import android.app.Activity;

import com.symerex.client.connect.core.datasources.ContentData;

import java.util.List;

/**
 * Details sections of a series or clip screen. A tile's play action can be handed to the screen
 * together with the items that come after it (see createPlaylist), so the screen can queue them;
 * without a listener the tile plays on its own, as in DetailsSectionAdapter.
 */
public class SeriesDetailsSectionAdapter extends DetailsSectionAdapter {

    public interface PlaylistListener {
        void onPlaylistSelected(ContentData selected, List<ContentData> playlist);
    }

    /**
     * May be null; it is fixed at construction and decides the playback path for every tile.
     */
    private final PlaylistListener mPlaylistListener;

    public SeriesDetailsSectionAdapter(Activity activity, PlaylistListener playlistListener) {
        super(activity);
        mPlaylistListener = playlistListener;
    }

    @Override
    protected void initiatePlayback(ContentData contentData, int VHType) {
        if (mPlaylistListener != null) {
            // The listener gets the playlist and is left to start playback; the base playback is
            // not called in this path.
            mPlaylistListener.onPlaylistSelected(contentData, createPlaylist(contentData.getId(), VHType));
        } else {
            super.initiatePlayback(contentData, VHType);
        }
    }
}
