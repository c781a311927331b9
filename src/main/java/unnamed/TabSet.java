/*
 * Holds the tab entries with the selected position, which UiAttributes.toJava sets to 1 when the
 * script gives none. The array is stored and returned as given, without copying.
 */
package unnamed;

/**
 * The tabs of a tab panel and which one is selected, counted from 1.
 */
public class TabSet {

    private final TabEntry[] entries;
    private final int selectedTab;

    public TabSet(TabEntry[] entries, int selectedTab) {
        this.entries = entries;
        this.selectedTab = selectedTab;
    }

    public TabEntry[] getEntries() {
        return entries;
    }

    public int getSelectedTab() {
        return selectedTab;
    }
}
