/*
 * Mutable record of one playback with plain setters and a few derived reads. Buffer events
 * accumulate in a list and are read back as a CSV string and a count. Variant reports feed two
 * insertion-ordered maps, one fixing each variant's first bitrate and one counting reports; the
 * weighted average bitrate and the best variant are computed from them. Player and decoder are
 * fixed for every instance. Nothing is synchronized, so writers and readers must share a thread or
 * lock around it.
 */
package com.symerex.client.media.log;

import com.symerex.client.media.constants.MediaConstants;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Record of one playback, filled by the player state machines (startup time, buffering, watched
 * duration, variants seen, network, errors) and read by the players' analytics when playback
 * stops. Times are in milliseconds.
 */
public class MediaLog {

    private int mPlayCount;
    private String mUrl;
    private MediaConstants.MEDIA_TYPE mMediaType;
    // The media engine plays through the Mobi player on the Telvinex decoder.
    private final MediaConstants.MEDIA_PLAYER mMediaPlayer = MediaConstants.MEDIA_PLAYER.MOBI;
    private final MediaConstants.MEDIA_DECODER mMediaDecoder = MediaConstants.MEDIA_DECODER.TELVINEX;
    private String mNetworkStart;
    private String mNetworkEnd;
    private int mSignalStrength;
    /**
     * Starts at -1 so an unset level shows as -1 in toString, apart from a real level of 0.
     */
    private int mBatteryLevel = -1;
    private long mStartupTime;
    private long mDuration;
    /**
     * One entry per buffering interval, in the order added; equal durations are kept as separate
     * entries.
     */
    private final List<Long> mBufferDurations = new ArrayList<>();
    private long mBytesReceived;
    /**
     * Defaults to USER, so a log whose finish type is never set reports a playback ended by the
     * user.
     */
    private MediaConstants.MEDIA_FINISH_TYPE mFinishType = MediaConstants.MEDIA_FINISH_TYPE.USER;
    private String mFirmwareErrorMessage;
    private String mUserErrorMessage;
    // Bitrate of each variant reported, in order of first report.
    private final Map<String, Long> mVariantBitrates = new LinkedHashMap<>();
    // How many stats reports named each variant.
    private final Map<String, Integer> mVariantCounts = new LinkedHashMap<>();

    public void setPlayCount(int playCount) {
        mPlayCount = playCount;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setMediaType(MediaConstants.MEDIA_TYPE mediaType) {
        mMediaType = mediaType;
    }

    /**
     * Returns the constant's name, so every instance reports "MOBI".
     */
    public String getMediaPlayer() {
        return mMediaPlayer.name();
    }

    public String getMediaDecoder() {
        return mMediaDecoder.name();
    }

    public void setNetworkStart(String networkStart) {
        mNetworkStart = networkStart;
    }

    public void setNetworkEnd(String networkEnd) {
        mNetworkEnd = networkEnd;
    }

    public void setSignalStrength(int signalStrength) {
        mSignalStrength = signalStrength;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public void setStartupTime(long startupTime) {
        mStartupTime = startupTime;
    }

    public long getStartupTime() {
        return mStartupTime;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    /**
     * @return The watched time, in milliseconds.
     */
    public long getDuration() {
        return mDuration;
    }

    public void addBufferDuration(long bufferDuration) {
        mBufferDurations.add(bufferDuration);
    }

    /**
     * @return Each buffering interval in milliseconds, comma separated, e.g. "2500,800".
     */
    public String getBufferDurations() {
        return MobiUtil.listToCSV(mBufferDurations);
    }

    public String getBufferCount() {
        // Counts intervals as a decimal string, e.g. "2" after two addBufferDuration calls.
        return String.valueOf(mBufferDurations.size());
    }

    public void setBytesReceived(long bytesReceived) {
        mBytesReceived = bytesReceived;
    }

    public long getBytesReceived() {
        return mBytesReceived;
    }

    public void setFinishType(MediaConstants.MEDIA_FINISH_TYPE finishType) {
        mFinishType = finishType;
    }

    public void setFirmwareErrorMessage(long errorCode, String description) {
        // Combines code and text, e.g. 42 and "timeout" give "42: timeout"; a null description
        // shows as "null".
        mFirmwareErrorMessage = errorCode + ": " + description;
    }

    public void setUserErrorMessage(String message) {
        mUserErrorMessage = message;
    }

    /**
     * Records the bitrate of a variant; a variant already seen keeps its first bitrate.
     */
    public void addVariant(String variant, long bitrate) {
        // The first report wins: addVariant("720p", 2000) then addVariant("720p", 3000) keeps
        // 2000.
        if (!mVariantBitrates.containsKey(variant)) {
            mVariantBitrates.put(variant, bitrate);
        }
    }

    /**
     * Counts one more stats report for the variant.
     */
    public void incrementVariant(String variant, long bitrate) {
        // Registering the variant first means getAvgBitrate finds a bitrate for every counted
        // variant; without it the lookup would give null and unboxing would throw.
        addVariant(variant, bitrate);
        Integer count = mVariantCounts.get(variant);
        // A null count means this is the variant's first report, so it starts at 1.
        mVariantCounts.put(variant, count == null ? 1 : count + 1);
    }

    /**
     * @return The bitrate averaged over the stats reports, each report weighing the same; 0 with
     * no report.
     */
    public long getAvgBitrate() {
        long total = 0;
        int reports = 0;
        for (Map.Entry<String, Integer> entry : mVariantCounts.entrySet()) {
            // Weighted by report count: A at 1000 reported 3 times and B at 4000 once give (3000 +
            // 4000) / 4.
            total += mVariantBitrates.get(entry.getKey()) * entry.getValue();
            reports += entry.getValue();
        }
        // Integer division truncates, so that example gives 1750, and a total of 7003 over 4
        // reports also gives 1750.
        return reports == 0 ? 0 : total / reports;
    }

    /**
     * @return The variant with the highest bitrate reported, or "" if none was reported.
     */
    public String getBestKnownVariant() {
        String best = "";
        // Starting below zero lets a variant reported at bitrate 0 still be chosen.
        long bestBitrate = -1;
        for (Map.Entry<String, Long> entry : mVariantBitrates.entrySet()) {
            // Strict greater-than keeps the earliest reported variant on ties, since the map
            // iterates in insertion order.
            if (entry.getValue() > bestBitrate) {
                best = entry.getKey();
                bestBitrate = entry.getValue();
            }
        }
        return best;
    }

    @Override
    public String toString() {
        // Variants are printed from the count map, e.g. {720p=3, 480p=1}; their bitrates are not
        // printed.
        return "MediaLog{playCount=" + mPlayCount + ", url=" + mUrl + ", type=" + mMediaType
                + ", network=" + mNetworkStart + "->" + mNetworkEnd + ", signal=" + mSignalStrength
                + ", battery=" + mBatteryLevel + ", startup=" + mStartupTime + ", duration=" + mDuration
                + ", buffering=[" + getBufferDurations() + "], bytes=" + mBytesReceived
                + ", finish=" + mFinishType + ", firmwareError=" + mFirmwareErrorMessage
                + ", userError=" + mUserErrorMessage + ", variants=" + mVariantCounts + "}";
    }
}
