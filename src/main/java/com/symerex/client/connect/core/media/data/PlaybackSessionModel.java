/*
 * Holds one playback session: its media type, a playlist with an index into it, and the current
 * series and live program items. The current item is always the playlist entry at mIndex. The
 * index only moves forward one step at a time through updateIndexToNextVod. Setting a playlist
 * derives its valid content ids on a computation thread, so getPlayListIds may return the previous
 * list, or null, right after setPlayList.
 */
package com.symerex.client.connect.core.media.data;

import com.symerex.client.connect.core.datasources.ContentData;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.guide.Program;
import com.symerex.client.media.constants.MediaConstants.MEDIA_TYPE;
import com.symerex.client.ondemand.SeriesItem;
import com.symerex.client.util.MobiUtil;

import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.internal.operators.OperatorToObservableList;
import rx.schedulers.Schedulers;

public class PlaybackSessionModel {
    private static final String TAG = PlaybackSessionModel.class.getSimpleName();
    private MEDIA_TYPE mMediaType;
    /**
     * Starts at 0 and is not reset when setPlayList replaces the playlist.
     */
    private int mIndex;
    private List<ContentData> mPlayList;
    private List<String> mPlayListIds;
    private ContentData mCurrentPlayingSeries;
    private ContentData mCurrentPlayingProgram;

    public String getRefId () {
        return getCurrentPlayingItem().getId();
    }

    public MEDIA_TYPE getMediaType () {
        return mMediaType;
    }

    void setMediaType (MEDIA_TYPE mediaType) {
        mMediaType = mediaType;
    }

    public ContentData getCurrentPlayingItem() {
        // Throws when no playlist is set or the index is past its end; getRefId inherits this.
        return mPlayList.get(mIndex);
    }

    public ContentData getCurrentPlayingSeries() {
        return mCurrentPlayingSeries;
    }

    public SeriesItem getCurrentPlayingSeriesItem() {
        return mCurrentPlayingSeries != null ? (SeriesItem) mCurrentPlayingSeries.getVodData() : null;
    }

    void setCurrentPlayingSeries(ContentData seriesDetails) {
        mCurrentPlayingSeries = seriesDetails;
    }

    public ContentData getCurrentPlayingProgram() {
        return mCurrentPlayingProgram;
    }

    public Program getPlayingProgramItem () {
        // Builds a new Program from the stored program data on each call, or returns null when no
        // program is set.
        return mCurrentPlayingProgram != null ? new Program(mCurrentPlayingProgram.getProgramData()) : null;
    }

    public void setCurrentPlayingProgram(ContentData currentProgram) {
        mCurrentPlayingProgram = currentProgram;
    }

    public List<ContentData> getPlaylist() {
        return mPlayList;
    }

    public List<String> getPlayListIds() {
        return mPlayListIds;
    }

    void setPlayList(List<ContentData> playList) {
        mPlayList = playList;
        setPlayListIds();
    }

    public boolean hasNextVod() {
        int nextVodIndex = mIndex + 1;
        // For example, with three items and mIndex 1, the next index 2 is in range; at mIndex 2 it
        // is 3, so this returns false.
        return MobiUtil.isValid(mPlayList) && nextVodIndex >= 0 && nextVodIndex < mPlayList.size();
    }

    public ContentData getNextVod() {
        return hasNextVod() ? mPlayList.get(mIndex + 1) : null;
    }

    /**
     * Moves by exactly one and reports whether it did. At the last item, or with no valid
     * playlist, the index stays put.
     */
    public boolean updateIndexToNextVod() {
        boolean hasUpdated;

        if (!hasNextVod()) {
            hasUpdated = false;
        } else {
            hasUpdated = true;
            mIndex++;
        }

        return hasUpdated;
    }

    private void setPlayListIds() {
        // When MobiUtil.isEmpty accepts the playlist, mPlayListIds is left as it was and may hold
        // ids from an earlier playlist.
        if (!MobiUtil.isEmpty(mPlayList)) {
            Observable.from(mPlayList)
                    .map(new Func1<ContentData, String>() {
                        @Override
                        public String call(ContentData contentData) {
                            return contentData.getId();
                        }
                    })

                    .filter(new Func1<String, Boolean>() {
                        @Override
                        public Boolean call(String contentId) {
                            // Items whose ids fail MobiUtil.isValid are dropped, so the id list
                            // can be shorter than the playlist, and its positions need not match
                            // mIndex.
                            return MobiUtil.isValid(contentId);
                        }
                    })

                    .lift(OperatorToObservableList.<String>instance())
                    .toSingle()
                    .subscribeOn(Schedulers.computation())
                    .subscribe(new Action1<List<String>>() {
                        @Override
                        public void call(List<String> contentIds) {
                            mPlayListIds = contentIds;
                        }
                    },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    MobiLog.getLog().e(TAG, "Error creating List<String> playListIds from List<ContentData> playLists");
                                }
                            });
        }
    }

}
