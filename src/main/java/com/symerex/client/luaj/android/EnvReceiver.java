/*
 * Broadcast receiver that stores or returns an env.lua entry in CacheStore. An action ending in
 * ".env.write" writes the "com.symerex.command.lua" extra, and one ending in ".env.read" returns
 * the stored text as the broadcast's result data. It also serves as the EnvListener for its own
 * writes, printing notices for settings updates and failed cache writes.
 */
package com.symerex.client.luaj.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.ByteArrayData;
import unnamed.EnvListener;
import unnamed.CacheStore;

public class EnvReceiver extends BroadcastReceiver implements EnvListener {

    @Override
    public final void onSettingsUpdated() {
        System.out.println("EnvReceiver: settings updated");
    }
    
    @Override
    public final void onCacheWriteFailed(String message) {
        System.out.println("ConfigReceiver: could not write to cache: " + message);
    }

    @Override
    public final void onEnvWritten(String script, ByteArrayData altErrData) {}

    @Override
    public final void onKeysChanged(String[] keys) {}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Matching by suffix accepts the action under any package prefix.
            if (action.endsWith(".env.write")) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String command = extras.getString("com.symerex.command.lua");
                    CacheStore cs = new CacheStore(context);
                    if (command != null && command.length() > 0) {
                        // Bytes use the default charset, the same one the read branch decodes
                        // with.
                        cs.write("env.lua", new ByteArrayData(command.getBytes()), this);
                    } else {
                        // A missing or empty command writes null with no listener, so failures
                        // then go unreported.
                        cs.write("env.lua", null, null);
                    }
                }
            } else if (action.endsWith(".env.read")) {
                CacheStore cs = new CacheStore(context);
                try {
                    ByteArrayData data = cs.read("env.lua", null);
                    // Result data is set only when an entry exists; read errors are printed and
                    // leave the result unchanged.
                    if (data != null) setResult(Activity.RESULT_OK, new String(data.bytes, data.offset, data.length), null);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
