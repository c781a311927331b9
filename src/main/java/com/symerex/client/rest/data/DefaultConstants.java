/*
 * Boxed markers that are unboxed when assigned to primitive fields: -1 for numbers and false for
 * flags. The private constructor blocks instances.
 */
package com.symerex.client.rest.data;

/**
 * Values that mark a number or flag the server left out.
 */
public final class DefaultConstants {
    public static final Long LONG_VALUE = Long.valueOf(-1L);
    public static final Integer INTEGER_VALUE = Integer.valueOf(-1);
    public static final Boolean BOOLEAN_VALUE = Boolean.FALSE;

    private DefaultConstants() {
    }
}
