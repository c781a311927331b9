// Stand-in for com.telvinex.OSMPUtils.voOSOption (OSMP player SDK, a vendor SDK that no registry serves): one
// engine init option, an id with a value.
package com.telvinex.OSMPUtils;

public class voOSOption {

    public enum eVoOption {
        eoVideoRender
    }

    private final eVoOption mId;
    private final long mValue;

    private voOSOption(eVoOption id, long value) {
        mId = id;
        mValue = value;
    }

    public static voOSOption make(eVoOption id, long value) {
        return new voOSOption(id, value);
    }

    public eVoOption getId() {
        return mId;
    }

    public long getValue() {
        return mValue;
    }
}
