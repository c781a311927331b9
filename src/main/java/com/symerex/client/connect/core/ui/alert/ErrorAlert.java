/*
 * Builds error alerts and reacts to them. The Builder constructors pick the ErrorType from a type,
 * from a SimpleException cause, or from the guide error of the same name, and its setters fill the
 * fields the alert reads later. When the alert is shown, onShown resets the dismiss flag and,
 * unless analytics were turned off, routes the error to the Analytics call chosen by its category.
 * A button press or a cancel then reports the dismissal once to the right listener. Title and
 * message fall back to the type's resources, and sequence errors fall back to the start-up
 * message.
 */
package com.symerex.client.connect.core.ui.alert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.analytics.Analytics;
import com.symerex.client.connect.core.log.MobiLog;

/**
 * An alert telling the user about an error of some ErrorType. Title and message default to the
 * type's own. It has one button; pressing it or cancelling the dialog counts as the user dismissing
 * the error, which is reported to the alert's DefaultErrorListener, or else to the listener of the
 * activity it was queued to. Unless noAnalytics was set, the error is reported to analytics when the
 * alert is shown.
 */
public class ErrorAlert extends AbstractAlert {

    /**
     * Told when the user dismisses an error alert.
     */
    public static class DefaultErrorListener {
        public void onUserDismissedError(ErrorType errorType) {
        }
    }

    private final ErrorType mErrorType;
    private DefaultErrorListener mErrorListener;
    private DefaultErrorListener mActivityErrorListener;
    /**
     * Stops a click followed by a cancel, or a cancel followed by a click, from telling the
     * listener twice in one showing; onShown clears it.
     */
    private boolean mDismissReported;
    private boolean mLogAnalytics = true;
    /**
     * Analytics overrides set through the builder; null means the value comes from the type's
     * category, the enum name, and the exception or shown message.
     */
    private String mAnalyticsCategory;
    private String mAnalyticsErrorType;
    private String mAnalyticsMessage;
    private boolean mSequenceError;
    private Throwable mException;

    ErrorAlert(ErrorType errorType) {
        // A null type falls back to GENERIC_ERROR, so mErrorType is never null and the title,
        // message and analytics code need no null checks.
        mErrorType = errorType != null ? errorType : ErrorType.GENERIC_ERROR;
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }

    public boolean isSequenceError() {
        return mSequenceError;
    }

    public Throwable getException() {
        return mException;
    }

    @Override
    public String getTitle(Context context) {
        String title = super.getTitle(context);
        // A title given to the builder wins; otherwise the type's default title resource is used,
        // for example server_error_title for SERVER_ERROR.
        return title != null ? title : context.getString(mErrorType.getDefaultTitle());
    }

    @Override
    public String getMessage(Context context) {
        String message = super.getMessage(context);
        if (message != null) {
            return message;
        }
        // Sequence errors show the start-up message whatever their type; other errors show the
        // type's default message.
        return context.getString(mSequenceError ? R.string.alert_startup_error_message : mErrorType.getDefaultMessage());
    }

    /**
     * The listener used when this alert has none of its own (set by the activity showing it).
     */
    void setActivityErrorListener(DefaultErrorListener listener) {
        mActivityErrorListener = listener;
    }

    @Override
    protected void onButtonClicked(int which) {
        super.onButtonClicked(which);
        reportDismissed();
    }

    @Override
    protected void onCancelled(DialogInterface dialog) {
        super.onCancelled(dialog);
        reportDismissed();
    }

    private void reportDismissed() {
        if (mDismissReported) {
            return;
        }
        mDismissReported = true;
        // The alert's own listener takes precedence, and the activity's listener is used only when
        // none was set on the builder.
        DefaultErrorListener listener = mErrorListener != null ? mErrorListener : mActivityErrorListener;
        if (listener != null) {
            listener.onUserDismissedError(mErrorType);
        }
    }

    @Override
    protected void onShown(Activity activity, Dialog dialog) {
        // Reset on each showing so that an alert shown again can report its dismissal again.
        mDismissReported = false;
        if (mLogAnalytics) {
            logAnalytics(activity);
        }
    }

    private void logAnalytics(Context context) {
        // Each value prefers the builder's override. The message then falls back to the
        // exception's text and finally to the text the user sees. Example: a
        // SimpleException(NETWORK_ERROR, "timeout") with no overrides logs category error_network,
        // code NETWORK_ERROR and message timeout.
        String category = mAnalyticsCategory != null ? mAnalyticsCategory : mErrorType.getAnalyticsCategory();
        String code = mAnalyticsErrorType != null ? mAnalyticsErrorType : mErrorType.name();
        String message = mAnalyticsMessage;
        if (message == null) {
            message = mException != null && mException.getMessage() != null ? mException.getMessage() : getMessage(context);
        }
        try {
            // The category picks the Analytics call. error_generic, error_network, error_server,
            // error_data, error_deeplink, error_application and any custom category all reach
            // logNetworkError.
            if ("error_auth".equals(category)) {
                Analytics.logAuthError(code, message);
            } else if ("error_subscription".equals(category)) {
                Analytics.logPurchaseError(code, message);
            } else if ("error_location".equals(category)) {
                Analytics.logLocationError(code, message);
            } else if ("error_media".equals(category) || "error_streaming".equals(category)) {
                // Both media categories go here, including EMK_ERROR_MKLIB. The code is passed
                // twice, together with the title the user sees.
                Analytics.logMediaError(category, code, code, getTitle(context), message);
            } else {
                Analytics.logNetworkError(code, message);
            }
        } catch (RuntimeException e) {
            // analytics is not set up yet (for example during start-up); the alert is still shown
            MobiLog.getLog().w(TAG, "Error alert not reported to analytics: {}", e.toString());
        }
    }

    public static class Builder extends AbstractAlert.Builder<Builder, ErrorAlert> {

        public Builder(ErrorType errorType) {
            super(new ErrorAlert(errorType));
        }

        /**
         * An alert for a failure: the type of a SimpleException, GENERIC_ERROR for anything else.
         */
        public Builder(Throwable cause) {
            // A SimpleException keeps its own type; any other throwable, or null, gives a
            // GENERIC_ERROR alert. The cause is kept so that analytics can log its message.
            super(new ErrorAlert(cause instanceof SimpleException
                    ? ((SimpleException) cause).getErrorType() : ErrorType.GENERIC_ERROR));
            mAlert.mException = cause;
        }

        /** An alert for a guide failure: the ErrorType of the same name. */
        public Builder(com.symerex.client.guide.TVGuide.ErrorType guideErrorType) {
            // Enum.valueOf throws IllegalArgumentException when this enum has no constant named
            // like the guide error.
            this(ErrorType.valueOf(guideErrorType.name()));
        }

        /** Text of the single button (OK when not set). */
        public Builder button(int textRes) {
            // The single button is the positive slot, so it shares the click path and the dismiss
            // report of positive buttons.
            mAlert.mPositiveRes = textRes;
            mAlert.mPositiveText = null;
            return this;
        }

        public Builder button(String text) {
            mAlert.mPositiveText = text;
            return this;
        }

        public Builder buttonListener(ButtonListener listener) {
            mAlert.mButtonListener = listener;
            return this;
        }

        public Builder onErrorDismissed(DefaultErrorListener listener) {
            mAlert.mErrorListener = listener;
            return this;
        }

        /** Goes on building an alert already made (e.g. one handed on in a result). */
        public Builder(ErrorAlert alert) {
            super(alert);
        }

        /** Reports the error under this analytics category and message, with the alert's error type. */
        public Builder analytics(String category, String message) {
            // A null errorType keeps the enum name as the code, and it also clears any code set
            // earlier by analyticsErrorType or sequenceError, so the order of calls matters.
            return analytics(category, null, message);
        }

        /** Reports the error under this analytics category, error type and message. */
        public Builder analytics(String category, String errorType, String message) {
            // Turns analytics back on even after noAnalytics().
            mAlert.mLogAnalytics = true;
            mAlert.mAnalyticsCategory = category;
            mAlert.mAnalyticsErrorType = errorType;
            mAlert.mAnalyticsMessage = message;
            return this;
        }

        public Builder analyticsErrorType(String errorType) {
            mAlert.mAnalyticsErrorType = errorType;
            return this;
        }

        public Builder analyticsErrorMessage(String message) {
            mAlert.mAnalyticsMessage = message;
            return this;
        }

        public Builder noAnalytics() {
            // Only stops the logging at show time; any overrides stay set and apply again if
            // analytics(...) is called later.
            mAlert.mLogAnalytics = false;
            return this;
        }

        /** Marks the alert as the failure of the start-up sequence (the app cannot go on). */
        public Builder sequenceError() {
            mAlert.mSequenceError = true;
            // Replaces the analytics code; a later analytics(...) or analyticsErrorType call
            // overwrites it again.
            mAlert.mAnalyticsErrorType = "Startup sequence failed";
            return this;
        }

        public Builder exception(Throwable throwable) {
            mAlert.mException = throwable;
            return this;
        }
    }
}
