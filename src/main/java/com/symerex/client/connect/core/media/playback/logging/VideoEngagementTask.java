/*
 * Reports how far the user got into a playback, each milestone once per call to initiate. A
 * main-thread Handler reruns checkMilestones every five seconds. For VOD it turns the player
 * position from MediaStatsProvider into a percentage of the duration. For live, or when the
 * duration is not positive, it counts wall-clock minutes since initiate. mNextMilestone is an
 * index into whichever milestone array applies, so it only moves forward. Polling stops by itself
 * once the last milestone is logged, or when cancelTask is called.
 */
package com.symerex.client.connect.core.media.playback.logging;

import android.os.Handler;
import android.os.Looper;

import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.media.log.MediaLog;

/**
 * Reports how far the user got into a video, once per milestone and playback: VOD at 25, 50, 75
 * and 100% of the item (milestones already behind the start position are skipped), live after 1,
 * 5, 15, 30 and 60 minutes of watching. The position is polled from the player every few seconds.
 */
public class VideoEngagementTask {

    /**
     * Gives the task the player's position (seconds) and media log (null when there is none).
     */
    public interface MediaStatsProvider {
        /**
         * Read at every check and compared with the duration given to initiate, so it must be in
         * the same unit (seconds).
         */
        long getMediaTime();

        MediaLog getMediaLog();
    }

    private static final long CHECK_INTERVAL_MS = 5000;
    private static final int[] VOD_MILESTONES_PERCENT = {25, 50, 75, 100};
    private static final int[] LIVE_MILESTONES_MIN = {1, 5, 15, 30, 60};

    /**
     * Bound to the main looper, so checkMilestones always runs on the main thread, whichever
     * thread called initiate.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final MediaStatsProvider mProvider;

    private MediaConstants.MEDIA_TYPE mMediaType;
    private long mDurationSec;
    private long mStartedAtMs;
    /**
     * Index of the first milestone not yet logged, in the VOD or the live array depending on
     * isVod. It is reset only by initiate.
     */
    private int mNextMilestone;

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            checkMilestones();
        }
    };

    public VideoEngagementTask(MediaStatsProvider provider) {
        mProvider = provider;
    }

    /**
     * Starts tracking a new playback, replacing any earlier one.
     *
     * @param startPositionSec where playback starts in the item
     * @param durationSec      the item's length, or -1 for live
     */
    public void initiate(MediaConstants.MEDIA_TYPE mediaType, long startPositionSec, long durationSec) {
        // Removes a pending check first, so calling initiate again never leaves two polling chains
        // posting mCheck.
        cancelTask();
        mMediaType = mediaType;
        mDurationSec = durationSec;
        mStartedAtMs = System.currentTimeMillis();
        mNextMilestone = 0;
        // Example: start at 600 of 1800 s gives 600*100/1800 = 33, which skips 25%, so
        // mNextMilestone starts at 1 and the first report is 50%.
        if (isVod()) {
            // Milestones passed before the start position are not the user's engagement.
            while (mNextMilestone < VOD_MILESTONES_PERCENT.length
                    && percentOf(startPositionSec) >= VOD_MILESTONES_PERCENT[mNextMilestone]) {
                mNextMilestone++;
            }
        }
        mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
    }

    public void cancelTask() {
        mHandler.removeCallbacks(mCheck);
    }

    /**
     * The duration test keeps percentOf from dividing by zero. Any item with a duration of 0 or -1
     * falls to the live branch and is timed in minutes.
     */
    private boolean isVod() {
        return mMediaType != MediaConstants.MEDIA_TYPE.LIVE && mDurationSec > 0;
    }

    private long percentOf(long positionSec) {
        // Integer division rounds down. For 899 s of 1800 s, 89900/1800 = 49, so 50% is not
        // reached yet.
        return positionSec * 100 / mDurationSec;
    }

    private void checkMilestones() {
        if (isVod()) {
            long percent = percentOf(mProvider.getMediaTime());
            // One poll can log several milestones. For example, after a seek from 30% to 77% it
            // logs 50% and then 75% in a single pass.
            while (mNextMilestone < VOD_MILESTONES_PERCENT.length && percent >= VOD_MILESTONES_PERCENT[mNextMilestone]) {
                // Buffering figures are attached before every VOD milestone event. Live milestones
                // get none.
                fillBufferingInfo();
                Analytics.logVodPlaybackEngagement(VOD_MILESTONES_PERCENT[mNextMilestone] + "%");
                mNextMilestone++;
            }
            // Returning here without reposting ends the polling chain after 100%.
            if (mNextMilestone >= VOD_MILESTONES_PERCENT.length) {
                return;
            }
        } else {
            // Time is counted from initiate, not from the player, so paused time also counts. For
            // example, 6.5 minutes gives 6, which logs 1 min and 5 min.
            long watchedMin = (System.currentTimeMillis() - mStartedAtMs) / 60000L;
            while (mNextMilestone < LIVE_MILESTONES_MIN.length && watchedMin >= LIVE_MILESTONES_MIN[mNextMilestone]) {
                Analytics.logLivePlaybackEngagement(LIVE_MILESTONES_MIN[mNextMilestone] + " min");
                mNextMilestone++;
            }
            if (mNextMilestone >= LIVE_MILESTONES_MIN.length) {
                return;
            }
        }
        // The check is reposted only while milestones remain, so the loop keeps itself alive at
        // five-second steps.
        mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
    }

    private void fillBufferingInfo() {
        MediaLog mediaLog = mProvider.getMediaLog();
        // A provider with no media log still lets the milestone be logged, just without buffering
        // data.
        if (mediaLog != null) {
            Analytics.fillBufferingInfo(mediaLog.getBufferDurations(), mediaLog.getBufferCount());
        }
    }
}
