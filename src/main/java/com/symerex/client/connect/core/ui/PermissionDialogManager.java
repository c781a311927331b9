/*
 * Builds and shows a non-cancelable permission dialog in one of two modes: an info screen with OK
 * and "tell me more", or a details screen that lists location, phone, photos and contacts
 * permissions with OK and no-thanks. Both screens come from view stubs in one inflated layout. A
 * shared click listener swaps the info screen for the details screen, or reports OK or no-thanks
 * to the caller's callback as positive or negative and then dismisses. The permission list is HTML
 * built from a row template, and its image names must match the cases in the nested image getter
 * that turns them into drawables.
 */
package com.symerex.client.connect.core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.ui.alert.AbstractAlert;
import com.symerex.client.connect.core.util.UIUtils;

public class PermissionDialogManager {

    /**
     * Bound to the main looper, so showPermissionDialog may be called from any thread and all view
     * work still happens on the UI thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public final static int INFO_MODE = 1;

    public final static int DENY_MODE = 2;

    /**
     * Filled by getPermissionRow with, in order, the image name, a hex color, the title and the
     * detail text.
     */
    public static final String PERMISSION_ROW_HTML = "<img src=\"%s\"\"" +
                "<b><font color=\"%s\">%s</font></b>" +
                "<br/><small>%s</small>";
    public static final String LINEBREAK = "<br/><br/>";
    /**
     * This function is to display alert dialog to provide inforamtion and get user
     * selection for the action he wants to perform for permissions denial from Customer.
     *
     * @param type     Info or deny mode
     * @param activity
     * @param callback
     */
    public static void showPermissionDialog(final int type, final Activity activity,
                                            final AbstractAlert.ButtonListener callback) {
        // The runnable runs later, so the activity may already be destroyed by then; this is
        // checked just before show.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // Strings are read from the dialog's themed context, while the layout is inflated
                // with the activity's inflater.
                final Dialog dialog = new Dialog(activity, R.style.PermissionInfoDialog);
                final Context context = dialog.getContext();
                LayoutInflater inflater = LayoutInflater.from(activity);
                final View dialogView = inflater.inflate(R.layout.dialog_permission, null);

                // Each stub is inflated at most once: in info mode the details stub is inflated
                // only by "tell me more", and in deny mode it is inflated directly.
                final ViewStub infoViewStub = (ViewStub) dialogView.findViewById(R.id.dialog_permission_view_stub_info);
                final ViewStub detailViewStub = (ViewStub) dialogView.findViewById(R.id.dialog_permission_view_stub_detail);

                // One listener serves every button and dispatches on view id. Both stub layouts
                // reuse dialog_permission_ok_btn, so OK on either screen reaches the same branch.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        // Reachable only from info mode. The info content is hidden first, so the
                        // link cannot be tapped again and the details stub is never inflated
                        // twice.
                        if (id == R.id.dialog_permission_tell_me_more) {
                            dialogView.findViewById(R.id.dialog_permission_info).setVisibility(View.GONE);
                            // Show details View
                            View detailsView = detailViewStub.inflate();
                            ((TextView) detailsView.findViewById(R.id.dialog_permission_title)).setText(
                                context.getString(R.string.dialog_permission_more_on_perm_title));
                            ((TextView) detailsView.findViewById(R.id.dialog_permission_title_detail)).setText(
                                String.format(context.getString(R.string.dialog_permission_cant_launch_detail_msg),
                                context.getString(R.string.app_name)));
                            ((TextView) detailsView.findViewById(R.id.dialog_permission_details_text)).setText(
                                Html.fromHtml(getHtmlFormattedString(context), new ImageGetter(), null));
                            final Button tell_me_more_button = ((Button) detailsView.findViewById(R.id.dialog_permission_ok_btn));
                            final Button no_thanks_button = ((Button) detailsView.findViewById(R.id.dialog_permission_no_thanks_btn));
                            // On a details screen reached from info mode, only OK remains. It is
                            // wired to this listener, so tapping it takes the OK branch below.
                            no_thanks_button.setVisibility(View.GONE);
                            tell_me_more_button.setOnClickListener(this);
                            // The cast assumes the button's parent is a FrameLayout. Centering
                            // keeps the lone OK button in the middle.
                            FrameLayout.LayoutParams lpOk =
                                (FrameLayout.LayoutParams) tell_me_more_button.getLayoutParams();
                            lpOk.gravity = Gravity.CENTER_HORIZONTAL;
                            tell_me_more_button.setLayoutParams(lpOk);
                        } else if (id == R.id.dialog_permission_ok_btn) {
                            // The callback is optional, but the dialog is dismissed either way.
                            if (callback != null) {
                                callback.onDialogButtonClicked(AlertDialog.BUTTON_POSITIVE);
                            }
                            dialog.dismiss();
                        } else if (id == R.id.dialog_permission_no_thanks_btn) {
                            if (callback != null) {
                                callback.onDialogButtonClicked(AlertDialog.BUTTON_NEGATIVE);
                            }
                            dialog.dismiss();
                        }
                    }
                };

                // A type matching neither case inflates no stub and attaches no listeners.
                switch (type) {
                case INFO_MODE:
                    View infoView = infoViewStub.inflate();

                    TextView detail_text = (TextView) infoView.findViewById(R.id.dialog_permission_title_detail);
                    Button okBtn = ((Button) infoView.findViewById(R.id.dialog_permission_ok_btn));
                    TextView tellMeMoreBtn = ((TextView) infoView.findViewById(R.id.dialog_permission_tell_me_more));

                    okBtn.setOnClickListener(listener);
                    tellMeMoreBtn.setOnClickListener(listener);

                    detail_text.setText(String.format(context.getString(R.string.dialog_permission_detail_msg),
                            context.getString(R.string.app_name)));
                    break;

                case DENY_MODE:
                    View detailsView = detailViewStub.inflate();

                    detail_text = ((TextView) detailsView.findViewById(R.id.dialog_permission_title_detail));
                    okBtn = ((Button) detailsView.findViewById(R.id.dialog_permission_ok_btn));
                    Button no_thanks_button = ((Button) detailsView.findViewById(R.id.dialog_permission_no_thanks_btn));

                    okBtn.setOnClickListener(listener);
                    no_thanks_button.setOnClickListener(listener);

                    detail_text.setText(String.format(context.getString(R.string.dialog_permission_cant_launch_detail_msg),
                            context.getString(R.string.app_name)));
                    ((TextView) detailsView.findViewById(R.id.dialog_permission_details_text)).setText(
                            Html.fromHtml(getHtmlFormattedString(context), new ImageGetter(), null));

                    break;
                }
                // Because the dialog is not cancelable, back presses and outside touches don't
                // close it; only OK or no-thanks dismiss it, and "tell me more" does not.
                dialog.setContentView(dialogView);
                // Setting dialogs
                dialog.setCancelable(false);
                // The posted runnable can run after the activity has finished, so showing is
                // skipped rather than attaching a window to an activity that is gone.
                if (!activity.isDestroyed()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Resolves the title color once to a hex string and reuses it for all four rows. Rows are
     * separated by double line breaks, with none after the last.
     */
    private static String getHtmlFormattedString(Context context) {
        StringBuilder builder = new StringBuilder();
        String color = UIUtils.getHexColor(UIUtils.getColor(context, R.color.permission_dialog_detail_title_text_color));
        builder.append(getPermissionRow(context, "ic_location.png", color, R.string.permission_location_title, R.string.permission_location_details)).append(LINEBREAK);
        builder.append(getPermissionRow(context, "ic_phone.png", color, R.string.permission_phone_title, R.string.permission_phone_details)).append(LINEBREAK);
        builder.append(getPermissionRow(context, "ic_folder.png", color, R.string.permission_photos_title, R.string.permission_photos_details)).append(LINEBREAK);
        builder.append(getPermissionRow(context, "ic_contacts.png", color, R.string.permission_contacts_title, R.string.permission_contacts_details));

        return builder.toString();
    }

    private static String getPermissionRow(Context context, String imageName, String color, int titleResource, int detailResource) {
        return String.format(PERMISSION_ROW_HTML, imageName, color, context.getString(titleResource), context.getString(detailResource));
    }

    /**
     * Maps each img source name from the HTML rows to a drawable resource, and falls back to the
     * launcher icon for unknown names. It has no context of its own, so it uses the one from
     * AppManager.
     */
    private static class ImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            Context context = AppManager.getContext();
            int drawableId = R.drawable.ic_launcher;
            switch (source) {
                case "ic_location.png":
                    drawableId = R.drawable.ic_location;
                    break;
                case "ic_contacts.png":
                    drawableId = R.drawable.ic_contacts;
                    break;
                case "ic_phone.png":
                    drawableId = R.drawable.ic_phone;
                    break;
                case "ic_folder.png":
                    drawableId = R.drawable.ic_folder;
                    break;
            }

            BitmapDrawable drawable = (BitmapDrawable) UIUtils.getDrawable(context, drawableId);
            if (drawable != null) {
                //have additional padding to make the icon stand out of text
                int rightPadding = context.getResources().getDimensionPixelSize(R.dimen.permission_dialog_detail_drawable_right_padding);
                int bottomPadding = context.getResources().getDimensionPixelSize(R.dimen.permission_dialog_detail_drawable_bottom_padding);
                // The bounds are enlarged past the bitmap's intrinsic size by the padding
                // dimensions, so a 48x48 icon with 8px right and 4px bottom padding gets 56x52
                // bounds. Top gravity pins the bitmap so the extra space falls below it.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth() + rightPadding, drawable.getIntrinsicHeight() + bottomPadding);
                drawable.setGravity(Gravity.TOP);
            }
            return drawable;
        }
    }
}
