/*
 * Turns script calls on a Lua "ui" table into calls on the abstract platform hooks, and turns the
 * results back into Lua values. The loader call builds the table and installs it in the
 * environment. Each function checks its arguments through element() and attribute(), converts a
 * script value with toJava into what an element stores, and hands values back through toLua or
 * userdata. Writes from ui.set collect in one shared pending queue that is passed to the UI-thread
 * hook, while ui.get reads the element directly.
 */
package unnamed;

import com.symerex.client.ui.UiBundle;
import com.symerex.client.ui.UiElement;
import com.symerex.client.ui.UiElementFactory;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

import java.util.Date;
import java.util.Hashtable;

/**
 * The script's "ui" library. The platform supplies the bundles, elements and dialogs through the
 * abstract methods; this class turns script calls and values into them:
 * ui.load(name), ui.find(bundle, id), ui.show(element), ui.dialog(element, show),
 * ui.set(element, attribute, value), ui.get(element, attribute), ui.update(table, rows, start,
 * length), ui.template(columns, types, style), ui.bitmap(bytes) and ui.debug().
 * Attributes are named as in ATTR_NAMES, or given by number. Changes made by ui.set are queued
 * and applied on the UI thread.
 */
public abstract class UiAttributes extends TwoArgFunction {

    /** Attribute names, indexed by the UiElement attribute ids. */
    public static final String[] ATTR_NAMES = {
        "noop", "name", "visible", "text", "url", "checked", "minvalue", "maxvalue", "position",
        "percentage", "templates", "data", "player", "onclick", "onchange", "onrowselect",
        "onrowclick", "onrowchange", "placeholder", "transition", "date", "onpick", "labels",
        "urls", "selected", "onswipe", "onloaded", "setdata", "minwindow", "maxwindow",
        "fullscreen", "imgdata", "pages", "page", "tabs"
    };

    protected final AppSystem appSystem;
    protected final UiElementFactory factory;
    /**
     * One queue is reused for every ui.set call of this instance, and the same object is handed to
     * runQueuedSysPropertyChangesOnUiThread each time.
     */
    private final SmsOperation pending = new SmsOperation();

    protected UiAttributes(AppSystem appSystem, UiElementFactory factory) {
        this.appSystem = appSystem;
        this.factory = factory;
    }

    protected abstract Object createBitmap(ByteArrayData data);

    protected abstract RowTemplate createTableTemplate(LuaString[] columns, int[] columnTypes, String style);

    protected abstract boolean isDebug();

    protected abstract UiBundle loadBundle(String bundleName);

    protected abstract void runQueuedSysPropertyChangesOnUiThread(SmsOperation changes);

    protected abstract void showDialog(UiElement element, boolean show);

    protected abstract void showElement(UiElement element);

    @Override
    public LuaValue call(LuaValue modname, LuaValue env) {
        LuaTable ui = new LuaTable();
        ui.set("load", new OneArgFunction() {
            public LuaValue call(LuaValue name) {
                return userdata(loadBundle(name.checkjstring()));
            }
        });
        ui.set("find", new TwoArgFunction() {
            public LuaValue call(LuaValue bundle, LuaValue id) {
                return userdata(((UiBundle) bundle.checkuserdata(UiBundle.class)).findUiElement(id.checkjstring()));
            }
        });
        ui.set("show", new OneArgFunction() {
            public LuaValue call(LuaValue element) {
                showElement(element(element));
                return NONE;
            }
        });
        ui.set("dialog", new TwoArgFunction() {
            public LuaValue call(LuaValue element, LuaValue show) {
                // optboolean(true) makes a missing or nil second argument show the dialog, so
                // ui.dialog(e) opens it; a non-boolean value raises a Lua error.
                showDialog(element(element), show.optboolean(true));
                return NONE;
            }
        });
        ui.set("set", new VarArgFunction() {
            public Varargs invoke(Varargs args) {
                // The attribute is resolved first because toJava depends on it: the same Lua
                // number 90 becomes a Date for "date" but an Integer for "text".
                int attribute = attribute(args.arg(2));
                // Arguments are evaluated left to right, so a bad element or value raises before
                // add touches the queue; the UI-thread hook is called only when add returns true.
                if (pending.add(element(args.arg1()), attribute, toJava(attribute, args.arg(3)))) {
                    runQueuedSysPropertyChangesOnUiThread(pending);
                }
                return NONE;
            }
        });
        ui.set("get", new TwoArgFunction() {
            public LuaValue call(LuaValue element, LuaValue attribute) {
                // toLua hands back booleans, numbers and text as Lua values; anything else, such
                // as a Date, a TabSet or a String[], comes back as userdata rather than the table
                // it was set from.
                return toLua(element(element).getProperty(attribute(attribute)));
            }
        });
        ui.set("update", new VarArgFunction() {
            // Argument 1 must be UiTableElement userdata, and arguments 3 and 4 must be integers;
            // start is 1-based, so ui.update(t, rows, 2, 1) replaces the second row. The rows
            // table is converted before start and length are checked.
            public Varargs invoke(Varargs args) {
                ((UiTableElement) args.arg1().checkuserdata(UiTableElement.class))
                        .updateData(rows(args.checktable(2)), args.checkint(3), args.checkint(4));
                return NONE;
            }
        });
        ui.set("template", new VarArgFunction() {
            public Varargs invoke(Varargs args) {
                LuaTable names = args.checktable(1);
                LuaTable types = args.checktable(2);
                // The column count comes from the names table, and types is read at the same
                // indexes, so a shorter types table gives nil there and attribute() raises a Lua
                // error.
                LuaString[] columns = new LuaString[names.length()];
                int[] columnTypes = new int[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = names.get(i + 1).checkstring();
                    // Column types follow the attribute rule, so "text" or 3 both give 3.
                    columnTypes[i] = attribute(types.get(i + 1));
                }
                return userdata(createTableTemplate(columns, columnTypes, args.optjstring(3, null)));
            }
        });
        ui.set("bitmap", new OneArgFunction() {
            public LuaValue call(LuaValue data) {
                LuaString s = data.checkstring();
                // Copies the string's raw bytes rather than re-encoding text, so binary image data
                // keeps every byte; a 3-byte string gives a 3-byte array.
                byte[] bytes = new byte[s.m_length];
                s.copyInto(0, bytes, 0, bytes.length);
                return userdata(createBitmap(new ByteArrayData(bytes)));
            }
        });
        ui.set("debug", new ZeroArgFunction() {
            public LuaValue call() {
                return valueOf(isDebug());
            }
        });
        env.set("ui", ui);
        return ui;
    }

    static LuaValue userdata(Object o) {
        return o != null ? userdataOf(o) : NIL;
    }

    static UiElement element(LuaValue v) {
        return (UiElement) v.checkuserdata(UiElement.class);
    }

    /** An attribute given by number or by its name in ATTR_NAMES. */
    static int attribute(LuaValue v) {
        // Numbers are used as given, with no range check; toint drops a fraction, so 3.7 acts as
        // 3.
        if (v.isnumber()) {
            return v.toint();
        }
        String name = v.checkjstring();
        // The search ignores case, so "Visible" and "VISIBLE" both give 2; the array position is
        // the id, so reordering names changes ids.
        for (int i = 0; i < ATTR_NAMES.length; i++) {
            if (ATTR_NAMES[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("unknown attribute " + name);
    }

    /**
     * The Java value an element takes for an attribute: functions stay Lua functions, userdata
     * gives its object, numbers give Integer (Double when not whole), dates are seconds, and the
     * tables of the list attributes become their arrays.
     */
    static Object toJava(int attribute, LuaValue v) {
        if (v.isnil()) {
            return null;
        } else if (v.isboolean()) {
            return Boolean.valueOf(v.toboolean());
        } else if (v.isfunction()) {
            return v;
        } else if (v.isuserdata()) {
            return v.touserdata();
        } else if (attribute == UiElement.DATE && v.isnumber()) {
            return new Date(v.tolong() * 1000L);
        } else if (v.type() == TNUMBER) {
            return v.isint() ? (Object) Integer.valueOf(v.toint()) : (Object) Double.valueOf(v.todouble());
        } else if (v.isstring()) {
            return v.tojstring();
        }
        // Any other non-table type raises a Lua error here, so only tables reach the switch.
        LuaTable t = v.checktable();
        switch (attribute) {
            case UiElement.DATA:
                return rows(t);
            case UiElement.TEMPLATES: {
                Hashtable templates = new Hashtable();
                // Walks every key with next, so hash keys count and the order follows the table's
                // own iteration; each value must be RowTemplate userdata or a Lua error is raised.
                for (LuaValue k = NIL; !(k = t.next(k).arg1()).isnil(); ) {
                    templates.put(k.tojstring(), t.get(k).checkuserdata(RowTemplate.class));
                }
                return templates;
            }
            case UiElement.TABS: {
                // Only the array part is counted, so the "selected" key adds no entry; each entry
                // needs a string name and bundle userdata.
                TabEntry[] entries = new TabEntry[t.length()];
                for (int i = 0; i < entries.length; i++) {
                    LuaTable e = t.get(i + 1).checktable();
                    entries[i] = new TabEntry(e.get("name").checkjstring(), e.get("indicator").optjstring(e.get("name").tojstring()),
                            (UiBundle) e.get("bundle").checkuserdata(UiBundle.class));
                }
                return new TabSet(entries, t.get("selected").optint(1));
            }
            default: {
                // Labels, urls and any other table attribute become a String[] of the array part;
                // tojstring turns numbers into text and a nil hole into "nil".
                String[] strings = new String[t.length()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = t.get(i + 1).tojstring();
                }
                return strings;
            }
        }
    }

    /** Rows from a list of tables { key = k, template = name, value1, value2, ... }. */
    static Row[] rows(LuaTable t) {
        // { key = 7, template = "big", "a", 2 } yields values ["a", 2] with template "big" and key
        // 7; without a template the name is "default".
        Row[] rows = new Row[t.length()];
        for (int i = 0; i < rows.length; i++) {
            LuaTable r = t.get(i + 1).checktable();
            Object[] values = new Object[r.length()];
            for (int c = 0; c < values.length; c++) {
                // Cells are converted as text values, so a nested table becomes a String[].
                values[c] = toJava(UiElement.TEXT, r.get(c + 1));
            }
            rows[i] = new Row(r.get("key"), r.get("template").optjstring("default"), values);
        }
        return rows;
    }

    static LuaValue toLua(Object o) {
        // Integer is tested before other Numbers so that whole values stay integral; an unmatched
        // object, a Date included, returns as userdata.
        if (o == null) {
            return NIL;
        } else if (o instanceof Boolean) {
            return valueOf(((Boolean) o).booleanValue());
        } else if (o instanceof Integer) {
            return valueOf(((Integer) o).intValue());
        } else if (o instanceof Number) {
            return valueOf(((Number) o).doubleValue());
        } else if (o instanceof CharSequence) {
            return valueOf(o.toString());
        }
        return userdataOf(o);
    }
}
