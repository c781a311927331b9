/*
 * Stores navigation details as dimension values under fixed numeric keys through the base class,
 * and the no-argument form stores empty strings for all seven. Each getter reads the key its
 * constructor argument was written to. setCatalogSection adds another key afterward.
 */
package com.symerex.GA.InfoBlocks;

public final class NavigationInfo extends InfoBlockBase {
    public NavigationInfo() {
        this("", "", "", "", "", "", "");
    }

    public NavigationInfo(String searchKeywords, String filters, String selectedIndex, String userInteractionMode, String likeStatus, String tileType, String tileName) {
        addDimension(55, searchKeywords);
        addDimension(75, filters);
        addDimension(79, selectedIndex);
        addDimension(81, userInteractionMode);
        addDimension(88, likeStatus);
        addDimension(97, tileType);
        addDimension(98, tileName);
    }

    public final String getTileName() {
        return getDimension(98);
    }

    public final String getFilters() {
        return getDimension(75);
    }

    public final void setCatalogSection(String section) {
        addDimension(105, section);
    }
}
