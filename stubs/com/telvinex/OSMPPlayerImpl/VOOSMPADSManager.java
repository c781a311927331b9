// Stand-in for com.telvinex.OSMPPlayerImpl.VOOSMPADSManager (the ads manager of the OSMP player SDK, a vendor
// SDK that no registry serves), as far as AdVOEngine uses it: the listener its events go to, and the tracking
// actions the native ads manager reports by number.
package com.telvinex.OSMPPlayerImpl;

public class VOOSMPADSManager {

    public interface onAdsEventListener {
        void onAdsEvent(int eventType, int param1, int param2, Object obj);
    }

    /** Tracking actions, numbered in this order; numbers the stand-in does not know read as ..._MAX. */
    public enum VO_OSMP_ADSMANAGER_ACTION {
        VO_ADSMANAGER_ACTION_CLICK,
        VO_ADSMANAGER_ACTION_PLAYBACKSTART,
        VO_ADSMANAGER_ACTION_PLAYBACKCOMPLETE,
        VO_ADSMANAGER_ACTION_FULLSCREENON,
        VO_ADSMANAGER_ACTION_FULLSCREENOFF,
        VO_ADSMANAGER_ACTION_SUBTITLEON,
        VO_ADSMANAGER_ACTION_SUBTITLEOFF,
        VO_ADSMANAGER_ACTION_FORCESTOP,
        VO_ADSMANAGER_ACTION_PAUSE,
        VO_ADSMANAGER_ACTION_RESUME,
        VO_ADSMANAGER_ACTION_SEEKS,
        VO_ADSMANAGER_ACTION_DRAGSTART,
        VO_ADSMANAGER_ACTION_MAX;

        public static VO_OSMP_ADSMANAGER_ACTION valueOf(int action) {
            VO_OSMP_ADSMANAGER_ACTION[] actions = values();
            return action >= 0 && action < actions.length ? actions[action] : VO_ADSMANAGER_ACTION_MAX;
        }
    }

    private onAdsEventListener mListener;

    public void setOnEventListener(onAdsEventListener listener) {
        mListener = listener;
    }

    public onAdsEventListener getOnEventListener() {
        return mListener;
    }
}
