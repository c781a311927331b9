/*
 * Covers the first denial of the start-up permissions and holds denyAll, which the other
 * permission tests share. denyAll launches, checks the "Permissions needed" screen, taps OK, sets
 * the system's rationale flag for each permission, answers deny, and clears the activity's
 * pending-request flag. The test then expects the explanation, a second system request, and the
 * main screen once the permissions are allowed.
 */
package com.symerex.client.connect.core.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.symerex.client.connect.mobile.MainActivity;
import com.symerex.client.connect.mobile.Start;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

public class PermissionsTest extends Start.Device {

    /** Permissions denied once are explained and asked for again; granting them lets the start go on. */
    @Test
    public void deniedPermissionsAreAskedAgain() throws Exception {
        Start app = denyAll();
        String explain = app.screen();
        assertTrue(explain, explain.contains("T-Mobile TV cannot start without the permissions below.")
                && explain.contains("No thanks"));
        app.act("tap:OK");
        assertTrue(app.screen(), app.screen().contains("system asks to allow"));
        app.act("allow");
        assertTrue(app.screen(), app.current() instanceof MainActivity);
    }

    /** Launches, passes the first explanation and denies every permission; the system lets the app ask again for all but those refused for good. */
    static Start denyAll(String... refusedForGood) throws Exception {
        Start app = new Start();
        app.launch();
        assertTrue(app.screen(), app.screen().contains("Permissions needed"));
        app.act("tap:OK");
        // shouldShowRequestPermissionRationale is set true for each of the four unless it is named
        // in refusedForGood, where it is false, as Android reports a refusal for good; with no
        // arguments all four count as plain denials.
        for (String permission : new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.GET_ACCOUNTS,
                android.Manifest.permission.READ_PHONE_STATE}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission,
                    !Arrays.asList(refusedForGood).contains(permission));
        }
        // The flags are set before the deny so they are in place when the result is handled.
        app.act("deny");
        // the system's answer also ends its request (Start hands the result to the activity directly)
        Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        pending.setAccessible(true);
        pending.setBoolean(app.current(), false);
        return app;
    }
}
