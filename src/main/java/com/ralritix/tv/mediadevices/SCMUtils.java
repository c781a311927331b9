/*
 * Lists the SCM event types as one enumeration with no explicit codes.
 */
package com.ralritix.tv.mediadevices;

/**
 * Utilities for SCM events.
 */
public final class SCMUtils {

    /**
     * SCM event type.
     */
    public enum EventCode {
        /**
         * Each constant's ordinal follows declaration order, so inserting or reordering entries
         * shifts the ordinal of every later one.
         */
        SCM_EVENT_LOCK_STATUS_CHANGE,
        SCM_EVENT_VIDEO_RES_CHANGE,
        SCM_EVENT_VIDEO_AR_CHANGE,
        SCM_EVENT_VIDEO_FRAME_RATE_CHANGE,
        SCM_EVENT_AUDIO_INFO_UPDATE,
        SCM_EVNET_3D_CONVERT_MODE_CHANGE,
        SCM_EVNET_START_VGA_AUTO_ADJUST,
        SCM_EVNET_FINISH_VGA_AUTO_ADJUST,
        SCM_EVNET_SOURCE_CABLE_STATUS_CHANGE,
        SCM_EVENT_AUDIO_STREAM_INFO_UPDATE
    };

}
