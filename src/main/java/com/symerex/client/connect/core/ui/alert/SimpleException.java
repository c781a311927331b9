/*
 * An exception carrying an ErrorType that ErrorAlert.Builder(Throwable) picks up. A null type
 * becomes GENERIC_ERROR, and the constructors without a message pass the empty string.
 */
package com.symerex.client.connect.core.ui.alert;

import com.symerex.client.guide.GuideResponse;

/**
 * An error carrying the ErrorType under which it is shown to the user.
 */
public class SimpleException extends Exception {

    private final ErrorType mErrorType;

    public SimpleException() {
        this(ErrorType.GENERIC_ERROR, "");
    }

    public SimpleException(String message) {
        this(ErrorType.GENERIC_ERROR, message);
    }

    public SimpleException(ErrorType errorType) {
        this(errorType, "");
    }

    public SimpleException(ErrorType errorType, String message) {
        super(message);
        mErrorType = errorType != null ? errorType : ErrorType.GENERIC_ERROR;
    }

    /**
     * A failed guide answer: the guide's error kind (generic, network, server or data) and message.
     */
    public SimpleException(GuideResponse response) {
        // The guide's kind is matched to the constant of the same name; valueOf throws
        // IllegalArgumentException when there is none.
        this(ErrorType.valueOf(response.getErrorType().name()), response.getErrorMessage());
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }
}
