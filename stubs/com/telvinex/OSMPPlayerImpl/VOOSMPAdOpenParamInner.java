// Stand-in for com.telvinex.OSMPPlayerImpl.VOOSMPAdOpenParamInner (OSMP player SDK, a vendor SDK that no
// registry serves): what AdVOEngine.init hands the native ads manager. The flag and type reuse the SDK's source
// open flag and format enums for their numbers.
package com.telvinex.OSMPPlayerImpl;

import com.telvinex.OSMPPlayer.VOOSMPType;

public class VOOSMPAdOpenParamInner {

    /** The content the ads belong to. */
    public static class AdContentInfo {
        private final String mCaptionURL;
        private final String mContentTitle;
        private final String mSeriesTitle;
        private final String mChannelName;

        public AdContentInfo(String captionURL, String contentTitle, String seriesTitle, String channelName) {
            mCaptionURL = captionURL;
            mContentTitle = contentTitle;
            mSeriesTitle = seriesTitle;
            mChannelName = channelName;
        }

        public String getStrCaptionURL() {
            return mCaptionURL;
        }

        public String getStrContentTitle() {
            return mContentTitle;
        }

        public String getStrSeriesTitle() {
            return mSeriesTitle;
        }

        public String getStrChannelname() {
            return mChannelName;
        }
    }

    private final String mWorkingPath;
    private final String mAdvertisingID;
    private final String mOnceUXURL;
    private final boolean mDebug;
    private final int mDuration;
    private final AdContentInfo mAdContentInfo;
    private String mVideoID;

    public VOOSMPAdOpenParamInner(String videoID, String workingPath, String advertisingID, String onceUXURL,
            boolean debug, int duration, AdContentInfo adContentInfo) {
        mVideoID = videoID;
        mWorkingPath = workingPath;
        mAdvertisingID = advertisingID;
        mOnceUXURL = onceUXURL;
        mDebug = debug;
        mDuration = duration;
        mAdContentInfo = adContentInfo;
    }

    public String getVideoID() {
        return mVideoID;
    }

    public void setVideoID(String videoID) {
        mVideoID = videoID;
    }

    /** Where the ads manager's native libraries are looked for; it must end with a separator. */
    public String getWorkingPath() {
        return mWorkingPath;
    }

    public String getAdvertisingID() {
        return mAdvertisingID;
    }

    public String getStrOnceUXURL() {
        return mOnceUXURL;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public int getDuration() {
        return mDuration;
    }

    public AdContentInfo getAdContentInfo() {
        return mAdContentInfo;
    }

    public VOOSMPType.VO_OSMP_SRC_FLAG getFlag() {
        return VOOSMPType.VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_SYNC;
    }

    public VOOSMPType.VO_OSMP_SRC_FORMAT getType() {
        return VOOSMPType.VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT;
    }
}
