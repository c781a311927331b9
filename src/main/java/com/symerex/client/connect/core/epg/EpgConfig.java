/*
 * Holds constants that size the program guide's time range and grid. For example, GRID_HOURS at
 * SLOT_MINUTES each gives 48 slots.
 */
package com.symerex.client.connect.core.epg;

/**
 * Fixed settings of the electronic program guide.
 */
public final class EpgConfig {

    /** Days after today that the guide shows. */
    public static final int DAYS_AFTER = 1;

    /** Hours of programs the full guide shows from the current half hour. */
    public static final int GRID_HOURS = 24;

    /** Minutes of one time slot of the full guide's header. */
    public static final int SLOT_MINUTES = 30;

    /**
     * The private constructor leaves the class as a holder of constants only.
     */
    private EpgConfig() {
    }
}
