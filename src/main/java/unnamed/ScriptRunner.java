/*
 * Builds a luaj Globals with a small set of libraries and the Lua compiler. installSystem then
 * exposes the platform as sys, and run attaches the dispatcher and queues the start task. That
 * task runs the cached env.lua, if present, and then the configured script with the unpacked
 * global arg table as its arguments. sys must be installed before that task runs, because the
 * script reads it.
 */
package unnamed;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

import java.io.IOException;

/**
 * Runs the player script. The globals start with the base, package, string and table
 * libraries; the host adds the others. The script is found as a class-path resource by its
 * name; an "env.lua" in the cache, written by EnvReceiver, runs before it.
 */
public class ScriptRunner {

    /** Name of the script run at start; the "script" config entry replaces it. */
    public static String script = "main.lua";

    public final Globals globals = new Globals();

    public ScriptRunner() {
        globals.load(new BaseLib());
        globals.load(new PackageLib());
        globals.load(new StringLib());
        globals.load(new TableLib());
        // LoadState and LuaC let load and loadfile compile source text, which the start task in
        // run relies on.
        LoadState.install(globals);
        LuaC.install(globals);
    }

    /** Makes the platform reachable from the script as the global "sys". */
    public void installSystem(AppSystem sys) {
        globals.set("sys", CoerceJavaToLua.coerce(sys));
    }

    /** Connects the event dispatcher to the script and runs it on the script thread. */
    public void run(final AppSystem sys) {
        // Attached before the start task is queued, so events posted while the script starts find
        // its handlers once it defines them.
        sys.dispatcher.attach(globals);
        sys.scheduler.post(new Callback() {
            public void call(Object[] args) {
                try {
                    ByteArrayData env = sys.cache.read("env.lua", null);
                    if (env != null) {
                        // env.lua runs first in the same globals, so whatever it sets is visible
                        // to the main script.
                        globals.load(new String(env.bytes, env.offset, env.length), "env.lua").call();
                    }
                } catch (IOException e) {
                    // A failed read is logged and the main script still runs; a Lua error raised
                    // inside env.lua is not caught here and ends the task.
                    sys.logger.logError("ScriptRunner: env.lua not read", e);
                }
                LuaValue chunk = globals.loadfile(script);
                // The global arg must be a table by now, set by the host or by env.lua; otherwise
                // checktable raises a Lua error and the script never starts.
                chunk.invoke(globals.get("arg").checktable().unpack());
            }
        }, null, 0L);
    }
}
