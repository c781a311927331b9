/*
 * show first dismisses any dialog this instance still has on screen. It then builds a new Dialog
 * with the OverlayDialog style around the inflated layout, wires the button ids through
 * bindButton, attaches the caller's listeners and only then shows the dialog. Each instance tracks
 * only the last dialog it showed in mDialog, which isVisible and dismissOverlayDialog read.
 */
package com.symerex.client.connect.core.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.symerex.client.connect.core.R;

/**
 * A full-screen dialog over the current screen showing a layout of the caller's. The views with
 * the given positive and negative ids (-1 for none) act as the dialog's buttons: a tap reports
 * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE to the click listener and dismisses the
 * dialog. Back cancels it.
 */
public class OverlayDialog {

    private Dialog mDialog;

    /**
     * @return the inflated layout, to fill in further, or null when the activity is going away
     */
    public View show(Activity activity, int layoutRes, int positiveButtonId, int negativeButtonId,
                     final DialogInterface.OnClickListener clickListener,
                     DialogInterface.OnCancelListener cancelListener,
                     DialogInterface.OnShowListener showListener,
                     DialogInterface.OnDismissListener dismissListener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // One overlay per instance: the previous dialog is dismissed before the new one replaces
        // it in mDialog.
        dismissOverlayDialog();
        final Dialog dialog = new Dialog(activity, R.style.OverlayDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated without a parent, so the layout's root params are dropped and the MATCH_PARENT
        // params passed to setContentView decide its size.
        View view = activity.getLayoutInflater().inflate(layoutRes, null);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(true);
        // Back still cancels, but taps outside the content do nothing.
        dialog.setCanceledOnTouchOutside(false);
        bindButton(dialog, view, positiveButtonId, DialogInterface.BUTTON_POSITIVE, clickListener);
        bindButton(dialog, view, negativeButtonId, DialogInterface.BUTTON_NEGATIVE, clickListener);
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnShowListener(showListener);
        dialog.setOnDismissListener(dismissListener);
        mDialog = dialog;
        dialog.show();
        return view;
    }

    private static void bindButton(final Dialog dialog, View root, int buttonId, final int which,
                                   final DialogInterface.OnClickListener clickListener) {
        if (buttonId == -1) {
            return;
        }
        View button = root.findViewById(buttonId);
        // An id that is not in the layout is skipped quietly, leaving that button unbound.
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(dialog, which);
                }
                // The click listener runs before dismiss, so it still sees the dialog on screen;
                // the dismiss listener fires afterwards.
                dialog.dismiss();
            }
        });
    }

    public boolean isVisible() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismissOverlayDialog() {
        // mDialog is not cleared after dismissing; isVisible relies on isShowing instead.
        if (mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window is already gone
            }
        }
    }
}
