/*
 * Subclasses fill in an alert through the generic Builder, and createDialog turns that into an
 * AlertDialog only when the alert is shown. queue goes through ActivityAlertUtil, while show posts
 * showNow to the UI thread. showNow records the shown dialog and its activity in static fields, so
 * resetDialog can drop the dialog when that activity goes away. A static flag marks a fatal alert
 * on screen. queue reads that flag to drop non-fatal alerts, and the dismiss listener built in
 * createDialog clears it.
 */
package com.symerex.client.connect.core.ui.alert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.log.MobiLog;

/**
 * A dialog described before an activity is there to show it. An alert is either shown at once on
 * a given activity (show) or queued (queue) for whichever activity subscribes for alerts next
 * (see ActivityAlertUtil). Showing always happens on the activity's UI thread; when the activity is
 * missing or finishing, the FailedToShowCallback runs instead.
 */
public abstract class AbstractAlert {

    public static final String TAG = AbstractAlert.class.getSimpleName();

    /** Receives DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public interface ButtonListener {
        void onDialogButtonClicked(int buttonClicked);
    }

    public interface OnShowListener {
        void onShow(Dialog dialog);
    }

    public interface FailedToShowCallback {
        void onFailedToShow();
    }

    /** The alert dialog on screen, if any. */
    private static Dialog sCurrentDialog;
    /**
     * Static and shared by every alert, so only the most recently shown dialog and its activity
     * are tracked; a later show overwrites them.
     */
    private static Activity sCurrentDialogActivity;

    protected int mTitleRes;
    protected String mTitle;
    protected int mMessageRes;
    protected String mMessage;
    protected boolean mCancelable = true;
    protected int mPositiveRes;
    protected String mPositiveText;
    protected int mNegativeRes;
    protected String mNegativeText;
    protected int mCustomViewRes;
    protected View mCustomView;
    /** A fatal alert ends the app; while one is on screen other queued alerts are dropped. */
    protected boolean mFatal;
    /**
     * Set only once a fatal alert is actually on screen and cleared when it is dismissed, so a
     * fatal alert that fails to show does not block the others.
     */
    private static boolean sFatalShowing;
    protected ButtonListener mButtonListener;
    protected OnShowListener mOnShowListener;
    protected DialogInterface.OnDismissListener mOnDismissListener;
    protected DialogInterface.OnCancelListener mOnCancelListener;
    protected FailedToShowCallback mFailedToShowCallback;

    /**
     * Hands the alert to the activity currently subscribed for alerts, or keeps it until one
     * subscribes.
     */
    public void queue() {
        // Fatal alerts still pass, so another fatal alert can be queued while one is showing.
        if (sFatalShowing && !mFatal) {
            MobiLog.getLog().i(TAG, "Alert dropped: the app is closing after a fatal alert");
            return;
        }
        ActivityAlertUtil.getInstance().queue(this);
    }

    public boolean isFatal() {
        return mFatal;
    }

    /**
     * Shows the alert on the given activity, from any thread.
     */
    public void show(final Activity activity) {
        // Checked before posting so a missing or finishing activity fails at once; showNow checks
        // again because the activity may finish before the runnable runs.
        if (activity == null || activity.isFinishing()) {
            onFailedToShow();
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNow(activity);
            }
        });
    }

    private void showNow(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            onFailedToShow();
            return;
        }
        // createDialog runs on the UI thread here, since showNow is reached only through
        // runOnUiThread.
        final Dialog dialog = createDialog(activity);
        try {
            dialog.show();
            // The static state changes only after show returns; if show throws, the fatal flag and
            // the tracked dialog stay as they were.
            if (mFatal) {
                sFatalShowing = true;
            }
            sCurrentDialog = dialog;
            sCurrentDialogActivity = activity;
        } catch (WindowManager.BadTokenException e) {
            MobiLog.getLog().w(TAG, "Could not show alert: {}", e.getMessage());
            onFailedToShow();
        }
    }

    protected Dialog createDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = getTitle(activity);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        String message = getMessage(activity);
        if (message != null && message.length() > 0) {
            builder.setMessage(message);
        }
        // A prepared view takes precedence over a layout resource; it is detached from any earlier
        // parent, for example a previous dialog built from this alert, because a view may have
        // only one parent.
        if (mCustomView != null) {
            if (mCustomView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
            }
            builder.setView(mCustomView);
        } else if (mCustomViewRes != 0) {
            builder.setView(activity.getLayoutInflater().inflate(mCustomViewRes, null));
        }
        // One listener serves both buttons; which is BUTTON_POSITIVE or BUTTON_NEGATIVE and is
        // passed on to onButtonClicked.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onButtonClicked(which);
            }
        };
        // There is always a positive button, labelled with R.string.alert_button_ok when neither
        // text nor resource is set; the negative button appears only when one of them is set.
        builder.setPositiveButton(getText(activity, mPositiveRes, mPositiveText, R.string.alert_button_ok), clickListener);
        String negative = getText(activity, mNegativeRes, mNegativeText, 0);
        if (negative != null) {
            builder.setNegativeButton(negative, clickListener);
        }
        builder.setCancelable(mCancelable);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onCancelled(dialog);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The tracked dialog is cleared only if it is this one, so dismissing an older
                // alert does not forget a newer one on screen.
                if (sCurrentDialog == dialog) {
                    sCurrentDialog = null;
                    sCurrentDialogActivity = null;
                }
                // The dismissal of any fatal alert clears the shared flag.
                if (mFatal) {
                    sFatalShowing = false;
                }
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(dialog);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The subclass hook runs before the caller's OnShowListener.
                onShown(activity, dialog);
                if (mOnShowListener != null) {
                    mOnShowListener.onShow(dialog);
                }
            }
        });
        return dialog;
    }

    private static String getText(Context context, int res, String text, int defaultRes) {
        // Precedence is explicit text, then resource, then default resource, else null; for
        // example, negative res 0, text null and default 0 give null, so no negative button is
        // added.
        if (text != null) {
            return text;
        }
        if (res != 0) {
            return context.getString(res);
        }
        return defaultRes != 0 ? context.getString(defaultRes) : null;
    }

    public String getTitle(Context context) {
        return getText(context, mTitleRes, mTitle, 0);
    }

    public String getMessage(Context context) {
        return getText(context, mMessageRes, mMessage, 0);
    }

    protected void onButtonClicked(int which) {
        if (mButtonListener != null) {
            mButtonListener.onDialogButtonClicked(which);
        }
    }

    protected void onCancelled(DialogInterface dialog) {
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    /** Called once the dialog is on screen. */
    protected void onShown(Activity activity, Dialog dialog) {
    }

    protected void onFailedToShow() {
        if (mFailedToShowCallback != null) {
            mFailedToShowCallback.onFailedToShow();
        }
    }

    /**
     * Drops the alert dialog on screen when the activity showing it is going away, so it does not
     * outlive its window.
     */
    public static void resetDialog() {
        // Does nothing while the tracked dialog's activity is alive; a tracked dialog with no
        // recorded activity is always dropped.
        if (sCurrentDialog != null && (sCurrentDialogActivity == null
                || sCurrentDialogActivity.isFinishing() || sCurrentDialogActivity.isDestroyed())) {
            try {
                sCurrentDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // window already gone
            }
            sCurrentDialog = null;
            sCurrentDialogActivity = null;
        }
    }

    /**
     * Setters shared by every alert builder.
     *
     * @param <B> the concrete builder, returned by each setter
     * @param <A> the alert it builds
     */
    public abstract static class Builder<B extends Builder<B, A>, A extends AbstractAlert> {

        protected final A mAlert;

        protected Builder(A alert) {
            mAlert = alert;
        }

        @SuppressWarnings("unchecked")
        protected B self() {
            // The unchecked cast holds as long as each concrete builder declares itself as B.
            return (B) this;
        }

        public B title(int titleRes) {
            mAlert.mTitleRes = titleRes;
            // The string is cleared because getText prefers a string over a resource;
            // title(String) needs no reverse step for the same reason.
            mAlert.mTitle = null;
            return self();
        }

        public B title(String title) {
            mAlert.mTitle = title;
            return self();
        }

        public B message(int messageRes) {
            mAlert.mMessageRes = messageRes;
            mAlert.mMessage = null;
            return self();
        }

        public B message(String message) {
            mAlert.mMessage = message;
            return self();
        }

        public B isCancelable(boolean cancelable) {
            mAlert.mCancelable = cancelable;
            return self();
        }

        public B customView(int layoutRes) {
            mAlert.mCustomViewRes = layoutRes;
            // Clearing the view matters because createDialog uses a set view before the layout
            // resource.
            mAlert.mCustomView = null;
            return self();
        }

        public B customView(View view) {
            mAlert.mCustomView = view;
            return self();
        }

        /** Marks an alert after which the app cannot go on (see AbstractAlert#queue). */
        public B isFatal(boolean fatal) {
            mAlert.mFatal = fatal;
            return self();
        }

        public B onShowListener(OnShowListener listener) {
            mAlert.mOnShowListener = listener;
            return self();
        }

        public B onDismissListener(DialogInterface.OnDismissListener listener) {
            mAlert.mOnDismissListener = listener;
            return self();
        }

        public B onCancelListener(DialogInterface.OnCancelListener listener) {
            mAlert.mOnCancelListener = listener;
            return self();
        }

        public B onFailedToShowCallback(FailedToShowCallback callback) {
            mAlert.mFailedToShowCallback = callback;
            return self();
        }

        public A build() {
            // Returns the same alert the setters wrote to, so further setter calls still change
            // it.
            return mAlert;
        }

        public void queue() {
            mAlert.queue();
        }

        public void show(Activity activity) {
            mAlert.show(activity);
        }
    }
}
