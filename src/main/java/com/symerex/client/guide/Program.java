/*
 * Read-only view over a ProgramData record taken from the guide service or the cache. Each getter
 * reads the wrapped record's field directly. getDuration and isAiringAt derive their values from
 * the record's start and end times.
 */
package com.symerex.client.guide;

import com.symerex.client.rest.data.ProgramData;

import java.util.List;

/**
 * A program of a channel's schedule. Times are epoch seconds, as the guide service sends them.
 */
public class Program {

    private final ProgramData mOrigData;

    /**
     * origData must not be null, since every getter reads it.
     */
    public Program(ProgramData origData) {
        mOrigData = origData;
    }

    public ProgramData getData() {
        return mOrigData;
    }

    public String getId() {
        return mOrigData.id;
    }

    public String getName() {
        return mOrigData.name;
    }

    public String getDescription() {
        return mOrigData.description;
    }

    public String getType() {
        return mOrigData.type;
    }

    public String getChannelId() {
        return mOrigData.channel_id;
    }

    public long getStartTime() {
        return mOrigData.start_time;
    }

    public long getEndTime() {
        return mOrigData.end_time;
    }

    /**
     * The duration in seconds. Falls back to end minus start when the service sends none.
     */
    public long getDuration() {
        // Example: start 1000, end 2800 and duration 0 give 1800. A positive duration from the
        // service is returned as it is, even if it differs from end minus start.
        return mOrigData.duration > 0 ? mOrigData.duration : mOrigData.end_time - mOrigData.start_time;
    }

    public List<String> getGenreList() {
        return mOrigData.genre_list;
    }

    public String getThumbnailId() {
        return mOrigData.thumbnail_id;
    }

    public List<String> getThumbnailFormats() {
        return mOrigData.thumbnail_formats;
    }

    /**
     * True while the given time, in epoch seconds, lies in [start, end).
     */
    public boolean isAiringAt(long timeSeconds) {
        // The end is exclusive. A program ending at 2800 and the next one starting at 2800 never
        // both count as airing at 2800.
        return mOrigData.start_time <= timeSeconds && timeSeconds < mOrigData.end_time;
    }

    @Override
    public String toString() {
        // Uses the fields directly, so a null name or id prints as the text null.
        return "Program[id=" + mOrigData.id + ", channel=" + mOrigData.channel_id + ", name=" + mOrigData.name
                + ", " + mOrigData.start_time + "-" + mOrigData.end_time + "]";
    }
}
