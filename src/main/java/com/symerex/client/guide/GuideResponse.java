/*
 * Base of the channel and program responses. Subclasses pass a null error type on success, or a
 * type and message on failure. Callers check isSuccess before reading data or errors.
 */
package com.symerex.client.guide;

/**
 * What every guide answer carries besides its data: whether it failed, and why.
 */
public class GuideResponse {

    private final TVGuide.ErrorType mErrorType;
    private final String mErrorMessage;

    /**
     * A null error type means the request succeeded.
     */
    protected GuideResponse(TVGuide.ErrorType errorType, String errorMessage) {
        mErrorType = errorType;
        mErrorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return mErrorType == null;
    }

    /**
     * GENERIC_ERROR is reported for a successful response, so a caller showing it still shows
     * something sensible.
     */
    public TVGuide.ErrorType getErrorType() {
        return mErrorType != null ? mErrorType : TVGuide.ErrorType.GENERIC_ERROR;
    }

    public String getErrorMessage() {
        // Never returns null, even when the failure carried no message, so the result can be shown
        // directly.
        return mErrorMessage != null ? mErrorMessage : "";
    }
}
