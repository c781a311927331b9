/*
 * Denies every start-up permission with coarse location marked as refused for good, using
 * PermissionsTest.denyAll. After the explanation's OK it checks that the system request shown next
 * still includes coarse location.
 */
package com.symerex.client.connect.core.util;

import static org.junit.Assert.assertTrue;

import com.symerex.client.connect.mobile.Start;

import org.junit.Test;

public class PermissionRefusedForGoodTest extends Start.Device {

    /** A permission refused for good is asked for again with the others, so the app cannot start without it. */
    @Test
    public void permissionRefusedForGoodIsAskedForWithTheOthers() throws Exception {
        Start app = PermissionsTest.denyAll(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // This OK dismisses the explanation that follows the denial and leads to the next system
        // request.
        app.act("tap:OK");
        String ask = app.screen();
        assertTrue(ask, ask.contains("system asks to allow")
                && ask.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION));
    }
}
