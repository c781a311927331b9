/*
 * Holds one tab, unchanged after construction. UiAttributes.toJava builds it from a script table,
 * and that code makes the indicator fall back to the name when the script gives none.
 */
package unnamed;

import com.symerex.client.ui.UiBundle;

/**
 * One tab of a tab panel: its name, the text on its indicator and the bundle it shows.
 */
public class TabEntry {

    private final String name;
    private final String indicator;
    private final UiBundle row;

    public TabEntry(String name, String indicator, UiBundle row) {
        this.name = name;
        this.indicator = indicator;
        this.row = row;
    }

    public String getName() {
        return name;
    }

    public String getIndicator() {
        return indicator;
    }

    public UiBundle getRow() {
        return row;
    }
}
