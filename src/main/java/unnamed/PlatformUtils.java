/*
 * A luaj library loader. When the runtime loads it, call builds a table with decode and encode
 * wrappers around the abstract conversions and stores it in env as the global json.
 */
package unnamed;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

/**
 * The script's "json" library: json.decode(text) gives a table (nil for bad JSON) and
 * json.encode(table) gives text. The platform supplies the conversions.
 */
public abstract class PlatformUtils extends TwoArgFunction {

    public abstract LuaTable decodeJson(String json);

    public abstract String encodeJson(LuaTable table);

    @Override
    public LuaValue call(LuaValue modname, LuaValue env) {
        LuaTable json = new LuaTable();
        json.set("decode", new OneArgFunction() {
            public LuaValue call(LuaValue text) {
                // checkjstring raises a Lua error for a non-string argument, and a null result
                // from decodeJson becomes nil.
                LuaTable t = decodeJson(text.checkjstring());
                return t != null ? t : NIL;
            }
        });
        json.set("encode", new OneArgFunction() {
            public LuaValue call(LuaValue table) {
                // checktable raises a Lua error unless the argument is a table.
                return valueOf(encodeJson(table.checktable()));
            }
        });
        env.set("json", json);
        return json;
    }
}
