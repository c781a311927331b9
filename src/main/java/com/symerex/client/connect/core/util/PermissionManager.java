package com.symerex.client.connect.core.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.R;
import com.symerex.client.connect.core.log.MobiLog;
import com.symerex.client.connect.core.ui.PermissionDialogManager;
import com.symerex.client.connect.core.ui.alert.AbstractAlert;
import com.symerex.client.connect.core.ui.alert.Alert;
import com.symerex.client.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the list of critical runtime permissions and drives the request flow. The list shrinks to
 * whatever is still outstanding.
 */
public class PermissionManager {
    public static final String TAG = PermissionManager.class.getSimpleName();
    private static final int PERMISSIONS_REQUEST_CODE = 1;
    private static PermissionManager mInstance;
    /**
     * Starts with every critical permission. hasAppGrantedAllCriticalPermissions and
     * onRequestPermissionsResult replace it with the denied subset, so later requests ask only for
     * those.
     */
    private static List<String> mRequiredCriticalPermissions;
    private static final Object object = new Object();
    public boolean isPermissionCheckInProgress;

    static {
        // Adding all critical permission which needs to be requested from application start up time
        // Add new permissions here which needs to get explicit permission from the user under permission model in Marshmallow
        mRequiredCriticalPermissions = new ArrayList<>();
        mRequiredCriticalPermissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        mRequiredCriticalPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mRequiredCriticalPermissions.add(android.Manifest.permission.GET_ACCOUNTS);

        // READ_PHONE_STATE is requested only on non-TV devices.
        if (!AppManager.isTVDevice()) {
            mRequiredCriticalPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
        }
    }

    public static PermissionManager getInstance() {
        if (mInstance == null) {
            // The inner check stops a second instance when two threads pass the outer check
            // together.
            synchronized (object) {
                if (mInstance == null) {
                    mInstance = new PermissionManager();
                }
            }
        }
        return mInstance;
    }

    private PermissionManager() {
    }

    /**
     * method to initiate request for user to provide all critical permissions
     *
     * @param activity, activity instance from which permissions are requested
     */
    public void requestUserForPermissions(final Activity activity) {
        // A second call while a flow is open is dropped. The flag is cleared only by launchApp,
        // closeApp, openSettingsAndCloseApp, or cancelling the final dialog.
        if (isPermissionCheckInProgress) {
            MobiLog.getLog().d(TAG, "Permission check flow is already in progress so preventing new flow");
            return;
        }

        isPermissionCheckInProgress = true;
        SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance();

        // The info screen appears once. Its preference is set false right after showing, whatever
        // button the user later presses.
        if (sharedPrefsManager.shouldDisplayPermissionInfoScreen()) {
            MobiLog.getLog().d(TAG, "displaying permission info screen to user");

            // Setting appropriate action when user click on OK or close dialog with back button.
            final AbstractAlert.ButtonListener callback = new AbstractAlert.ButtonListener() {
                @Override
                public void onDialogButtonClicked(final int buttonClicked) {
                    // Only OK moves on to the system request; other buttons and back request
                    // nothing.
                    if (buttonClicked == DialogInterface.BUTTON_POSITIVE) {
                        MobiLog.getLog().d(TAG, "User pressed OK button, requesting all critical permissions");
                        requestAllCriticalPermissions(activity);
                    } else {
                        isPermissionCheckInProgress = false;
                    }
                }
            };

            PermissionDialogManager.showPermissionDialog(1, activity, callback);
            sharedPrefsManager.setShouldPermissionInfoScreenVisible(false);
        } else {
            MobiLog.getLog().d(TAG, "Permission dialog already shown to user, proceeding for getting critical permissions");
            requestAllCriticalPermissions(activity);
        }
    }

    /** This method handles request result for all critical permissions
     *
     * @param requestCode - activity request code
     * @param permissions - permissions list
     * @param grantResults - grant results for req permission list
     * @param activity - activity for which permission request is made
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults,
                                           final Activity activity) {
        final ArrayList<String> deniedCriticalPermissions = new ArrayList<>();
        final ArrayList<String> allDeniedPermissions = new ArrayList<>();
        // Results with any other request code are ignored.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // An interrupted request delivers empty arrays; the flow ends so a later call can start again.
            if (grantResults.length == 0) {
                isPermissionCheckInProgress = false;
                return;
            }
            boolean allCriticalPermissionsGranted = true;
            // Iterate over each permissions and check whether all critical permissions are granted by user or not
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    MobiLog.getLog().d(TAG, "{} permission is DENIED by user", permissions[i]);
                    allDeniedPermissions.add(permissions[i]);
                    if (allCriticalPermissionsGranted == true) {
                        allCriticalPermissionsGranted = false;
                    }
                    // A denied permission counts toward a retry only when the system still lets the
                    // app ask again. A denial with "don't ask again" stays in the list but allows no retry.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                        deniedCriticalPermissions.add(permissions[i]);
                    }
                }
            }

            if (allCriticalPermissionsGranted) {
                launchApp(activity);
            } else {
                // If any denial can still be retried, the list narrows to all denials and the rationale
                // dialog offers another request or, on No Thanks, the close dialog. If every
                // denial is permanent, the close dialog comes at once.
                if (deniedCriticalPermissions.size() > 0) {
                    MobiLog.getLog().d(TAG, "{} shouldShowRequestPermissionRationale for denied permissions is found to be true, hence educating user with permissions details");
                    mRequiredCriticalPermissions = allDeniedPermissions;
                    final AbstractAlert.ButtonListener callback = new AbstractAlert.ButtonListener() {
                        @Override
                        public void onDialogButtonClicked(final int buttonClicked) {
                            switch (buttonClicked) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    MobiLog.getLog().d(TAG, "User selects No Thanks");
                                    showPermissionDialog(activity);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    requestAllCriticalPermissions(activity);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    PermissionDialogManager.showPermissionDialog(2, activity, callback);
                } else {
                    showPermissionDialog(activity);

                }
            }
        }
    }

    private void requestAllCriticalPermissions(final Activity activity) {
        // Sends whatever the list currently holds, which may be the narrowed subset. The request
        // code must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity,
                mRequiredCriticalPermissions.toArray(new String[mRequiredCriticalPermissions.size()]), PERMISSIONS_REQUEST_CODE);
    }

    /** This method determine whether app has been granted all critical permissions or not
     *
     * @return true/false, indicating all critical permissions are granted or not
     */
    public boolean hasAppGrantedAllCriticalPermissions() {
        // Narrows the list to the denied permissions as a side effect. If none are denied, the
        // list stays as it was and true is returned.
        boolean allCriticalPermissionsGranted = false;
        final ArrayList<String> deniedCriticalPermissions = new ArrayList<>();

        for (String permission : mRequiredCriticalPermissions) {
            if (ContextCompat.checkSelfPermission(AppManager.getContext(), permission) == PackageManager.PERMISSION_DENIED) {
                deniedCriticalPermissions.add(permission);
                MobiLog.getLog().d(TAG, "Critical permission {} is not granted", permission);
            }
        }

        // The list is replaced only when MobiUtil.isValid accepts the denied list; otherwise the
        // result is all granted.
        if (MobiUtil.isValid(deniedCriticalPermissions)) {
            mRequiredCriticalPermissions = deniedCriticalPermissions;
        } else {
            MobiLog.getLog().d(TAG, "All critical permissions are already granted by user");
            allCriticalPermissionsGranted = true;
        }
        return allCriticalPermissionsGranted;
    }

    private void showPermissionDialog(final Activity activity) {
        // Setting appropriate action when user click on any button - "Settings" or "Close" or close dialog with back button.
        final AbstractAlert.ButtonListener listener = new AbstractAlert.ButtonListener() {
            @Override
            public void onDialogButtonClicked(final int buttonClicked) {
                // The negative button, labelled reset permission, opens settings and closes the
                // app. The positive button only closes.
                switch (buttonClicked) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        MobiLog.getLog().d(TAG, "User reset setting from permission result dialog");
                        openSettingsAndCloseApp(activity);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        MobiLog.getLog().d(TAG, "User selected close button from permission result dialog");
                        closeApp(activity);
                        break;
                    default:
                        break;
                }
            }
        };
        MobiLog.getLog().d(TAG, "Showing permission result dialog");
        new Alert.Builder()
                .title(R.string.dialog_permission_title)
                .message(R.string.dialog_permission_close_app_message)
                .positiveButtonText(R.string.dialog_permission_close)
                .negativeButtonText(R.string.dialog_permission_reset_permission)
                .buttonListener(listener)
                .isFatal(true)
                .onCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling clears the flag so a later call can start a new flow; no
                        // close broadcast is sent.
                        isPermissionCheckInProgress = false;
                    }
                })
                .queue();
    }

    private void launchApp(final Activity activity) {
        MobiLog.getLog().d(TAG, "Launching application");
        isPermissionCheckInProgress = false;
        // This local broadcast is the only success signal this class sends.
        Intent permissionSuccessfulIntent = new Intent("com.symerex.mobiconnect.PERMISSION_CHECK_FINISHED_SUCCESSFULLY");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(permissionSuccessfulIntent);
    }

    private void closeApp(final Activity activity) {
        MobiLog.getLog().d(TAG, "Closing application");
        isPermissionCheckInProgress = false;
        Intent killIntent = new Intent("com.symerex.mobiconnect.CLOSE_APP");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(killIntent);
    }

    private void openSettingsAndCloseApp(final Activity activity) {
        MobiLog.getLog().d(TAG, "Starting settings activity");
        isPermissionCheckInProgress = false;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", "com.symerex.client.connect.core", null);
        intent.setData(uri);
        List<ResolveInfo> activityList = AppManager.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Falls back to the general settings screen when nothing handles the app-details intent
        // for this package name.
        if (activityList.size() > 0) {
            activity.startActivity(intent);
        } else {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
        // The close broadcast follows immediately after settings is started.
        closeApp(activity);
    }
}
