/*
 * Builds trees of UI elements from Lua declaration files. load runs the chunk for prefix + ".lua",
 * caches the returned table under the prefix and wraps it in a UiBundleImpl. The bundle walks that
 * table recursively: it turns each entry's "element" name into a TYPE_ constant and calls the
 * matching UiElementFactory method, passing a StyleImpl built from the entry's "style" subtable.
 * StyleImpl reads style keys on demand, mapping enum words through the static tables and resolving
 * percentage strings against a parent size. Elements with a string "id" are indexed in the bundle,
 * and the root is stored under "main".
 */
package com.symerex.client.ui;

import java.util.Hashtable;

import unnamed.LuaString;
import unnamed.LuaTable;
import unnamed.LuaValue;
import unnamed.fu;

public class LuaMarkupLoader implements UiBundleLoader {

    /**
     * Element kinds; these values must match the numbers elementsEnum assigns, because
     * tableToElement switches on the result of that lookup.
     */
    static final int TYPE_CONTAINER = 0;
    static final int TYPE_BUTTON = 1;
    static final int TYPE_LABEL = 2;
    static final int TYPE_TEXT = 3;
    static final int TYPE_ENTRY = 4;
    static final int TYPE_CHECKBOX = 5;
    static final int TYPE_TABPANEL = 6;
    static final int TYPE_TABLE = 7;
    static final int TYPE_SLIDER = 8;
    static final int TYPE_IMAGE = 9;

    /**
     * Keys read from declaration and style tables, built once so every lookup reuses the same Lua
     * string values.
     */
    static final LuaValue STYLE = LuaValue.valueOf("style");
    static final LuaValue ID = LuaValue.valueOf("id");
    static final LuaValue ELEMENT = LuaValue.valueOf("element");
    static final LuaValue TEXT = LuaValue.valueOf("text");
    static final LuaValue DEFAULT = LuaValue.valueOf("default");
    static final LuaValue LABEL = LuaValue.valueOf("label");
    static final LuaValue CHECKED = LuaValue.valueOf("checked");
    static final LuaValue NAME = LuaValue.valueOf("name");
    static final LuaValue POSITION = LuaValue.valueOf("position");
    static final LuaValue MINVALUE = LuaValue.valueOf("minvalue");
    static final LuaValue MAXVALUE = LuaValue.valueOf("maxvalue");
    static final LuaValue SRC = LuaValue.valueOf("src");
    static final LuaValue VISIBLE = LuaValue.valueOf("visible");
    static final LuaValue LAYOUT = LuaValue.valueOf("layout");
    static final LuaValue HALIGN = LuaValue.valueOf("halign");
    static final LuaValue VALIGN = LuaValue.valueOf("valign");
    static final LuaValue WIDTH = LuaValue.valueOf("width");
    static final LuaValue HEIGHT = LuaValue.valueOf("height");
    static final LuaValue MINWIDTH = LuaValue.valueOf("min_width");
    static final LuaValue MINHEIGHT = LuaValue.valueOf("min_height");
    static final LuaValue BACKGROUND = LuaValue.valueOf("background");
    static final LuaValue FONT_COLOR = LuaValue.valueOf("font_color");
    static final LuaValue FONT_SIZE = LuaValue.valueOf("font_size");
    static final LuaValue FONT_NAME = LuaValue.valueOf("font_name");
    static final LuaValue MARGIN_LEFT = LuaValue.valueOf("margin_left");
    static final LuaValue MARGIN_TOP = LuaValue.valueOf("margin_top");
    static final LuaValue MARGIN_RIGHT = LuaValue.valueOf("margin_right");
    static final LuaValue MARGIN_BOTTOM = LuaValue.valueOf("margin_bottom");
    static final LuaValue PADDING_LEFT = LuaValue.valueOf("padding_left");
    static final LuaValue PADDING_TOP = LuaValue.valueOf("padding_top");
    static final LuaValue PADDING_RIGHT = LuaValue.valueOf("padding_right");
    static final LuaValue PADDING_BOTTOM = LuaValue.valueOf("padding_bottom");

    /**
     * Maps each markup element name to its TYPE_ constant; a name absent here looks up as nil, and
     * tableToElement then falls back to a container.
     */
    static final LuaTable elementsEnum = createAssociations(
            new String[]{"container", "button", "label", "text", "entry", "checkbox", "tabpanel", "table", "slider", "image"},
            new int[]{TYPE_CONTAINER, TYPE_BUTTON, TYPE_LABEL, TYPE_TEXT, TYPE_ENTRY, TYPE_CHECKBOX, TYPE_TABPANEL, TYPE_TABLE, TYPE_SLIDER, TYPE_IMAGE});

    /**
     * Style enums map markup words to the ints that StyleImpl.layout, halign and valign return;
     * for example halign "right" yields 3.
     */
    static final LuaTable layoutsEnum = createAssociations(
            new String[]{"horizontal", "vertical", "overlay"},
            new int[]{1, 2, 3});

    static final LuaTable halignsEnum = createAssociations(
            new String[]{"left", "center", "right", "justify"},
            new int[]{1, 2, 3, 4});

    static final LuaTable valignsEnum = createAssociations(
            new String[]{"top", "center", "bottom", "justify"},
            new int[]{1, 2, 3, 4});

    /**
     * Declaration tables keyed by prefix; after a prefix loads successfully its file is not run
     * again by this loader, though each load still builds fresh elements.
     */
    final Hashtable names2decls = new Hashtable();
    final UiElementFactory factory;

    /**
     * Pairs names[i] with values[i]; values must be at least as long as names or the loop throws
     * ArrayIndexOutOfBoundsException, and a repeated name keeps the later value.
     */
    static final LuaTable createAssociations(String[] names, int[] values) {
        final LuaTable table = new LuaTable();
        for (int i = 0; i < names.length; i++) {
            table.set(names[i], values[i]);
        }
        return table;
    }

    /**
     * Returns the default unless the value is a real Lua boolean, so both nil and the string
     * "true" give defaultValue.
     */
    static boolean optboolean(LuaTable t, LuaValue key, boolean defaultValue) {
        LuaValue val = t.get(key);
        return val.isboolean() ? val.toboolean() : defaultValue;
    }

    /**
     * Uses the value only when isnumber accepts it, converting with toint; any other value gives
     * the default.
     */
    static int optint(LuaTable t, LuaValue key, int defaultValue) {
        LuaValue val = t.get(key);
        return val.isnumber() ? val.toint() : defaultValue;
    }

    static String optstring(LuaTable t, LuaValue key, String defaultValue) {
        LuaValue val = t.get(key);
        return val.isstring() ? val.tojstring() : defaultValue;
    }

    public LuaMarkupLoader(UiElementFactory factory) {
        this.factory = factory;
    }

    /**
     * Create a bundle comprised on UiElements from the given resource,
     * using the given UiElementFactory to create each element,
     * and the given UiDelegate with the callbacks for the elements.
     * <p/>
     * The name prefix is the base name of the required resource file and is
     * also used as part of the name of the bundle.
     */
    public UiBundle load(String prefix, UiDelegate delegate) {
        // Cache lookup first; only a prefix never loaded successfully reaches the file.
        LuaTable decls = (LuaTable) this.names2decls.get(prefix);
        if (decls == null) {
            String path = prefix + ".lua";
            // The first result of fu.b is taken as the chunk; anything other than a function
            // counts as a load failure, and its string form is printed.
            LuaValue chunk = fu.b(path).arg1();
            if (!chunk.isfunction()) {
                System.err.println("LuaMarkupLoader.load: " + chunk.tojstring());
                // Nothing is cached on failure, so a later call for the same prefix tries the file
                // again.
                return null;
            }
            // The chunk receives its path as its only argument and must return a table; checktable
            // raises a Lua error otherwise.
            decls = chunk.call(LuaValue.valueOf(path)).checktable();
            this.names2decls.put(prefix, decls);
        }
        // Every call builds a new bundle with new elements, even when the declarations came from
        // the cache.
        return new UiBundleImpl(prefix, this, this.factory, delegate, decls);
    }

    /**
     * Read-only view of one element's style table; when there is no table (t is null) every
     * accessor returns its default.
     */
    static class StyleImpl implements Style {
        final LuaTable t;

        public StyleImpl(LuaValue v) {
            this.t = v.istable() ? v.checktable() : null;
        }

        /**
         * backgroundColor and backgroundImage share the "background" key; the accessor called
         * decides whether a number or a string is accepted.
         */
        public int backgroundColor(int defaultValue) {
            return optint(BACKGROUND, defaultValue);
        }

        public String backgroundImage(String defaultValue) {
            return optstring(BACKGROUND, defaultValue);
        }

        public int fontColor(int defaultValue) {
            return optint(FONT_COLOR, defaultValue);
        }

        public String fontName(String defaultValue) {
            return optstring(FONT_NAME, defaultValue);
        }

        /**
         * Size-like accessors go through optpercent, so each accepts either a plain integer or a
         * percentage of parentValue.
         */
        public int fontSize(int defaultValue, int parentValue) {
            return optpercent(FONT_SIZE, defaultValue, parentValue);
        }

        public int halign(int defaultValue) {
            return optenum(HALIGN, halignsEnum, defaultValue);
        }

        public int height(int defaultValue, int parentValue) {
            return optpercent(HEIGHT, defaultValue, parentValue);
        }

        public int layout(int defaultValue) {
            return optenum(LAYOUT, layoutsEnum, defaultValue);
        }

        public int marginBottom(int defaultValue, int parentValue) {
            return optpercent(MARGIN_BOTTOM, defaultValue, parentValue);
        }

        public int marginLeft(int defaultValue, int parentValue) {
            return optpercent(MARGIN_LEFT, defaultValue, parentValue);
        }

        public int marginRight(int defaultValue, int parentValue) {
            return optpercent(MARGIN_RIGHT, defaultValue, parentValue);
        }

        public int marginTop(int defaultValue, int parentValue) {
            return optpercent(MARGIN_TOP, defaultValue, parentValue);
        }

        public int minheight(int defaultValue, int parentValue) {
            return optpercent(MINHEIGHT, defaultValue, parentValue);
        }

        public int minwidth(int defaultValue, int parentValue) {
            return optpercent(MINWIDTH, defaultValue, parentValue);
        }

        boolean optboolean(LuaValue key, boolean defaultValue) {
            return this.t != null ? LuaMarkupLoader.optboolean(this.t, key, defaultValue) : defaultValue;
        }

        /**
         * A missing key gives the default, and so does a word not in enumTable; for example valign
         * "middle" gives defaultValue while "bottom" gives 3.
         */
        int optenum(LuaValue key, LuaTable enumTable, int defaultValue) {
            int val = defaultValue;
            if (this.t != null) {
                final LuaValue v = this.t.get(key);
                if (v.isnil()) {
                    return defaultValue;
                }
                final LuaValue ev = enumTable.get(v);
                return ev.isint() ? ev.toint() : defaultValue;
            }
            return val;
        }

        int optint(LuaValue key, int defaultValue) {
            return this.t != null ? LuaMarkupLoader.optint(this.t, key, defaultValue) : defaultValue;
        }

        /**
         * An integer value is used as it stands; a string counts only when it ends in '%', and any
         * other value leaves the default.
         */
        int optpercent(LuaValue key, int defaultValue, int parentValue) {
            int val = defaultValue;
            if (this.t != null) {
                LuaValue p = this.t.get(key);
                if (p.isint()) {
                    val = p.toint();
                } else if (p.isstring()) {
                    LuaString s = p.checkstring();
                    // last byte of the string decides whether it is a percentage
                    final byte termByte = s.b[s.c + s.d - 1];
                    if (termByte == '%') {
                        // The numeric value obtained from the string is multiplied by parentValue,
                        // divided by 100 and truncated toward zero by the cast; with parentValue
                        // 10 and 33.3, 333/100 = 3.33 becomes 3.
                        val = (int) ((parentValue * s.a(1, s.d - 1).todouble()) / 100);
                    }
                }

            }
            return val;
        }

        String optstring(LuaValue key, String defaultValue) {
            return this.t != null ? LuaMarkupLoader.optstring(this.t, key, defaultValue) : defaultValue;
        }

        public int paddingBottom(int defaultValue, int parentValue) {
            return optpercent(PADDING_BOTTOM, defaultValue, parentValue);
        }

        public int paddingLeft(int defaultValue, int parentValue) {
            return optpercent(PADDING_LEFT, defaultValue, parentValue);
        }

        public int paddingRight(int defaultValue, int parentValue) {
            return optpercent(PADDING_RIGHT, defaultValue, parentValue);
        }

        public int paddingTop(int defaultValue, int parentValue) {
            return optpercent(PADDING_TOP, defaultValue, parentValue);
        }

        public int valign(int defaultValue) {
            return optenum(VALIGN, valignsEnum, defaultValue);
        }

        public boolean visible(boolean defaultValue) {
            return optboolean(VISIBLE, defaultValue);
        }

        public int width(int defaultValue, int parentValue) {
            return optpercent(WIDTH, defaultValue, parentValue);
        }
    }

    /**
     * Bundle over one declaration tree; elements maps ids to built elements, filled only during
     * construction and read afterwards.
     */
    static class UiBundleImpl implements UiBundle {
        private final Hashtable elements = new Hashtable();
        private final String name;
        private final UiBundleLoader loader;

        public UiBundleImpl(final String iname, final UiBundleLoader loader, final UiElementFactory factory, final UiDelegate delegate, final LuaTable decls) {
            this.name = "bundle<" + iname + ">";
            this.loader = loader;
            // The root is stored after the whole tree is built, so it replaces any nested element
            // that declared the id "main".
            this.elements.put("main", this.tableToElement(factory, delegate, decls));
        }

        /**
         * Recursive builder: it resolves the style and element kind first, picks the factory call
         * by kind, and registers the result if an id is present.
         */
        private UiElement tableToElement(final UiElementFactory factory, final UiDelegate s, final LuaTable table) {

            final StyleImpl style = new StyleImpl(table.get(STYLE));
            final LuaValue etype = table.get(ELEMENT);
            // A missing or unknown element name falls back to TYPE_CONTAINER, and the default
            // branch also catches any other value.
            final int type = etype.isnil() ? TYPE_CONTAINER : LuaMarkupLoader.elementsEnum.get(etype).optint(TYPE_CONTAINER);

            final UiElement element;

            switch (type) {
                case TYPE_CONTAINER:
                default: {
                    // Children are the array entries 1..length of the table; a non-table entry
                    // makes checktable throw, which aborts the whole bundle.
                    final int nitems = table.length();
                    final UiElement[] items = new UiElement[nitems];
                    for (int i = 0; i < nitems; ++i) {
                        items[i] = tableToElement(factory, s, table.get(1 + i).checktable());
                    }
                    element = factory.createContainer(items, style);
                }
                break;
                case TYPE_BUTTON: {
                    // Buttons fall back to the caption "OK" when no text string is given.
                    final String text = optstring(table, TEXT, "OK");

                    // Add child elements if there are other entries in the table.
                    final int nitems = table.length();
                    final UiElement[] items = new UiElement[nitems];
                    for (int i = 0; i < nitems; ++i) {
                        items[i] = tableToElement(factory, s, table.get(1 + i).checktable());
                    }
                    element = factory.createButton(text, items, style, s);
                }
                break;
                case TYPE_ENTRY: {
                    final String text = optstring(table, TEXT, "");
                    element = factory.createEntry(text, style, s);
                }
                break;
                case TYPE_CHECKBOX: {
                    final String label = optstring(table, LABEL, "");
                    // Unlike the opt helpers, this uses Lua truthiness: any value other than nil
                    // or false checks the box.
                    final boolean checked = table.get(CHECKED).toboolean();
                    element = factory.createCheckbox(label, checked, style, s);
                }
                break;
                case TYPE_TEXT: {
                    final String def = optstring(table, DEFAULT, "");
                    element = factory.createText(def, style);
                }
                break;
                case TYPE_LABEL: {
                    final String text = optstring(table, TEXT, "");
                    element = factory.createLabel(text, style);
                }
                break;
                case TYPE_TABPANEL: {
                    final int nitems = table.length();
                    final UiElement[] items = new UiElement[nitems];
                    final String[] names = new String[nitems];
                    for (int i = 0; i < nitems; ++i) {
                        final LuaTable mt = table.get(1 + i).checktable();
                        items[i] = tableToElement(factory, s, mt);
                        // A tab without a string name gets null in names, at the same index as its
                        // element.
                        names[i] = optstring(mt, NAME, null);
                    }
                    element = factory.createTabpanel(items, names, style);
                }
                break;
                case TYPE_TABLE: {
                    // Besides style, the table element reads no keys here and receives the loader
                    // itself.
                    element = factory.createTable(loader, style, s);
                }
                break;
                case TYPE_IMAGE: {
                    final String src = optstring(table, SRC, "");
                    element = factory.createImage(src, style);
                }
                break;
                case TYPE_SLIDER: {
                    final int minvalue = optint(table, MINVALUE, 0);
                    final int maxvalue = optint(table, MAXVALUE, 100);
                    // Position defaults to minvalue, so a slider declaring only minvalue 10 starts
                    // at 10, with maxvalue 100.
                    final int position = optint(table, POSITION, minvalue);
                    element = factory.createSlider(position, minvalue, maxvalue, style, s);
                }
                break;
            }

            final LuaValue idvalue = table.get(ID);
            // Only string ids register; a repeated id replaces the earlier element in the index.
            if (idvalue.isstring()) {
                final String id = idvalue.tojstring();
                this.elements.put(id, element);
                element.setProperty(1, id);
            }
            return element;
        }

        public UiElement findUiElement(String id) {
            // Returns null for an id that no element declared.
            return (UiElement) this.elements.get(id);
        }

        public UiElement getRootElement() {
            return findUiElement("main");
        }

        public String id() {
            return this.name;
        }

        public String toString() {
            return this.name;
        }
    }
}
