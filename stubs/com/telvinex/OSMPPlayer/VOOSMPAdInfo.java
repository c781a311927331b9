// Stand-in for com.telvinex.OSMPPlayer.VOOSMPAdInfo (OSMP player SDK, a vendor SDK that no registry serves): the
// ad playback info handed to a VOOSMPAdTracking; VOOSMPAdInfoImpl is the stand-in's.
package com.telvinex.OSMPPlayer;

public interface VOOSMPAdInfo {
    int getPeriodCount();
}
