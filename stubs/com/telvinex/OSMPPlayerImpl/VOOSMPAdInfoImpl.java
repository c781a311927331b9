// Stand-in for com.telvinex.OSMPPlayerImpl.VOOSMPAdInfoImpl (OSMP player SDK, a vendor SDK that no registry
// serves): the ad playback info AdVOEngine reads from the native ads manager and hands to the tracker, with the
// player and open parameters attached. The stand-in's Parcel layout is int period count.
package com.telvinex.OSMPPlayerImpl;

import android.os.Parcel;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPAdInfo;

public class VOOSMPAdInfoImpl implements VOOSMPAdInfo {

    /** Receives the ID3 data that AdVOEngine.setID3Infor forwards. */
    public interface IID3Infor {
        void onSetID3Infor(int type, int devSpecID3Type, Object handle);
    }

    private int mPeriodCount;
    private VOCommonPlayer mPlayer;
    private VOOSMPAdOpenParamInner mOpenParam;
    private IID3Infor mID3Infor;

    public void parse(Parcel parcel) {
        mPeriodCount = parcel.readInt();
    }

    public int getPeriodCount() {
        return mPeriodCount;
    }

    public void setPlayer(VOCommonPlayer player) {
        mPlayer = player;
    }

    public VOCommonPlayer getPlayer() {
        return mPlayer;
    }

    public void setOpenParam(VOOSMPAdOpenParamInner openParam) {
        mOpenParam = openParam;
    }

    public VOOSMPAdOpenParamInner getOpenParam() {
        return mOpenParam;
    }

    public void setIID3Infor(IID3Infor id3Infor) {
        mID3Infor = id3Infor;
    }

    public IID3Infor getIID3Infor() {
        return mID3Infor;
    }
}
