/*
 * Sets the backend's app check to deny, starts the app and gets through the permission prompt with
 * OK and allow. It waits for the unsupported-version alert, and the alert's OK must leave no
 * current activity.
 */
package com.symerex.client.connect.mobile;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The server's app check denies this version: a blocking alert, then the app closes. */
public class AppCheckDenyTest extends Start.Device {

    @Test
    public void denyShowsBlockingAlertAndClosesTheApp() throws Exception {
        server.Backend.setAppCheck("deny");
        Start app = new Start();
        app.launch();
        app.act("tap:OK");
        app.act("allow");
        String screen = app.waitFor("no longer supported");
        // The screen must also name StartupActivity, so the alert comes up during start-up, before
        // the main screen.
        assertTrue(screen, screen.contains("StartupActivity") && screen.contains("This version of the app is no longer supported."));
        app.act("tap:OK");
        assertNull(app.screen(), app.current());
    }
}
