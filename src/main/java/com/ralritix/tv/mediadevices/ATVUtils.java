package com.ralritix.tv.mediadevices;

/**
 * Holder for the ATV value types; ordinals follow declaration order, so inserting or reordering
 * shifts later values.
 */
public final class ATVUtils {
	//----------------------------------------------------------------------
    // A3CE MediaInfo Value Types
	//----------------------------------------------------------------------
    // Structure ATV_APP_EVENT_T - The ATV App Event
    public enum AppEvent {
        ATV_APP_EVENT_LOCKED,
        ATV_APP_EVENT_UNLOCKED,
        ATV_APP_EVENT_VIDEO_STD,
        ATV_APP_EVENT_AUDIO_STD,
        ATV_APP_EVENT_AUDIO_MODE,
        ATV_APP_EVENT_SECOND_AUDIO_CARRIER_MODE,
        /**
         * Stays last; its ordinal, 6, equals the number of real events.
         */
        ATV_APP_EVENT_MAX
    }

    // Structure ATV_AUDIO_OUT_MODE_T - The ATV AUDIO out mode
    public enum AudioOutMode {
        ATV_AUDIO_MODE_NONE,
        ATV_AUDIO_MODE_FM_MONO,
        ATV_AUDIO_MODE_FM_STEREO,
        ATV_AUDIO_MODE_NICAM_MONO,
        ATV_AUDIO_MODE_NICAM_STEREO,
        ATV_AUDIO_MODE_NICAM_DUAL,
        ATV_AUDIO_MODE_NICAM_DUAL1,
        ATV_AUDIO_MODE_NICAM_DUAL2,
        ATV_AUDIO_MODE_NICAM_DUAL12,
        ATV_AUDIO_MODE_AUTO,
        /**
         * Stays last; its ordinal, 10, equals the number of real modes.
         */
        ATV_AUDIO_MODE_MAX
    }

    // Structure ATV_VIDEO_STD_T
    public enum AtvVideoStd {
        ATV_VIDEO_STD_NONE,        /* No video input present               */
        ATV_VIDEO_STD_AUTO,        /* The video standard is detected automatically
                                      or failed to detect correctly */
        ATV_VIDEO_STD_NTSC_M,      /* NTSC(M),M/EIA-NTSC & 3.58 MHz sub carrier(601) */
        ATV_VIDEO_STD_NTSC_J,      /* NTSC(M) Japan(Japanese modification of System M) */
        ATV_VIDEO_STD_NTSC_443,
        ATV_VIDEO_STD_PAL,         /* CCIR PAL                             */
        ATV_VIDEO_STD_SECAM,       /* CCIR SECAM                           */
        /**
         * Ordinal 7; constants added after it would break the last-entry rule.
         */
        ATV_VIDEO_STD_INVALID      /* Must be the last in the enum         */
    }

    // Structure ATV_AUDIO_STD_T
    public enum AtvAudioStd {
        ATV_AUDIO_STD_NONE,        /* No audio carrier detected            */
        ATV_AUDIO_STD_AUTO,        /* Audio standard auto check            */
        ATV_AUDIO_STD_M,           /* M / EIA-J                            */
        ATV_AUDIO_STD_DK,          /* D/K                                  */
        ATV_AUDIO_STD_BG,          /* B/G                                  */
        ATV_AUDIO_STD_I,           /* I                                    */
        ATV_AUDIO_STD_L,           /* L                                    */
        /**
         * Ordinal 7; keep it last when adding audio standards.
         */
        ATV_AUDIO_STD_INVALID      /* Must be the last in the enum         */
    }
}
