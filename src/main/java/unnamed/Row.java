/*
 * Values are held by position and matched to template columns by index. A row may carry fewer
 * values than its template has columns; the missing ones read as null.
 */
package unnamed;

import org.luaj.vm2.LuaValue;

/**
 * One row of table data: its key, the name of its template and the value of each template
 * column.
 */
public class Row {

    private final LuaValue key;
    private final String templateName;
    private final Object[] values;

    public Row(LuaValue key, String templateName, Object[] values) {
        this.key = key;
        this.templateName = templateName;
        this.values = values;
    }

    public LuaValue key() {
        return key;
    }

    public String templateName() {
        return templateName;
    }

    /** The value of the column at a 0-based index, or null past the last value. */
    public Object columnValue(int column) {
        // A negative index still throws ArrayIndexOutOfBoundsException.
        return column < values.length ? values[column] : null;
    }
}
