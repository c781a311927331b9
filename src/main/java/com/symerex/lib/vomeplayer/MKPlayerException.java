package com.symerex.lib.vomeplayer;

/**
 * The events to inform the errors of the VOME media player.
 *
 */
public class MKPlayerException extends Exception {

    /**
     * The error category and error ID of the media player exception.
     */
    long mErrorCode = 0L;

    /**
     * Constructor to enable the media player exception with specific error code.
     *
     * @param aErrorCode The error code in hex, and 64-bit long format.
     */
    public MKPlayerException(long aErrorCode) {
        // The int cast keeps only the low 32 bits; masking with ~0 changes nothing.
        long lErrorCode = ((int) aErrorCode & ~0);  // make sure the error code
                                                    // is 32-bit
        mErrorCode = Long.decode("0x" + Integer.toHexString((int)lErrorCode));  // decode the unsigned hex string
    }

    /**
     * Get error category ID of the media player exception.
     *
     * @return The error category ID.
     */
    public int getCategory() {
        // Takes the upper 16 of those 32 bits, so 0x80010002 gives category 0x8001; the unsigned
        // shift keeps it non-negative.
        return ((int) (mErrorCode & (long)(~0xFFFF))) >>> 16;
    }

    /**
     * Get error ID of the media player exception.
     *
     * @return The error ID.
     */
    public int getError() {
        return (int) (mErrorCode & 0xFFFF);
    }

    /**
     * Get the hex-decimal string representation of the error code.
     *
     * @return The error code in hex.
     */
    public String getErrorString() {
        return Long.toHexString(mErrorCode);
    }

    /**
     * Get the string representation of this player exception.
     *
     * @return The player exception in string.
     */
    @Override
    public String toString() {
        return this.getClass().getName() + ": 0x" + getErrorString() + "; cat = " + getCategory() + ", err = " + getError();
    }
}
