// Stand-in for com.telvinex.OSMPPlayer.VOOSMPAdTracking (OSMP player SDK, a vendor SDK that no registry serves):
// the receiver of ad tracking events, implemented by whoever tracks ads.
package com.telvinex.OSMPPlayer;

import com.telvinex.OSMPPlayerImpl.VOOSMPTrackingEventImpl;

public interface VOOSMPAdTracking {

    void setPlaybackInfo(VOOSMPAdInfo info);

    void sendTrackingEvent(VOOSMPTrackingEventImpl event);
}
