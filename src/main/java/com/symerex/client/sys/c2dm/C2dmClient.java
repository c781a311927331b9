/*
 * Keeps the application context rather than the one given, so holding this client does not keep an
 * activity alive.
 */
package com.symerex.client.sys.c2dm;

import android.content.Context;

/**
 * The push (C2DM) client of the Lua player, kept in PushRegistry. Its messages arrive through
 * C2DMReceiver.
 */
public class C2dmClient {

    final Context context;

    public C2dmClient(Context context) {
        this.context = context.getApplicationContext();
    }
}
