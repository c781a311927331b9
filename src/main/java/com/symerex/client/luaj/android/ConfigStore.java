/*
 * Wraps a private SharedPreferences file as string settings. Java code reads them with getString,
 * and when LuaJ loads this object as a library, call builds a table of two closures over the same
 * prefs. Writes from the script go through an editor and are committed with apply, so reads from
 * Java and Lua always see one shared store.
 */
package com.symerex.client.luaj.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

import unnamed.Scheduler;

/**
 * The player's settings, kept in the "config" shared preferences. The script reads and writes
 * them through its "config" library: config.get(key), config.set(key, value) (nil removes).
 */
class ConfigStore extends TwoArgFunction {

    private final SharedPreferences prefs;
    final Scheduler scheduler;

    ConfigStore(Context context, Scheduler scheduler) {
        // MODE_PRIVATE keeps the file readable only by this app.
        this.prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        this.scheduler = scheduler;
    }

    /** @return the setting, or null when it is not set */
    String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * LuaJ passes the module name and the environment; the table is bound as the global config and
     * also returned.
     */
    @Override
    public LuaValue call(LuaValue modname, LuaValue env) {
        LuaTable config = new LuaTable();
        config.set("get", new OneArgFunction() {
            public LuaValue call(LuaValue key) {
                // A table or boolean key makes checkjstring raise a Lua error rather than return
                // nil.
                String value = getString(key.checkjstring());
                return value != null ? valueOf(value) : NIL;
            }
        });
        config.set("set", new TwoArgFunction() {
            public LuaValue call(LuaValue key, LuaValue value) {
                SharedPreferences.Editor editor = prefs.edit();
                if (value.isnil()) {
                    editor.remove(key.checkjstring());
                } else {
                    // Values are stored as their string form, so config.set("n", 5) reads back as
                    // "5" and true as "true".
                    editor.putString(key.checkjstring(), value.tojstring());
                }
                // apply updates the in-memory prefs at once and writes to disk in the background,
                // so a get right after sees the new value.
                editor.apply();
                // NONE means the Lua call returns no values.
                return NONE;
            }
        });
        env.set("config", config);
        return config;
    }
}
