/*
 * Turns a navigation path into a VIEW intent limited to this app's package, adds any flags and
 * extras, and starts it from the given activity, or from the application context in a new task
 * when there is none. Every goTo overload funnels through createIntent and start, and each reports
 * false rather than throwing when the path is empty or no activity matches. goToExternal skips the
 * package limit so its intents can leave the app.
 */
package com.symerex.client.connect.core.flow;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.symerex.client.connect.core.AppManager;
import com.symerex.client.connect.core.log.MobiLog;

/**
 * Opens the app's pages by their navigation URI (scheme://host/path, built by PathHelper). The
 * page is the activity of this app whose manifest intent filter (action VIEW, category DEFAULT,
 * the scheme, host and path) matches the URI.
 * <p/>
 * A positive request code starts the page for a result; 0 or a negative one starts it plainly.
 */
public final class Flow {

    public static final String TAG = Flow.class.getSimpleName();

    private Flow() {
    }

    public static boolean goTo(Activity activity, String path) {
        // -1 asks for no result.
        return goTo(activity, path, null, -1, (Intent) null);
    }

    public static boolean goTo(Activity activity, String path, int[] flags) {
        return goTo(activity, path, flags, -1, (Intent) null);
    }

    public static boolean goTo(Activity activity, String path, int[] flags, int requestCode) {
        return goTo(activity, path, flags, requestCode, (Intent) null);
    }

    /**
     * @param flags       Intent flags added to the navigation intent, or null
     * @param requestCode request code, see the class comment
     * @param extras      an intent whose extras are handed to the page, or null
     */
    public static boolean goTo(Activity activity, String path, int[] flags, int requestCode, Intent extras) {
        Intent intent = createIntent(activity, path, flags);
        if (intent == null) {
            return false;
        }
        // Only the extras bundle of the given intent is copied; its action, data and flags are
        // ignored.
        if (extras != null && extras.getExtras() != null) {
            intent.putExtras(extras.getExtras());
        }
        return start(activity, intent, requestCode, null);
    }

    /**
     * @param options activity options (for example transition animations), or null
     */
    public static boolean goTo(Activity activity, String path, int[] flags, Bundle options) {
        Intent intent = createIntent(activity, path, flags);
        // The options go with a plain start; this overload never asks for a result.
        return intent != null && start(activity, intent, -1, options);
    }

    /**
     * Starts an intent that may lead outside the app (settings, another app, a resolved deep link).
     */
    public static boolean goToExternal(Activity activity, Intent intent, int requestCode) {
        if (intent == null) {
            return false;
        }
        return start(activity, intent, requestCode, null);
    }

    /**
     * Opens a web address in the browser.
     */
    public static boolean goToExternal(Activity activity, String url) {
        if (url == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The browsable category limits the match to activities that accept links opened from a
        // browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return start(activity, intent, -1, null);
    }

    private static Intent createIntent(Context context, String path, int[] flags) {
        if (path == null || path.length() == 0) {
            MobiLog.getLog().w(TAG, "goTo called without a path");
            return null;
        }
        // A null activity falls back to the application context for the package name.
        Context packageContext = context != null ? context : AppManager.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
        // Setting the package keeps the intent inside this app, so a matching filter in another
        // app is never chosen.
        intent.setPackage(packageContext.getPackageName());
        if (flags != null) {
            for (int flag : flags) {
                // Flags are added on top of each other; none are cleared.
                intent.addFlags(flag);
            }
        }
        return intent;
    }

    private static boolean start(Activity activity, Intent intent, int requestCode, Bundle options) {
        MobiLog.getLog().d(TAG, "Opening {} (request code {})", intent.getData(), requestCode);
        try {
            if (activity == null) {
                // No activity on screen: start from the application in a task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // options may be null; startActivity accepts a null bundle.
                AppManager.getContext().startActivity(intent, options);
            } else if (requestCode > 0) {
                // The result comes back to this activity's onActivityResult with the same code.
                activity.startActivityForResult(intent, requestCode, options);
            } else {
                activity.startActivity(intent, options);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            // Only a missing match is caught and reported as false; any other exception from
            // starting reaches the caller.
            MobiLog.getLog().e(TAG, "No page for {}", intent);
            return false;
        }
    }
}
