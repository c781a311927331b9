// Stand-in for com.localytics.android.LocalyticsActivityLifecycleCallbacks (Localytics SDK, not served by Maven Central).
// A plain stand-in: resumed and paused activities open and close the recorded Localytics session.
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class LocalyticsActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public LocalyticsActivityLifecycleCallbacks(Context context) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Localytics.activityResumed();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The real callbacks also close and upload the session here; this stub only lowers the
        // resumed-activity count.
        Localytics.activityPaused();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
