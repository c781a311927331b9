/*
 * Holds the event classes posted on the shared bus; the holder class itself cannot be
 * instantiated.
 */
package com.symerex.client.connect.core.util;

/**
 * Events posted on the BusProvider bus by the app's own screens.
 */
public final class BusEvent {

    private BusEvent() {
    }

    /**
     * The user browsed to the end of a month in a date picker; content lists scroll back to the top.
     */
    public static class onEOMBrowseEvent {
    }
}
