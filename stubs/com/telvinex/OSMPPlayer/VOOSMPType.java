// Stand-in for com.telvinex.OSMPPlayer.VOOSMPType (OSMP player SDK, a vendor SDK that no registry serves): the
// SDK's enumerations, with the constants its callers and the stand-in engines use. Values only matter where
// callers combine or compare them: the decoder types are bit flags, the statuses follow voPlaybackState.
package com.telvinex.OSMPPlayer;

import com.telvinex.OSMPUtils.voPlaybackState;

public class VOOSMPType {

    public enum VO_OSMP_RETURN_CODE {
        VO_OSMP_ERR_NONE(0), VO_OSMP_ERR_STATUS(0x80000008), VO_OSMP_ERR_ARGUMENT(0x80000009);

        private final int mValue;

        VO_OSMP_RETURN_CODE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum VO_OSMP_STATUS {
        VO_OSMP_STATUS_INITIALIZING(voPlaybackState.STATUS_INIT),
        VO_OSMP_STATUS_LOADING(voPlaybackState.STATUS_LOADING),
        VO_OSMP_STATUS_PLAYING(voPlaybackState.STATUS_PLAYING),
        VO_OSMP_STATUS_PAUSED(voPlaybackState.STATUS_PAUSED),
        VO_OSMP_STATUS_STOPPED(voPlaybackState.STATUS_STOPPED);

        private final int mValue;

        VO_OSMP_STATUS(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public static VO_OSMP_STATUS valueOf(int value) {
            for (VO_OSMP_STATUS status : values()) {
                if (status.mValue == value) {
                    return status;
                }
            }
            return VO_OSMP_STATUS_INITIALIZING;
        }
    }

    public enum VO_OSMP_PLAYER_ENGINE {
        VO_OSMP_VOME2_PLAYER
    }

    public enum VO_OSMP_SRC_FLAG {
        VO_OSMP_FLAG_SRC_OPEN_SYNC(0);

        private final int mValue;

        VO_OSMP_SRC_FLAG(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum VO_OSMP_SRC_FORMAT {
        VO_OSMP_SRC_AUTO_DETECT(0);

        private final int mValue;

        VO_OSMP_SRC_FORMAT(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum VO_OSMP_DECODER_TYPE {
        VO_OSMP_DEC_VIDEO_SW(0x01), VO_OSMP_DEC_VIDEO_IOMX(0x02), VO_OSMP_DEC_VIDEO_MEDIACODEC(0x04),
        VO_OSMP_DEC_AUDIO_SW(0x10);

        private final int mValue;

        VO_OSMP_DECODER_TYPE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum VO_OSMP_SEI_INFO_FLAG {
        VO_OSMP_SEI_INFO_PIC_TIMING(1);

        private final int mValue;

        VO_OSMP_SEI_INFO_FLAG(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum VO_OSMP_ASPECT_RATIO {
        VO_OSMP_RATIO_ORIGINAL;

        /** The stand-in knows only the stream's own ratio, so every value maps to it. */
        public static VO_OSMP_ASPECT_RATIO valueOf(int value) {
            return VO_OSMP_RATIO_ORIGINAL;
        }
    }

    public enum VO_OSMP_MODULE_TYPE {
        VO_OSMP_MODULE_TYPE_SDK
    }

    /** Ad resume modes; the stand-in has no ads manager, so it names none. */
    public enum VO_OSMP_AD_RESUME_MODE {
        ;

        public int getValue() {
            return ordinal();
        }
    }

    public enum VO_OSMP_ADS_TRACKING_EVENT_TYPE {
        VO_OSMP_ADS_TRACKING_EVENT_PLAYER_INITIALIZATION,
        VO_OSMP_ADS_TRACKING_EVENT_PLAYBACKSTART,
        VO_OSMP_ADS_TRACKING_EVENT_PLAYBACKCOMPLETE,
        VO_OSMP_ADS_TRACKING_EVENT_WHOLECONTENT_START,
        VO_OSMP_ADS_TRACKING_EVENT_WHOLECONTENT_END,
        VO_OSMP_ADS_TRACKING_EVENT_CLICK,
        VO_OSMP_ADS_TRACKING_EVENT_CLICK_THROUGH,
        VO_OSMP_ADS_TRACKING_EVENT_PLAYER_FULLSCREEN,
        VO_OSMP_ADS_TRACKING_EVENT_PLAYER_CLOSEDCAPTION,
        VO_OSMP_ADS_TRACKING_EVENT_FORCESTOP,
        VO_OSMP_ADS_TRACKING_EVENT_PAUSE,
        VO_OSMP_ADS_TRACKING_EVENT_SEEKS,
        VO_OSMP_ADS_TRACKING_EVENT_DRAGSTART,
        VO_OSMP_ADS_TRACKING_EVENT_PERCENTAGE,
        VO_OSMP_ADS_TRACKING_EVENT_WHOLECONTENT_PERCENTAGE,
        VO_OSMP_ADS_TRACKING_EVENT_TIMEPASSED,
        VO_OSMP_VMAP_TRACKING_EVENT_AD_START,
        VO_OSMP_VMAP_TRACKING_EVENT_AD_FIRST_QUARTILE,
        VO_OSMP_VMAP_TRACKING_EVENT_AD_MID_POINT,
        VO_OSMP_VMAP_TRACKING_EVENT_AD_THIRDQUARTILE,
        VO_OSMP_VMAP_TRACKING_EVENT_AD_COMPLETE,
        VO_OSMP_VMAP_TRACKING_EVENT_AD_CREATIVE_VIEW,
        VO_OSMP_VMAP_TRACKING_EVENT_AD_MUTE,
        VO_OSMP_VMAP_TRACKING_EVENT_AD_UNMUTE,
        VO_OSMP_VMAP_TRACKING_EVENT_AD_PAUSE,
        VO_OSMP_VMAP_TRACKING_EVENT_AD_RESUME,
        VO_OSMP_VMAP_TRACKING_EVENT_AD_FULL_SCREEN,
        VO_OSMP_VMAP_TRACKING_EVENT_AD_IMPRESSION
    }
}
