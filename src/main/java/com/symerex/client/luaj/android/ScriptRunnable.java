/*
 * Adapts an untyped Callback call into a LuaJ call queued on the script runtime. Element 0 is the
 * function; every other element is converted to a LuaValue and passed as its arguments.
 */
package com.symerex.client.luaj.android;

import org.luaj.vm2.LuaValue;

import unnamed.AppSystem;
import unnamed.Callback;

/**
 * The callback the player registers for code outside the activity: call({function, args...})
 * runs a script function with the remaining arguments on the script thread, unless the player
 * is finishing.
 */
class ScriptRunnable implements Callback {

    private final AndroidLuaJPlayer player;
    private final AppSystem sys;

    ScriptRunnable(AndroidLuaJPlayer player, AppSystem sys) {
        this.player = player;
        this.sys = sys;
    }

    public void call(Object[] args) {
        // Calls with no arguments, a first element that is not a LuaValue, or a finishing player
        // are dropped without any report.
        if (args == null || args.length == 0 || !(args[0] instanceof LuaValue) || player.isFinishing()) {
            return;
        }
        final LuaValue function = (LuaValue) args[0];
        LuaValue[] rest = new LuaValue[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            // Plain Java objects are wrapped as userdata, so a String arrives in Lua as userdata,
            // not as a Lua string.
            rest[i - 1] = args[i] instanceof LuaValue ? (LuaValue) args[i] : LuaValue.userdataOf(args[i]);
        }
        sys.runtime.invoke(new Callback() {
            public void call(Object[] a) {
                // Casts its argument array back to LuaValue[], which relies on invoke handing over
                // the rest array it was given.
                function.invoke((LuaValue[]) a);
            }
        }, rest, 0L);
    }
}
