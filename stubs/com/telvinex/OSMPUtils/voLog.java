// Stand-in for com.telvinex.OSMPUtils.voLog (OSMP player SDK, a vendor SDK that no registry serves): the SDK's
// log calls, written to the Android log.
package com.telvinex.OSMPUtils;

import android.util.Log;

public final class voLog {

    private voLog() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
