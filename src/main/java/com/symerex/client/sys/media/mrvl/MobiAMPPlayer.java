/*
 * Java front end to a native media player: loading the class loads two native libraries, and each
 * public method is implemented in native code.
 */
package com.symerex.client.sys.media.mrvl;

public class MobiAMPPlayer {
    public static final int STATE_INVALID = 0;
    public static final int STATE_NONE = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_PLAYING = 4;

    static {
        // Runs once, when the class is initialized; if either library cannot be found, the
        // resulting UnsatisfiedLinkError makes class initialization fail, so no native method can
        // be reached.
        System.loadLibrary("MobiAmpPlayer");
        System.loadLibrary("amp-jni");
    }

    private int mNativeContext; // accessed by native methods

    public native long create(String options);

    public native long destroy();

    public native long exit();

    public native long setURL(String path);

    public native long getPosition();

    public native long setPosition(long ms);

    public native long getDuration();

    public native int getState();

    public native long setState(int state);

    public native long setMDAHandle(long handle);

    public native long setMKOptions(String pMKOptions);

    public native long setMKOption(String name, String value);

    public native String getMKInfo(String options);
}
