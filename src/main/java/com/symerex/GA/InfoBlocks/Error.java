/*
 * Carries an error code as custom dimension 86.
 */
package com.symerex.GA.InfoBlocks;

public final class Error extends InfoBlockBase {
    public Error(String errorCode) {
        addDimension(86, errorCode);
    }
}
