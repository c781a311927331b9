/*
 * Holds one guide cell: a program's name, description, epoch-second span, ids and channel, built
 * directly or from a guide Program through fromProgram. The thumbnail format list holds at most
 * one entry, the format given at construction when MobiUtil.isValid accepts it. The
 * to-be-announced flag is the only mutable field; EpgView sets it on the fillers it makes for
 * channels without programs.
 */
package com.symerex.client.connect.core.epg;

import com.symerex.client.guide.Program;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A cell of the guide: a program of a channel, or a "to be announced" filler for a span with no
 * program. Times are epoch seconds.
 */
public class EpgProgram {

    private final String mName;
    private final String mDescription;
    private final long mStartTime;
    private final long mEndTime;
    private final String mProgramId;
    private final String mThumbnailId;
    private final List<String> mThumbnailFormats = new ArrayList<String>();
    private final String mChannelId;
    /**
     * False until setToBeAnnounced(true) is called; EpgView's fillers carry an empty program id,
     * so readers check this flag before using the id.
     */
    private boolean mIsToBeAnnounced;

    /**
     * An empty thumbnail format means the program has none.
     */
    public EpgProgram(String name, String description, long startTime, long endTime, String programId,
                      String thumbnailId, String thumbnailFormat, String channelId) {
        mName = name;
        mDescription = description;
        mStartTime = startTime;
        mEndTime = endTime;
        mProgramId = programId;
        mThumbnailId = thumbnailId;
        // A format that MobiUtil.isValid rejects, such as the empty one, leaves the list empty, so
        // an empty list means no thumbnail.
        if (MobiUtil.isValid(thumbnailFormat)) {
            mThumbnailFormats.add(thumbnailFormat);
        }
        mChannelId = channelId;
    }

    /**
     * The guide cell of a program, keeping its first thumbnail format.
     */
    public static EpgProgram fromProgram(Program program) {
        // Only the first of the program's formats is kept; with none, the empty string is passed
        // and the constructor drops it.
        String format = MobiUtil.hasFirstItem(program.getThumbnailFormats()) ? program.getThumbnailFormats().get(0) : "";
        return new EpgProgram(program.getName(), program.getDescription(), program.getStartTime(),
                program.getEndTime(), program.getId(), program.getThumbnailId(), format, program.getChannelId());
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public String getProgramId() {
        return mProgramId;
    }

    public String getThumbnailId() {
        return mThumbnailId;
    }

    /**
     * Returns the program's own list rather than a copy, so a change made by a caller shows in
     * this program.
     */
    public List<String> getThumbnailFormats() {
        return mThumbnailFormats;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public boolean isToBeAnnounced() {
        return mIsToBeAnnounced;
    }

    public void setToBeAnnounced(boolean isToBeAnnounced) {
        mIsToBeAnnounced = isToBeAnnounced;
    }

    /**
     * True while the given time, in epoch seconds, lies in [start, end).
     */
    public boolean isAiringAt(long timeSeconds) {
        // Half-open span: a program from 600 to 1200 is airing at 600 and at 1199 but not at 1200,
        // so back-to-back programs never both match one time.
        return mStartTime <= timeSeconds && timeSeconds < mEndTime;
    }
}
