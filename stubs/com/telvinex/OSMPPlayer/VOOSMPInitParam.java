// Stand-in for com.telvinex.OSMPPlayer.VOOSMPInitParam (OSMP player SDK, a vendor SDK that no registry serves):
// what VOCommonPlayer.init is given.
package com.telvinex.OSMPPlayer;

public class VOOSMPInitParam {

    private Object mContext;
    private String mLibraryPath;

    public void setContext(Object context) {
        mContext = context;
    }

    public Object getContext() {
        return mContext;
    }

    public void setLibraryPath(String libraryPath) {
        mLibraryPath = libraryPath;
    }

    public String getLibraryPath() {
        return mLibraryPath;
    }
}
