/*
 * Constructing it registers it with MobiMKPlayer at once, so no later call is needed for the
 * player to reach the device id and key path. Both lookups are done afresh on every call and
 * nothing is cached. As a LuaJ library it installs a bridge table whose only function returns the
 * same device id.
 */
package com.symerex.client.luaj.android;

import android.app.Activity;
import android.provider.Settings;

import com.symerex.lib.vomeplayer.MobiMKPlayer;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

import java.io.File;

import unnamed.AppSystem;

/**
 * Gives the DRM of the player (MobiMKPlayer) the device identity it needs: the device id and
 * the private key file, which the script stores as "drm.key" in the files directory. The script
 * sees the device id as bridge.deviceid().
 */
public class UiBridge extends TwoArgFunction {

    private final Activity activity;
    final AppSystem sys;

    UiBridge(Activity activity, AppSystem sys) {
        this.activity = activity;
        this.sys = sys;
        MobiMKPlayer.setMobiDrm(this);
    }

    public String getDeviceId() {
        // Reads the ANDROID_ID secure setting; the result can be null, which deviceid turns into
        // nil for the script.
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** @return the path of the private key file, or null while the script has stored none */
    public String getPrivateKeyPath() {
        File key = new File(activity.getFilesDir(), "drm.key");
        // isFile is false both when drm.key is missing and when it is a directory, so either case
        // yields null.
        return key.isFile() ? key.getAbsolutePath() : null;
    }

    @Override
    public LuaValue call(LuaValue modname, LuaValue env) {
        LuaTable bridge = new LuaTable();
        bridge.set("deviceid", new ZeroArgFunction() {
            public LuaValue call() {
                String id = getDeviceId();
                return id != null ? valueOf(id) : NIL;
            }
        });
        // Bound as the global bridge in env and also returned to the loader.
        env.set("bridge", bridge);
        return bridge;
    }
}
