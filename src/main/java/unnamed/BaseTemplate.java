/*
 * Fixed row template in which columns and columnTypes are parallel arrays: column i is named
 * columns[i] and sets attribute columnTypes[i]. numColumns counts only columns, so columnTypes
 * must be at least as long.
 */
package unnamed;

import org.luaj.vm2.LuaString;

/**
 * A row template: the columns a row fills, the UiElement attribute each column sets on its view
 * (e.g. UiElement.TEXT or UiElement.URL), and the style (layout) name.
 */
public class BaseTemplate implements RowTemplate {

    protected final LuaString[] columns;
    protected final int[] columnTypes;
    protected final String style;

    public BaseTemplate(LuaString[] columns, int[] columnTypes, String style) {
        this.columns = columns;
        this.columnTypes = columnTypes;
        this.style = style;
    }

    public int numColumns() {
        return columns.length;
    }

    public LuaString columnName(int column) {
        return columns[column];
    }

    /**
     * Uses the same index as columnName; an index out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    public int columnAttribute(int column) {
        return columnTypes[column];
    }

    public String style() {
        return style;
    }
}
