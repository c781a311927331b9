/*
 * LuaJ print replacement that builds one line from all its arguments and hands it to the script
 * log in a single call.
 */
package com.symerex.client.luaj.android;

import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * The script's print: writes its arguments, separated by tabs, to the player's log.
 */
class PrintFunction extends VarArgFunction {

    private final AndroidLuaJPlayer player;

    PrintFunction(AndroidLuaJPlayer player) {
        this.player = player;
    }

    @Override
    public Varargs invoke(Varargs args) {
        StringBuilder line = new StringBuilder();
        for (int i = 1; i <= args.narg(); i++) {
            if (i > 1) {
                line.append('\t');
            }
            // tojstring renders nil as "nil", so print(1, nil, "a") logs "1", "nil" and "a"
            // separated by tabs.
            line.append(args.arg(i).tojstring());
        }
        player.scriptLock.log(line.toString());
        // Returns no values, like Lua's own print.
        return NONE;
    }
}
