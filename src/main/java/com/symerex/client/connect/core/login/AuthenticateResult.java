/*
 * Pairs a result type with an optional ErrorAlert. The alert constructor always yields ERROR,
 * while the type constructor leaves the alert null, so an ERROR built from the type alone carries
 * no alert.
 */
package com.symerex.client.connect.core.login;

import com.symerex.client.connect.core.ui.alert.ErrorAlert;

/**
 * Outcome of an authentication attempt: success, cancellation, or an error with the alert that
 * describes it.
 */
public class AuthenticateResult {

    public enum ResultType {
        SUCCESS,
        CANCELLED,
        ERROR
    }

    private final ResultType mResult;
    private final ErrorAlert mError;

    public AuthenticateResult(ResultType result) {
        mResult = result;
        mError = null;
    }

    /**
     * An ERROR result carrying the given alert.
     */
    public AuthenticateResult(ErrorAlert error) {
        mResult = ResultType.ERROR;
        mError = error;
    }

    public ResultType getResult() {
        return mResult;
    }

    /**
     * @return the error alert, or null unless the result is ERROR.
     */
    public ErrorAlert getError() {
        return mError;
    }

    @Override
    public String toString() {
        // Prints only the type name, for example "CANCELLED", without the alert.
        return mResult.toString();
    }
}
