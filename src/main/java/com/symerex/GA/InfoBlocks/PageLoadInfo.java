/*
 * Records the page loading ranges, indices and previous promo category in custom dimensions 73, 74
 * and 76 to 78. getLastVisibleIndex reads back dimension 77.
 */
package com.symerex.GA.InfoBlocks;

public final class PageLoadInfo extends InfoBlockBase {
    public PageLoadInfo() {
        // All five start as empty strings, which are still sent.
        this("", "", "", "", "");
    }

    public PageLoadInfo(String visibleRange, String loadRange, String pageIndexRange, String highestVisibleIndex, String previousPromoCategory) {
        addDimension(73, visibleRange);
        addDimension(74, loadRange);
        addDimension(76, pageIndexRange);
        addDimension(77, highestVisibleIndex);
        addDimension(78, previousPromoCategory);
    }

    public final String getLastVisibleIndex() {
        return getDimension(77);
    }
}
