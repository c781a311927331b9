// Stand-in for com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection (OSMP player SDK, a vendor SDK that no
// registry serves): the audio and subtitle tracks of the open stream and their properties.
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayerAssetSelection {

    interface VOOSMPAssetProperty {
        int getPropertyCount();

        String getKey(int index);

        Object getValue(int index);
    }

    int getSubtitleCount();

    boolean isSubtitleAvailable(int index);

    VOOSMPAssetProperty getSubtitleProperty(int index);

    VOOSMPAssetProperty getAudioProperty(int index);
}
