// Stand-in for com.telvinex.OSMPPlayer.VOCommonPlayerListener (OSMP player SDK, a vendor SDK that no registry
// serves): the events a VOCommonPlayer reports. The stand-in player raises render start, seek complete and
// play complete; it raises no synchronous events, so that enum names none.
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayerListener {

    enum VO_OSMP_CB_EVENT_ID {
        VO_OSMP_CB_PLAY_COMPLETE,
        VO_OSMP_CB_VIDEO_RENDER_START,
        VO_OSMP_CB_VIDEO_SIZE_CHANGED,
        VO_OSMP_CB_VIDEO_ASPECT_RATIO,
        VO_OSMP_CB_VIDEO_START_BUFFER,
        VO_OSMP_CB_VIDEO_STOP_BUFFER,
        VO_OSMP_CB_AUDIO_START_BUFFER,
        VO_OSMP_CB_AUDIO_STOP_BUFFER,
        VO_OSMP_CB_SEI_INFO,
        VO_OSMP_SRC_CB_SEEK_COMPLETE,
        VO_OSMP_SRC_CB_PROGRAM_CHANGED,
        VO_OSMP_SRC_CB_PROGRAM_RESET,
        VO_OSMP_SRC_CB_PD_BUFFERING_PERCENT
    }

    enum VO_OSMP_CB_SYNC_EVENT_ID {
    }

    VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj);

    VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id, int param1, int param2, Object obj);
}
