// Stand-in for com.telvinex.OSMPPlayer.VOOSMPOpenParam (OSMP player SDK, a vendor SDK that no registry serves):
// what VOCommonPlayer.open is given; the decoder type is a set of VO_OSMP_DECODER_TYPE bits.
package com.telvinex.OSMPPlayer;

public class VOOSMPOpenParam {

    private int mDecoderType;

    public void setDecoderType(int decoderType) {
        mDecoderType = decoderType;
    }

    public int getDecoderType() {
        return mDecoderType;
    }
}
