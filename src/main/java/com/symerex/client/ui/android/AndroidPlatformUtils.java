/*
 * Converts between JSON text and Lua tables in both directions using org.json and LuaJ. Decoding
 * parses the text into a JSONArray or JSONObject and turns each element into a LuaValue through
 * toLua, recursing into nested values; arrays become 1-based sequences. Encoding walks a LuaTable
 * with lua2Json, which picks array or object form for each table and converts each value through
 * toJson, recursing into nested tables.
 */
package com.symerex.client.ui.android;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import unnamed.PlatformUtils;
import org.luaj.vm2.Varargs;

public class AndroidPlatformUtils extends PlatformUtils {

    public AndroidPlatformUtils() {
    }   

    @Override
    public LuaTable decodeJson(String json) {
        return json2Lua(json);
    }

    @Override
    public String encodeJson(LuaTable table) {
        return lua2Json(table).toString();
    }

    public LuaTable json2Lua(String json) {
        LuaTable table = null;
        try {
            // Only the first character decides the form: text starting with '[' is parsed as an
            // array and anything else as an object. A parse failure is printed and the method
            // returns null.
            if (json.startsWith("[")) {
                table = json2Lua(new JSONArray(json));
            } else {
                table = json2Lua(new JSONObject(json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return table;
    }

    public LuaTable json2Lua(JSONArray array) {
        LuaTable table = null;
        try {
            int elem = array.length();
            table = new LuaTable(elem, 0);
            for (int index = 0; index < elem; index++) {
                LuaValue value = toLua(array.get(index));
                // Lua sequences start at 1, so JSON index 0 is stored at key 1.
                table.set(index+1, value);
            }
        } catch (JSONException e) {
            // A failure on any element discards the whole table rather than returning a partial
            // one.
            e.printStackTrace();
            table = null;
        }
        return table;
    }

    public LuaTable json2Lua(JSONObject jo) {
        LuaTable table = null;
        try {
            int elem = jo.length();
            table = new LuaTable(0, elem);
            for (Iterator<String> i = jo.keys(); i.hasNext();) {
                String key = i.next();
                LuaValue value = toLua(jo.get(key));
                table.set(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            table = null;
        }
        return table;
    }

    public Object lua2Json(LuaTable lt) {
        int nArray = lt.len().checkint();
        // Emits an array only when len is positive, equals lt.keyCount(), and traversal finds no
        // key after index nArray. Otherwise the table is written as an object.
        if (nArray > 0 && nArray == lt.keyCount()) {
            // A nil key from next after nArray means no key follows the last sequence index.
            // Example: {10,20,30} has len 3, three keys and nothing after 3, so it becomes
            // [10,20,30]; adding x=5 makes keyCount 4, so the table is written as an object.
            if (lt.next(LuaValue.valueOf(nArray)).arg1().isnil()) {
                return lua2JsonArray(lt);
            }
        }
        return lua2JsonObject(lt);
    }

    public JSONArray lua2JsonArray(LuaTable lt) {
        int nArray = lt.len().checkint();
        JSONArray array = new JSONArray();
        // Filling from the highest index first lets the first put extend the JSONArray to its full
        // length, padding it with nulls that the later puts overwrite.
        for (int i = nArray; i > 0; i--) {
            try {
                // A failed put is printed and skipped, and the remaining elements still convert.
                array.put(i-1, toJson(lt.rawget(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return array;
    }

    public JSONObject lua2JsonObject(LuaTable lt) {
        JSONObject jo = new JSONObject();
        // Traversal starts from NIL and feeds each returned key back into next until next returns
        // a nil key.
        for (LuaValue key = NIL; ; ) {
            Varargs next = lt.next(key);
            if ((key = next.arg1()).isnil()) {
                break;
            }

            try {
                jo.put(key.checkjstring(), toJson(next.arg(2)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jo;
    }

    public Object toJson(LuaValue lValue) {
        Object tValue = null;
        int type = lValue.type();
        // Nil, functions and any other Lua type leave the result null.
        switch (type) {
            case 1: // boolean
                tValue = lValue.toboolean() ? Boolean.TRUE : Boolean.FALSE;
                break;
            case 3: // number
                // Integer-typed numbers stay integers: 3 becomes Integer 3, while 2.5 becomes
                // Double 2.5.
                if (lValue.isinttype()) {
                    // This is a JSON int
                    tValue = new Integer(lValue.toint());
                } else {
                    // This is a JSON double
                    tValue = new Double(lValue.todouble());
                }
                break;
            case 4: // string
                tValue = lValue.tojstring();
                break;
            case 5: // table
                tValue = lua2Json((LuaTable)lValue);
                break;
            default:
                break;
        }
        return tValue;
    }

    public LuaValue toLua(Object jValue) {
        LuaValue value = null;
        // Strings, numbers and booleans map to Lua values directly. JSONObject.NULL becomes NIL,
        // nested objects and arrays recurse, and any other type returns null.
        if (jValue instanceof String) {
            value = LuaValue.valueOf((String)jValue);
        } else if (jValue instanceof Integer) {
            value = LuaValue.valueOf(((Integer)jValue).intValue());
        } else if (jValue instanceof Long) {
            value = LuaValue.valueOf((((Long)jValue).longValue()));
        } else if (jValue instanceof Double) {
            value = LuaValue.valueOf(((Double)jValue).doubleValue());
        } else if (jValue instanceof Boolean) {
            value = LuaValue.valueOf(((Boolean)jValue).booleanValue());
        } else if (JSONObject.NULL.equals(jValue)) {
            value = LuaValue.NIL;
        } else if (jValue instanceof JSONObject) {
            value = json2Lua((JSONObject)jValue);
        } else if (jValue instanceof JSONArray) {
            value = json2Lua((JSONArray)jValue);
        }
        return value;
    }
}
